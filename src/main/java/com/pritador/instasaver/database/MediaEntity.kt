package com.pritador.instasaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved media file of a post (parentId): its download, type and content uri.
 */
@Entity
data class MediaEntity(
    @PrimaryKey var downloadId: Int = 0,
    var parentId: Int? = null,
    var type: String? = null,
    var uri: String? = null
) {
    val id: Int get() = downloadId
    val url: String? get() = uri
}
