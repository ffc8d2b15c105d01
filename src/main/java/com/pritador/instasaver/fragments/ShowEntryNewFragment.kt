package com.pritador.instasaver.fragments

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.p
import androidx.viewpager.widget.ViewPager

import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.v
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.pritador.instasaver.BaseActivity
import com.pritador.instasaver.database.DownloadWithMedia
import com.pritador.instasaver.utils.ImageUtils

import d.b.a.g_2
import d.b.a.h

import e.e0

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import jp.shts.android.storiesprogressview.StoriesProgressView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import xyz.foxinia.igdownloader.R

class ShowEntryNewFragment : DialogFragment() {
    private var entry: DownloadWithMedia? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    private var player: SimpleExoPlayer? = null
    private var parentFragment: androidx.fragment.app.Fragment? = null

    private var onSaved: (() -> Unit)? = null

    private var cachedView: View? = null
    private var downloader: g_2? = null

    val pageFragments = SparseArray<SidecarPagerDownloadFragment>()

    var currentPage = 0

    var autoPlay = true

    private fun createDownloader(): g_2 {
        val client = e0.b_2().a()
        val builder = h.a(j0())
        builder.a(3)
        builder.a("InstaStorySaver")
        builder.a(d.b.c.a(client))
        val config = builder.a()
        return g_2.a_4.a(config)
    }

    companion object Factory {
        /**
         * The entry, parent and callback are held in fields only. They exist only on the instance
         * built here.
         */
        fun create(entry: DownloadWithMedia?, parent: androidx.fragment.app.Fragment?, onSaved: (() -> Unit)?): DialogFragment {
            val fragment = ShowEntryNewFragment()
            fragment.parentFragment = parent
            fragment.entry = entry
            fragment.onSaved = onSaved
            return fragment
        }
    }

    private fun releasePlayer() {
        player?.a()
    }

