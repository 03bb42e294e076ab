package com.lanlato.wplusgallery.helper

import android.app.Activity
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.lanlato.wplusgallery.model.Albums

import java.io.File
import java.net.URLConnection
import java.text.DecimalFormat

object CommonDataUtility {

    /**
     * Every file under the folder of the external storage, subfolders included, newest first.
     * Hidden files and folders (.nomedia, .Statuses) are left out.
     */
    fun getFilePaths(context: Context, folder: String, type: String): ArrayList<Albums> {
        return File(Environment.getExternalStorageDirectory(), folder).walkTopDown()
                .onEnter { !it.isHidden }
                .filter { it.isFile && !it.isHidden }
                .sortedByDescending { it.lastModified() }
                .mapTo(ArrayList()) { Albums(it.name, it.absolutePath) }
    }

    /** Asks the media scanner to scan the storage again, so deleted files leave other galleries. */
    fun callBroadCast(context: Context) {
        MediaScannerConnection.scanFile(context, arrayOf(Environment.getExternalStorageDirectory().absolutePath), null, null)
    }

    fun loadAds(activity: Activity, adView: AdView) {
        adView.loadAd(AdRequest.Builder().build())
    }

    /** The size in the largest unit that keeps it at 1 or more, e.g. "1.5 MB". */
    fun getStringSizeLengthFile(size: Long): String {
        val format = DecimalFormat("0.##")
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024
        return when {
            size < kb -> "$size B"
            size < mb -> format.format(size / kb) + " KB"
            size < gb -> format.format(size / mb) + " MB"
            else -> format.format(size / gb) + " GB"
        }
    }

    fun getMimeType(path: String): String? {
        return URLConnection.guessContentTypeFromName(File(path).name)
    }
}
