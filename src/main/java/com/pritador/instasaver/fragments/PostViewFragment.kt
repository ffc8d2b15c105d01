package com.pritador.instasaver.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.pritador.instasaver.BaseActivity
import com.pritador.instasaver.models.Post
import com.squareup.picasso.Picasso
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import xyz.foxinia.igdownloader.R

/**
 * Preview of a post: its picture and caption, and a button that downloads it unless it is saved.
 */
class PostViewFragment : DialogFragment() {
    companion object {
        fun newInstance(post: Post?) = PostViewFragment().apply { arguments = Bundle().apply { putSerializable("post", post) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val post = arguments?.getSerializable("post") as Post?
        val view = inflater.inflate(R.layout.fragment_post_view, container, false)
        Picasso.get().load(post?.picUrl).into(view.findViewById<ImageView>(R.id.img_post))
        view.findViewById<TextView>(R.id.txt_caption).text = post?.caption
        view.findViewById<Button>(R.id.btn_download).setOnClickListener {
            val activity = activity as BaseActivity
            GlobalScope.launch {
                if (post != null) activity.checkFileExists(post.fileName) { exists -> if (!exists) activity.downloadPost(post) }
            }
            dismiss()
        }
        return view
    }
}
