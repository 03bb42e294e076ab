/*
 * Shows audio files from the shared list in AppConstant and lets the user play, share,
 * multi-select and delete them. A tap sends the file to an external player through an ACTION_VIEW
 * intent on Android O and later, or for paths containing ".opus". Otherwise it plays in
 * SongService, which is steered through the static fields of PlayerConstants. A local broadcast
 * receiver, registered in onResume and removed in onPause, keeps the now-playing bar in step with
 * that service. A long press opens an action mode whose selection feeds the DeleteAudios task, and
 * a swipe refresh reloads the shared list through GetWhatsAppAudio.
 */
package com.lanlato.wplusgallery.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.adapter.ImagesListAdapter
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.helper.CommonDataUtility
import com.lanlato.wplusgallery.helper.RecyclerItemClickListener
import com.lanlato.wplusgallery.kprogresshud.KProgressHUD
import com.lanlato.wplusgallery.model.Albums
import com.lanlato.wplusgallery.player.controls.Controls
import com.lanlato.wplusgallery.player.service.SongService
import com.lanlato.wplusgallery.player.util.PlayerConstants
import com.lanlato.wplusgallery.player.util.UtilFunctions
import java.io.File
import java.util.ArrayList

/**
 * Serves as the swipe-refresh listener and as the adapter's AudioDocListener, so taps reported by
 * ImagesListAdapter arrive in audioDocClick and viewClick.
 */
class FragmentAudios : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, ImagesListAdapter.AudioDocListener {

    /**
     * True from the first long press until onDestroyActionMode. While it is set, taps toggle
     * selection instead of playing or sharing.
     */
    var isMultiSelect = false
    var mActionMode: ActionMode? = null
    /**
     * This list is replaced with a new instance, not cleared, at both the start and the end of
     * multi-select. That is why refreshAdapter hands the current instance to the adapter before
     * each notify.
     */
    var whatsAppAudioSelectedList: ArrayList<Albums> = ArrayList()
    private lateinit var rootView: View
    private lateinit var adapter: ImagesListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private var contextMenu: Menu? = null
    /**
     * Created in DeleteAudios.onPreExecute and dismissed in its onPostExecute.
     */
    internal lateinit var progressHUD: KProgressHUD

    /**
     * Acts on the "message" extra of a "mediaUpdate" broadcast. "changeUI" refreshes the title and
     * list, "changeButton" also swaps play and pause, and "removeUI" hides the bar. A missing or
     * unknown extra matches no branch, because a null string compares unequal in Kotlin.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when {
                intent.getStringExtra("message") == "changeUI" -> updateUI()
                intent.getStringExtra("message") == "changeButton" -> {
                    updateUI()
                    changeButton()
                }
                intent.getStringExtra("message") == "removeUI" -> removeUI()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_image_video, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // Fragment.view is set once onCreateView returns, so every later view!! lookup relies on
        // running after this point.
        this.view!!.findViewById<RecyclerView>(R.id.recyclerViewList).layoutManager = layoutManager
        prepareSwipeRefreshLayout()
        initialization()
    }

    override fun onResume() {
        super.onResume()
        // This pairs with the unregister in onPause, so updates from the service reach this
        // fragment only while it is resumed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, IntentFilter("mediaUpdate"))
        try {
            // On return to the fragment, the bar is shown and filled only if SongService is still
            // running. Any exception from the lookups is swallowed and leaves the bar as it was.
            if (UtilFunctions.isServiceRunning(SongService::class.java.name, activity)) {
                view!!.findViewById<LinearLayout>(R.id.linearLayoutPlayingSong).visibility = View.VISIBLE
                updateUI()
            } else {
                removeUI()
            }
        } catch (ignored: Exception) {
        }

    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver)
    }

    override fun onRefresh() {
        // Refresh acts only when the first row is fully visible, the same test the scroll listener
        // uses to enable the swipe layout. Playback is stopped and the bar hidden before the list
        // is reloaded.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            stopService()
            GetWhatsAppAudio().execute()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Leaving the page finishes any open action mode, which clears the selection through
        // onDestroyActionMode.
        if (mActionMode != null)
            mActionMode!!.finish()
    }

    override fun audioDocClick(position: Int) {
        shareAudio(position)
    }

    /**
     * Routing by case: in multi-select the row is toggled. On API 26 and later every file opens
     * externally. On an older API a path containing ".opus", such as "a.opus", also opens
     * externally, and any other path plays in SongService at this position.
     */
    override fun viewClick(position: Int) {
        if (isMultiSelect) {
            multiSelect(position)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            openPlayerIntent(AppConstant.whatsAppAudiosList[position].imageVideoPath)
        } else if (AppConstant.whatsAppAudiosList[position].imageVideoPath.contains(".opus")) {
            openPlayerIntent(AppConstant.whatsAppAudiosList[position].imageVideoPath)
        } else {
            setListeners(position)
        }
    }

