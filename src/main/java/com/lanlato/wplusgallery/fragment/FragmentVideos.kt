/*
 * Shows the videos held in the shared AppConstant.whatsAppVideosList as a three-column grid, and
 * lets the user reload that list, play a video or delete several at once. A pull at the top of the
 * grid runs GetWhatsAppVideo, which empties the list, rebuilds it off the main thread from a fixed
 * media folder, then hands it back to the adapter. A long press opens a contextual action mode;
 * while it is open, taps toggle items in whatsAppVideoSelectedList instead of starting
 * VideoPlayActivity. The delete action asks for confirmation; DeleteVideos then removes the files
 * in the background and drops those entries from the shared list before closing the action mode,
 * which resets the selection.
 */
package com.lanlato.wplusgallery.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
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
import com.lanlato.wplusgallery.player.service.SongService
import com.lanlato.wplusgallery.ui.VideoPlayActivity

import java.io.File

class FragmentVideos : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, ImagesListAdapter.AudioDocListener {
    /**
     * True from the first long press until onDestroyActionMode; while true, a tap toggles the
     * item's selection instead of opening the player.
     */
    private var isMultiSelect = false
    /**
     * Replaced with a new list, not cleared, when selection starts and ends, so refreshAdapter
     * hands the current object to the adapter each time it runs.
     */
    private var whatsAppVideoSelectedList = ArrayList<Albums>()
    /**
     * Non-null only while the contextual bar is shown; multiSelect does nothing while it is null.
     */
    private var mActionMode: ActionMode? = null
    private var contextMenu: Menu? = null
    private lateinit var adapter: ImagesListAdapter
    internal lateinit var progressHUD: KProgressHUD
    private lateinit var rootView: View
    /**
     * Kept as a field so onRefresh and the scroll listener can check whether the grid is scrolled
     * to its top.
     */
    private lateinit var layoutManager: GridLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_image_video, container, false)
        return rootView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = GridLayoutManager(requireActivity(), 3)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewList).layoutManager = layoutManager
        // The refresh listener is attached before initialization, which may then hide the whole
        // swipe layout when there are no videos.
        prepareSwipeRefreshLayout()
        initialization()
    }

    override fun onResume() {
        super.onResume()
        // The shared flag is cleared before redrawing, so each time it is raised it causes exactly
        // one full redraw here.
        if (AppConstant.isVideoDelete) {
            AppConstant.isVideoDelete = false
            adapter.notifyDataSetChanged()
        }
    }

    override fun onRefresh() {
        // Reloads only when item 0 is fully visible, so a refresh gesture away from the top does
        // not start a load.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
            GetWhatsAppVideo().execute()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Any change of the visibility hint, shown or hidden, ends an open selection.
        if (mActionMode != null) {
            mActionMode!!.finish()
        }
    }

    private fun initialization() {
        // With no videos, only the empty message and its icon are shown; no adapter or touch
        // listeners are created.
        if (AppConstant.whatsAppVideosList.size == 0) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txtNoData).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtNoData).text = getString(R.string.str_no_video)
            requireView().findViewById<TextView>(R.id.txtNoData).setCompoundDrawablesWithIntrinsicBounds(
                0, R.drawable.ico_large_video_svg,
                0, 0
            )
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtNoData).visibility = View.GONE
            // The adapter receives the shared list and the selection list by reference; "video"
            // selects its video mode and this fragment is its listener.
            adapter = ImagesListAdapter(requireActivity(), AppConstant.whatsAppVideosList, whatsAppVideoSelectedList, "video", this)
            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Swipe-to-refresh is enabled only at the very top, e.g. with position 3 first
                    // fully visible the pull gesture is switched off.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                }
            })
            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).addOnItemTouchListener(
                RecyclerItemClickListener(
                    requireActivity(),
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewList), object : RecyclerItemClickListener.OnItemClickListener {
                        override fun onItemClick(view: View, position: Int) {
                            if (isMultiSelect)
                                multiSelect(position)
                            else {

                                // SongService is stopped before the player opens; the extra is the
                                // tapped index into the shared list.
                                requireActivity().stopService(Intent(requireActivity(), SongService::class.java))
                                val intent = Intent(requireActivity(), VideoPlayActivity::class.java)
                                intent.putExtra("position", position)
                                startActivity(intent)
                            }
                        }

                        override fun onItemLongClick(view: View?, position: Int) {
                            if (!isMultiSelect) {
                                // A fresh selection starts with each new multi-select session, and
                                // the pressed item is added by the multiSelect call below.
                                whatsAppVideoSelectedList = ArrayList()
                                isMultiSelect = true
                                if (mActionMode == null) {
                                    // The mode must exist before multiSelect runs, since
                                    // multiSelect ignores touches while mActionMode is null.
                                    mActionMode = requireActivity().startActionMode(mActionModeCallback)
                                }
                            }
                            multiSelect(position)
                        }
                    })
            )
        }
    }

    private fun prepareSwipeRefreshLayout() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setColorSchemeColors(
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this)

    }

    /**
     * Runs its three steps in order: onPreExecute and onPostExecute on the main thread,
     * doInBackground between them on a worker thread.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetWhatsAppVideo : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
            showProgressBar()
            // The list is emptied before the background load, so it stays empty until the new list
            // is assigned. The grid is told at once, so it lays out no stale cells meanwhile.
            AppConstant.whatsAppVideosList.clear()
            adapter.notifyDataSetChanged()
        }

        override fun doInBackground(vararg params: Void): String? {
            // Assigns a new list object rather than filling the old one, so the adapter keeps the
            // emptied list until refreshAdapter passes it the new one.
            AppConstant.whatsAppVideosList = CommonDataUtility.getFilePaths(appContext, "WhatsApp/Media/WhatsApp Video", "video")
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Any type other than "select" pushes the new list to the adapter and redraws every
            // cell.
            refreshAdapter(0, "destroy")
            hideProgressBar()
            // Uses the nullable view, unlike requireView, so it does not throw when the task
            // finishes after the fragment's view is gone.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.isRefreshing = false
        }
    }

    val mActionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_video, menu)
            contextMenu = menu
            return true
        }

        // Returning false tells the framework the menu was not changed, so the delete item stays
        // as inflated.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Only the delete item is handled; any other item returns false and is left
            // unconsumed.
            return when (item.itemId) {
                R.id.action_delete -> {
                    deleteVideoDialog()
                    true
                }
                else -> false
            }
        }

        // Runs on every end of the mode, whether from finish() or the bar's close button, and
        // clears all selection state and highlights.
        override fun onDestroyActionMode(mode: ActionMode) {
            mActionMode = null
            isMultiSelect = false
            whatsAppVideoSelectedList = ArrayList()
            refreshAdapter(0, "destroy")
        }
    }

    /**
     * Toggles the item at position; the title shows the count, e.g. selecting positions 2 and 5
     * gives "2", tapping 2 again gives "1", and zero gives an empty title while the bar stays
     * open.
     */
    fun multiSelect(position: Int) {
        if (mActionMode != null) {
            // Membership and removal rely on Albums' equals, comparing against the entry at the
            // same index in the shared list.
            if (whatsAppVideoSelectedList.contains(AppConstant.whatsAppVideosList[position]))
                whatsAppVideoSelectedList.remove(AppConstant.whatsAppVideosList[position])
            else
                whatsAppVideoSelectedList.add(AppConstant.whatsAppVideosList[position])

            if (whatsAppVideoSelectedList.size > 0) {
                mActionMode!!.title = "" + whatsAppVideoSelectedList.size
            } else {
                mActionMode!!.title = ""
            }
            refreshAdapter(position, "select")
        }
    }

    /**
     * "select" redraws only the cell at position; every other type redraws the whole grid.
     */
    fun refreshAdapter(position: Int, type: String) {
        adapter.setSelectedImagesList(whatsAppVideoSelectedList)
        adapter.setImagesList(AppConstant.whatsAppVideosList)
        if (type == "select") {
            adapter.notifyItemChanged(position)
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Yes runs DeleteVideos; No ends the action mode, which discards the selection.
     */
    private fun deleteVideoDialog() {
        val dialog = MaterialDialog.Builder(requireActivity())
            .content(R.string.proceed_with_deletion)
            .positiveText(R.string.str_yes)
            .negativeText(R.string.str_no)
            .onPositive(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                    materialDialog.dismiss()
                    DeleteVideos().execute()
                }
            })
            .onNegative(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialogInterface: MaterialDialog, dialogAction: DialogAction) {
                    dialogInterface.dismiss()
                    if (mActionMode != null) mActionMode!!.finish()
                }
            }).build()
        // Both settings force the user to choose Yes or No, so the selection is never left pending
        // behind a dismissed dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    @SuppressLint("StaticFieldLeak")
    inner class DeleteVideos : AsyncTask<Void, Void, String>() {
        // Videos whose files are gone. They leave the shared list on the main thread, just before
        // the grid is told.
        private val deleted = ArrayList<Albums>()

        override fun onPreExecute() {
            super.onPreExecute()
            // Assigned here and dismissed in onPostExecute, so the spinner covers the whole
            // deletion.
            progressHUD = KProgressHUD.create(requireActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setDetailsLabel("Deleting videos!!!")
                .show()
        }

        override fun doInBackground(vararg params: Void): String? {
            // Reads the selection by index on the worker thread while the non-cancelable dialog
            // and spinner block further taps.
            val size = whatsAppVideoSelectedList.size
            for (i in 0 until size) {
                // Below Android N the file is deleted directly and a missing file is skipped
                // silently; from N on, deletion goes through this app's FileProvider content URI.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    val file = File(whatsAppVideoSelectedList[i].imageVideoPath)
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.e("-->", "file Deleted")
                            // An entry leaves the shared list only when its file was actually
                            // deleted, so any failed entries stay in the grid.
                            deleted.add(whatsAppVideoSelectedList[i])
                        } else {
                            Log.e("-->", "file not Deleted ")
                        }
                    }
                } else {
                    // The authority is the package name plus ".provider", which must match the
                    // provider the app registers.
                    val uri = FileProvider.getUriForFile(
                        appContext,
                        appContext.packageName + ".provider",
                        File(whatsAppVideoSelectedList[i].imageVideoPath)
                    )
                    // the provider returns the number of deleted rows, 0 when nothing was deleted
                    val rst = appContext.contentResolver.delete(uri, null, null)
                    if (rst > 0) {
                        deleted.add(whatsAppVideoSelectedList[i])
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
            // Entries are dropped only after the background loop has finished, then every cell is
            // redrawn.
            AppConstant.whatsAppVideosList.removeAll(deleted)
            adapter.notifyDataSetChanged()
            // Finishing the mode triggers onDestroyActionMode, which resets the selection and
            // redraws the grid once more.
            if (mActionMode != null)
                mActionMode!!.finish()
            Toast.makeText(appContext, "All videos delete successfully!!", Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun audioDocClick(position: Int) {

    }

    override fun viewClick(position: Int) {

    }
}
