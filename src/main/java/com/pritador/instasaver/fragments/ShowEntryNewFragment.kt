/*
 * Shows one saved download in a full-screen dialog where the user can play, share, repost or
 * delete it. onCreateView chooses a view from the download's type: an ExoPlayer for a video, a
 * ViewPager of SidecarPagerDownloadFragment pages for a sidecar, and a single image for anything
 * else. setupPlayer creates the player, onPause or onStop releases it depending on the SDK level,
 * and onResume builds it again. The pager keeps currentPage and pageFragments current, and the
 * share, repost and page-change handlers use them to find the media in front. Delete removes the
 * files through a Fetch instance and the rows through the parent activity's database.
 */
package com.pritador.instasaver.fragments

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.pritador.instasaver.BaseActivity
import com.pritador.instasaver.database.DownloadWithMedia
import com.pritador.instasaver.utils.ImageUtils

import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2okhttp.OkHttpDownloader

import okhttp3.OkHttpClient

import java.util.HashMap

import jp.shts.android.storiesprogressview.StoriesProgressView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import xyz.foxinia.igdownloader.R

class ShowEntryNewFragment : DialogFragment() {
    /**
     * Download row with its media list. Every view, share and delete path reads media from it by
     * index; single-media types always use index 0.
     */
    private var entry: DownloadWithMedia? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    private var player: SimpleExoPlayer? = null
    /**
     * The fragment that opened this dialog. Its activity supplies the database for delete, and
     * onStop calls its onResume.
     */
    private var parentFragment: androidx.fragment.app.Fragment? = null

    /**
     * Invoked on the main thread after a delete finishes, just before the dialog closes.
     */
    private var onSaved: (() -> Unit)? = null

    /**
     * Set in onViewCreated and kept through onDestroyView, so a later onCreateView hands back the
     * same view.
     */
    private var cachedView: View? = null
    /**
     * Created in onCreate. Only the delete button uses it, to remove each media download and the
     * parent download by id.
     */
    private var downloader: Fetch? = null

    /**
     * Maps a pager position to the page fragment that getItem built for it. A later getItem for
     * the same position replaces the earlier entry.
     */
    val pageFragments = SparseArray<SidecarPagerDownloadFragment>()

    /**
     * Index into entry.medias of the page in front. It starts at 0 to match the pager's first page
     * and changes only in onPageSelected.
     */
    var currentPage = 0

    /**
     * Read and cleared in getItem, so at most one page fragment is ever given the visible hint.
     */
    var autoPlay = true

    /**
     * Builds a Fetch instance in its own namespace that allows at most three downloads at once and
     * uses OkHttp for the transfers. In this class it is only used to delete records by id.
     */
    private fun createDownloader(): Fetch {
        val client = OkHttpClient.Builder().build()
        val builder = FetchConfiguration.Builder(requireContext())
        builder.setDownloadConcurrentLimit(3)
        builder.setNamespace("InstaStorySaver")
        builder.setHttpDownloader(OkHttpDownloader(client))
        val config = builder.build()
        return Fetch.Impl.getInstance(config)
    }

    companion object Factory {
        /**
         * The entry, parent and callback are held in fields only. They exist only on the instance
         * built here, so one that the system recreates closes in onCreate.
         */
        fun create(entry: DownloadWithMedia?, parent: androidx.fragment.app.Fragment?, onSaved: (() -> Unit)?): DialogFragment {
            val fragment = ShowEntryNewFragment()
            fragment.parentFragment = parent
            fragment.entry = entry
            fragment.onSaved = onSaved
            return fragment
        }
    }

    /**
     * Nulling the field after release lets onResume see that a new player is needed. A second call
     * does nothing.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
    }

    override fun onResume() {
        super.onResume()
        // A video entry gets a new player when it comes back after the release below.
        val playerView = view?.findViewById<PlayerView>(R.id.playerView)
        // Only video entries make playerView visible, so images and sidecars never get a player
        // here. The URI always comes from the first media.
        if (player == null && playerView?.visibility == View.VISIBLE) setupPlayer(playerView, entry?.medias?.get(0)?.uri)
    }

    override fun onPause() {
        super.onPause()
        // The SDK_INT 23 threshold splits release between onPause() and onStop(), so on any device the player
        // is released in exactly one of the two.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart, once the dialog window exists, and stretches the window to
        // fill the screen in both directions.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onStop() {
        super.onStop()
        // Calls the parent fragment's onResume by hand each time this dialog stops, with no
        // matching onPause.
        parentFragment?.onResume()
        // This is the complement of the check in onPause(), so the player is never released twice in one
        // cycle.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    /**
     * Hides the pager and the video, stops playback and shows the image view, then closes the
     * dialog 50 ms later through the superclass on the main thread. The back key and delete both
     * close the dialog this way.
     */
    override fun dismiss() {
        view?.findViewById<ViewPager>(R.id.viewpager)?.visibility = View.GONE
        view?.findViewById<PlayerView>(R.id.playerView)?.visibility = View.GONE
        view?.findViewById<PlayerView>(R.id.playerView)?.player?.stop()
        view?.findViewById<PhotoView>(R.id.imgview)?.visibility = View.VISIBLE

        Handler(Looper.getMainLooper()).postDelayed({ super@ShowEntryNewFragment.dismiss() }, 50)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to run in onCreate, before the dialog is built, for the full-screen style to take
        // effect.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // This only schedules the dismissal. The rest of onCreate still runs, so a downloader is
        // created even for an empty instance.
        if (entry == null) dismissAllowingStateLoss()
        downloader = createDownloader()
        userVisibleHint = true
    }

