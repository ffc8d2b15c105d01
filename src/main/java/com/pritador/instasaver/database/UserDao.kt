package com.pritador.instasaver.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class UserDao {
    @Query("SELECT * FROM UserEntity")
    abstract fun getAll(): List<UserEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract fun insert(users: List<UserEntity>)

    fun insertAll(users: List<UserEntity?>?) = insert(users.orEmpty().filterNotNull())

    @Query("DELETE FROM UserEntity WHERE userId = :userId")
    abstract fun deleteById(userId: Int?)
}
