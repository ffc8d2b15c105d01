/*
 * Shows the items of one highlight reel in a three-column grid, and lets the user open, select and
 * download them. onCreateView reads the "user" and "highlight" arguments and calls
 * loadUserHighlights, which fetches items off the main thread and then installs the adapter on the
 * main thread. Selection mode depends on that adapter being there. The file-download icon runs
 * through checkStoragePermission, and through onRequestPermissionsResult when a runtime request is
 * needed, to reach enterSelectionMode. The download bar turns the adapter's items into Post
 * objects, hands the ones not yet on disk to BaseActivity, and then leaves selection mode.
 */
package com.pritador.instasaver.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.pritador.instasaver.BaseActivity
import com.pritador.instasaver.DownloadedFilesActivity
import com.pritador.instasaver.adapters.HighlightItemsAdapter
import com.pritador.instasaver.models.Highlight
import com.pritador.instasaver.models.Post
import com.pritador.instasaver.models.UserAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.foxinia.igdownloader.R

class HighlightFragment : BaseFragment() {

    /**
     * Filled from the "user" argument in onCreateView, and copied into the owner fields of every
     * Post built here.
     */
    var user: UserAccount? = null
        private set
    private var highlight: Highlight? = null
    /**
     * Set only by enterSelectionMode and exitSelectionMode, and read by the nav_menu click to
     * choose between closing selection and going back.
     */
    private var inSelectionMode = false
    /**
     * Must match the code checked in onRequestPermissionsResult, or a grant would be treated as a
     * denial.
     */
    private val permissionRequestCode = 100

