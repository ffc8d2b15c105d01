package com.pritador.instasaver.utils

import android.net.Uri
import android.widget.ImageView
import com.squareup.picasso.Picasso

object ImageUtils {
    /** Shows the image at this uri (a saved file's content uri, or a url). */
    fun loadImage(view: ImageView, uri: String?) = Picasso.get().load(uri?.let { Uri.parse(it) }).into(view)
}
