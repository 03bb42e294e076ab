// Stand-in for Google Mobile Ads' banner view: the ad service is not rebuilt here. With no ad to
// show, a loaded banner takes no room.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun loadAd(request: AdRequest) {
        visibility = View.GONE
    }
}
