package com.pritador.instasaver.database

import androidx.room.Embedded
import androidx.room.Relation

data class DownloadWithMedia(
    @Embedded val download: DownloadEntity,
    @Relation(parentColumn = "id", entityColumn = "parentId") val medias: List<MediaEntity>
) {
    val mediaItems: List<MediaEntity> get() = medias
}
