package com.lanlato.wplusgallery.model

/**
 * One media file: its name and its absolute path. Equal by value, so the selection lists can find
 * an entry with contains and remove.
 */
data class Albums(var fileName: String, var imageVideoPath: String)
