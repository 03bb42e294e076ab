package com.lanlato.wplusgallery.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.adapter.FullScreenImageAdapter
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.helper.CommonDataUtility

import kotlinx.android.synthetic.main.activity_fullscreen_view.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class FullScreenViewActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in initUI, which onCreate runs before any button can reach deleteImage.
     */
    private lateinit var adapter: FullScreenImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setToolBar and initUI, because the synthetic view properties they use
        // are looked up in this layout.
        setContentView(R.layout.activity_fullscreen_view)
        setToolBar()
        initUI()
    }

    /**
     * Sets the bits with OR or clears them with the inverted mask, then assigns the attributes
     * back so the window applies them; e.g. flags 0b0110 with bits 0b0100 turned off gives 0b0010.
     */
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val win = window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }


    override fun onResume() {
        // Called on every resume, not only on first creation.
        CommonDataUtility.loadAds(this, findViewById(R.id.adView))
        super.onResume()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onClick(v: View?) {

        // A null view gives a null id, which matches no branch, so nothing happens.
        when (v?.id) {
            R.id.imgDelete -> {
                deleteImage()
            }
            R.id.imgShare -> {
                shareImage()
            }
            R.id.imgInfo -> {
                showDetails()
            }
            R.id.imgSetAsWallPaper -> {
                setAsWallpaper(AppConstant.whatsAppImagesList[pager.currentItem].imageVideoPath)
            }
        }

    }

    private fun setToolBar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ico_arrow_back_svg)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun initUI() {
        // Defaults to 0 when the extra is missing; an index outside the list throws on the title
        // lookup below.
        val position = intent.getIntExtra("position", 0)

        // The adapter gets the same shared list object that deleteImage later mutates.
        adapter = FullScreenImageAdapter(this, AppConstant.whatsAppImagesList)

        imgDelete.setOnClickListener(this)
        imgShare.setOnClickListener(this)
        imgInfo.setOnClickListener(this)
        imgSetAsWallPaper.setOnClickListener(this)


        txtToolbarTitle.text = AppConstant.whatsAppImagesList[position].fileName

        pager.adapter = adapter

        // displaying selected image first

        pager.currentItem = position

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Reads pager.currentItem rather than the callback's position, so the title
                // switches as soon as the pager's selection changes mid-scroll.
                txtToolbarTitle.text = AppConstant.whatsAppImagesList[pager.currentItem].fileName
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {

            }

        })
    }

    private fun shareImage() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "image/*"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(AppConstant.whatsAppImagesList[pager.currentItem].imageVideoPath)))
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, this.packageName + ".provider", File(AppConstant.whatsAppImagesList[pager.currentItem].imageVideoPath)))
            // Without this grant the receiving app could not open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "Share Image Via"))
    }

    private fun showDetails() {
        val dialog = MaterialDialog.Builder(this)
                .title("Properties")
                .customView(R.layout.dialog_details, true)
                .positiveText(android.R.string.ok)
                .onPositive { dialog, _ -> dialog.dismiss() }
                .build()
        // Only the OK button closes the properties dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val txtName = dialog.customView?.findViewById<TextView>(R.id.txtName)
        val txtPath = dialog.customView?.findViewById<TextView>(R.id.txtPath)
        val txtSize: TextView? = dialog.customView?.findViewById(R.id.txtSize)
        val txtLastModifiedDate: TextView? = dialog.customView?.findViewById(R.id.txtLastModifiedDate)

        // The !! calls assume dialog_details contains all four ids; a missing view throws
        // NullPointerException here.
        txtName!!.text = AppConstant.whatsAppImagesList[pager.currentItem].fileName
        txtPath!!.text = AppConstant.whatsAppImagesList[pager.currentItem].imageVideoPath
        // File.length() returns 0 for a missing file, so a vanished image shows a zero size
        // instead of failing.
        txtSize!!.text = CommonDataUtility.getStringSizeLengthFile(File(AppConstant.whatsAppImagesList[pager.currentItem].imageVideoPath).length())
        // 12-hour clock with an AM/PM marker, in the device locale.
        val dateFormat = SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.getDefault())
        txtLastModifiedDate!!.text = dateFormat.format(File(AppConstant.whatsAppImagesList[pager.currentItem].imageVideoPath).lastModified())

        dialog.show()
    }

    /**
     * Asks for confirmation, then deletes the current image and keeps the shared list, the adapter
     * and the title in step with the file system.
     */
    private fun deleteImage() {
        val dialog = MaterialDialog.Builder(this)
                .content(R.string.proceed_with_deletion)
                .positiveText(R.string.str_yes)
                .negativeText(R.string.str_no)
                .onPositive { dialogs, _ ->
                    dialogs.dismiss()

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        val file = File(AppConstant.whatsAppImagesList[pager.currentItem].imageVideoPath)
                        // A missing file is silently skipped: nothing is removed and nothing is
                        // logged.
                        if (file.exists()) {
                            if (file.delete()) {
                                Log.e("-->", "file Deleted")
                                CommonDataUtility.callBroadCast(this)
                                // The list entry is removed only after the file delete succeeded,
                                // so the list never loses an entry whose file still exists.
                                AppConstant.whatsAppImagesList.removeAt(pager.currentItem)
                                adapter.set_imagePaths(AppConstant.whatsAppImagesList)
                                adapter.notifyDataSetChanged()
                                AppConstant.setDelete(true)

                                // If the pager's index is no longer below the new size, there is
                                // no page to show and the screen closes; deleting the only image
                                // leaves size 0, so it always closes.
                                if (pager.currentItem >= AppConstant.whatsAppImagesList.size) {
                                    onBackPressed()
                                } else {
                                    // The same index now points at the image that followed the
                                    // deleted one.
                                    txtToolbarTitle.text = AppConstant.whatsAppImagesList[pager.currentItem].fileName
                                }

                            } else {
                                Log.e("-->", "file not Deleted ")

                            }
                        }
                    } else {
                        // From N the file is removed through the content resolver using the same
                        // FileProvider URI as sharing, instead of File.delete().
                        val imageURI = FileProvider.getUriForFile(this, this.packageName + ".provider", File(AppConstant.whatsAppImagesList[pager.currentItem].imageVideoPath))
                        val status = this.contentResolver.delete(imageURI, null, null)
                        // delete() reports the number of removed rows, 0 when nothing was deleted
                        if (status > 0) {
                            CommonDataUtility.callBroadCast(this)
                            // Same list, adapter and title bookkeeping as the branch below N.
                            AppConstant.whatsAppImagesList.removeAt(pager.currentItem)
                            adapter.set_imagePaths(AppConstant.whatsAppImagesList)
                            adapter.notifyDataSetChanged()
                            AppConstant.setDelete(true)

                            if (pager.currentItem >= AppConstant.whatsAppImagesList.size) {
                                onBackPressed()
                            } else {
                                txtToolbarTitle.text = AppConstant.whatsAppImagesList[pager.currentItem].fileName
                            }
                        } else {
                            Log.e("-->", "file not Deleted ")

                        }
                    }

                }
                .onNegative { dialogs, _ -> dialogs.dismiss() }
                .build()
        // The user must pick Yes or No; back and outside taps do not dismiss it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun setAsWallpaper(path: String) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_ATTACH_DATA
            // Set first only so intent.type can be read back below.
            intent.type = CommonDataUtility.getMimeType(path)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // setDataAndType sets both at once, because setData on its own would clear the
                // type set above.
                intent.setDataAndType(Uri.fromFile(File(path)), intent.type)
            } else {
                intent.setDataAndType(FileProvider.getUriForFile(this, this.packageName + ".provider", File(path)), intent.type)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.share_set_as_title)))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "Exception generated", Toast.LENGTH_SHORT).show()
        }
    }

}
