package com.pritador.instasaver.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [UserEntity::class, DownloadEntity::class, MediaEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao

    abstract fun downloadDao(): DownloadDao
}
