/*
 * Plays one video from the shared AppConstant.whatsAppVideosList, picked by the "position" intent
 * extra, and offers delete, share and details actions. initUI reads the index, caches the entry's
 * name and path, routes the three icon clicks through onClick and hands the file to videoPlayer.
 * Each action reads the list entry at that same index again, so the list must stay unchanged while
 * this screen is open. A confirmed delete removes the file and its list entry, sets
 * AppConstant.isVideoDelete and finishes the activity.
 */
package com.lanlato.wplusgallery.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdView
import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.helper.CommonDataUtility
import kotlinx.android.synthetic.main.activity_video_play.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class VideoPlayActivity : AppCompatActivity(),View.OnClickListener {

    /**
     * Index into AppConstant.whatsAppVideosList; it stays 0 when the launching intent carries no
     * "position" extra.
     */
    private var position = 0
    private var videoName = ""
    private var videoUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)
        initUI()
    }

    override fun onResume() {
        // Ads are requested on every resume, not only once in onCreate.
        CommonDataUtility.loadAds(this,findViewById<AdView>(R.id.adView))
        super.onResume()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onClick(v: View?) {
        // Only the delete, share and info icons are handled; any other id or a null view does
        // nothing.
        when(v?.id){
            R.id.imgDelete ->
                deleteVideo()
            R.id.imgShare ->
                shareVideo()
            R.id.imgInfo ->
                showDetails()
        }
    }

    private fun initUI() {
        position = intent.getIntExtra("position", 0)
        // The list is indexed directly, so an index outside its range throws here and the screen
        // never opens.
        videoName = AppConstant.whatsAppVideosList[position].fileName
        videoUrl = AppConstant.whatsAppVideosList[position].imageVideoPath
        imgDelete.setOnClickListener(this)
        imgShare.setOnClickListener(this)
        imgInfo.setOnClickListener(this)
        loadVideo()
    }

    private fun loadVideo() {
        videoPlayer.setSource(Uri.fromFile(File(videoUrl)))
        videoPlayer.toolbar.title = videoName
        videoPlayer.toolbar.setNavigationIcon(R.drawable.ico_arrow_back_svg)
        // The toolbar arrow takes the same route as the system back key.
        videoPlayer.toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun shareVideo() {
        // Playback is paused before the chooser opens.
        videoPlayer.pause()
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "video/*"
        // From API 24 (N) the stream is a FileProvider content URI under authority packageName +
        // ".provider", with a read grant for the receiving app; older versions send the plain file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                    packageName + ".provider",
                    File(AppConstant.whatsAppVideosList[position].imageVideoPath)))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(AppConstant.whatsAppVideosList[position].imageVideoPath)))
        }
        startActivity(Intent.createChooser(intent, "Share Video Via"))
    }

    private fun deleteVideo() {
        val dialog = MaterialDialog.Builder(this)
                .content(R.string.proceed_with_deletion)
                .positiveText(R.string.str_yes)
                .negativeText(R.string.str_no)
                .onPositive {
                    materialDialog, _ ->
                    materialDialog.dismiss()
                    // The same version split decides how the file is removed: through the content
                    // resolver on API 24 and up, through File.delete below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val uri = FileProvider.getUriForFile(this,
                                packageName + ".provider",
                                File(AppConstant.whatsAppVideosList[position].imageVideoPath))
                        // delete() returns the number of removed entries
                        if (contentResolver.delete(uri, null, null) > 0) {
                            CommonDataUtility.callBroadCast(this)
                            // Removing the entry shifts every later entry down one index, and
                            // isVideoDelete is set to true along with it.
                            AppConstant.whatsAppVideosList.removeAt(position)
                            AppConstant.isVideoDelete = true
                            finish()
                        } else {
                            Log.e("-->", "file not Deleted ")
                        }
                    }else{
                        val fileOrDirectory = File(AppConstant.whatsAppVideosList[position].imageVideoPath)
                        // If the file no longer exists, nothing is removed and the dialog has
                        // already closed.
                        if (fileOrDirectory.exists()) {
                            if (fileOrDirectory.delete()) {
                                Log.e("-->", "file Deleted")
                                CommonDataUtility.callBroadCast(this)
                                AppConstant.whatsAppVideosList.removeAt(position)
                                AppConstant.isVideoDelete = true
                                finish()
                            } else {
                                Log.e("-->", "file not Deleted ")
                            }
                        }
                    }
                }
                .onNegative {
                    materialDialog, _ ->
                    materialDialog.dismiss()
                }
                .build()
        // The dialog cannot be dismissed by back or an outside touch, so only Yes or No closes it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun showDetails() {

        val dialog = MaterialDialog.Builder(this)
                .title("Properties")
                .customView(R.layout.dialog_details, true)
                .positiveText(android.R.string.ok)
                .onPositive { materialDialog, _ -> materialDialog.dismiss() }
                .build()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // customView was set on the builder, which the !! on the next line relies on.
        val dialogView = dialog.getCustomView()
        val txtName = dialogView!!.findViewById<TextView>(R.id.txtName)
        val txtPath = dialogView.findViewById<TextView>(R.id.txtPath)
        val txtSize = dialogView.findViewById<TextView>(R.id.txtSize)
        val txtLastModifiedDate = dialogView.findViewById<TextView>(R.id.txtLastModifiedDate)
        txtName.text = AppConstant.whatsAppVideosList[position].fileName
        txtPath.text = AppConstant.whatsAppVideosList[position].imageVideoPath
        // The byte length from File.length() is turned into display text by
        // CommonDataUtility.getStringSizeLengthFile.
        txtSize.text = CommonDataUtility.getStringSizeLengthFile(File(AppConstant.whatsAppVideosList[position].imageVideoPath).length())
        // Formats the modification time as day.month.year with 12-hour clock and AM/PM marker in
        // the device locale.
        txtLastModifiedDate.text = SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.getDefault()).format(File(AppConstant.whatsAppVideosList[position].imageVideoPath).lastModified())
        dialog.show()
    }
}
