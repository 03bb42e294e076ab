package com.lanlato.wplusgallery.fragment

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View

import com.lanlato.wplusgallery.kprogresshud.KProgressHUD

/** The tabs' base: the progress box shown while a tab rescans its folder. */
open class BaseFragment : Fragment() {

    private var loadingHUD: KProgressHUD? = null

    /** The application's context, kept from onAttach: a task that ends after the user left the tab still has it. */
    lateinit var appContext: Context
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appContext = context.applicationContext
    }

    fun showProgressBar() {
        loadingHUD = KProgressHUD.create(requireActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .show()
    }

    fun hideProgressBar() {
        loadingHUD?.dismiss()
    }

    /** The fragment's view, which support-fragment 28 offers no requireView for. */
    fun requireView(): View {
        return view ?: throw IllegalStateException("Fragment $this has no view yet")
    }
}
