/*
 * Presents four tabbed pages of media categories (Photos, Videos, Audios, Documents) under a
 * toolbar, with an ad banner, a share action and a two-press back exit. onCreate builds a
 * ViewPagerAdapter holding one fragment per category and binds the tab strip to the pager, which
 * takes its titles from that adapter. getAllData refills the shared AppConstant lists from four
 * WhatsApp media folders, and the inner getData task runs that scan off the main thread behind a
 * progress HUD. onBackPressed and a delayed Handler callback share one flag.
 */
package com.lanlato.wplusgallery.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.lanlato.wplusgallery.R
import com.lanlato.wplusgallery.fragment.FragmentAudios
import com.lanlato.wplusgallery.fragment.FragmentDocuments
import com.lanlato.wplusgallery.fragment.FragmentPhotos
import com.lanlato.wplusgallery.fragment.FragmentVideos
import com.lanlato.wplusgallery.helper.AppConstant
import com.lanlato.wplusgallery.helper.CommonDataUtility
import com.lanlato.wplusgallery.kprogresshud.KProgressHUD
import com.lanlato.wplusgallery.player.util.PlayerConstants

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    // Created in getData.onPreExecute and dismissed in its onPostExecute, so on that path it is
    // always set before it is dismissed.
    private lateinit var progressHUD: KProgressHUD
    // True only during the two seconds after a first back press; a second press inside that window
    // exits.
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        // The adapter must be attached before setupWithViewPager, because the tabs take their
        // count and titles from it.
        setupViewPager(viewPager)
        tabs.setupWithViewPager(viewPager)
        // Keeps one page on each side of the current tab alive, so while Videos (index 1) is
        // shown, Photos and Audios stay created.
        viewPager.offscreenPageLimit = 1
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so loadAds is called again each time the activity comes back into
        // view.
        CommonDataUtility.loadAds(this@MainActivity, adView)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    // Clears the four shared lists first, then points each AppConstant field at what getFilePaths
    // returns for its folder and type tag.
    private fun getAllData() {
        AppConstant.whatsAppImagesList.clear()
        AppConstant.whatsAppVideosList.clear()
        AppConstant.whatsAppAudiosList.clear()
        AppConstant.whatsAppDocumentsList.clear()

        AppConstant.whatsAppImagesList = CommonDataUtility.getFilePaths(this@MainActivity, "WhatsApp/Media/WhatsApp Images", "image")
        AppConstant.whatsAppVideosList = CommonDataUtility.getFilePaths(this@MainActivity, "WhatsApp/Media/WhatsApp Video", "video")
        AppConstant.whatsAppAudiosList = CommonDataUtility.getFilePaths(this@MainActivity, "WhatsApp/Media/WhatsApp Audio", "audio")
        AppConstant.whatsAppDocumentsList = CommonDataUtility.getFilePaths(this@MainActivity, "WhatsApp/Media/WhatsApp Documents", "document")
    }

    @SuppressLint("StaticFieldLeak")
    inner class getData : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            progressHUD = KProgressHUD.create(this@MainActivity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .show()
        }

        override fun doInBackground(vararg params: Void?): String? {
            getAllData();
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Only non-.opus audio files go to the player list
            for (i in AppConstant.whatsAppAudiosList.indices) {
                if (!AppConstant.whatsAppAudiosList[i].imageVideoPath.contains(".opus"))
                    PlayerConstants.SONGS_LIST.add(AppConstant.whatsAppAudiosList[i])
            }

            // Builds a new adapter and rebinds the tabs the same way as onCreate, then dismisses
            // the HUD shown in onPreExecute.
            setupViewPager(viewPager)
            tabs.setupWithViewPager(viewPager)
            viewPager.offscreenPageLimit = 1
            progressHUD.dismiss()
        }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(FragmentPhotos(), "Photos")
        adapter.addFragment(FragmentVideos(), "Videos")
        adapter.addFragment(FragmentAudios(), "Audios")
        adapter.addFragment(FragmentDocuments(), "Documents")
        viewPager.adapter = adapter
    }

    // Keeps fragments and titles in two parallel lists indexed by page position; addFragment
    // appends to both, so call order fixes tab order (Photos 0, Videos 1, Audios 2, Documents 3).
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int) = mFragmentList[position]

        override fun getCount() = mFragmentList.size

        fun addFragment(fragment: Fragment, title: String) {
            // retainInstance keeps each fragment object across configuration changes instead of
            // recreating it.
            fragment.retainInstance = true
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int) = mFragmentTitleList[position]

    }

    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
        // Clears the flag 2000 ms later on the main thread: presses at 0 s and 1.5 s exit, but a
        // second press at 2.5 s only shows the toast again.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val item: MenuItem = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.app_name))
        item.setIcon(R.drawable.ico_menu_share_svg)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Id 1 is the share item added in onCreateOptionsMenu; let turns shareApp's Unit
            // result into true, so the selection counts as handled.
            1 -> shareApp().let { true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun shareApp() {
        try {
            val intent = Intent(android.content.Intent.ACTION_SEND)
            intent.type = "text/plain"
            // The text is the app name, a newline, then a store address built from this app's
            // packageName.
            val shareBody = resources.getString(R.string.app_name) + "\n" + "Download now : " +
                    "http://play.google.com/store/apps/details?id=${packageName}"
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(intent, "share via"))
        } catch (e: Exception) {
            Toast.makeText(this, "Something problem please try again!!", Toast.LENGTH_SHORT).show()
        }

    }
}
