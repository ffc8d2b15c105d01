package com.pritador.instasaver.adapters

import com.pritador.instasaver.database.UserEntity

interface AccountMenuCallbacks {
    interface OnAccountSelectedListener {
        fun onAccountSelected(index: Int, result: List<UserEntity?>?, selectedUser: UserEntity?)
    }
}
