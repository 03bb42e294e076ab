package com.lanlato.wplusgallery.player.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object UtilFunctions {

    fun isServiceRunning(className: String, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == className }
    }

    /** Big notification views came with Jelly Bean. */
    fun currentVersionSupportBigNotification(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
    }

    /** RemoteControlClient, behind the lock screen's controls, came with Ice Cream Sandwich. */
    fun currentVersionSupportLockScreenControls(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
    }
}