    /**
     * Has three paths by API level. Above P it enters selection without any check. From M through
     * P it asks for WRITE_EXTERNAL_STORAGE if that is not yet granted. Below M the permission is
     * granted at install. For example, on API 28 without the grant, selection waits for
     * onRequestPermissionsResult.
     */
    private fun checkStoragePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            enterSelectionMode()
            val navMenu = view?.findViewById<ImageView>(R.id.nav_menu)
            navMenu?.setImageResource(R.drawable.ic_close_black_24dp)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    permissionRequestCode
                )
                else {
                    enterSelectionMode()
                    val navMenu = view?.findViewById<ImageView>(R.id.nav_menu)
                    navMenu?.setImageResource(R.drawable.ic_close_black_24dp)
                }
            } else {
                enterSelectionMode()
                val navMenu = view?.findViewById<ImageView>(R.id.nav_menu)
                navMenu?.setImageResource(R.drawable.ic_close_black_24dp)
            }
        }
    }

    /**
     * Does nothing until loadUserHighlights has set the adapter.
     */
    override fun enterSelectionMode() {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        // A null adapter returns early, so tapping before loading finishes changes nothing here.
        // An adapter of any other type makes the cast throw.
        val highlightsAdapter = recyclerView?.adapter as HighlightItemsAdapter? ?: return
        highlightsAdapter.enableSelection()
        val linearLayout = view?.findViewById<LinearLayout>(R.id.btn_download)
        linearLayout?.visibility = View.VISIBLE
        val navMenu = view?.findViewById<ImageView>(R.id.nav_menu)
        navMenu?.setImageResource(R.drawable.ic_close_black_24dp)
        inSelectionMode = true
    }

    /**
     * Unlike enterSelectionMode, this casts to a non-null adapter, so it requires that
     * loadUserHighlights has already set one. Otherwise the cast throws.
     */
    override fun exitSelectionMode() {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        val highlightsAdapter = recyclerView?.adapter as HighlightItemsAdapter
        highlightsAdapter.disableSelection()
        val linearLayout = view?.findViewById<LinearLayout>(R.id.btn_download)
        linearLayout?.visibility = View.GONE
        val navMenu = view?.findViewById<ImageView>(R.id.nav_menu)
        navMenu?.setImageResource(R.drawable.ic_arrow_back_black_24dp)
        inSelectionMode = false
    }

    private fun loadUserHighlights(userId: String?) {
        // Runs the repository fetch off the main thread. If the repository is null, highlightsList
        // is null and is passed to the adapter as null.
        GlobalScope.launch {
            val highlightsList = getPostRepository()?.getHighlightItems(userId)
            // Views may only be touched on the main thread. If the fragment has no view by then,
            // view? yields null and no adapter is set.
            withContext(Dispatchers.Main) {
                val recyclerView = view?.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)
                // A tapped item becomes a Post that combines the item's own fields with the owner
                // fields from user, and that Post is shown in a PostViewFragment dialog.
                recyclerView?.adapter = HighlightItemsAdapter(highlightsList) { highlightItem ->
                    val post = Post()
                    post.username = highlightItem?.username
                    post.profilePicUrl = highlightItem?.profilePicUrl
                    post.id = highlightItem?.id
                    post.picUrl = highlightItem?.thumbnailUrl
                    post.caption = highlightItem?.caption
                    post.timestamp = highlightItem?.timestamp
                    post.ownerId = user?.id
                    post.ownerUsername = user?.username
                    post.ownerFullName = user?.fullName
                    bundleOf("post" to post)
                    PostViewFragment.newInstance(post).show(parentFragmentManager, "PostViewFragment")
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse the view kept by the base fragment
        if (getCachedRootView() != null) return getCachedRootView()
        val view = inflater.inflate(R.layout.fragment_highlight, container, false)
        // Three columns per row.
        val gridLayoutManager = GridLayoutManager(context, 3)
        val recyclerView = view.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        recyclerView.layoutManager = gridLayoutManager
        view.findViewById<LinearLayout>(R.id.btn_download).setOnClickListener {
            // The whole download runs inside runWithPermission, and the progress dialog is created
            // on the main thread before the coroutine starts.
            runWithPermission {
                val progressDialog = showProgressDialog()
                GlobalScope.launch {
                    // Here view is the local root inflated above, not the fragment's view
                    // property, so it is never null inside this listener.
                    val highlightsAdapter = view?.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)?.adapter as HighlightItemsAdapter
                    // Every adapter item is mapped to a Post, so downloadPost gets the same shape as a
                    // tapped item.
                    val highlights = highlightsAdapter.items.map {
                        val post = Post()
                        post.username = it.username
                        post.profilePicUrl = it.profilePicUrl
                        post.id = it.id
                        post.picUrl = it.thumbnailUrl
                        post.caption = it.caption
                        post.timestamp = it.timestamp
                        post.ownerId = user?.id
                        post.ownerUsername = user?.username
                        post.ownerFullName = user?.fullName
                        post
                    }
                    // The loop only starts an existence check for each Post. Whether downloadPost
                    // runs depends on the callback from checkFileExists.
                    highlights.forEach {
                        // Only posts that are not downloaded yet get saved
                        (activity as BaseActivity).checkFileExists(it.mediaUrl) { exists ->
                            if (!exists) (activity as BaseActivity).downloadPost(it)
                        }
                    }
                    // Selection is closed and the dialog dismissed on the main thread, once the
                    // loop has returned.
                    withContext(Dispatchers.Main) {
                        exitSelectionMode()
                        progressDialog.dismiss()
                    }
                }
            }
        }
        // A missing argument leaves the field null. With highlight null, loadUserHighlights gets a
        // null id and the title stays empty.
        user = arguments?.getSerializable("user") as UserAccount?
        highlight = arguments?.getSerializable("highlight") as Highlight?
        loadUserHighlights(highlight?.id)
        val textView = view.findViewById<TextView>(R.id.tv_highlight_reel_title)
        textView.text = highlight?.title
        // The same icon means close while in selection mode and back otherwise. The close and back
        // drawables are swapped in by enterSelectionMode and exitSelectionMode.
        view.findViewById<ImageView>(R.id.nav_menu).setOnClickListener {
            if (inSelectionMode) exitSelectionMode() else activity?.onBackPressed()
        }
        view.findViewById<ImageView>(R.id.nav_downloads).setOnClickListener {
            startActivity(Intent(context, DownloadedFilesActivity::class.java))
        }
        AdRequest.Builder().build()
        // Selection mode is reached only through the permission flow.
        view.findViewById<ImageView>(R.id.nav_file_download).setOnClickListener {
            checkStoragePermission()
        }
        return view
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked, since only one permission is requested. Any other
        // request code, an empty result array (a cancelled request) or a denial shows the warning
        // toast.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enterSelectionMode()
            val navMenu = view?.findViewById<ImageView>(R.id.nav_menu)
            navMenu?.setImageResource(R.drawable.ic_close_black_24dp)
        } else {
            Toast.makeText(
                context,
                getString(R.string.permission_denied_warning),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
