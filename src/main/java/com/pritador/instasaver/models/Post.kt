package com.pritador.instasaver.models

import java.io.Serializable

/**
 * A post of the photo service, with the media files it is downloaded as.
 */
class Post : Serializable {
    var id: String? = null
    var shortcode: String? = null
    var type: String? = null
    var username: String? = null
    var profilePicUrl: String? = null
    var picUrl: String? = null
    var caption: String? = null
    var timestamp: Long? = null
    var ownerId: Int? = null
    var ownerUsername: String? = null
    var ownerFullName: String? = null
    var medias: List<Media>? = null

    /** The first media file, else the picture. */
    val mediaUrl: String? get() = medias?.firstOrNull()?.url ?: picUrl

    /** The name that mediaUrl is saved under. */
    val fileName: String? get() = fileNameOf(mediaUrl)

    class Media : Serializable {
        var type: String? = null
        var url: String? = null
    }

    companion object {
        fun fileNameOf(url: String?) = url?.substringBefore('?')?.substringAfterLast('/')
    }
}
