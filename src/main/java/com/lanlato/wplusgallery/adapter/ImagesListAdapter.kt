package com.lanlato.wplusgallery.adapter

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.model.Albums

import java.io.File

/**
 * Images and videos as grid cells with their thumbnail, audios as rows with their name. Selected
 * entries are marked.
 */
class ImagesListAdapter(private val context: Context, private var imagesList: ArrayList<Albums>, private var selectedImagesList: ArrayList<Albums>,
                        private val type: String, private val listener: AudioDocListener) : RecyclerView.Adapter<ImagesListAdapter.ViewHolder>() {

    interface AudioDocListener {
        fun audioDocClick(position: Int)

        fun viewClick(position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setImagesList(list: ArrayList<Albums>) {
        imagesList = list
    }

    fun setSelectedImagesList(list: ArrayList<Albums>) {
        selectedImagesList = list
    }

    override fun getItemCount() = imagesList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (type == "audio") R.layout.item_audio else R.layout.item_image_video
        return ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val album = imagesList[position]
        val selected = selectedImagesList.contains(album)
        if (type == "audio") {
            holder.itemView.findViewById<TextView>(R.id.txtAudioName).text = album.fileName
            holder.itemView.setBackgroundColor(if (selected) ContextCompat.getColor(context, R.color.colorSelected) else Color.TRANSPARENT)
            holder.itemView.findViewById<LinearLayout>(R.id.llAudioItem).setOnClickListener { listener.viewClick(holder.adapterPosition) }
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewForward).setOnClickListener { listener.audioDocClick(holder.adapterPosition) }
        } else {
            Glide.with(context).load(File(album.imageVideoPath)).centerCrop().into(holder.itemView.findViewById<ImageView>(R.id.imgThumbnail))
            holder.itemView.findViewById<ImageView>(R.id.imgSelected).visibility = if (selected) View.VISIBLE else View.GONE
        }
    }
}
