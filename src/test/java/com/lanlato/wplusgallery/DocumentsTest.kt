package com.lanlato.wplusgallery

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

class DocumentsTest : GalleryTestBase() {
    private lateinit var files: List<File>
    private lateinit var main: MainActivity
    private lateinit var root: View
    private val rows: RecyclerView get() = list(root)

    private fun open() {
        files = media("WhatsApp Documents", "report.pdf", "notes.txt", "budget.pdf")
        main = launch().get()
        root = tab(main, 3)
    }

    private fun shown() = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.txtDocName).text.toString() }

    private fun search(text: String) {
        root.findViewById<EditText>(R.id.edtSearchView).setText(text)
        idle()
    }

    @Test
    fun listShowsNamesAndRefreshClearsSearchAndRescans() {
        open()
        assertEquals(listOf("report.pdf", "notes.txt", "budget.pdf"), shown())

        search("pdf")
        media("WhatsApp Documents/Sent", "slides.ppt")
        refresh(main)
        assertEquals("", root.findViewById<EditText>(R.id.edtSearchView).text.toString())
        assertEquals(4, shown().size)
    }

    @Test
    fun refreshOutlivesScrollAndLeaving() = assertRefreshOutlivesScrollAndLeaving("WhatsApp Documents", 3, "pdf")

    @Test
    fun searchKeepsMatchingRowsAndNeverChangesTheFullList() {
        open()
        search("PDF")
        assertEquals(listOf("report.pdf", "budget.pdf"), shown())
        assertEquals(3, AppConstant.whatsAppDocumentsList.size)

        touch(rows, 0, long = true)
        assertNull(actionModeTitle(main))

        search("")
        assertEquals(listOf("report.pdf", "notes.txt", "budget.pdf"), shown())
    }

    @Test
    fun rowOpensWithTheTypeOfItsExtension() {
        open()
        touch(rows, 1, R.id.docMenuDetail)
        val chooser = nextStarted()!!
        assertEquals(main.getString(R.string.share_open_with_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val view = chosen(chooser)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        assertEquals("content", view.data!!.scheme)

        search("budget")
        touch(rows, 0, R.id.docMenuDetail)
        val filtered = chosen(nextStarted())
        assertEquals("application/pdf", filtered.type)
        assertTrue(filtered.data!!.path!!.endsWith("budget.pdf"))

        media("WhatsApp Documents/Sent", "backup.zip")
        refresh(main)
        search("zip")
        touch(rows, 0, R.id.docMenuDetail)
        assertEquals("application/zip", chosen(nextStarted()).type)
    }

    @Test
    fun shareIconSendsTheFile() {
        open()
        touch(rows, 2, R.id.shareImageView)
        val share = chosen(nextStarted())
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith("budget.pdf"))
    }

    @Test
    fun multiSelectHidesSearchAndDeletesDocuments() {
        open()
        val card = root.findViewById<View>(R.id.cardSearchView)
        touch(rows, 0, long = true)
        assertEquals(View.GONE, card.visibility)
        assertEquals("1", actionModeTitle(main))
        clickAction(main, R.id.action_delete)
        answer(DialogAction.NEGATIVE)
        assertEquals(View.VISIBLE, card.visibility)
        assertTrue(files[0].exists())

        touch(rows, 0, long = true)
        touch(rows, 1, R.id.docMenuDetail)
        assertEquals("2", actionModeTitle(main))
        clickAction(main, R.id.action_delete)
        answer(DialogAction.POSITIVE)
        assertFalse(files[0].exists() || files[1].exists())
        assertEquals(listOf("budget.pdf"), shown())
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("All documents delete successfully!!", ShadowToast.getTextOfLatestToast())
    }
}
