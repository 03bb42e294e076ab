/*
 * Plays the track at PlayerConstants.SONG_NUMBER in PlayerConstants.SONGS_LIST through one
 * MediaPlayer inside a foreground service, and reports progress and UI changes to the rest of the
 * app. onCreate builds the player and a shared Timer. onStartCommand plays the current track,
 * posts the notification, and installs SONG_CHANGE_HANDLER and PLAY_PAUSE_HANDLER into
 * PlayerConstants, so other code switches tracks or toggles playback by sending messages to them.
 * Each playSong schedules a 100 ms TimerTask that feeds the private handler, which forwards
 * position, duration and percentage to PlayerConstants.PROGRESSBAR_HANDLER. onDestroy releases the
 * player, cancels the timer and unregisters the remote control client.
 */
package com.lanlato.wplusgallery.player.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RemoteControlClient
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.player.controls.Controls
import com.lanlato.wplusgallery.player.receiver.NotificationBroadcast
import com.lanlato.wplusgallery.player.util.PlayerConstants
import com.lanlato.wplusgallery.player.util.UtilFunctions

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class SongService : Service(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Set in onCreate and read later by registerRemoteClient and onDestroy.
     */
    internal lateinit var audioManager: AudioManager
    /**
     * Becomes null in onDestroy, which is why the progress and play/pause handlers test it first.
     */
    private var mp: MediaPlayer? = null
    /**
     * Created only by registerRemoteClient, so it stays null on versions without lock screen
     * controls.
     */
    private var remoteControlClient: RemoteControlClient? = null
    /**
     * Every startForeground call passes this same id, so each new notification replaces the one
     * already shown.
     */
    internal var NOTIFICATION_ID = 1111


    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Ticks already queued when onDestroy clears mp still arrive, so this check turns
            // them into no-ops.
            if (mp != null) {
                // Multiplying before dividing keeps integer precision: at 30000 ms of a 120000 ms
                // track, 3000000 / 120000 gives 25.
                val mCurrentPosition = mp!!.currentPosition * 100
                val mDuration = mp!!.duration
                // A track that failed to prepare reports no duration, and so gets 0.
                val percentage = if (mDuration > 0) mCurrentPosition / mDuration else 0
                try {
                    // The message carries an array of current position, duration and percentage,
                    // and any exception while sending is swallowed so later ticks still run.
                    PlayerConstants.PROGRESSBAR_HANDLER.sendMessage(
                        PlayerConstants.PROGRESSBAR_HANDLER.obtainMessage(
                            0,
                            arrayOf(mp!!.currentPosition, mp!!.duration, percentage)
                        )
                    )
                } catch (e: Exception) {

                }

            }
        }
    }


    override fun onCreate() {
        mp = MediaPlayer()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        currentVersionSupportBigNotification =
                UtilFunctions.currentVersionSupportBigNotification()
        currentVersionSupportLockScreenControls =
                UtilFunctions.currentVersionSupportLockScreenControls()
        timer = Timer()
        // When a track ends, Controls.nextControl is called with the application context.
        mp!!.setOnCompletionListener {
            Controls.nextControl(applicationContext)
        }

        super.onCreate()
    }

    @SuppressLint("NewApi")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        try {
            // Registration must come before playSong, because playSong dereferences
            // remoteControlClient whenever this flag is true.
            if (currentVersionSupportLockScreenControls) {
                registerRemoteClient()
            }
            // A bad index throws into the outer catch, and then neither handler below gets
            // installed.
            var songPath =
                PlayerConstants.SONGS_LIST[PlayerConstants.SONG_NUMBER].imageVideoPath
            // Each start command restarts the current track from the beginning and reinstalls both
            // handlers.
            playSong(songPath)
            newNotification()
            /*------------- set up handlers -------------*/

            PlayerConstants.SONG_CHANGE_HANDLER = Handler(Handler.Callback {
                // SONG_NUMBER is read when the message arrives, so a sender must update it before
                // sending to this handler.
                songPath =
                    PlayerConstants.SONGS_LIST[PlayerConstants.SONG_NUMBER].imageVideoPath

                // The notification is rebuilt before playback, so the new title shows even if
                // playSong throws.
                newNotification()
                try {
                    playSong(songPath)
                    // The changeUI broadcast goes out only when playSong returned without an
                    // exception.
                    val i = Intent("mediaUpdate")
                    i.putExtra("message", "changeUI")
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                false
            })

            PlayerConstants.PLAY_PAUSE_HANDLER = Handler(Handler.Callback { message ->
                val command = message.obj as String
                if (mp == null) {
                    return@Callback false
                }

                // Commands are compared case-insensitively with the play and pause strings, and
                // any other string leaves playback unchanged but still refreshes the notification
                // and sends changeButton.
                if (command.equals(resources.getString(R.string.play), ignoreCase = true)) {
                    PlayerConstants.SONG_PAUSED = false
                    if (currentVersionSupportLockScreenControls) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        }
                        // The remote client is assumed to exist here, since this branch runs only
                        // when lock screen controls are supported.
                        remoteControlClient!!.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING)
                    }
                    mp!!.start()
                } else

                    if (command.equals(resources.getString(R.string.pause), ignoreCase = true)) {
                        PlayerConstants.SONG_PAUSED = true
                        if (currentVersionSupportLockScreenControls) {
                            remoteControlClient!!.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED)
                        }

                        mp!!.pause()
                    }
                // The notification is rebuilt after SONG_PAUSED changes, so its play and pause
                // buttons follow the new state.
                newNotification()

                try {
                    val change = Intent("mediaUpdate")
                    change.putExtra("message", "changeButton")
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(change)
                } catch (e: Exception) {
                    e.localizedMessage
                }

                Log.d("TAG", "TAG Pressed: " + command)

                false
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // START_STICKY asks the system to restart the service after it is killed, and the intent
        // is not read, so a null intent is harmless.
        return START_STICKY
    }

    @SuppressLint("NewApi")
    private fun newNotification() {
        // An index outside SONGS_LIST throws here, before any notification is posted.
        val songName =
            PlayerConstants.SONGS_LIST[PlayerConstants.SONG_NUMBER].fileName

        val remoteViews = RemoteViews(applicationContext.packageName, R.layout.hd_custom_notification)
        val bigRemoteViews = RemoteViews(applicationContext.packageName, R.layout.hd_big_notification)

        //--- Initialize Notification Builder ----//

        val notification = NotificationCompat.Builder(applicationContext,if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) { createNotificationChannel()} else "")
            .setSmallIcon(R.drawable.ico_player_svg)
            .setContentTitle(songName)
            .build()
        // Both layouts get the same five button intents, so either one can drive playback.
        setListeners(remoteViews)
        setListeners(bigRemoteViews)
        //---- Set Custom View for Notification ----//

        notification.contentView = remoteViews

        if (currentVersionSupportBigNotification) {
            notification.bigContentView = bigRemoteViews
        }

        // Only the button for the next possible action is shown: play while paused and pause while
        // playing.
        if (PlayerConstants.SONG_PAUSED)
        {
            notification.contentView.setViewVisibility(R.id.pause, View.GONE)
            notification.contentView.setViewVisibility(R.id.play, View.VISIBLE)

            if (currentVersionSupportBigNotification) {
                notification.bigContentView.setViewVisibility(R.id.pause, View.GONE)
                notification.bigContentView.setViewVisibility(R.id.play, View.VISIBLE)
            }
        }
        else
        {
            notification.contentView.setViewVisibility(R.id.pause, View.VISIBLE)
            notification.contentView.setViewVisibility(R.id.play, View.GONE)

            if (currentVersionSupportBigNotification) {
                notification.bigContentView.setViewVisibility(R.id.pause, View.VISIBLE)
                notification.bigContentView.setViewVisibility(R.id.play, View.GONE)
            }
        }

        notification.contentView.setTextViewText(R.id.txtTitle, songName)

        if (currentVersionSupportBigNotification) {
            notification.bigContentView.setTextViewText(R.id.txtTitle, songName)
        }
        // The ongoing flag keeps the user from swiping the notification away.
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT

        // The first call promotes the service to the foreground, and later calls with the same id
        // update the notification in place.
        startForeground(NOTIFICATION_ID, notification)
    }
    /**
     * Calling this on every notification is harmless, because creating a channel with an existing
     * id updates it rather than adding a second one.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelId = "my_service"
        val channelName = "My Background Service"
        val chan = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_LOW
        )
        chan.lightColor = Color.BLUE
        // Private visibility hides the notification's details on a secure lock screen.
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Each button fires a broadcast whose action comes from the companion constants, for whatever
     * receiver listens for those actions.
     */
    private fun setListeners(view: RemoteViews){

        val previous = Intent(NOTIFY_PREVIOUS)
        val delete = Intent(NOTIFY_DELETE)
        val pause = Intent(NOTIFY_PAUSE)
        val next = Intent(NOTIFY_NEXT)
        val play = Intent(NOTIFY_PLAY)

        // All five PendingIntents share request code 0 but differ in action, so they stay
        // distinct, and FLAG_UPDATE_CURRENT reuses an existing match.
        val pPrevious = PendingIntent.getBroadcast(
            applicationContext, 0, previous,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        view.setOnClickPendingIntent(R.id.previous, pPrevious)

        val pDelete = PendingIntent.getBroadcast(applicationContext, 0, delete, PendingIntent.FLAG_UPDATE_CURRENT)
        view.setOnClickPendingIntent(R.id.close, pDelete)

        val pPause = PendingIntent.getBroadcast(applicationContext, 0, pause, PendingIntent.FLAG_UPDATE_CURRENT)
        view.setOnClickPendingIntent(R.id.pause, pPause)

        val pNext = PendingIntent.getBroadcast(applicationContext, 0, next, PendingIntent.FLAG_UPDATE_CURRENT)
        view.setOnClickPendingIntent(R.id.next, pNext)

        val pPlay = PendingIntent.getBroadcast(applicationContext, 0, play, PendingIntent.FLAG_UPDATE_CURRENT)
        view.setOnClickPendingIntent(R.id.play, pPlay)

    }
    /** Required for implementing AudioManager.OnAudioFocusChangeListener
     */
    override fun onAudioFocusChange(focusChange: Int) = Unit


    /**
     * The player is stopped, released and nulled first, so queued progress ticks turn into no-ops.
     */
    override fun onDestroy() {
        if (mp != null) {
            mp!!.stop()
            mp!!.release()
            mp = null
        }
        // Cancelling the shared timer stops every MainTask that playSong has scheduled.
        timer!!.cancel()
        // The media button receiver is unregistered only when a remote client was registered,
        // which mirrors registerRemoteClient.
        if (remoteControlClient != null) {
            audioManager.unregisterRemoteControlClient(remoteControlClient)
            audioManager.unregisterMediaButtonEventReceiver(ComponentName(applicationContext, NotificationBroadcast().ComponentName()))
        }

        super.onDestroy()
    }

    @SuppressLint("NewApi")
    private fun playSong(songPath: String) {
        try {

            if (currentVersionSupportLockScreenControls) {
                remoteControlClient!!.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING)
            }

            // reset returns the player to its idle state, which setDataSource needs after an
            // earlier track has played.
            mp!!.reset()
            mp!!.setDataSource(songPath)

            // prepare is synchronous and blocks the calling thread until the file is ready.
            mp!!.prepare()
            mp!!.start()

            // Updating progress bar
            timer!!.scheduleAtFixedRate(MainTask(), 0, 100)
        } catch (e: IOException) {
            // Only IOException is caught here, so other failures such as a bad path state
            // propagate to the caller.
            e.printStackTrace()
        }

    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    @SuppressLint("NewApi")
    private fun registerRemoteClient() {
        val componentName: ComponentName = ComponentName(applicationContext, NotificationBroadcast().ComponentName())
        try {
            // The client and media button receiver are registered once and reused, while the
            // transport flags below are set again on every call.
            if (remoteControlClient == null) {
                audioManager.registerMediaButtonEventReceiver(componentName)
                val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
                mediaButtonIntent.component = componentName
                val mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0)
                remoteControlClient = RemoteControlClient(mediaPendingIntent)
                audioManager.registerRemoteControlClient(remoteControlClient)
            }
            // Advertises play, pause, stop, play-pause, next and previous to the lock screen, and
            // failures are silently ignored.
            remoteControlClient!!.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY or
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE or
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP or
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE or
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT or
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
            )
        } catch (ex: Exception) {
        }

    }

    private inner class MainTask : TimerTask() {

        override fun run() {
            // run executes on the Timer thread, so it only posts a message and leaves the player
            // access to the handler's looper thread.
            handler.sendEmptyMessage(0)
        }
    }

    companion object {
        /**
         * Held in the companion and so shared by all instances, then replaced by each onCreate.
         */
        private var timer: Timer? = null
        /**
         * Both version flags are filled in by onCreate, and until then they read false.
         */
        private var currentVersionSupportBigNotification = false
        private var currentVersionSupportLockScreenControls = false
        /**
         * These action strings name the notification button broadcasts built in setListeners.
         */
        val NOTIFY_PREVIOUS = "com.spbinfo.whatsappgallery.previous"
        val NOTIFY_DELETE = "com.spbinfo.whatsappgallery.delete"
        val NOTIFY_PAUSE = "com.spbinfo.whatsappgallery.pause"
        val NOTIFY_NEXT = "com.spbinfo.whatsappgallery.next"
        val NOTIFY_PLAY = "com.spbinfo.whatsappgallery.play"
    }

}
