/*
 * Exercises the Videos tab at pager position 1: the grid's refresh and how it behaves when the
 * screen goes away during a task, the player opened by a tap, its share, info and delete buttons,
 * and deleting several videos from the action mode. The player screen is built from the intent
 * MainActivity started. Its VideoView and Toolbar, held in the BetterVideoPlayer layout, are found
 * by type and read through ShadowVideoView.
 */
package com.lanlato.wplusgallery

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.lanlato.wplusgallery.ui.VideoPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

class VideosTest : GalleryTestBase() {

    @Test
    fun gridShowsEachVideoAndRefreshFindsNewOnes() {
        assertGridRefreshes("WhatsApp Video", 1, "mp4")
    }

    @Test
    fun refreshOutlivesScrollAndLeaving() = assertRefreshOutlivesScrollAndLeaving("WhatsApp Video", 1, "mp4")

    @Test
    fun deleteOutlivesScrollAndLeaving() = assertDeleteOutlivesScrollAndLeaving("WhatsApp Video", 1, "mp4")

    /**
     * Files must be written with media() before this call, since launch() scans them; the tapped
     * row's file is the one the player opens.
     */
    private fun play(position: Int): VideoPlayActivity {
        touch(list(tab(launch().get(), 1)), position)
        // Opening a video stops the song service before the player screen is built.
        assertSongServiceStopped()
        return Robolectric.buildActivity(VideoPlayActivity::class.java, nextStarted()).setup().get()
    }

    @Test
    fun tapPlaysTheVideoUnderItsName() {
        val files = media("WhatsApp Video", "a.mp4", "b.mp4")
        val player = play(1)
        val video = shadowOf(views(player.window.decorView, VideoView::class.java).single())
        // Row 1 is b.mp4, the second file written, and the player is given its file URI.
        assertEquals(Uri.fromFile(files[1]).toString(), video.videoURIString)
        // START means playback was begun after the source was set.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        val toolbar = views(player.window.decorView, Toolbar::class.java).single()
        assertEquals("b.mp4", toolbar.title)

        // single() requires exactly one image button in the toolbar; clicking it closes the
        // player.
        views(toolbar, android.widget.ImageButton::class.java).single().performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun playerSharesShowsInfoAndDeletes() {
        val files = media("WhatsApp Video", "a.mp4", "b.mp4")
        val player = play(0)
        player.findViewById<View>(R.id.imgShare).performClick()
        // Sharing pauses the video before the chooser starts.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(views(player.window.decorView, VideoView::class.java).single()).currentVideoState)
        val share = chosen(nextStarted())
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared URI is a content URI, not the file path.
        assertEquals("content", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)

        player.findViewById<View>(R.id.imgInfo).performClick()
        val info = (ShadowDialog.getLatestDialog() as MaterialDialog).customView!!
        assertEquals("a.mp4", info.findViewById<TextView>(R.id.txtName).text)
        assertEquals(files[0].path, info.findViewById<TextView>(R.id.txtPath).text)

        player.findViewById<View>(R.id.imgDelete).performClick()
        answer(DialogAction.POSITIVE)
        assertFalse(files[0].exists())
        // Deleting from the player removes the file and closes the screen.
        assertTrue(player.isFinishing)
    }

    @Test
    fun deletedVideoLeavesTheGridOnReturn() {
        media("WhatsApp Video", "a.mp4", "b.mp4")
        val controller = launch()
        val grid = list(tab(controller.get(), 1))
        touch(grid, 0)
        val player = Robolectric.buildActivity(VideoPlayActivity::class.java, nextStarted()).setup().get()
        player.findViewById<View>(R.id.imgDelete).performClick()
        answer(DialogAction.POSITIVE)

        // Resuming MainActivity after the delete reloads the grid down to one cell.
        controller.pause().resume()
        idle()
        assertEquals(1, grid.childCount)
    }

    @Test
    fun multiSelectDeletesVideos() {
        val files = media("WhatsApp Video", "a.mp4", "b.mp4", "c.mp4")
        val main = launch().get()
        val grid = list(tab(main, 1))

        touch(grid, 0, long = true)
        assertEquals("1", actionModeTitle(main))
        clickAction(main, R.id.action_delete)
        // Cancel ends the mode and keeps a.mp4.
        answer(DialogAction.NEGATIVE)
        assertNull(actionModeTitle(main))
        assertTrue(files[0].exists())

        touch(grid, 0, long = true)
        touch(grid, 1)
        assertEquals("2", actionModeTitle(main))
        clickAction(main, R.id.action_delete)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // No idle() follows the click, so the deletion's result still waits on the main looper and
        // the progress dialog is the latest one shown.
        val hud = ShadowDialog.getLatestDialog()
        assertTrue(views(hud.window!!.decorView, TextView::class.java).any { it.text == "Deleting videos!!!" })
        // Draining the looper lets the deletion finish: a.mp4 and b.mp4 are gone, while c.mp4 and
        // one grid item remain.
        idle()
        assertFalse(files[0].exists() || files[1].exists())
        assertTrue(files[2].exists())
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals("All videos delete successfully!!", ShadowToast.getTextOfLatestToast())
    }
}
