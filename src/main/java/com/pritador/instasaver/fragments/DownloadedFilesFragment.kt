/*
 * Shows the app's saved posts from its database in a RecyclerView and handles the actions the list
 * offers on each entry. onCreateView builds the adapter, whose callbacks open an entry in a dialog
 * or delete, share or repost it, and starts the first load. Database reads run on GlobalScope, and
 * each switches to Dispatchers.Main before touching views or the adapter. getAllPosts reloads
 * every entry and switches between the list and the empty layout; it runs at creation, on swipe
 * refresh, when a Fetch download completes while the fragment is between onStart and onStop, and
 * from the entry dialog's callback. A native ad is requested at creation and again after each
 * swipe refresh that finds entries.
 */
package com.pritador.instasaver.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.net.toUri
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.pritador.instasaver.BaseActivity
import com.pritador.instasaver.actions.ActionType
import com.pritador.instasaver.adapters.DownloadEntityListAdapter

import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchListener

import xyz.foxinia.igdownloader.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadedFilesFragment : BaseFragment() {
    private var viewCache: HashMap<Any?, Any?>? = null
    private var adLoader: AdLoader? = null

    /**
     * Logs progress and, on completion, reloads the list through runOnUiThread; nothing runs when
     * the fragment has no activity.
     */
    private val downloadListener: FetchListener = object : AbstractFetchListener() {
        override fun onProgress(download: Download, downloadedBytes: Long, totalBytes: Long) {
            super.onProgress(download, downloadedBytes, totalBytes)
            Log.d("TestActivity", "Progress: " + download.progress)
        }

        override fun onCompleted(download: Download) {
            super.onCompleted(download)
            Log.d("TestActivity", "Completed ")

                activity?.runOnUiThread{
                    getAllPosts(view,false)
                }


        }
    }

    /**
     * The listener is added in both onStart and onResume, and removed only once, in onStop.
     */
    override fun onResume() {
        super.onResume()
        downloader()?.addListener(downloadListener)
    }

    override fun onStart() {
        super.onStart()
        downloader()?.addListener(downloadListener)
    }

    override fun onStop() {
        super.onStop()
        downloader()?.removeListener(downloadListener)
    }

    /**
     * While viewCache is still null there is nothing to clear; onDestroyView relies on this call.
     */
    override fun clearViewCache() {
        if (viewCache == null) return
        viewCache!!.clear()
    }



    private var adapter: DownloadEntityListAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_downloaded_files, container, false)

        rootView.findViewById<ImageView>(R.id.nav_menu).setOnClickListener {
            activity?.onBackPressed()
        }
        // The adapter starts empty and is filled by getAllPosts. The first lambda opens the
        // clicked entry by id, and the second receives the entry with the chosen ActionType.
        adapter = DownloadEntityListAdapter(ArrayList(), {
            findNavigate(it?.id)
        }) { entry, type ->

            when (type) {

                // A null entry id throws inside the coroutine, so nothing is deleted and the list
                // is left unchanged.
                ActionType.DELETE -> GlobalScope.launch {
                    val downloadWithMedia = (activity as BaseActivity).database?.downloadDao()?.getDownload(entry?.id?: throw NullPointerException())
                    // Remove the post's media and the post itself from the downloader, then from the database
                    downloadWithMedia?.mediaItems?: throw NullPointerException()
                    downloadWithMedia.mediaItems?.forEach {
                        downloader()?.delete(it.downloadId ?: throw NullPointerException())
                    }
                    // The post's own downloadId is deleted after each of its media item ids.
                    downloader()?.delete(downloadWithMedia.download.downloadId ?: throw NullPointerException())
                    (activity as BaseActivity).database?.downloadDao()?.deleteMediaItems(downloadWithMedia.mediaItems)
                    (activity as BaseActivity).database?.downloadDao()?.deleteDownload(downloadWithMedia.download)
                    // The adapter is updated only after both database deletes finish, so a later
                    // getAllPosts cannot bring the entry back.
                    withContext(Dispatchers.Main)
                    {
                        adapter?.remove(entry)
                    }
                }
                // Only the first media item is shared. For "GraphSidecar" the first item counts as
                // a video when its type contains "Video": "GraphVideo" goes to shareVideo and
                // "GraphImage" to shareImage. Every other post type goes to shareImage.
                ActionType.SHARE -> GlobalScope.launch {
                    val downloadWithMedia = (activity as BaseActivity).database?.downloadDao()?.getDownload(entry?.id?: throw NullPointerException())
                    withContext(Dispatchers.Main) {
                        when (downloadWithMedia?.download?.type) {
                            "GraphStoryVideo", "GraphVideo" ->
                                (activity as BaseActivity).shareVideo(downloadWithMedia!!.mediaItems[0].url?.toUri(), false, downloadWithMedia.download.caption)
                            "GraphSidecar" ->
                                if(downloadWithMedia!!.mediaItems[0].type?.contains("Video")?: throw NullPointerException()){
                                    (activity as BaseActivity).shareVideo(downloadWithMedia.mediaItems[0].url?.toUri(), false, downloadWithMedia.download.caption)
                                }else
                                    (activity as BaseActivity).shareImage(downloadWithMedia.mediaItems[0].url?.toUri(), false, downloadWithMedia.download.caption)
                            else ->
                                (activity as BaseActivity).shareImage(downloadWithMedia?.mediaItems?.get(0)?.url?.toUri(), false, downloadWithMedia?.download?.caption)
                        }
                    }
                }
                // Same as SHARE but passes true, and for "GraphSidecar" it needs the first item's
                // type to equal "GraphVideo" exactly. For example, "GraphStoryVideo" is sent to
                // shareImage here but to shareVideo under SHARE.
                ActionType.REPOST -> GlobalScope.launch {
                    val downloadWithMedia = (activity as BaseActivity).database?.downloadDao()?.getDownload(entry?.id?: throw NullPointerException())
                    withContext(Dispatchers.Main) {
                        when (downloadWithMedia?.download?.type) {
                            "GraphStoryVideo", "GraphVideo" ->
                                (activity as BaseActivity).shareVideo(downloadWithMedia!!.mediaItems[0].url?.toUri(), true, downloadWithMedia.download.caption)
                            "GraphSidecar" ->
                                if(downloadWithMedia!!.mediaItems[0].type== "GraphVideo"){
                                    (activity as BaseActivity).shareVideo(downloadWithMedia.mediaItems[0].url?.toUri(), true, downloadWithMedia.download.caption)
                                }else
                                    (activity as BaseActivity).shareImage(downloadWithMedia.mediaItems[0].url?.toUri(), true, downloadWithMedia.download.caption)
                            else ->
                                (activity as BaseActivity).shareImage(downloadWithMedia?.mediaItems?.get(0)?.url?.toUri(), true, downloadWithMedia?.download?.caption)
                        }
                    }
                }
            }
           }


        // The adapter has to be attached before the first getAllPosts, because getAllPosts reaches
        // the adapter through the RecyclerView and casts it.
        rootView.findViewById<RecyclerView>(R.id.userListRecyclerView)?.layoutManager = LinearLayoutManager(context)
        rootView.findViewById<RecyclerView>(R.id.userListRecyclerView)?.adapter = adapter
         // The first load does not request a new ad, because the ad loader below sends its own
         // first request.
         getAllPosts(rootView, false)
        rootView.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).apply {
            setOnRefreshListener {
                // Passing true makes a reload that finds entries also request a fresh ad;
                // getAllPosts clears the refresh spinner whether or not it finds entries.
                getAllPosts(rootView, true)
            }
        }
        // Loads native ads for the ad unit id kept in string resources.
        val builder = AdLoader.Builder(context, getString(R.string.admob_native_addunit_id))
        // Each loaded native ad goes into the list, which then scrolls back to the top
        builder.forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { ad: UnifiedNativeAd ->
            adapter?.addNativeAd(ad)
            rootView.findViewById<RecyclerView>(R.id.userListRecyclerView)?.smoothScrollToPosition(0)
        }).withAdListener(object : AdListener() {
            // Load failures are ignored, so the list simply shows no new ad.
            override fun onAdFailedToLoad(errorCode: Int) {
            }
        }).withNativeAdOptions(NativeAdOptions.Builder().build())
        // Kept in a field so getAllPosts can send later ad requests through the same loader.
        adLoader = builder.build()
        adLoader?.loadAd(AdRequest.Builder().build())
        return rootView
    }

    /**
     * Reads every stored entry off the main thread, then on the main thread stops the refresh
     * spinner and either shows the empty layout or replaces the adapter's entities with the
     * result. refreshAd defaults to false.
     */
    private fun getAllPosts(rootView: View?, refreshAd:Boolean=false) {

            GlobalScope.launch {
                val entries = (activity as BaseActivity?)?.database?.downloadDao()?.getAll()
                withContext(Dispatchers.Main) {

                    rootView?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.apply {
                        isRefreshing=false
                    }
                    // A null result (no activity or database) takes the else branch: the entities
                    // are cleared, nothing is added, and the empty list stays visible.
                    if (entries?.isEmpty() == true) {
                        rootView?.findViewById<RelativeLayout>(R.id.lyt_empty)?.visibility = View.VISIBLE
                        (rootView?.findViewById<RecyclerView>(R.id.userListRecyclerView)?.adapter as DownloadEntityListAdapter).entities?.clear()
                        rootView?.findViewById<RecyclerView>(R.id.userListRecyclerView)?.adapter?.notifyDataSetChanged()
                        rootView?.findViewById<RecyclerView>(R.id.userListRecyclerView)?.visibility = View.GONE
                    }
                    else {
                        (rootView?.findViewById<RecyclerView>(R.id.userListRecyclerView)?.adapter as DownloadEntityListAdapter).entities?.clear()
                        entries?.let {(rootView?.findViewById<RecyclerView>(R.id.userListRecyclerView)?.adapter as DownloadEntityListAdapter).entities?.addAll(it)  }
                        rootView?.findViewById<RecyclerView>(R.id.userListRecyclerView)?.adapter?.notifyDataSetChanged()
                        rootView?.findViewById<RelativeLayout>(R.id.lyt_empty)?.visibility = View.GONE
                        rootView?.findViewById<RecyclerView>(R.id.userListRecyclerView)?.visibility = View.VISIBLE
                        // New ads are requested only here, so a refresh that finds no entries
                        // never loads an ad.
                        if(refreshAd)
                            adLoader?.loadAd(AdRequest.Builder().build())
                    }

                }
            }


    }

    /**
     * Runs after the base class has torn down the view, and empties viewCache.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Looks the entry up by id on a background coroutine, then shows its detail dialog in
     * childFragmentManager with the tag "showItem". A null id throws inside the coroutine, so no
     * dialog appears.
     */
    private fun findNavigate(id: Int?) {
        GlobalScope.launch {
            val downloadEntity = (activity as BaseActivity).database?.downloadDao()?.getDownload(id?: throw NullPointerException())
            withContext(Dispatchers.Main){
                // When the dialog invokes the trailing lambda, the list reloads from the
                // fragment's current view, with no new ad request.
                ShowEntryNewFragment.Factory.create(downloadEntity, this@DownloadedFilesFragment) {
                    getAllPosts(view)
                }.show(childFragmentManager, "showItem")
            }

        }


    }

}
