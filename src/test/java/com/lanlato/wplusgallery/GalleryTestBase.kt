package com.lanlato.wplusgallery

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.view.menu.ActionMenuItemView
import android.support.v7.widget.ActionBarContextView
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.player.util.PlayerConstants
import com.lanlato.wplusgallery.ui.MainActivity
import com.lanlato.wplusgallery.ui.SplashActivity
import com.lanlato.wplusgallery.player.service.SongService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Files in the emulated storage, the launch as a user makes it, and touches on the screen. */
@RunWith(RobolectricTestRunner::class)
abstract class GalleryTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetState() {
        // One storage folder for the whole run, as on a device: FileProvider keeps the roots it read.
        storage.deleteRecursively()
        storage.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        // Background work runs at once; its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        AppConstant.whatsAppImagesList = ArrayList()
        AppConstant.whatsAppVideosList = ArrayList()
        AppConstant.whatsAppAudiosList = ArrayList()
        AppConstant.whatsAppDocumentsList = ArrayList()
        AppConstant.isDelete = false
        AppConstant.isVideoDelete = false
        PlayerConstants.SONGS_LIST = ArrayList()
        PlayerConstants.SONG_NUMBER = 0
        PlayerConstants.SONG_PAUSED = true
        PlayerConstants.SONG_CHANGE_HANDLER = Handler(Looper.getMainLooper())
        PlayerConstants.PLAY_PAUSE_HANDLER = Handler(Looper.getMainLooper())
    }

    /** Files under WhatsApp/Media/<folder>, the first named the newest; photos are real 4x4 PNG images. */
    fun media(folder: String, vararg names: String): List<File> {
        val dir = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/$folder")
        dir.mkdirs()
        return names.mapIndexed { i, name ->
            File(dir, name).apply {
                if (folder.startsWith("WhatsApp Images")) ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this)
                else writeText("data of $name")
                setLastModified(1_600_000_000_000L - i * 60_000L)
            }
        }
    }

    fun idle(millis: Long = 0) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
    }

    /** Launcher start, Allow tapped, the scan and the splash's delay: the MainActivity it asked for. */
    fun launch(): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        splash.onRequestPermissionsResult(6036, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(app).clearNextStartedActivities()
        idle(3000)
        val intent = shadowOf(splash).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    fun tab(main: MainActivity, position: Int): View {
        main.findViewById<android.support.v4.view.ViewPager>(R.id.viewPager).currentItem = position
        idle()
        return shownTab(main).view!!
    }

    private fun shownTab(main: MainActivity) = main.supportFragmentManager.fragments.first { it.userVisibleHint && it.view != null }

    /** Pull to refresh on the tab shown. */
    fun refresh(main: MainActivity) {
        (shownTab(main) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /** Two files show as two cells; a third, added to a subfolder, shows after a pull to refresh. */
    fun assertGridRefreshes(folder: String, position: Int, ext: String): RecyclerView {
        media(folder, "a.$ext", "b.$ext")
        val main = launch().get()
        val root = tab(main, position)
        assertEquals(2, list(root).adapter!!.itemCount)

        media("$folder/Sent", "c.$ext")
        refresh(main)
        assertEquals(3, list(root).adapter!!.itemCount)
        return list(root)
    }

    /** The tab's task held back as if still running on its thread; run() lets it go on. */
    fun holdTasks(): MutableList<Runnable> = ArrayList<Runnable>().also { ShadowPausedAsyncTask.overrideExecutor(Executor(it::add)) }

    /** A pull to refresh on a long list, scrolled and then left before the scan runs: the scan still ends. */
    fun assertRefreshOutlivesScrollAndLeaving(folder: String, position: Int, ext: String) {
        media(folder, *Array(40) { "f$it.$ext" })
        val controller = launch()
        val rv = list(tab(controller.get(), position))
        val scan = holdTasks()
        (shownTab(controller.get()) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        rv.scrollBy(0, 100_000)
        controller.pause().stop().destroy()
        scan.single().run()
        idle()
        assertEquals(40, rv.adapter!!.itemCount)
    }

    /** A grid deletion whose result comes after a scroll to the end and after the screen is gone. */
    fun assertDeleteOutlivesScrollAndLeaving(folder: String, position: Int, ext: String) {
        val files = media(folder, *Array(40) { "f$it.$ext" })
        val controller = launch()
        val grid = list(tab(controller.get(), position))
        touch(grid, 0, long = true)
        clickAction(controller.get(), R.id.action_delete)
        val deletion = holdTasks()
        answer(DialogAction.POSITIVE)
        deletion.single().run()
        grid.scrollBy(0, 100_000)
        controller.pause().stop().destroy()
        idle()
        assertFalse(files[0].exists())
        assertEquals(39, grid.adapter!!.itemCount)
    }

    fun assertSongServiceStopped() {
        assertEquals(SongService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    fun list(root: View): RecyclerView = root.findViewById(R.id.recyclerViewList)

    /** A touch on the row at position, on its inner view targetId when given; held for a long press. */
    fun touch(rv: RecyclerView, position: Int, targetId: Int = 0, long: Boolean = false) {
        val row = rv.findViewHolderForAdapterPosition(position)!!.itemView
        val target = if (targetId == 0) row else row.findViewById(targetId)
        val x = row.left + (if (target === row) 0 else target.left) + target.width / 2f
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(if (long) 1500 else 50)
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun <T : View> views(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        if (type.isInstance(root)) found.add(type.cast(root))
        if (root is ViewGroup) (0 until root.childCount).forEach { found.addAll(views(root.getChildAt(it), type)) }
        return found
    }

    fun actionModeTitle(activity: Activity): CharSequence? =
            views(activity.window.decorView, ActionBarContextView::class.java).firstOrNull { it.isShown }?.title

    fun clickAction(activity: Activity, itemId: Int) {
        views(activity.window.decorView, ActionMenuItemView::class.java).first { it.itemData.itemId == itemId }.performClick()
        idle()
    }

    fun answer(action: DialogAction) {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(action).performClick()
        idle()
    }

    companion object {
        val storage: File = createTempDir("storage")
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun chosen(intent: Intent?): Intent = intent!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
}
