/*
 * Drives the app's start under Robolectric: the splash gets read-storage permission, scans the
 * WhatsApp media folders into the shared AppConstant lists and, after its delay, starts
 * MainActivity. GalleryTestBase resets storage and those lists before each test, and launch()
 * replays the granted path, so each test starts from files written with media(). The tests also
 * cover a denied permission, a splash recreated or backed out of during its delay, tabs with no
 * files, and the main screen's tabs, share item and double back exit.
 */
package com.lanlato.wplusgallery

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.player.util.PlayerConstants
import com.lanlato.wplusgallery.ui.MainActivity
import com.lanlato.wplusgallery.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.TextView

class LaunchTest : GalleryTestBase() {

    @Test
    fun grantedLaunchScansTheFoldersAndOpensMain() {
        media("WhatsApp Images", "a.jpg", "b.jpg")
        media("WhatsApp Video", "v.mp4")
        media("WhatsApp Audio", "s.mp3")
        media("WhatsApp Documents", "d.pdf")

        val controller = launch()

        assertEquals(MainActivity::class.java.name, controller.intent.component!!.className)
        // media() gives a.jpg the later modification time, so this order is newest first.
        assertEquals(listOf("a.jpg", "b.jpg"), AppConstant.whatsAppImagesList.map { it.fileName })
        assertEquals(listOf("v.mp4"), AppConstant.whatsAppVideosList.map { it.fileName })
        assertEquals(listOf("s.mp3"), AppConstant.whatsAppAudiosList.map { it.fileName })
        assertEquals(listOf("d.pdf"), AppConstant.whatsAppDocumentsList.map { it.fileName })
        assertFalse(controller.get().isFinishing)

        // The app opened again in the same process lists each song once.
        launch()
        // resetState runs once per test, so the list still holds the first launch's entries; a
        // single entry means the second scan did not add the song again.
        assertEquals(listOf("s.mp3"), PlayerConstants.SONGS_LIST.map { it.fileName })
    }

    @Test
    fun splashRotatedOrLeftWhileLoadingStartsMainOnlyFromTheOneShown() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Permission is granted before setup, and recreate() replaces the splash while its delay
        // is still pending.
        Robolectric.buildActivity(SplashActivity::class.java).setup().recreate()
        idle(3000)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        // nextStarted() pops the queue of started activities, so null here means the two splash
        // instances started MainActivity once between them.
        assertNull(nextStarted())

        Robolectric.buildActivity(SplashActivity::class.java).setup().get().onBackPressed()
        idle(3000)
        // A splash backed out of before its delay ends starts nothing.
        assertNull(nextStarted())
    }

    @Test
    fun emptyFoldersShowEachTabsEmptyMessage() {
        val main = launch().get()
        val messages = listOf(R.string.str_no_image, R.string.str_no_video, R.string.str_no_audio, R.string.str_no_document)
        for ((position, message) in messages.withIndex()) {
            val root = tab(main, position)
            assertEquals(View.GONE, root.findViewById<View>(R.id.swipeLayout).visibility)
            assertEquals(main.getString(message), root.findViewById<TextView>(R.id.txtNoData).text)
        }
        assertEquals(View.GONE, main.findViewById<View>(R.id.cardSearchView).visibility)
    }

    @Test
    fun deniedLaunchToastsAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // This is the request code launch() passes, here with a denial.
        splash.onRequestPermissionsResult(6036, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals("Permission Denied! Cannot load images.", ShadowToast.getTextOfLatestToast())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainScreenHasTabsShareAndDoubleBackExit() {
        val main = launch().get()

        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Photos", "Videos", "Audios", "Documents"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // The started intent carries the send intent under EXTRA_INTENT, which chosen() unwraps.
        shadowOf(main).clickMenuItem(1)
        val share = nextStarted()!!
        assertEquals(Intent.ACTION_SEND, chosen(share).action)
        assertTrue(chosen(share).getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(main.getString(R.string.app_name)))

        main.onBackPressed()
        assertFalse(main.isFinishing)
        idle(500)
        // This press comes 500 ms of looper time after the first and still finishes the screen.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
