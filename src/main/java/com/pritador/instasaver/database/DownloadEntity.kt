package com.pritador.instasaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved post; downloadId is the download of its first media file.
 */
@Entity
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) var id: Int? = null,
    var downloadId: Int? = null,
    var shortcode: String? = null,
    var type: String? = null,
    var username: String? = null,
    var caption: String? = null,
    var picUrl: String? = null,
    var timestamp: Long? = null
)