    /**
     * First targets the Instagram app with its /_u/ profile path. If no activity in that package
     * handles the intent, the ActivityNotFoundException branch falls back to a plain VIEW of the
     * web profile URL, which any browser can open.
     */
    private fun launchInstagramProfile(instagram: String?) {
        val instagramProfileUri = Uri.parse("http://instagram.com/_u/$instagram")
        val profileIntent = Intent(Intent.ACTION_VIEW, instagramProfileUri)
        profileIntent.setPackage("com.instagram.android")

        try {
            startActivity(profileIntent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/$instagram")
                )
            )
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A view stored by onViewCreated is handed back as is. Player setup, the adapter and every
        // click listener below run only on the first inflation.
        if (cachedView != null) {
            return cachedView
        }

        val view = inflater.inflate(R.layout.fragment_show_entry, container, false)

        // This type decides which single view becomes visible: player, pager or image.
        val type = entry?.download?.type

        when (type) {
            "GraphVideo", "GraphStoryVideo" -> {
                val playerView = view.findViewById<PlayerView>(R.id.playerView)
                // Only the first media is played, since a video download is treated as a single
                // item.
                val uri = entry?.medias?.get(0)?.uri
                setupPlayer(playerView, uri)
                playerView.visibility = View.VISIBLE
            }
            "GraphSidecar" -> {
                // The counter starts on page one, so a sidecar with three medias shows "1/3".
                view.findViewById<AppCompatTextView>(R.id.txt_pager_count).text = "1/${entry?.medias?.size}"
                view.findViewById<ViewPager>(R.id.viewpager).adapter = object: FragmentStatePagerAdapter(childFragmentManager, -2) {

                    override fun getItem(position: Int): androidx.fragment.app.Fragment {
                        // position indexes entry.medias and stays below getCount.
                        val mediaEntry = entry?.medias?.get(position)
                        val fragment = SidecarPagerDownloadFragment.newInstance(mediaEntry)
                        pageFragments.put(position, fragment)
                        // Only the first page fragment the adapter creates is marked visible. The flag
                        // is cleared so no later page does.
                        if (autoPlay) {
                            fragment.userVisibleHint = true
                            autoPlay = false
                        }
                        return fragment
                    }

                    override fun getCount(): Int {
                        return entry?.medias?.size ?: 0
                    }

                }

                view.findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageScrollStateChanged(position: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        // pause previous fragment before starting current
                        val oldType = entry?.medias?.get(currentPage)?.type
                        // currentPage still holds the old index at this point, so the pause has to
                        // come before it is overwritten. Only a page whose type is exactly
                        // GraphVideo is paused.
                        if (oldType == "GraphVideo") {
                            pageFragments[currentPage]?.onPause()
                        }

                        // Set current page
                        currentPage = position

                        // Update page count view
                        view.findViewById<AppCompatTextView>(R.id.txt_pager_count).text = "${currentPage+1}/${entry?.medias?.size}"

                        // Play properly selected fragment
                        if (pageFragments.indexOfKey(position) >= 0) {
                            // The page may not have been built yet, and indexOfKey guards the
                            // lookup. Example: on three medias, moving from 0 to 2 pauses page 0
                            // if it is a GraphVideo, sets the counter to "3/3", then plays page 2
                            // if getItem has already made it.
                            pageFragments[position]?.play()
                        }
                    }
                })
                view.findViewById<ViewPager>(R.id.viewpager).visibility = View.VISIBLE
            }
            else -> {
                // Any other type, null included, is shown as one image from the first media.
                val storyImage = view.findViewById<ImageView>(R.id.imgview)
                val uri = entry?.medias?.get(0)?.uri
                ImageUtils.loadImage(storyImage, uri)
                storyImage.visibility = View.VISIBLE
            }
        }

        // The progress bar always has a single segment, even for a sidecar with several pages.
        view.findViewById<StoriesProgressView>(R.id.stories).setStoriesCount(1)
        view.findViewById<StoriesProgressView>(R.id.stories).startStories()


        // Runs in GlobalScope, off the main thread. It deletes each media's Fetch download, then
        // the parent download, then the database rows, with the medias removed before the download
        // row.
        view.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
            GlobalScope.launch {
                for (i in 0 until entry?.medias?.size!!) {
                    val id = entry?.medias?.get(i)?.downloadId
                    downloader?.delete(id!!)
                }

                val entryId = entry?.download?.downloadId
                downloader?.delete(entryId!!)

                (parentFragment?.activity as BaseActivity).database?.downloadDao()?.deleteMedias(entry?.medias)
                (parentFragment?.activity as BaseActivity).database?.downloadDao()?.deleteDownload(entry?.download)

                // The callback and dismiss() touch the UI, so they are moved back to the main thread
                // after the deletes.
                withContext(Dispatchers.Main) {
                    onSaved?.invoke()
                    dismiss()
                }
            }
        }

        // Sends the media in front to the Instagram package only, with the caption as text. For a
        // sidecar page it picks video only when the page type is exactly GraphVideo.
        view.findViewById<ImageView>(R.id.btn_repost).setOnClickListener {
            when (entry?.download?.type) {
                "GraphVideo", "GraphStoryVideo" -> {
                    val uri = entry?.medias?.get(0)?.uri?.toUri()
                    shareVideo(uri, true, entry?.download?.caption)
                }
                "GraphSidecar" -> {
                    // Get currentPage from view pager and decide to which type of mediaType this point go
                    val mediaType = entry?.medias?.get(currentPage)?.type
                    if (mediaType == "GraphVideo") {
                        val uri = entry?.medias?.get(currentPage)?.uri?.toUri()
                        shareVideo(uri, true, entry?.download?.caption)
                    } else {
                        val uri = entry?.medias?.get(currentPage)?.uri?.toUri()
                        shareImage(uri, true, entry?.download?.caption)
                    }
                }
                else -> {
                    val uri = entry?.medias?.get(0)?.uri?.toUri()
                    shareImage(uri, true, entry?.download?.caption)
                }
            }
        }

        // Chooses the media the same way as repost, but any app may receive it. Here a sidecar
        // page counts as video when its type contains "Video" anywhere.
        view.findViewById<ImageView>(R.id.btn_share).setOnClickListener {
            when (entry?.download?.type) {
                "GraphVideo", "GraphStoryVideo" -> {
                    val uri = entry?.medias?.get(0)?.uri?.toUri()
                    shareVideo(uri, false, entry?.download?.caption)
                }
                "GraphSidecar" -> {
                    // Get currentPage from view pager and decide to which type of mediaType this point go
                    val type = entry?.medias?.get(currentPage)?.type

                    if (type!!.contains("Video")) {
                        val uri = entry?.medias?.get(currentPage)?.uri?.toUri()
                        shareVideo(uri, false, entry?.download?.caption)
                    } else {
                        val uri = entry?.medias?.get(currentPage)?.uri?.toUri()
                        shareImage(uri, false, entry?.download?.caption)
                    }
                }
                else -> {
                    val uri = entry?.medias?.get(0)?.uri?.toUri()
                    shareImage(uri, false, entry?.download?.caption)
                }
            }
        }

        view.findViewById<ImageView>(R.id.btn_open_insta).setOnClickListener {
            val instagram = entry?.download?.username
            // An empty username skips the launch, while a null one is still passed on.
            if (instagram != "") {
                launchInstagramProfile(instagram)
            }
        }

        // Like the click listeners, this key listener is attached only on the first inflation.
        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
            }
            // Returning false leaves the key unconsumed, so the dialog's default back handling
            // still runs after dismiss().
            false
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Storing the view here makes the next onCreateView return it instead of inflating again.
        cachedView = view
    }

    /**
     * Builds an ACTION_SEND with a video MIME type, puts the file URI in as the stream and grants
     * the receiver read permission. A null caption leaves EXTRA_TEXT out. A chooser titled "Share
     * to" is always shown; toInstagram limits it to the Instagram package.
     */
    private fun shareVideo(uri: Uri?, toInstagram: Boolean, title: String?) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "video/*"
        if (title != null) {
            share.putExtra(Intent.EXTRA_TEXT, title)
        }
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (toInstagram) {
            share.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(share, "Share to"))
    }

    /**
     * Works exactly like shareVideo apart from the image MIME type.
     */
    private fun shareImage(uri: Uri?, toInstagram: Boolean, title: String?) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        if (title != null) {
            share.putExtra(Intent.EXTRA_TEXT, title)
        }
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (toInstagram) {
            share.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(share, "Share to"))
    }

    /**
     * Each call builds a new player and overwrites the field, so callers check first that none
     * exists (onResume checks for null, and the first inflation has none). The data source factory
     * is rebuilt as well. prepare with both reset flags false keeps the position and state, and
     * playWhenReady starts playback once the media is ready.
     */
    private fun setupPlayer(playerView : PlayerView, uri: String?) {
        player = SimpleExoPlayer.Builder(requireContext()).build()
        mediaDataSourceFactory = DefaultDataSourceFactory(requireContext(), Util.getUserAgent(requireContext(), "mediaPlayerSample"))

        val mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(uri))
        player!!.prepare(mediaSource, false, false)
        player!!.setPlayWhenReady(true)

        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.player = player
        playerView.requestFocus()
    }

    private var viewCache: HashMap<Any, Any>? = null

    /**
     * Only the map is cleared here. cachedView survives, so the next onCreateView returns the same
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Does nothing while viewCache is null. Otherwise it empties the map in place and keeps the
     * instance.
     */
    fun clearViewCache() {
        if (viewCache != null) viewCache?.clear()
    }
}
