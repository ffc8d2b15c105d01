package com.pritador.instasaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved media file of a post (parentId), in the post's order: its download, type and content
 * uri.
 */
@Entity
data class MediaEntity(
    @PrimaryKey(autoGenerate = true) var id: Int? = null,
    var downloadId: Int? = null,
    var parentId: Int? = null,
    var type: String? = null,
    var uri: String? = null
) {
    val url: String? get() = uri
}
