package com.lanlato.wplusgallery.helper

import com.lanlato.wplusgallery.model.Albums

/**
 * The media lists shared by the splash, the tabs and the viewers, and the flags a viewer sets after
 * a deletion so that its tab redraws when it comes back.
 */
object AppConstant {
    var whatsAppImagesList = ArrayList<Albums>()
    var whatsAppVideosList = ArrayList<Albums>()
    var whatsAppAudiosList = ArrayList<Albums>()
    var whatsAppDocumentsList = ArrayList<Albums>()

    @JvmField
    var isDelete = false
    var isVideoDelete = false

    fun setDelete(delete: Boolean) {
        isDelete = delete
    }
}
