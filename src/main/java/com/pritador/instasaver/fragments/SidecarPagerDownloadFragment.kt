package com.pritador.instasaver.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.pritador.instasaver.database.MediaEntity
import com.pritador.instasaver.utils.ImageUtils

/**
 * One page of a saved sidecar post: its video, played while the page is shown, or its image.
 */
class SidecarPagerDownloadFragment : Fragment() {
    private var player: SimpleExoPlayer? = null

    companion object {
        fun newInstance(media: MediaEntity?) = SidecarPagerDownloadFragment().apply {
            arguments = Bundle().apply {
                putString("type", media?.type)
                putString("uri", media?.uri)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val uri = arguments?.getString("uri")
        if (arguments?.getString("type")?.contains("Video") != true) {
            return ImageView(context).also { ImageUtils.loadImage(it, uri) }
        }
        player = SimpleExoPlayer.Builder(requireContext()).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.parse(uri)))
            prepare()
        }
        return PlayerView(requireContext()).also { it.player = player }
    }

    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        if (userVisibleHint) play()
    }

    fun play() {
        player?.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        player?.playWhenReady = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player?.release()
        player = null
    }
}
