/*
 * Shows the shared document list in AppConstant.whatsAppDocumentsList, with text search,
 * pull-to-refresh rescanning, tap to open or share, and long-press multi-select that ends in a
 * background delete. The item-click listener, the ActionMode callback and the delete task all
 * share the same state: isMultiSelect, mActionMode and whatsAppDocumentSelectedList.
 * refreshAdapter pushes that state back into the adapter after each change. onViewCreated must set
 * the layout manager before initialization, because the scroll listener and onRefresh read it. The
 * adapter exists only when the list was non-empty at view creation, so every adapter-using path
 * assumes that case.
 */
package com.lanlato.wplusgallery.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.adapter.DocumentListAdapter
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.helper.CommonDataUtility
import com.lanlato.wplusgallery.helper.RecyclerItemClickListener
import com.lanlato.wplusgallery.kprogresshud.KProgressHUD
import com.lanlato.wplusgallery.model.Albums

import java.io.File

/**
 * Acts as the swipe-refresh listener and as the adapter's DocumentListener, so taps the adapter
 * reports itself come back through audioDocClick and viewClick.
 */
class FragmentDocuments : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, DocumentListAdapter.DocumentListener {

    private var rootView: View? = null
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * True from the first long press until the action mode is destroyed. While true, taps toggle
     * selection instead of opening a document.
     */
    internal var isMultiSelect = false
    /**
     * True while the search box holds text. Long presses are ignored then, so multi-select cannot
     * start on a filtered list.
     */
    internal var isSearchingApply = false
    private var contextMenu: Menu? = null
    private lateinit var adapter: DocumentListAdapter
    /**
     * Null whenever no selection mode is showing. It is set by the long press and cleared in
     * onDestroyActionMode.
     */
    internal var mActionMode: ActionMode? = null
    internal lateinit var progressHUD: KProgressHUD
    /**
     * Replaced with a fresh list rather than cleared. The adapter's copy stays stale until the
     * next refreshAdapter hands it the new reference.
     */
    internal var whatsAppDocumentSelectedList = ArrayList<Albums>()
    /**
     * Holds the same list object as AppConstant.whatsAppDocumentsList, not a copy, so a clear on
     * either name empties both.
     */
    private var filterDocumentList = ArrayList<Albums>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_document, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run before initialization, whose scroll listener and onRefresh call
        // layoutManager.findFirstCompletelyVisibleItemPosition.
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewList).layoutManager = layoutManager
        prepareSwipeRefreshLayout()
        initialization()
    }

    override fun onRefresh() {
        // A rescan only starts when the first row is fully visible. In that case the search is
        // cleared first so the reloaded list is shown unfiltered.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            requireView().findViewById<EditText>(R.id.edtSearchView).setText("")
            isSearchingApply = false
            GetWhatsAppDocument().execute()
        }
    }

    /**
     * Any visibility change, whether shown or hidden, finishes an open selection mode. Its
     * onDestroyActionMode then resets the selection state.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (mActionMode != null)
            mActionMode!!.finish()
    }

    private fun initialization() {
        // With nothing to show, the list and search card are hidden and the adapter is never
        // created. No listeners are attached in this branch either.
        if (AppConstant.whatsAppDocumentsList.size == 0) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cardSearchView).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txtNoData).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtNoData).text = getString(R.string.str_no_document)
            requireView().findViewById<TextView>(R.id.txtNoData).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_large_doc_svg, 0, 0)
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.cardSearchView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtNoData).visibility = View.GONE

            requireView().findViewById<EditText>(R.id.edtSearchView).addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Filtering is skipped while the shared list is empty, for example during a
                    // rescan after onPreExecute cleared it.
                    if (filterDocumentList.size > 0) {
                        isSearchingApply = s.toString().isNotEmpty()
                        adapter.performFiltering(s!!)
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun afterTextChanged(s: Editable?) {}
            })

            // Aliases the shared list again, so the adapter's full and filter lists start as the
            // same object.
            filterDocumentList = AppConstant.whatsAppDocumentsList
            adapter = DocumentListAdapter(activity as Activity, AppConstant.whatsAppDocumentsList, whatsAppDocumentSelectedList, filterDocumentList, this)
            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).adapter = adapter

            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Swipe-to-refresh is enabled only at the top of the list. This keeps an
                    // upward scroll in mid-list from triggering a pull.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                }
            })

            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).addOnItemTouchListener(
                    RecyclerItemClickListener(activity, requireView().findViewById<RecyclerView>(R.id.recyclerViewList), object : RecyclerItemClickListener.OnItemClickListener {
                        // A tap installs click listeners on the row's detail area and share icon;
                        // the open, select or share action runs from those listeners, not directly
                        // here.
                        override fun onItemClick(view: View, position: Int) {
                            view.findViewById<LinearLayout>(R.id.docMenuDetail).setOnClickListener {
                                if (isMultiSelect)
                                    multiSelect(position)
                                else
                                    openDocument(File(adapter.filterDocumentList.get(position).imageVideoPath))
                            }
                            view.findViewById<AppCompatImageView>(R.id.shareImageView).setOnClickListener {
                                if (!isMultiSelect) shareDocument(position)
                            }
                        }

                        override fun onItemLongClick(view: View?, position: Int) {
                            // Long presses are ignored while a search is active, and the search
                            // card is hidden once selection begins.
                            if (!isSearchingApply) {
                                requireView().findViewById<CardView>(R.id.cardSearchView).visibility = View.GONE
                                if (!isMultiSelect) {
                                    // The first long press starts a fresh selection and opens the
                                    // action mode once; further long presses only toggle items.
                                    whatsAppDocumentSelectedList = ArrayList()
                                    isMultiSelect = true

                                    if (mActionMode == null) {
                                        mActionMode = activity!!.startActionMode(mActionModeCallback)
                                    }
                                }
                                multiSelect(position)
                            }
                        }
                    }))
        }
    }

    private fun prepareSwipeRefreshLayout() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this)
    }

    override fun audioDocClick(position: Int) {
        shareDocument(position)
    }

    /**
     * Unlike the row listener, this indexes the full shared list by position.
     */
    override fun viewClick(position: Int) {
        if (isMultiSelect)
            multiSelect(position)
        else
            openDocument(File(AppConstant.whatsAppDocumentsList.get(position).imageVideoPath))
    }

    /**
     * Toggles the item at this position of the shared list in or out of the selection. It does
     * nothing unless the action mode is open. Example: selecting rows 2 and 5 sets the title to
     * "2", and tapping row 2 again sets it to "1". Deselecting everything leaves an empty title
     * but keeps the mode open.
     */
    fun multiSelect(position: Int) {
        if (mActionMode != null) {
            if (whatsAppDocumentSelectedList.contains(AppConstant.whatsAppDocumentsList.get(position)))
                whatsAppDocumentSelectedList.remove(AppConstant.whatsAppDocumentsList.get(position))
            else
                whatsAppDocumentSelectedList.add(AppConstant.whatsAppDocumentsList.get(position))

            if (whatsAppDocumentSelectedList.size > 0)
                mActionMode!!.title = "" + whatsAppDocumentSelectedList.size
            else
                mActionMode!!.title = ""

            // Only this row is redrawn, so its selected look updates without a full rebind.
            refreshAdapter(position, "select")
        }
    }

    /**
     * Callback for the selection bar. Delete is the only handled menu action, and closing the mode
     * by any route runs onDestroyActionMode.
     */
    val mActionModeCallback: ActionMode.Callback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The menu is inflated from R.menu.menu_video, and only R.id.action_delete is acted on
            // below.
            mode.menuInflater.inflate(R.menu.menu_video, menu)
            contextMenu = menu
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_delete -> {
                    deleteDocumentDialog()
                    return true
                }

                else -> return false
            }
        }

        // Restores the search card, leaves multi-select and replaces the selection with an empty
        // list. The full rebind clears every row's selected look; position 0 is ignored for
        // "destroy".
        override fun onDestroyActionMode(mode: ActionMode) {
            requireView().findViewById<CardView>(R.id.cardSearchView).visibility = View.VISIBLE
            mActionMode = null
            isMultiSelect = false
            whatsAppDocumentSelectedList = ArrayList()
            refreshAdapter(0, "destroy")
        }


    }

    /**
     * Asks before deleting. The dialog cannot be dismissed by back or an outside touch, so one of
     * the two buttons must be chosen.
     */
    private fun deleteDocumentDialog() {
        MaterialDialog.Builder(activity as Context)
                .content(R.string.proceed_with_deletion)
                .positiveText(R.string.str_yes)
                .negativeText(R.string.str_no)
                .onPositive { materialDialog, _ ->
                    materialDialog.dismiss()
                    // The task reads whatsAppDocumentSelectedList, so the action mode is left open
                    // here; the task finishes it afterwards.
                    DeleteDocuments().execute()
                }
                .onNegative { materialDialog, _ ->
                    materialDialog.dismiss()
                    requireView().findViewById<CardView>(R.id.cardSearchView).visibility = View.VISIBLE
                    if (mActionMode != null) {
                        // Finishing the mode runs onDestroyActionMode, which drops the selection.
                        mActionMode!!.finish()
                    }
                }
                .build().apply {
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    show()
                }
    }

    /**
     * Always resets both the adapter's list and its filter list to the full shared list, so any
     * active filter result is replaced. A type of "select" redraws one row; any other string
     * rebinds everything. Example: refreshAdapter(3, "select") redraws only row 3.
     */
    fun refreshAdapter(position: Int, type: String) {
        adapter.setSelectedDocumentsList(whatsAppDocumentSelectedList)
        adapter.setDocumentsList(AppConstant.whatsAppDocumentsList)
        adapter.setFilterDocumentList(AppConstant.whatsAppDocumentsList)
        if (type == "select")
            adapter.notifyItemChanged(position)
        else
            adapter.notifyDataSetChanged()
    }

    /**
     * Builds a view intent for the file and shows an app chooser. Below Android N the file URI is
     * passed directly. From N on, FileProvider supplies a content URI under the authority
     * packageName + ".provider", which the manifest must declare. Only ActivityNotFoundException
     * is caught; anything else thrown here propagates.
     */
    internal fun openDocument(file: File) {
        try {
            val path: Uri
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                path = Uri.fromFile(file)
            } else {
                path = FileProvider.getUriForFile(activity as Context, activity!!.packageName + ".provider", file)
            }

            val intent = Intent(Intent.ACTION_VIEW)
            // Lets the app that receives the intent read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val ext = file.toString()
            if (ext.contains(".doc")) {
                intent.setDataAndType(path, "application/msword")
            } else if (ext.contains(".docx")) {
                intent.setDataAndType(path, "application/msword");
            } else if (ext.contains(".pdf")) {
                intent.setDataAndType(path, "application/pdf")
            } else if (ext.contains(".ppt")) {
                intent.setDataAndType(path, "application/vnd.ms-powerpoint")
            } else if (ext.contains(".pptx")) {
                intent.setDataAndType(path, "application/vnd.ms-powerpoint")
            } else if (ext.contains(".xls")) {
                intent.setDataAndType(path, "application/vnd.ms-excel")
            } else if (ext.contains(".xlsx")) {
                intent.setDataAndType(path, "application/vnd.ms-excel")
            } else if (ext.contains(".zip")) {
                intent.setDataAndType(path, "application/zip")
            } else if (ext.contains(".rar")) {
                intent.setDataAndType(path, "application/vnd.rar")
            } else if (ext.contains(".rtf")) {
                intent.setDataAndType(path, "application/rtf")
            } else if (ext.contains(".wav")) {
                intent.setDataAndType(path, "audio/x-wav")
            } else if (ext.contains(".mp3")) {
                intent.setDataAndType(path, "audio/x-wav")
            } else if (ext.contains(".gif")) {
                intent.setDataAndType(path, "image/gif")
            } else if (ext.contains(".jpg")) {
                intent.setDataAndType(path, "image/jpeg")
            } else if (ext.contains(".jpeg")) {
                intent.setDataAndType(path, "image/jpeg")
            } else if (ext.contains(".png")) {
                intent.setDataAndType(path, "image/jpeg")
            } else if (ext.contains(".txt")) {
                intent.setDataAndType(path, "text/plain");
            } else if (ext.contains(".3gp")) {
                intent.setDataAndType(path, "video/*")
            } else if (ext.contains(".mpg")) {
                intent.setDataAndType(path, "video/*")
            } else if (ext.contains(".mpeg")) {
                intent.setDataAndType(path, "video/*")
            } else if (ext.contains(".mpe")) {
                intent.setDataAndType(path, "video/*")
            } else if (ext.contains(".mp4")) {
                intent.setDataAndType(path, "video/*");
            } else if (ext.contains(".avi")) {
                intent.setDataAndType(path, "video/*");
            } else {
                intent.setDataAndType(path, "*/*")
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(Intent.createChooser(intent, getString(R.string.share_open_with_title)))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, "No application found which can open the file", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the document at this position of the adapter's filtered list through a chooser. The
     * read-permission flag is only needed for the FileProvider URI used from Android N on.
     */
    internal fun shareDocument(position: Int) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "application/*"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(adapter.filterDocumentList.get(position).imageVideoPath)))
        } else {
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity as Context, activity!!.packageName + ".provider", File(adapter.filterDocumentList.get(position).imageVideoPath)))
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(share, "Share Document Via"))
    }

    @SuppressLint("StaticFieldLeak")
    inner class DeleteDocuments : AsyncTask<Void, Void, String>() {
        // Documents whose files are gone. They leave the shared list on the main thread, just
        // before the list is told.
        private val deleted = ArrayList<Albums>()

        /**
         * The HUD is stored in the fragment field so onPostExecute can dismiss it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressHUD = KProgressHUD.create(activity as Context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Deleting documents!!!")
                    .show()
        }

        override fun doInBackground(vararg params: Void): String? {

            // Only items whose deletion succeeds are noted for removal from the shared list.
            // Failed items stay listed and are logged.
            for (i in whatsAppDocumentSelectedList.indices) {
                // Below Android N the file is deleted directly, and only if it exists; a missing
                // file is neither removed from the list nor logged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    val file = File(whatsAppDocumentSelectedList.get(i).imageVideoPath)
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.e("-->", "file Deleted")
                            deleted.add(whatsAppDocumentSelectedList.get(i))
                        } else {
                            Log.e("-->", "file not Deleted ")
                        }
                    }
                } else {
                    // From Android N on, the deletion goes through the content resolver using the
                    // FileProvider URI for the path.
                    val uri: Uri = FileProvider.getUriForFile(appContext, appContext.packageName + ".provider", File(whatsAppDocumentSelectedList.get(i).imageVideoPath))

                    // ContentResolver.delete returns a row count, 0 when nothing was deleted.
                    val rows = appContext.contentResolver.delete(uri, null, null)
                    if (rows > 0) {
                        deleted.add(whatsAppDocumentSelectedList.get(i))
                    } else {
                        Log.e("-->", "file not Deleted ")
                    }
                }
            }
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            progressHUD.dismiss()
            // Runs on the main thread, so this list removal cannot race with adapter reads.
            CommonDataUtility.callBroadCast(appContext)
            AppConstant.whatsAppDocumentsList.removeAll(deleted)
            adapter.notifyDataSetChanged()
            // Finishing the mode runs onDestroyActionMode, which clears the selection and rebinds
            // the list.
            if (mActionMode != null) {
                mActionMode!!.finish()
            }
            // A safe call is used because the fragment's view may already be gone when the task
            // ends.
            view?.findViewById<CardView>(R.id.cardSearchView)?.visibility = View.VISIBLE
            Toast.makeText(appContext, "All documents delete successfully!!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Rescans the documents folder. onPreExecute empties the shared list, doInBackground replaces
     * it with a new list object, and onPostExecute points the filter list and the adapter at the
     * new object.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetWhatsAppDocument : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
            showProgressBar()
            // Clearing also empties filterDocumentList, since it is the same object, so search
            // typing does nothing until the rescan ends.
            AppConstant.whatsAppDocumentsList.clear()
        }

        override fun doInBackground(vararg params: Void): String? {
            // Assigns a new list object to the shared field. The old reference held by
            // filterDocumentList stays empty until onPostExecute re-aliases it.
            AppConstant.whatsAppDocumentsList = CommonDataUtility.getFilePaths(appContext, "WhatsApp/Media/WhatsApp Documents", "document")
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            filterDocumentList = AppConstant.whatsAppDocumentsList
            // The "destroy" type forces a full rebind, since the list object itself was replaced.
            refreshAdapter(0, "destroy")
            hideProgressBar()
            // A safe call is used because the view may be destroyed before the scan completes; in
            // that case the spinner reset is skipped.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.isRefreshing = false
        }

    }

}
