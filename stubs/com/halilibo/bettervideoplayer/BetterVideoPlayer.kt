// Stand-in for the video player view library, which is not served here: a support Toolbar over an
// android.widget.VideoView that plays the given source.
package com.halilibo.bettervideoplayer

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.VideoView

class BetterVideoPlayer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val toolbar = Toolbar(context)
    private val videoView = VideoView(context)

    init {
        orientation = VERTICAL
        toolbar.setTitleTextColor(Color.WHITE)
        addView(toolbar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(videoView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun setSource(source: Uri) {
        videoView.setVideoURI(source)
        videoView.start()
    }

    fun pause() {
        videoView.pause()
    }
}
