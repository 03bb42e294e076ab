/*
 * Shows the images in the shared AppConstant.whatsAppImagesList as a three-column grid. A tap
 * opens a full-screen viewer, and a long press starts a multi-select action mode. The selection
 * lives in whatsAppImagesSelectedList: multiSelect toggles entries, and refreshAdapter hands both
 * this list and the shared list to ImagesListAdapter before notifying it. A pull at the top of the
 * grid runs GetWhatsAppImages to reload the shared list in the background. From the action mode
 * the selected files can be shared through a chooser, or deleted by DeleteImages after a
 * confirmation dialog; ending the mode clears the selection and redraws the whole grid.
 */
package com.lanlato.wplusgallery.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.adapter.ImagesListAdapter
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.helper.CommonDataUtility
import com.lanlato.wplusgallery.helper.RecyclerItemClickListener
import com.lanlato.wplusgallery.kprogresshud.KProgressHUD
import com.lanlato.wplusgallery.model.Albums
import com.lanlato.wplusgallery.ui.FullScreenViewActivity

import java.io.File

/**
 * Acts as its own swipe-refresh listener and as the adapter's AudioDocListener.
 */
class FragmentPhotos : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, ImagesListAdapter.AudioDocListener {

    private lateinit var rootView: View
    /**
     * True from the first long press until the action mode ends; while it is set, a tap toggles
     * selection instead of opening the viewer.
     */
    private var isMultiSelect = false
    /**
     * Non-null only while the action mode is shown; onDestroyActionMode resets it, and multiSelect
     * does nothing while it is null.
     */
    private var mActionMode: ActionMode? = null
    private lateinit var adapter: ImagesListAdapter
    private var contextMenu: Menu? = null
    /**
     * Replaced rather than cleared when a mode starts or ends, so the adapter sees the new list
     * only after refreshAdapter passes it over.
     */
    private var whatsAppImagesSelectedList: ArrayList<Albums> = ArrayList()
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Assigned in DeleteImages.onPreExecute and dismissed in its onPostExecute.
     */
    internal lateinit var progressHUD: KProgressHUD

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_image_video, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The grid and the scroll and refresh checks share this manager, so it must be set before
        // initialization runs.
        layoutManager = GridLayoutManager(activity as Context, 3)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewList).layoutManager = layoutManager

        prepareSwipeRefreshLayout()
        initialization()

    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before redrawing, so each request causes one full redraw.
        if(AppConstant.isDelete){
            AppConstant.isDelete = false
            adapter.notifyDataSetChanged()
        }

    }

    override fun onRefresh() {

        // A pull reloads only when item 0 is fully visible; a pull while scrolled down starts no
        // task.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {

            GetWhatsAppImages().execute()
        }

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)


        // Any change of visibility, shown or hidden, closes an open action mode, and
        // onDestroyActionMode then clears the selection.
        if (mActionMode != null) {
            mActionMode!!.finish()
        }

    }

    private fun initialization() {

        // With no images, the swipe layout is hidden and a message with a large image icon shows;
        // the adapter and the grid listeners are then not created.
        if(AppConstant.whatsAppImagesList.size == 0){
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txtNoData).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtNoData).text = getString(R.string.str_no_image)
            requireView().findViewById<TextView>(R.id.txtNoData).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ico_large_image_svg, 0, 0)
        }else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtNoData).visibility = View.GONE
            adapter = ImagesListAdapter(activity as Activity, AppConstant.whatsAppImagesList, whatsAppImagesSelectedList, "image", this)
            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).adapter = adapter

            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Refresh is enabled only while item 0 is fully visible, so a downward swipe
                    // in mid-list scrolls the grid instead.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                }
            })

            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).addOnItemTouchListener(RecyclerItemClickListener(activity as Context,
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewList), object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {

                    // The position is an index into the shared list and is also what the viewer
                    // receives.
                    if (isMultiSelect) {

                        multiSelect(position)
                    } else {

                        val viewIntent = Intent(activity as Context, FullScreenViewActivity::class.java)
                        viewIntent.putExtra("position", position)
                        startActivity(viewIntent)

                    }

                }

                override fun onItemLongClick(view: View?, position: Int) {

                    // Only the first long press starts a fresh selection and the action mode;
                    // later long presses just toggle, like taps.
                    if (!isMultiSelect) {
                        whatsAppImagesSelectedList = ArrayList()
                        isMultiSelect = true

                        if (mActionMode == null) {
                            mActionMode = activity!!.startActionMode(mActionModeCallback)
                        }
                    }

                    multiSelect(position)
                }

            }))
        }
    }

    private fun prepareSwipeRefreshLayout() {

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setColorSchemeColors(Color.RED,Color.GREEN, Color.BLUE,Color.YELLOW)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this)

    }

    val mActionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

            val inflater = mode.menuInflater
            inflater.inflate(R.menu.menu_multi_select, menu)
            contextMenu = menu
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu was left unchanged.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {

            when (item.itemId) {

                R.id.action_delete -> {

                    deleteImageDialog()
                    return true
                }
                R.id.action_share -> {

                    // Up to ten files can be shared: with 10 selected the chooser opens, while
                    // with 11 a toast appears and the mode stays open.
                    if(whatsAppImagesSelectedList.size <11) {
                        shareImages()
                    }else{
                        Toast.makeText(activity as Context, "You can share max 10 images at a time!!!", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

            }
            return false

        }

        // Runs however the mode ends, whether dismissed by the user or finished by shareImages,
        // the dialog's No button or DeleteImages; it resets the selection state and redraws every
        // cell.
        override fun onDestroyActionMode(mode: ActionMode) {

            mActionMode = null
            isMultiSelect = false
            whatsAppImagesSelectedList = ArrayList()
            refreshAdapter(0,"destroy")
        }

    }

    /**
     * Membership is checked with contains and remove on Albums entries. For example, with three
     * items selected, tapping one of them again sets the title to 2, and reaching zero blanks the
     * title. Only the touched cell is redrawn.
     */
    fun multiSelect(position: Int) {
        if (mActionMode != null) {

            if (whatsAppImagesSelectedList.contains(AppConstant.whatsAppImagesList[position]))
                whatsAppImagesSelectedList.remove(AppConstant.whatsAppImagesList[position])
            else
                whatsAppImagesSelectedList.add(AppConstant.whatsAppImagesList[position])

            if (whatsAppImagesSelectedList.size > 0)
                mActionMode!!.setTitle("" + whatsAppImagesSelectedList.size) //show selected item count on action mode.
            else
                mActionMode!!.setTitle("") //remove item count from action mode

            refreshAdapter(position,"select")
        }
    }

    /**
     * Shows the spinner and progress, empties the shared list on the main thread, reloads it in
     * the background, then passes the new list to the adapter.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetWhatsAppImages : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
            showProgressBar()
            // The shared list is emptied on the main thread before the background load replaces
            // it. The grid is told at once, so it lays out no stale cells meanwhile.
            AppConstant.whatsAppImagesList.clear()
            adapter.notifyDataSetChanged()
        }

        override fun doInBackground(vararg params: Void?): String? {

            // A new list is assigned instead of filling the cleared one, so the adapter keeps the
            // old empty list until onPostExecute calls refreshAdapter.
            AppConstant.whatsAppImagesList = CommonDataUtility.getFilePaths(appContext, "WhatsApp/Media/WhatsApp Images", "image")

            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The "destroy" type makes refreshAdapter hand over the reloaded list and redraw every
            // cell.
            refreshAdapter(0, "destroy")
            hideProgressBar()
            // The null check on view skips stopping the spinner when the fragment's view is
            // already gone.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.isRefreshing = false

        }

    }

    /**
     * Both lists are passed in first because either reference may have been replaced since the
     * adapter last saw it. "select" redraws only the cell at position; any other type, such as
     * "destroy", redraws all cells.
     */
    fun refreshAdapter(position: Int,type:String) {

        adapter.setSelectedImagesList(whatsAppImagesSelectedList)
        adapter.setImagesList(AppConstant.whatsAppImagesList)

        if(type == "select") adapter.notifyItemChanged(position)
        else adapter.notifyDataSetChanged()

    }

    private fun shareImages() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.type = "image/*"
        val uris = ArrayList<Uri>()
        for (i in 0 until whatsAppImagesSelectedList.size) {
            // Below Android N each file goes out as a file URI. From N on, a FileProvider content
            // URI with authority package name plus ".provider" is used, and read permission is
            // granted to the receiving app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uris.add(Uri.fromFile(File(whatsAppImagesSelectedList[i].imageVideoPath)))
            } else {
                uris.add(FileProvider.getUriForFile(activity as Context, activity!!.packageName + ".provider", File(whatsAppImagesSelectedList[i].imageVideoPath)))
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        activity!!.startActivity(Intent.createChooser(shareIntent, getString(R.string.share_images)))

        // The intent already holds the URIs, so closing the mode here, which clears the selection,
        // does not affect what is shared.
        if (mActionMode != null) {
            mActionMode!!.finish()
        }

    }

    private fun deleteImageDialog() {
        val builder = MaterialDialog.Builder(activity as Context)
                .content(R.string.proceed_with_deletion)
                .positiveText(R.string.str_yes)
                .negativeText(R.string.str_no)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                        materialDialog.dismiss()
                        DeleteImages().execute()
                    }
                })
                .onNegative(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                        materialDialog.dismiss()

                        if (mActionMode != null) {
                            mActionMode!!.finish()
                        }
                    }
                })
                .build()
        // Back presses and outside touches cannot dismiss the dialog, so one of the two buttons
        // must end it; No only closes the action mode and keeps the files.
        builder.setCancelable(false)
        builder.setCanceledOnTouchOutside(false)
        builder.show()
    }

    /**
     * Deletes the selected files in the background while a HUD covers the screen, then removes the
     * deleted entries from the shared list and closes the mode.
     */
    @SuppressLint("StaticFieldLeak")
    inner class DeleteImages : AsyncTask<Void, Void, String>() {
        // Images whose files are gone. They leave the shared list on the main thread, just before
        // the grid is told.
        private val deleted = ArrayList<Albums>()

        override fun onPreExecute() {
            super.onPreExecute()
            progressHUD = KProgressHUD.create(activity as Context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Deleting images!!!")
                    .show()
        }

        override fun doInBackground(vararg params: Void?): String? {

            // This runs off the main thread and notes the entries whose files it deleted.
            for (i in 0 until whatsAppImagesSelectedList.size) {

                // Below N the file is deleted directly and counts only if it existed and delete()
                // returned true; a missing file is skipped without a log line.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                    val fdelete = File(whatsAppImagesSelectedList[i].imageVideoPath)
                    if (fdelete.exists()) {
                        if (fdelete.delete()) {
                            Log.e("-->", "file Deleted")
                            deleted.add(whatsAppImagesSelectedList[i])

                        } else {
                            Log.e("-->", "file not Deleted ")
                        }
                    }
                } else {

                    // From N on, deletion goes through the content resolver, using the same
                    // FileProvider URI form as shareImages.
                    val uri = FileProvider.getUriForFile(appContext, appContext.packageName + ".provider", File(whatsAppImagesSelectedList[i].imageVideoPath))
                    val del = appContext.contentResolver.delete(uri, null, null)
                    // The provider returns the number of deleted rows, 0 when nothing was deleted.
                    if (del > 0) {
                        deleted.add(whatsAppImagesSelectedList[i])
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
            CommonDataUtility.callBroadCast(appContext)
            // Only entries recorded in deleted are removed, so an image whose file could not be
            // deleted stays in the grid.
            AppConstant.whatsAppImagesList.removeAll(deleted)
            adapter.notifyDataSetChanged()

            // Finishing the mode resets the selection and triggers a second full redraw through
            // onDestroyActionMode.
            if (mActionMode != null) {
                mActionMode!!.finish()
            }

            Toast.makeText(appContext, "All images delete successfully!!", Toast.LENGTH_SHORT).show()

        }

    }

    /**
     * The adapter's click callbacks take no action here; taps reach the item touch listener added
     * in initialization.
     */
    override fun viewClick(position: Int) {

    }

    override fun audioDocClick(position: Int) {

    }

}