    override fun U() {
        super.U()
        // The SDK_INT 23 threshold splits release between U() and X(), so on any device the player
        // is released in exactly one of the two.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun W() {
        super.W()
        o0()?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun X() {
        super.X()
        parentFragment?.V()
        // This is the complement of the check in U(), so the player is never released twice in one
        // cycle.
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    override fun m0() {
        E()?.findViewById<ViewPager>(R.id.viewpager)?.visibility = View.GONE
        E()?.findViewById<PlayerView>(R.id.playerView)?.visibility = View.GONE
        E()?.findViewById<PlayerView>(R.id.playerView)?.player?.stop()
        E()?.findViewById<PhotoView>(R.id.imgview)?.visibility = View.VISIBLE

        Timer("SettingUp", false).schedule(object : TimerTask() {
            override fun run() {
                super@ShowEntryNewFragment.m0()
            }
        }, 50)
    }

    override fun c(savedInstanceState: Bundle?) {
        super.c(savedInstanceState)
        a(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // One downloader is made per dialog and reused by every delete action.
        downloader = createDownloader()
        j(true)
    }

    private fun launchInstagramProfile(instagram: String?) {
        val instagramProfileUri = Uri.parse("http://instagram.com/_u/$instagram")
        val profileIntent = Intent(Intent.ACTION_VIEW, instagramProfileUri)
        // The first attempt is limited to the Instagram package. If no such app is installed, the
        // catch opens the web profile with any handler.
        profileIntent.setPackage("com.instagram.android")

        try {
            a(profileIntent)
        } catch (e: ActivityNotFoundException) {
            a(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/$instagram")
                )
            )
        }

    }

    override fun a(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A view stored by a(view, ...) is handed back as is. Player setup, the adapter and every
        // click listener below run only on the first inflation.
        if (cachedView != null) {
            return cachedView
        }

        val view = inflater.inflate(R.layout.fragment_show_entry, container, false)

        val type = entry?.download?.type

        when (type) {
            "GraphVideo", "GraphStoryVideo" -> {
                val playerView = view.findViewById<PlayerView>(R.id.playerView)
                // Video and single-image entries always use the first media item.
                val uri = entry?.medias?.get(0)?.uri
                setupPlayer(playerView, uri)
                playerView.visibility = View.VISIBLE
            }
            "GraphSidecar" -> {
                view.findViewById<AppCompatTextView>(R.id.txt_pager_count).text = "1/${entry?.medias?.size}"
                view.findViewById<ViewPager>(R.id.viewpager).adapter = object: p(i(), -2) {

                    override fun c(position: Int): androidx.fragment.app.Fragment {
                        val mediaEntry = entry?.medias?.get(position)
                        val fragment = SidecarPagerDownloadFragment.newInstance(mediaEntry)
                        // Fragments are kept by position so the page-change listener can reach
                        // them. A position whose fragment was never created is skipped there.
                        pageFragments.put(position, fragment)
                        // Only the first page fragment the adapter creates gets j(true). The flag
                        // is cleared so no later page does.
                        if (autoPlay) {
                            fragment.j(true)
                            autoPlay = false
                        }
                        return fragment
                    }

                    override fun a(): Int {
                        return entry?.medias?.size ?: 0
                    }

                }

                view.findViewById<ViewPager>(R.id.viewpager).a(object : ViewPager.j {

                    override fun a(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun a(position: Int) {
                    }

                    override fun b(position: Int) {
                        // pause previous fragment before starting current
                        val oldType = entry?.medias?.get(currentPage)?.type
                        if (oldType == "GraphVideo") {
                            pageFragments[currentPage]?.U()
                        }

                        // Set current page
                        currentPage = position

                        // Update page count view
                        view.findViewById<AppCompatTextView>(R.id.txt_pager_count).text = "${currentPage+1}/${entry?.medias?.size}"

                        // Play properly selected fragment
                        if (pageFragments.indexOfKey(position) >= 0) {
                            pageFragments[position]?.play()
                        }
                    }
                })
                view.findViewById<ViewPager>(R.id.viewpager).visibility = View.VISIBLE
            }
            else -> {
                val storyImage = view.findViewById<ImageView>(R.id.imgview)
                val uri = entry?.medias?.get(0)?.uri
                ImageUtils.loadImage(storyImage, uri)
                storyImage.visibility = View.VISIBLE
            }
        }

        // The progress bar always shows a single segment, even for a multi-page sidecar.
        view.findViewById<StoriesProgressView>(R.id.stories).setStoriesCount(1)
        view.findViewById<StoriesProgressView>(R.id.stories).a()


        view.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
            // Deletion runs off the main thread. Each media download id is removed first, then the
            // parent download id, then the media rows, then the download row.
            GlobalScope.launch {
                for (i in 0 until entry?.medias?.size!!) {
                    val id = entry?.medias?.get(i)?.downloadId
                    downloader?.c(id!!)
                }

                val entryId = entry?.download?.downloadId
                downloader?.c(entryId!!)

                (parentFragment?.c() as BaseActivity).database?.downloadDao()?.deleteMedias(entry?.medias)
                (parentFragment?.c() as BaseActivity).database?.downloadDao()?.deleteDownload(entry?.download)

                // The callback and m0() touch the UI, so they are moved back to the main thread
                // after the deletes.
                withContext(Dispatchers.Main) {
                    onSaved?.invoke()
                    m0()
                }
            }
        }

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

        view.findViewById<ImageView>(R.id.btn_share).setOnClickListener {
            when (entry?.download?.type) {
                "GraphVideo", "GraphStoryVideo" -> {
                    val uri = entry?.medias?.get(0)?.uri?.toUri()
                    shareVideo(uri, false, entry?.download?.caption)
                }
                "GraphSidecar" -> {
                    // Get currentPage from view pager and decide to which type of mediaType this point go
                    val type = entry?.medias?.get(currentPage)?.type

                    // Here any media type containing "Video" goes to shareVideo. The repost path
                    // above needs an exact "GraphVideo".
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
            // An empty username opens nothing.
            if (instagram != "") {
                launchInstagramProfile(instagram)
            }
        }

        val dialog = o0()

        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                m0()
            }
            // Returning false leaves the key unconsumed, so the dialog's default back handling
            // still runs after m0().
            false
        })

        return view
    }

    override fun a(view: View, savedInstanceState: Bundle?) {
        super.a(view, savedInstanceState)
        cachedView = view
    }

    private fun shareVideo(uri: Uri?, toInstagram: Boolean, title: String?) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "video/*"
        if (title != null) {
            share.putExtra(Intent.EXTRA_TEXT, title)
        }
        share.putExtra(Intent.EXTRA_STREAM, uri)
        // The receiving app needs this flag to read a content URI passed in EXTRA_STREAM.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (toInstagram) {
            share.setPackage("com.instagram.android")
        }
        // A caption is attached only when it is non-null. The package is restricted to Instagram
        // only when toInstagram is true.
        a(Intent.createChooser(share, "Share to"))
    }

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
        a(Intent.createChooser(share, "Share to"))
    }

    private fun setupPlayer(playerView : PlayerView, uri: String?) {
        player = ExoPlayerFactory.newSimpleInstance(j0())
        mediaDataSourceFactory = DefaultDataSourceFactory(j(), Util.getUserAgent(j0(), "mediaPlayerSample"))

        val mediaSource = v.a(mediaDataSourceFactory).a(Uri.parse(uri))
        // Both flags are false, so ExoPlayer keeps the current position and state instead of
        // resetting them.
        player!!.prepare(mediaSource, false, false)
        player!!.c(true)

        // A transparent shutter lets whatever is behind the player show until the first frame
        // renders.
        playerView.shutterBackgroundColor = Color.TRANSPARENT
        playerView.player = player
        playerView.requestFocus()
    }

    private var viewCache: HashMap<Any, Any>? = null

    override fun S() {
        super.S()
        clearViewCache()
    }

    fun clearViewCache() {
        if (viewCache != null) viewCache?.clear()
    }
}