    private fun initialization() {

        // The album-art slot starts with the default drawable. Nothing in this class replaces it.
        Glide.with(activity)
                .load(R.drawable.default_album_art)
                .into(view!!.findViewById<ImageView>(R.id.imageViewAlbumArt))

        // The adapter and the player and list listeners are only set up when the list is
        // non-empty. With an empty list the no-data message replaces the swipe layout.
        if (AppConstant.whatsAppAudiosList.size == 0) {
            view!!.findViewById<View>(R.id.swipeLayout).visibility = View.GONE
            view!!.findViewById<View>(R.id.txtNoData).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.txtNoData).text = getString(R.string.str_no_audio)
            view!!.findViewById<TextView>(R.id.txtNoData).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_large_audio_svg, 0, 0)
        } else {
            view!!.findViewById<View>(R.id.swipeLayout).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.txtNoData).visibility = View.GONE

            adapter = ImagesListAdapter(activity, AppConstant.whatsAppAudiosList, whatsAppAudioSelectedList, "audio", this)
            view!!.findViewById<RecyclerView>(R.id.recyclerViewList).adapter = adapter

            // Each player button forwards to Controls with the hosting activity. The buttons only
            // exist when the list was non-empty at view creation.
            view!!.findViewById<ImageView>(R.id.imgNext).setOnClickListener { Controls.nextControl(activity) }

            view!!.findViewById<ImageView>(R.id.imgPrevious).setOnClickListener { Controls.previousControl(activity) }

            view!!.findViewById<ImageView>(R.id.imgPause).setOnClickListener { Controls.pauseControl(activity) }

            view!!.findViewById<ImageView>(R.id.imgPlay).setOnClickListener { Controls.playControl(activity) }

            // Stops the service first and then hides the bar, the reverse order of stopService,
            // which also resets the PlayerConstants fields through removeUI.
            view!!.findViewById<ImageView>(R.id.imgStop).setOnClickListener(View.OnClickListener {
                val intent = Intent(activity, SongService::class.java)
                activity.stopService(intent)
                removeUI()
            })

            view!!.findViewById<RecyclerView>(R.id.recyclerViewList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Pull-to-refresh is enabled only while the top row is fully visible, so a
                    // pull in the middle of the list scrolls instead of reloading.
                    view!!.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                }
            })

            view!!.findViewById<RecyclerView>(R.id.recyclerViewList).addOnItemTouchListener(
                    RecyclerItemClickListener(activity, view!!.findViewById<RecyclerView>(R.id.recyclerViewList), object : RecyclerItemClickListener.OnItemClickListener {
                        // Installs click listeners on the row's llAudioItem and imageViewForward
                        // that are bound to this position. The item branch follows the same
                        // routing as viewClick.
                        override fun onItemClick(view: View, position: Int) {

                            view.findViewById<LinearLayout>(R.id.llAudioItem).setOnClickListener {
                                if (isMultiSelect) {
                                    multiSelect(position)
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    openPlayerIntent(AppConstant.whatsAppAudiosList[position].imageVideoPath)
                                } else if (AppConstant.whatsAppAudiosList[position].imageVideoPath.contains(".opus")) {
                                    openPlayerIntent(AppConstant.whatsAppAudiosList[position].imageVideoPath)
                                } else {
                                    setListeners(position)
                                }
                            }

                            view.findViewById<AppCompatImageView>(R.id.imageViewForward).setOnClickListener {
                                // Sharing from the forward icon is ignored while rows are being
                                // selected.
                                if (!isMultiSelect) {
                                    shareAudio(position)
                                }
                            }
                        }

                        // Every long press stops playback. Only the first one starts multi-select
                        // with a fresh selection and an action mode, while later ones just toggle
                        // their row.
                        override fun onItemLongClick(view: View?, position: Int) {
                            stopService()
                            if (!isMultiSelect) {
                                whatsAppAudioSelectedList = ArrayList()
                                isMultiSelect = true
                                if (mActionMode == null) {
                                    mActionMode = activity.startActionMode(mActionModeCallback)
                                }
                            }
                            // Toggles the pressed row. multiSelect does nothing if mActionMode is
                            // still null, for example if startActionMode returned null.
                            multiSelect(position)
                        }
                    })
            )
        }
    }

    private fun prepareSwipeRefreshLayout() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this)
    }

    fun openPlayerIntent(path: String) {
        stopService()
        val intent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(File(path)), "audio/*")
        } else {
            intent.setDataAndType(FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(path)), "audio/*")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }

    /**
     * removeUI runs before the service stops, so the PlayerConstants fields are reset and the bar
     * hidden whether or not the service was running.
     */
    fun stopService() {
        removeUI()
        activity.stopService(Intent(activity, SongService::class.java))
    }

    /**
     * Marks playback as unpaused and sets SONG_NUMBER to the tapped position before either path. A
     * newly started service and a SONG_CHANGE_HANDLER message both therefore see the new index.
     * The bar is then shown with the play and pause buttons updated.
     */
    fun setListeners(position: Int) {
        PlayerConstants.SONG_PAUSED = false
        PlayerConstants.SONG_NUMBER = position
        if (!UtilFunctions.isServiceRunning(SongService::class.java.name, activity)) {
            val intent = Intent(activity, SongService::class.java)
            activity.startService(intent)
        } else {
            PlayerConstants.SONG_CHANGE_HANDLER.sendMessage(PlayerConstants.SONG_CHANGE_HANDLER.obtainMessage())
        }

        view!!.findViewById<LinearLayout>(R.id.linearLayoutPlayingSong).visibility = View.VISIBLE
        updateUI()
        changeButton()
    }

    private fun updateUI() {
        try {
            // The title comes from PlayerConstants.SONGS_LIST at SONG_NUMBER. An index out of
            // range, or an adapter never created for an empty list, throws, and the catch leaves
            // the UI unchanged.
            view!!.findViewById<TextView>(R.id.textSongName).text = PlayerConstants.SONGS_LIST[PlayerConstants.SONG_NUMBER].fileName
            adapter.setImagesList(AppConstant.whatsAppAudiosList)
            adapter.notifyDataSetChanged()
        } catch (ignored: Exception) {
        }
    }

    private fun removeUI() {
        try {
            // Resets the shared player state to paused at index 0 before hiding the bar. The
            // adapter refresh sits inside the same try, so a missing adapter also skips the hide.
            PlayerConstants.SONG_PAUSED = true
            PlayerConstants.SONG_NUMBER = 0
            adapter.setImagesList(AppConstant.whatsAppAudiosList)
            adapter.notifyDataSetChanged()
            view!!.findViewById<LinearLayout>(R.id.linearLayoutPlayingSong).visibility = View.GONE
        } catch (ignored: Exception) {
        }
    }

    private fun changeButton() {
        // Exactly one of pause and play is visible. A paused song shows play, and a playing song
        // shows pause.
        if (PlayerConstants.SONG_PAUSED) {
            view!!.findViewById<ImageView>(R.id.imgPause).visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.imgPlay).visibility = View.VISIBLE
        } else {
            view!!.findViewById<ImageView>(R.id.imgPause).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.imgPlay).visibility = View.GONE
        }
    }

    /**
     * Toggles membership by Albums equality through contains and remove. The action-mode title
     * shows the count, so three selected rows give "3". Only the changed row is redrawn. Nothing
     * happens when no action mode is open.
     */
    fun multiSelect(position: Int) {
        if (mActionMode != null) {
            if (whatsAppAudioSelectedList.contains(AppConstant.whatsAppAudiosList[position]))
                whatsAppAudioSelectedList.remove(AppConstant.whatsAppAudiosList[position])
            else
                whatsAppAudioSelectedList.add(AppConstant.whatsAppAudiosList[position])

            if (whatsAppAudioSelectedList.size > 0)
                mActionMode!!.title = "" + whatsAppAudioSelectedList.size
            else
                mActionMode!!.title = ""
            refreshAdapter(position, "select")
        }
    }

    /**
     * A type of "select" redraws only the given row. Any other type, such as "destroy", redraws
     * the whole list and ignores the position.
     */
    fun refreshAdapter(position: Int, type: String) {
        adapter.setSelectedImagesList(whatsAppAudioSelectedList)
        adapter.setImagesList(AppConstant.whatsAppAudiosList)
        if (type == "select")
            adapter.notifyItemChanged(position)
        else
            adapter.notifyDataSetChanged()
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must pick. Yes
     * starts DeleteAudios, and No finishes the action mode, which empties the selection.
     */
    private fun deleteAudioDialog() {
        val dialog = MaterialDialog.Builder(activity)
                .content(R.string.proceed_with_deletion)
                .positiveText(R.string.str_yes)
                .negativeText(R.string.str_no)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                        materialDialog.dismiss()
                        DeleteAudios().execute()
                    }
                })
                .onNegative(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                        materialDialog.dismiss()
                        if (mActionMode != null)
                            mActionMode!!.finish()
                    }
                })
                .build()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    fun shareAudio(position: Int) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "audio/*"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(AppConstant.whatsAppAudiosList[position].imageVideoPath)))
        } else {
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(AppConstant.whatsAppAudiosList[position].imageVideoPath)))
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(share, "Share Audio Via"))
    }

    val mActionModeCallback: ActionMode.Callback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_video, menu)
            contextMenu = menu
            return true
        }

        // Returning false reports that the menu was not changed on re-preparation.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        // Only delete is handled. Other items return false so they are not consumed here.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.action_delete -> {
                    deleteAudioDialog()
                    true
                }

                else -> false
            }
        }

        // Runs on every finish, whether from delete, the No button, a page change or back. It
        // resets multi-select and redraws all rows with the new, empty selection.
        override fun onDestroyActionMode(mode: ActionMode) {
            mActionMode = null
            isMultiSelect = false
            whatsAppAudioSelectedList = ArrayList()
            refreshAdapter(0, "destroy")
        }
    }

    /**
     * Reloads the shared list. onPreExecute clears it on the main thread and shows both spinners,
     * the background step scans a fixed relative folder for "audio" files, and onPostExecute hands
     * the result to the adapter.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetWhatsAppAudio : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
            showProgressBar()
            AppConstant.whatsAppAudiosList.clear()
        }

        override fun doInBackground(vararg params: Void): String? {
            // A new list object replaces the shared field here. The adapter keeps the old, cleared
            // one until refreshAdapter calls setImagesList in onPostExecute.
            AppConstant.whatsAppAudiosList = CommonDataUtility.getFilePaths(appContext, "WhatsApp/Media/WhatsApp Audio", "audio")
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            refreshAdapter(0, "destroy")
            hideProgressBar()
            // A safe call is used here because the fragment's view may be gone by the time the
            // task finishes.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.isRefreshing = false
        }
    }

    /**
     * Deletes the selected audios in the background and prunes the shared list afterwards on the
     * main thread.
     */
    @SuppressLint("StaticFieldLeak")
    inner class DeleteAudios : AsyncTask<Void, Void, String>() {
        // Audios whose files are gone. They leave the shared list on the main thread, just before
        // the list is told.
        private val deleted = ArrayList<Albums>()

        override fun onPreExecute() {
            super.onPreExecute()
            progressHUD = KProgressHUD.create(activity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Deleting audios!!!")
                    .show()
        }

        /**
         * Below N a file is removed from the list only if it exists and File.delete succeeds. A
         * missing file stays listed. From N deletion goes through the content resolver, and a result
         * of 0 rows keeps the entry.
         */
        override fun doInBackground(vararg params: Void): String? {
            for (i in 0 until whatsAppAudioSelectedList.size) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    val file = File(whatsAppAudioSelectedList[i].imageVideoPath)
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.e("-->", "file Deleted")
                            // Entries are noted here, not removed from the selection being
                            // iterated, so the loop indexes stay valid.
                            deleted.add(whatsAppAudioSelectedList[i])
                        } else {
                            Log.e("-->", "file not Deleted ")
                        }
                    }
                } else {
                    val uri = FileProvider.getUriForFile(appContext, appContext.packageName + ".provider", File(whatsAppAudioSelectedList[i].imageVideoPath))
                    // Success here means the content resolver reports at least one deleted row.
                    val rows = appContext.contentResolver.delete(uri, null, null)
                    if (rows > 0) {
                        deleted.add(whatsAppAudioSelectedList[i])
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
            // Removal matches by Albums equality, and the noted entries came from the selection,
            // which was taken from this list. For example, with three selected and two deleted,
            // the list shrinks by two and the third stays listed.
            AppConstant.whatsAppAudiosList.removeAll(deleted)
            adapter.notifyDataSetChanged()

            // Finishing the action mode runs onDestroyActionMode, which clears the selection and
            // redraws every row.
            if (mActionMode != null)
                mActionMode!!.finish()

            Toast.makeText(appContext, "All audio delete successfully!!", Toast.LENGTH_SHORT).show()
        }
    }
}
