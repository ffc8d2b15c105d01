package com.pritador.instasaver.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.pritador.instasaver.models.UserAccount
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.foxinia.igdownloader.R

/**
 * An account (argument "user"): its picture and names, its highlight reels, and its posts
 * (PagerPostFragment), which the download icon puts in selection mode.
 */
class UserDetailFragment : BaseFragment() {
    private fun posts() = childFragmentManager.findFragmentById(R.id.posts_container) as PagerPostFragment?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (getCachedRootView() != null) return getCachedRootView()
        val view = inflater.inflate(R.layout.fragment_user_detail, container, false)
        val user = arguments?.getSerializable("user") as UserAccount?
        Picasso.get().load(user?.profilePicUrl).into(view.findViewById<ImageView>(R.id.img_profile))
        view.findViewById<TextView>(R.id.txt_fullname).text = user?.fullName
        view.findViewById<TextView>(R.id.txt_username).text = user?.username
        if (posts() == null) childFragmentManager.beginTransaction().replace(R.id.posts_container, PagerPostFragment.newInstance(user)).commit()

        view.findViewById<ImageView>(R.id.btn_select).setOnClickListener {
            if (posts()?.isSelectionMode() == true) posts()?.exitSelectionMode()
            else {
                posts()?.enterSelectionMode()
                (it as ImageView).setImageResource(R.drawable.ic_close_black_24dp)
            }
        }

        GlobalScope.launch {
            val highlights = getPostRepository()?.getHighlights(user?.id)
            withContext(Dispatchers.Main) {
                val strip = view.findViewById<LinearLayout>(R.id.lyt_highlights)
                highlights?.forEach { highlight ->
                    strip.addView(TextView(context).apply {
                        text = highlight.title
                        setPadding(24, 16, 24, 16)
                        setOnClickListener {
                            findNavController().navigate(R.id.highlightFragment, bundleOf("user" to user, "highlight" to highlight))
                        }
                    })
                }
            }
        }
        return view
    }

    fun onSelectionModeExited() {
        view?.findViewById<ImageView>(R.id.btn_select)?.setImageResource(android.R.drawable.stat_sys_download_done)
    }
}
