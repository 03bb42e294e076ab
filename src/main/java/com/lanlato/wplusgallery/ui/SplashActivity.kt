/*
 * Shows a splash image, makes sure read access to external storage is granted, scans the WhatsApp
 * media folders into the shared AppConstant lists, then opens MainActivity. Without the permission
 * it requests it with code 6036 and continues in onRequestPermissionsResult; with it, GetData runs
 * at once. After the background scan, onPostExecute copies the audio list into
 * PlayerConstants.SONGS_LIST and posts startApp on handler with a 2.5 s delay, and startApp
 * launches MainActivity and finishes the splash.
 */
package com.lanlato.wplusgallery.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.bumptech.glide.Glide
import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.helper.CommonDataUtility
import com.lanlato.wplusgallery.player.util.PlayerConstants

import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity() {
    // Created on the main thread during construction, so startApp runs there and can start
    // activities.
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Glide.with(this).load(R.drawable.splash_bg).into(imgSplash)

        if (!checkSelfPermission()) {
            requestPermission()
        } else {
            GetData().execute()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // 6036 matches the code passed in requestPermission; any other code only reaches super.
        if (requestCode == 6036) {
            // An empty result, as when the request is interrupted, neither starts the scan nor
            // finishes, which leaves the splash on screen.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GetData().execute()
                } else {
                    Toast.makeText(this@SplashActivity, "Permission Denied! Cannot load images.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
                this,
                arrayOf("android.permission.READ_EXTERNAL_STORAGE"),
                6036
        )
    }

    private fun checkSelfPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") ==
                PackageManager.PERMISSION_GRANTED
    }

    // Same scan as in MainActivity: the four lists are cleared, then each field is pointed at
    // getFilePaths' result for its folder and type tag.
    private fun getAllData() {
        AppConstant.whatsAppImagesList.clear()
        AppConstant.whatsAppVideosList.clear()
        AppConstant.whatsAppAudiosList.clear()
        AppConstant.whatsAppDocumentsList.clear()

        AppConstant.whatsAppImagesList = CommonDataUtility.getFilePaths(this@SplashActivity, "WhatsApp/Media/WhatsApp Images", "image")
        AppConstant.whatsAppVideosList = CommonDataUtility.getFilePaths(this@SplashActivity, "WhatsApp/Media/WhatsApp Video", "video")
        AppConstant.whatsAppAudiosList = CommonDataUtility.getFilePaths(this@SplashActivity, "WhatsApp/Media/WhatsApp Audio", "audio")
        AppConstant.whatsAppDocumentsList = CommonDataUtility.getFilePaths(this@SplashActivity, "WhatsApp/Media/WhatsApp Documents", "document")
    }

    @SuppressLint("StaticFieldLeak")
    inner class GetData : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String? {
            getAllData()
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Holds every audio entry, including .opus files, once each.
            PlayerConstants.SONGS_LIST.clear()
            PlayerConstants.SONGS_LIST.addAll(AppConstant.whatsAppAudiosList)
            // Waits 2500 ms after the scan finishes, so the splash stays up for the scan time plus
            // 2.5 s.
            handler.postDelayed(startApp, 2500)
        }
    }

    private var startApp: Runnable = object : Runnable {
        override fun run() {
            // Drops any other pending post of this runnable, so MainActivity is started once.
            handler.removeCallbacks(this)
            // A splash left with back or rotated away in the meantime starts nothing.
            if (isFinishing || isDestroyed) return
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }
}
