/*
 * Exercises the Photos tab at pager position 0: the thumbnail grid and its refresh, selection in
 * the action mode for sharing and deleting, a cap of ten shared images, and the full-screen
 * viewer's share, info, wallpaper and delete buttons. Here media() writes real PNG data, so
 * thumbnails can decode. Deletions are checked three ways: on disk, in
 * AppConstant.whatsAppImagesList and in the grid adapter's item count.
 */
package com.lanlato.wplusgallery

import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.helper.CommonDataUtility
import com.lanlato.wplusgallery.ui.FullScreenViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PhotosTest : GalleryTestBase() {

    @Test
    fun gridShowsEachImageAndRefreshFindsNewOnes() {
        val grid = assertGridRefreshes("WhatsApp Images", 0, "jpg")
        // Glide decodes on its own threads, then sets each cell's image on the main thread.
        val thumbnails = { (0 until grid.childCount).map { grid.getChildAt(it).findViewById<ImageView>(R.id.imgThumbnail) } }
        // Up to 50 rounds of a 100 ms sleep and a looper drain, about five seconds, give Glide's
        // posted results time to arrive; once no cell lacks a drawable, the remaining rounds do
        // nothing.
        for (i in 1..50) if (thumbnails().any { it.drawable == null }) { Thread.sleep(100); idle() }
        // Three cells are laid out after the refresh, so all three must have an image.
        assertEquals(3, thumbnails().count { it.drawable != null })
    }

    @Test
    fun refreshOutlivesScrollAndLeaving() = assertRefreshOutlivesScrollAndLeaving("WhatsApp Images", 0, "jpg")

    @Test
    fun deleteOutlivesScrollAndLeaving() = assertDeleteOutlivesScrollAndLeaving("WhatsApp Images", 0, "jpg")

    @Test
    fun multiSelectSharesAndDeletes() {
        val files = media("WhatsApp Images", "a.jpg", "b.jpg", "c.jpg")
        val main = launch().get()
        val grid = list(tab(main, 0))

        // A long press opens the action mode with row 0 selected; a plain touch then adds row 1,
        // so the title counts 2.
        touch(grid, 0, long = true)
        touch(grid, 1)
        assertEquals("2", actionModeTitle(main))
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imgSelected).visibility)
        clickAction(main, R.id.action_share)
        val share = chosen(nextStarted())
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        val uris = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Each stream URI goes through the app's file provider authority rather than a file path.
        assertEquals(listOf("com.lanlato.wplusgallery.provider"), uris.map { it.authority }.distinct())
        assertEquals(2, uris.size)
        // Sharing closes the action mode.
        assertNull(actionModeTitle(main))

        touch(grid, 0, long = true)
        clickAction(main, R.id.action_delete)
        // Cancelling the dialog also closes the mode and leaves the file in place.
        answer(DialogAction.NEGATIVE)
        assertNull(actionModeTitle(main))
        assertTrue(files[0].exists())

        touch(grid, 0, long = true)
        // Rows 0 and 2 are selected, so a.jpg and c.jpg go and b.jpg stays.
        touch(grid, 2)
        clickAction(main, R.id.action_delete)
        answer(DialogAction.POSITIVE)
        assertFalse(files[0].exists())
        assertFalse(files[2].exists())
        assertEquals(listOf("b.jpg"), AppConstant.whatsAppImagesList.map { it.fileName })
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals("All images delete successfully!!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharingElevenImagesIsRefused() {
        media("WhatsApp Images", *Array(11) { "img$it.jpg" })
        val main = launch().get()
        val grid = list(tab(main, 0))
        touch(grid, 0, long = true)
        for (i in 1 until 11) {
            // touch() needs a view holder for row i, so the row is scrolled into view and laid out
            // first.
            grid.scrollToPosition(i)
            idle()
            touch(grid, i)
        }
        assertEquals("11", actionModeTitle(main))
        clickAction(main, R.id.action_share)
        assertEquals("You can share max 10 images at a time!!!", ShadowToast.getTextOfLatestToast())
        // The refusal comes before any chooser is started.
        assertNull(nextStarted())
    }

    @Test
    fun viewerSharesShowsInfoSetsWallpaperAndDeletes() {
        val files = media("WhatsApp Images", "a.jpg", "b.jpg", "c.jpg")
        val controller = launch()
        val grid = list(tab(controller.get(), 0))
        touch(grid, 1)
        // The started intent is used by hand to build the viewer, since Robolectric does not
        // launch the next activity itself.
        val viewer = Robolectric.buildActivity(FullScreenViewActivity::class.java, nextStarted()).setup().get()
        val title = viewer.findViewById<TextView>(R.id.txtToolbarTitle)
        val pager = viewer.findViewById<ViewPager>(R.id.pager)
        assertEquals("b.jpg", title.text)
        pager.setCurrentItem(2, false)
        assertEquals("c.jpg", title.text)

        viewer.findViewById<View>(R.id.imgShare).performClick()
        val share = chosen(nextStarted())
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("c.jpg", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)

        viewer.findViewById<View>(R.id.imgInfo).performClick()
        val info = (ShadowDialog.getLatestDialog() as MaterialDialog).customView!!
        assertEquals(files[2].path, info.findViewById<TextView>(R.id.txtPath).text)
        // The size text is expected in the format CommonDataUtility gives for the file's length.
        assertEquals(CommonDataUtility.getStringSizeLengthFile(files[2].length()), info.findViewById<TextView>(R.id.txtSize).text)

        viewer.findViewById<View>(R.id.imgSetAsWallPaper).performClick()
        val wallpaper = chosen(nextStarted())
        assertEquals(Intent.ACTION_ATTACH_DATA, wallpaper.action)
        assertEquals("image/jpeg", wallpaper.type)
        assertEquals("c.jpg", wallpaper.data!!.lastPathSegment)

        pager.setCurrentItem(1, false)
        // Page 1 is b.jpg; after it is deleted the viewer stays open on the two images left.
        viewer.findViewById<View>(R.id.imgDelete).performClick()
        answer(DialogAction.POSITIVE)
        assertFalse(files[1].exists())
        assertEquals(listOf("a.jpg", "c.jpg"), AppConstant.whatsAppImagesList.map { it.fileName })
        assertFalse(viewer.isFinishing)
        viewer.findViewById<View>(R.id.imgDelete).performClick()
        answer(DialogAction.POSITIVE)
        // A second delete leaves one image, and this time it finishes the viewer.
        assertTrue(viewer.isFinishing)

        // Pausing and resuming MainActivity plays the return from the viewer; the grid then shows
        // only the one image left, in its adapter and on screen.
        controller.pause().resume()
        idle()
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals(1, grid.childCount)
    }
}
