package com.lanlato.wplusgallery.adapter

import android.app.Activity
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.model.Albums

/**
 * Document rows with their name and a share icon. filterDocumentList holds the rows shown: all
 * documents, or those a search kept.
 */
class DocumentListAdapter(private val activity: Activity, private var documentsList: ArrayList<Albums>, private var selectedDocumentsList: ArrayList<Albums>,
                          filter: ArrayList<Albums>, private val listener: DocumentListener) : RecyclerView.Adapter<DocumentListAdapter.ViewHolder>() {

    interface DocumentListener {
        fun audioDocClick(position: Int)

        fun viewClick(position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    var filterDocumentList = filter
        private set

    fun setDocumentsList(list: ArrayList<Albums>) {
        documentsList = list
    }

    fun setSelectedDocumentsList(list: ArrayList<Albums>) {
        selectedDocumentsList = list
    }

    fun setFilterDocumentList(list: ArrayList<Albums>) {
        filterDocumentList = list
    }

    /** Shows the documents whose name holds the text, or all of them for an empty text. */
    fun performFiltering(constraint: CharSequence) {
        filterDocumentList = if (constraint.isEmpty()) documentsList
        else documentsList.filterTo(ArrayList()) { it.fileName.contains(constraint, ignoreCase = true) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = filterDocumentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(activity.layoutInflater.inflate(R.layout.item_document, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val document = filterDocumentList[position]
        holder.itemView.findViewById<TextView>(R.id.txtDocName).text = document.fileName
        holder.itemView.setBackgroundColor(if (selectedDocumentsList.contains(document)) ContextCompat.getColor(activity, R.color.colorSelected) else Color.TRANSPARENT)
        holder.itemView.findViewById<LinearLayout>(R.id.docMenuDetail).setOnClickListener { listener.viewClick(holder.adapterPosition) }
        holder.itemView.findViewById<AppCompatImageView>(R.id.shareImageView).setOnClickListener { listener.audioDocClick(holder.adapterPosition) }
    }
}
