package com.lanlato.wplusgallery.adapter

import android.app.Activity
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.lanlato.wplusgallery.model.Albums

import java.io.File

/** One page per image, the image fitted to the screen. */
class FullScreenImageAdapter(private val activity: Activity, private var imagePaths: ArrayList<Albums>) : PagerAdapter() {

    fun set_imagePaths(list: ArrayList<Albums>) {
        imagePaths = list
    }

    override fun getCount() = imagePaths.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(activity)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        Glide.with(activity).load(File(imagePaths[position].imageVideoPath)).into(imageView)
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    // After a deletion every page is built again, so none shows the image that was removed.
    override fun getItemPosition(item: Any) = POSITION_NONE
}
