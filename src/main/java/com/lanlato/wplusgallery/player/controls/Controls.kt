package com.lanlato.wplusgallery.player.controls

import android.content.Context

import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.player.util.PlayerConstants

/**
 * Player buttons, from the Audios tab and the notification. Next and previous move SONG_NUMBER
 * round the list and ask SongService for that song; play and pause send the button's string to
 * SongService.
 */
object Controls {

    fun playControl(context: Context) {
        sendPlayPause(context.getString(R.string.play))
    }

    fun pauseControl(context: Context) {
        sendPlayPause(context.getString(R.string.pause))
    }

    fun nextControl(context: Context) {
        changeSong(PlayerConstants.SONG_NUMBER + 1)
    }

    fun previousControl(context: Context) {
        changeSong(PlayerConstants.SONG_NUMBER - 1)
    }

    private fun changeSong(number: Int) {
        val size = PlayerConstants.SONGS_LIST.size
        if (size == 0) return
        PlayerConstants.SONG_NUMBER = (number + size) % size
        PlayerConstants.SONG_PAUSED = false
        PlayerConstants.SONG_CHANGE_HANDLER.sendMessage(PlayerConstants.SONG_CHANGE_HANDLER.obtainMessage())
    }

    private fun sendPlayPause(message: String) {
        PlayerConstants.PLAY_PAUSE_HANDLER.sendMessage(PlayerConstants.PLAY_PAUSE_HANDLER.obtainMessage(0, message))
    }
}
