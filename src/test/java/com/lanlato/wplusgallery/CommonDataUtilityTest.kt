package com.lanlato.wplusgallery

import com.lanlato.wplusgallery.helper.CommonDataUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonDataUtilityTest : GalleryTestBase() {

    @Test
    fun scanTakesSubfoldersNewestFirstAndLeavesHiddenFilesOut() {
        media("WhatsApp Images/Sent", "new.jpg")
        media("WhatsApp Images", "old.jpg", ".nomedia")[0].setLastModified(1_000_000_000_000L)
        media("WhatsApp Images/.Statuses", "status.jpg")

        val found = CommonDataUtility.getFilePaths(app, "WhatsApp/Media/WhatsApp Images", "image")
        assertEquals(listOf("new.jpg", "old.jpg"), found.map { it.fileName })
        assertTrue(found[0].imageVideoPath.endsWith("WhatsApp Images/Sent/new.jpg"))
        assertEquals(0, CommonDataUtility.getFilePaths(app, "WhatsApp/Media/WhatsApp Video", "video").size)
    }

    @Test
    fun sizeIsShownInTheLargestWholeUnit() {
        assertEquals("512 B", CommonDataUtility.getStringSizeLengthFile(512))
        assertEquals("1 KB", CommonDataUtility.getStringSizeLengthFile(1024))
        assertEquals("1.5 MB", CommonDataUtility.getStringSizeLengthFile(1024 * 1536L))
        assertEquals("2 GB", CommonDataUtility.getStringSizeLengthFile(2L shl 30))
    }
}
