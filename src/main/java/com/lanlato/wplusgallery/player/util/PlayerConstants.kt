/*
 * Process-wide mutable player state: a song list, current index, paused and changed flags, and
 * three Handlers created on first access of the object.
 */
package com.lanlato.wplusgallery.player.util

import android.os.Handler

import com.lanlato.wplusgallery.model.Albums

object PlayerConstants{

    var SONGS_LIST = ArrayList<Albums>()
    var SONG_NUMBER: Int = 0
    var SONG_PAUSED: Boolean = true
    var SONG_CHANGED: Boolean = false

    var SONG_CHANGE_HANDLER = Handler()


    var PLAY_PAUSE_HANDLER = Handler()
    var PROGRESSBAR_HANDLER = Handler()


}
