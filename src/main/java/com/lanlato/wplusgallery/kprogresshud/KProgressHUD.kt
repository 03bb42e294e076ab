package com.lanlato.wplusgallery.kprogresshud

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A progress box: a spinner with a label and a details label under it, in a plain dialog. */
class KProgressHUD private constructor(context: Context) {

    enum class Style {
        SPIN_INDETERMINATE
    }

    private val dialog = Dialog(context)
    private val progressBar = ProgressBar(context)
    private val label = TextView(context)
    private val detailsLabel = TextView(context)

    init {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(48, 48, 48, 48)
        layout.addView(progressBar)
        for (text in arrayOf(label, detailsLabel)) {
            text.gravity = Gravity.CENTER
            text.visibility = View.GONE
            layout.addView(text)
        }
        dialog.setContentView(layout)
        dialog.setCancelable(false)
    }

    fun setStyle(style: Style): KProgressHUD {
        progressBar.isIndeterminate = style == Style.SPIN_INDETERMINATE
        return this
    }

    fun setLabel(text: String): KProgressHUD {
        label.text = text
        label.visibility = View.VISIBLE
        return this
    }

    fun setDetailsLabel(text: String): KProgressHUD {
        detailsLabel.text = text
        detailsLabel.visibility = View.VISIBLE
        return this
    }

    fun show(): KProgressHUD {
        dialog.show()
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    companion object {
        fun create(context: Context): KProgressHUD {
            return KProgressHUD(context)
        }
    }
}
