package com.pritador.instasaver.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class DownloadDao {
    @Query("SELECT * FROM DownloadEntity ORDER BY id DESC")
    abstract fun getAll(): List<DownloadEntity>

    @Transaction
    @Query("SELECT * FROM DownloadEntity WHERE id = :id")
    abstract fun getDownload(id: Int): DownloadWithMedia?

    @Insert
    protected abstract fun insertDownload(download: DownloadEntity): Long

    @Insert
    protected abstract fun insertMedias(medias: List<MediaEntity>)

    @Transaction
    open fun insert(download: DownloadEntity, medias: List<MediaEntity>) {
        val id = insertDownload(download).toInt()
        insertMedias(medias.onEach { it.parentId = id })
    }

    @Delete
    protected abstract fun delete(download: DownloadEntity)

    @Delete
    protected abstract fun delete(medias: List<MediaEntity>)

    fun deleteDownload(download: DownloadEntity?) = download?.let { delete(it) }

    fun deleteMedias(medias: List<MediaEntity>?) = medias?.let { delete(it) }

    fun deleteMediaItems(medias: List<MediaEntity>?) = deleteMedias(medias)
}
