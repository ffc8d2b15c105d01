/*
 * Shows a user's posts in a three-column grid, loading the first timeline page when the view is
 * built and later pages, keyed by the saved end cursor, when the adapter's second callback fires.
 * Network work runs in GlobalScope coroutines, and the view and adapter are touched on the main
 * dispatcher. The fields posts, nextCursor, hasNextPage and pageLoading carry paging state between
 * those coroutines. A tap opens a post preview outside selection mode and ticks the item's
 * checkbox inside it. The download button fetches details for the selected items, downloads those
 * whose file is missing, then leaves selection mode.
 */
package com.pritador.instasaver.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritador.instasaver.BaseActivity
import com.pritador.instasaver.adapters.PostGridAdapter
import com.pritador.instasaver.models.Post
import com.pritador.instasaver.models.UserAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.foxinia.igdownloader.R

class PagerPostFragment : BaseFragment() {
    /**
     * Set from the first page and then grown in place by loadNextPage, which reports the added
     * range to the adapter.
     */
    var posts : ArrayList<Post>? = null
    var userInfo : UserAccount? = null
    var adapter : PostGridAdapter? = null
    private var pageLoading = false
    /**
     * Nullable because it copies postPage?.hasNextPage, so a missing repository or page makes it
     * null, and the paging check then stops paging.
     */
    private var hasNextPage: Boolean? = true
    private var nextCursor: String? = null
    private var selectionMode = false
    // True while a clicked post is being fetched and shown; further clicks
    // are ignored until the preview has been opened.
    private var selectionPending = false

    companion object {
        /**
         * userInfo supplies the id for the first page and the username for every later page.
         */
        fun newInstance(userInfo:UserAccount?): PagerPostFragment {
            val fragment = PagerPostFragment()
            fragment.userInfo = userInfo
            return fragment
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_pager_post, container, false)

        val layoutManager = GridLayoutManager(context, 3)
        v.findViewById<RecyclerView>(R.id.userStoryItemsRecyclerView).layoutManager = layoutManager

        // The inflated view is passed in because the fragment's view property is not set until
        // onCreateView returns.
        loadUserTimeline(v)

        v.findViewById<LinearLayout>(R.id.btn_download).setOnClickListener {
            runWithPermission {
                val progress = showProgressDialog()
                // Details are fetched one by one in the background, and any item whose lookup
                // returns null is left out of the download.
                GlobalScope.launch {
                    val  selectedPosts = ArrayList<Post>()

                    val selectedItems = adapter?.selectedItems
                    selectedItems?.forEachIndexed { _ , item ->
                        getPostRepository()?.getPostDetail(item.shortcode)?.let { post -> selectedPosts.add(post) }
                    }

                    // The download is started only from the checkFileExists callback, and only
                    // when the file is reported missing.
                    selectedPosts.forEachIndexed { index , selectedItem ->
                        (activity as BaseActivity).checkFileExists(selectedItem.fileName)
                        { fileExists ->
                            if (!fileExists) {
                                (activity as BaseActivity).downloadPost(selectedPosts[index])
                            }
                        }
                    }


                    // Selection mode is left and the progress dialog dismissed on the main thread,
                    // because both touch views.
                    withContext(Dispatchers.Main) {
                        exitSelectionMode()
                        progress.dismiss()
                    }
                }
            }
        }

        return v
    }

    private fun loadUserTimeline(v:View?){
        GlobalScope.launch {
            // The first page is requested by the account id, and all values become null if the
            // repository is unavailable.
            val postPage = getPostRepository()?.getUserTimeline(userInfo?.id)
            posts = postPage?.posts
            nextCursor = postPage?.endCursor
            hasNextPage = postPage?.hasNextPage
            withContext(Dispatchers.Main) {
                v?.findViewById<View>(R.id.loadmore_progress)?.visibility = View.GONE

                // An empty first page shows the empty layout and builds no adapter, so no further
                // pages are requested.
                if (posts?.isEmpty() == true){
                    v?.findViewById<View>(R.id.lyt_empty)?.visibility = View.VISIBLE
                }else{
                    adapter = PostGridAdapter(
                        posts,
                        { post, checkbox ->
                            if (selectionMode) {
                                // In selection mode a tap only ticks the checkbox and opens
                                // nothing.
                                checkbox.isChecked = true
                            }else{
                                // selectionPending is cleared only in the onReady callback set up
                                // by getPostAndNavigate.
                                if (!selectionPending) {
                                    selectionPending = true
                                    getPostAndNavigate(post)
                                }
                            }
                        },
                        {
                            // Paging stops once the last page reported no next page or returned no
                            // cursor; while a page is loading, the same cursor is not asked again.
                            if (!pageLoading && hasNextPage == true&& nextCursor!=null){
                                // Set before the request starts so that later scroll callbacks
                                // skip paging until loadNextPage clears it.
                                pageLoading = true
                                loadNextPage()
                            }
                        }
                    )
                    v?.findViewById<RecyclerView>(R.id.userStoryItemsRecyclerView)?.adapter = adapter
                }
            }
        }
    }

    private fun loadNextPage() {
        GlobalScope.launch {
            // Later pages are requested by the saved cursor and the username, unlike the first
            // page, which uses the id.
            val postPage = getPostRepository()?.getNextTimelinePage(nextCursor,userInfo?.username)
            nextCursor = postPage?.endCursor
            nextCursor?.let { Log.d("NEXTPAGECURSOR", it) }
            hasNextPage = postPage?.hasNextPage
            withContext(Dispatchers.Main) {
                // Cleared before the new posts are added, so the next callback may ask for the
                // following cursor.
                pageLoading = false
                // Taken before addAll so it marks where the new posts begin; 12 existing posts
                // plus 9 new gives notifyItemRangeInserted(12, 9).
                val oldPostSize = posts?.size ?:0
                postPage?.posts?.let { posts?.addAll(it) }
                postPage?.posts?.let { postList ->
                    adapter?.notifyItemRangeInserted(
                        oldPostSize,
                        postList.size
                    )
                }
            }
        }
    }


    private fun getPostAndNavigate(post:Post?){
        GlobalScope.launch {
            val postDetail = getPostRepository()?.getPostDetail(post?.shortcode)
            withContext(Dispatchers.Main) {
                // If the fragment was detached while the detail was loading, no dialog is shown.
                if(isAdded) {
                    val callback = object : BaseActivity.Callback() {
                        override fun onReady() {
                            PostViewFragment.newInstance(postDetail).show(parentFragmentManager, "PostViewFragment")
                            selectionPending = false
                        }
                    }
                    (requireActivity() as BaseActivity).runCallback(callback)
                }
            }
        }
    }

    override fun isSelectionMode(): Boolean {
        return selectionMode
    }

    override fun enterSelectionMode() {
        super.enterSelectionMode()
        adapter?.showSelection()
        // The view is null before onCreateView has returned, so the button is looked up and
        // checked before its visibility is set.
        if (view?.findViewById<LinearLayout>(R.id.btn_download) != null)
            view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.VISIBLE
        selectionMode = true
    }

    override fun exitSelectionMode() {
        super.exitSelectionMode()
        adapter?.clearSelection()
        if (view?.findViewById<LinearLayout>(R.id.btn_download) != null)
            view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.GONE
        // The parent is told only when it is a UserDetailFragment.
        if (parentFragment is UserDetailFragment)
            (parentFragment as UserDetailFragment).onSelectionModeExited()
        selectionMode = false
    }



}
