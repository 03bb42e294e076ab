package com.lanlato.wplusgallery.player.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.view.KeyEvent

import com.lanlato.wplusgallery.player.controls.Controls
import com.lanlato.wplusgallery.player.service.SongService
import com.lanlato.wplusgallery.player.util.PlayerConstants

/** The notification's buttons and the media keys, passed on to Controls. */
class NotificationBroadcast : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_MEDIA_BUTTON -> {
                val key = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                if (key == null || key.action != KeyEvent.ACTION_DOWN) return
                when (key.keyCode) {
                    KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
                        if (PlayerConstants.SONG_PAUSED) Controls.playControl(context) else Controls.pauseControl(context)
                    KeyEvent.KEYCODE_MEDIA_PLAY -> Controls.playControl(context)
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> Controls.pauseControl(context)
                    KeyEvent.KEYCODE_MEDIA_NEXT -> Controls.nextControl(context)
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> Controls.previousControl(context)
                }
            }
            SongService.NOTIFY_PLAY -> Controls.playControl(context)
            SongService.NOTIFY_PAUSE -> Controls.pauseControl(context)
            SongService.NOTIFY_NEXT -> Controls.nextControl(context)
            SongService.NOTIFY_PREVIOUS -> Controls.previousControl(context)
            SongService.NOTIFY_DELETE -> {
                context.stopService(Intent(context, SongService::class.java))
                val removeUI = Intent("mediaUpdate")
                removeUI.putExtra("message", "removeUI")
                LocalBroadcastManager.getInstance(context).sendBroadcast(removeUI)
            }
        }
    }

    fun ComponentName(): String {
        return NotificationBroadcast::class.java.name
    }
}
