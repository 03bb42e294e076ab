package com.lanlato.wplusgallery.adapter

import android.app.Activity
import android.support.v4.view.PagerAdapter
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.lanlato.wplusgallery.model.Albums

import java.io.File

/** One page per image, the image fitted to the screen. */
class FullScreenImageAdapter(private val activity: Activity, private var imagePaths: ArrayList<Albums>) : PagerAdapter() {

    private val pages = SparseArray<ImageView>()

    fun set_imagePaths(list: ArrayList<Albums>) {
        imagePaths = list
    }

    override fun getCount() = imagePaths.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(activity)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        load(imageView, position)
        pages.put(position, imageView)
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        pages.remove(position)
        container.removeView(item as View)
    }

    /**
     * Pages keep their positions, so the pager's index is left as it was after a deletion; each
     * page shows the image that now stands at its position.
     */
    override fun notifyDataSetChanged() {
        for (i in 0 until pages.size()) {
            if (pages.keyAt(i) < count) load(pages.valueAt(i), pages.keyAt(i))
        }
        super.notifyDataSetChanged()
    }

    private fun load(imageView: ImageView, position: Int) {
        Glide.with(activity).load(File(imagePaths[position].imageVideoPath)).into(imageView)
    }
}
