package com.pritador.instasaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A signed-in account kept on the device; the active one is the current user.
 */
@Entity
data class UserEntity(
    @PrimaryKey var pk: Int = 0,
    var userId: Int? = null,
    var username: String? = null,
    var fullName: String? = null,
    var profilePic: String? = null,
    var cookies: String? = null,
    var isActive: Boolean = false
)
