package com.pritador.instasaver.fragments

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.pritador.instasaver.BaseActivity
import com.pritador.instasaver.repository.PostRepository
import com.pritador.instasaver.utils.PreferenceStore
import com.tonyodev.fetch2.Fetch

/**
 * Base of the app's fragments: the preference store, the photo service signed in as the current
 * user, the downloader, the root view kept across view re-creation, and the selection mode that
 * lists have.
 */
open class BaseFragment : Fragment() {
    private var cachedRootView: View? = null
    private var postRepository: PostRepository? = null

    fun getPreferenceStore(): PreferenceStore? = context?.let { PreferenceStore(it) }

    fun getPostRepository(): PostRepository? {
        if (postRepository == null) refreshCurrentUser()
        return postRepository
    }

    /** Signs the repository in with the current user's stored cookies. */
    fun refreshCurrentUser() {
        postRepository = getPreferenceStore()?.let { PostRepository(it.loadString("InstaCookies", "")) }
    }

    fun downloader(): Fetch? = (activity as BaseActivity?)?.downloader()

    fun getCachedRootView(): View? = cachedRootView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cachedRootView = view
    }

    /** Runs the action once storage may be written; below Android 10 it asks for that first. */
    fun runWithPermission(action: () -> Unit) {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
            ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED
        ) action() else requestPermissions(arrayOf(permission), 0)
    }

    fun showProgressDialog(): Dialog = AlertDialog.Builder(requireContext())
        .setView(ProgressBar(requireContext()))
        .setCancelable(false)
        .show()

    open fun clearViewCache() {}

    open fun isSelectionMode() = false

    open fun enterSelectionMode() {}

    open fun exitSelectionMode() {}
}
