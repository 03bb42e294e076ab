package com.lanlato.wplusgallery

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.lanlato.wplusgallery.fragment.FragmentAudios
import com.lanlato.wplusgallery.player.service.SongService
import com.lanlato.wplusgallery.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

class AudiosTest : GalleryTestBase() {
    private lateinit var files: List<File>
    private lateinit var main: MainActivity
    private lateinit var root: View
    private lateinit var mp: MediaPlayer

    /** Three audio files a device could decode, the app launched on its Audios tab. */
    private fun open() {
        files = media("WhatsApp Audio", "a.mp3", "b.mp3", "c.mp3")
        files.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.path), ShadowMediaPlayer.MediaInfo(60_000, 0)) }
        main = launch().get()
        root = tab(main, 2)
    }

    private val fragment get() = main.supportFragmentManager.fragments.first { it is FragmentAudios } as FragmentAudios

    /** Plays the row as setListeners does, the system running the service it asked for. */
    private fun play(position: Int): SongService {
        fragment.setListeners(position)
        val service = Robolectric.buildService(SongService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val running = ActivityManager.RunningServiceInfo().also { it.service = ComponentName(app, SongService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        mp = SongService::class.java.getDeclaredField("mp").apply { isAccessible = true }.get(service) as MediaPlayer
        idle()
        return service
    }

    private fun playing(): String = files.first { DataSource.toDataSource(it.path) == shadowOf(mp).dataSource }.name

    private fun title() = root.findViewById<TextView>(R.id.textSongName).text.toString()

    private fun click(id: Int) {
        root.findViewById<View>(id).performClick()
        idle()
    }

    private fun visible(id: Int) = root.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun listShowsNamesAndRefreshStopsPlaybackAndRescans() {
        open()
        val rows = list(root)
        assertEquals(listOf("a.mp3", "b.mp3", "c.mp3"), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.txtAudioName).text })

        media("WhatsApp Audio/Sent", "d.mp3")
        refresh(main)
        assertSongServiceStopped()
        assertEquals(4, rows.adapter!!.itemCount)
    }

    @Test
    fun refreshOutlivesScrollAndLeaving() = assertRefreshOutlivesScrollAndLeaving("WhatsApp Audio", 2, "mp3")

    @Test
    fun rowOpensAnAudioPlayerAndForwardShares() {
        open()
        touch(list(root), 1, R.id.llAudioItem)
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("audio/*", view.type)
        assertEquals("content", view.data!!.scheme)
        assertTrue(view.data!!.path!!.endsWith("b.mp3"))

        touch(list(root), 0, R.id.imageViewForward)
        val share = chosen(nextStarted())
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith("a.mp3"))
    }

    @Test
    fun serviceStartedForARowPlaysItWithNotificationAndBar() {
        open()
        val service = play(1)
        assertEquals("b.mp3", playing())
        assertEquals(State.STARTED, shadowOf(mp).state)

        val notification = shadowOf(service).lastForegroundNotification
        val shown = notification.contentView.apply(app, FrameLayout(app))
        assertEquals("b.mp3", shown.findViewById<TextView>(R.id.txtTitle).text)
        listOf(R.id.previous, R.id.play, R.id.pause, R.id.next, R.id.close).forEach { assertNotNull(shown.findViewById(it)) }
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId).importance)

        root.findViewById<View>(R.id.linearLayoutPlayingSong).visibility = View.GONE
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        root = tab(main, 2)
        assertTrue(visible(R.id.linearLayoutPlayingSong))
        assertEquals("b.mp3", title())
    }

    @Test
    fun serviceRestartedWithoutIntentPlaysOnAndReleasesThePlayerWhenDestroyed() {
        open()
        val service = play(1)
        // A sticky service that the system restarts gets no intent.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 2))
        assertEquals("b.mp3", playing())
        service.onDestroy()
        assertEquals(State.END, shadowOf(mp).state)
    }

    @Test
    fun barControlsMovePauseResumeAndStop() {
        open()
        play(0)
        click(R.id.imgNext)
        assertEquals("b.mp3", playing())
        assertEquals("b.mp3", title())
        click(R.id.imgPrevious)
        click(R.id.imgPrevious)
        assertEquals("c.mp3", playing())
        assertEquals("c.mp3", title())

        click(R.id.imgPause)
        assertEquals(State.PAUSED, shadowOf(mp).state)
        assertTrue(visible(R.id.imgPlay) && !visible(R.id.imgPause))
        click(R.id.imgPlay)
        assertEquals(State.STARTED, shadowOf(mp).state)
        assertTrue(visible(R.id.imgPause) && !visible(R.id.imgPlay))

        shadowOf(mp).invokeCompletionListener()
        idle()
        assertEquals("a.mp3", playing())

        click(R.id.imgStop)
        assertSongServiceStopped()
        assertFalse(visible(R.id.linearLayoutPlayingSong))
    }

    @Test
    fun notificationButtonsReachThePlayer() {
        open()
        play(0)
        fun send(action: String) {
            app.sendBroadcast(Intent(action))
            idle()
        }
        send(SongService.NOTIFY_NEXT)
        assertEquals("b.mp3", title())
        send(SongService.NOTIFY_PAUSE)
        assertEquals(State.PAUSED, shadowOf(mp).state)
        send(SongService.NOTIFY_PLAY)
        assertEquals(State.STARTED, shadowOf(mp).state)
        send(SongService.NOTIFY_PREVIOUS)
        assertEquals("a.mp3", playing())

        fun key(action: Int, code: Int) {
            app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code)))
            idle()
        }
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(State.PAUSED, shadowOf(mp).state)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(State.PAUSED, shadowOf(mp).state)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("b.mp3", playing())

        send(SongService.NOTIFY_DELETE)
        assertSongServiceStopped()
        assertFalse(visible(R.id.linearLayoutPlayingSong))
    }

    @Test
    fun multiSelectStopsPlaybackAndDeletesAudios() {
        open()
        play(0)
        val rows: RecyclerView = list(root)
        touch(rows, 0, R.id.llAudioItem, long = true)
        assertSongServiceStopped()
        assertEquals("1", actionModeTitle(main))
        clickAction(main, R.id.action_delete)
        answer(DialogAction.NEGATIVE)
        assertNull(actionModeTitle(main))

        touch(rows, 0, R.id.llAudioItem, long = true)
        touch(rows, 2, R.id.llAudioItem)
        assertEquals("2", actionModeTitle(main))
        clickAction(main, R.id.action_delete)
        answer(DialogAction.POSITIVE)
        assertFalse(files[0].exists() || files[2].exists())
        assertTrue(files[1].exists())
        assertEquals(1, rows.adapter!!.itemCount)
        assertEquals("All audio delete successfully!!", ShadowToast.getTextOfLatestToast())
    }
}
