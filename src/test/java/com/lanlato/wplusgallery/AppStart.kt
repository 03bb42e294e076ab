package com.lanlato.wplusgallery

import android.os.Environment
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.TextView
import com.lanlato.wplusgallery.helper.AppConstant
import org.junit.Test
import java.io.File

/**
 * The README's start: `mvn -B test -Dtest=AppStart -Dmedia=/path/to/folder`. Copies the folder (holding
 * WhatsApp/Media/...) into the emulated storage, launches the app and prints what each tab shows.
 */
class AppStart : GalleryTestBase() {

    @Test
    fun start() {
        val folder = File(System.getProperty("media") ?: error("name the folder to copy: -Dmedia=/path/to/folder"))
        folder.copyRecursively(Environment.getExternalStorageDirectory(), overwrite = true)
        val main = launch().get()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        val lists = listOf(AppConstant.whatsAppImagesList, AppConstant.whatsAppVideosList, AppConstant.whatsAppAudiosList, AppConstant.whatsAppDocumentsList)
        for (position in 0 until tabs.tabCount) {
            val root = tab(main, position)
            println(tabs.getTabAt(position)!!.text)
            val empty = root.findViewById<TextView>(R.id.txtNoData)
            if (empty.visibility == View.VISIBLE) println("  ${empty.text}")
            else lists[position].take(list(root).adapter!!.itemCount).forEach { println("  ${it.fileName}") }
        }
    }
}
