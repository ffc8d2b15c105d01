/*
 * Builds the popup's content once, at construction, as a vertical list of text rows: one row per
 * stored account, then the two fixed rows. A tap on an account row goes to the listener set later
 * through setOnAccountSelectedListener, with the row's index, the whole list and that account. The
 * fixed rows dismiss the popup first and then call onItemClick.
 */
package com.pritador.instasaver.popups

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pritador.instasaver.adapters.AccountMenuCallbacks
import com.pritador.instasaver.database.UserEntity
import xyz.foxinia.igdownloader.R

/**
 * The account menu: the stored accounts (the active one in bold) to switch to, then
 * "Add account" (item 1) and "Log out" (item 2), which go to onItemClick.
 */
class AccountPopupWindow(context: Context?, users: List<UserEntity?>?, onItemClick: (Int) -> Unit) : PopupWindow(context) {
    /**
     * This is read at tap time, so it may be set after construction; while it is null, account
     * rows do nothing.
     */
    private var listener: AccountMenuCallbacks.OnAccountSelectedListener? = null

    init {
        val menu = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        fun addItem(text: String?, bold: Boolean, onClick: () -> Unit) = menu.addView(TextView(context).apply {
            this.text = text
            setPadding(32, 24, 32, 24)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setOnClickListener { onClick() }
        })
        users?.forEachIndexed { index, user ->
            addItem(user?.username, user?.isActive == true) { listener?.onAccountSelected(index, users, user) }
        }
        // With two stored accounts, the account rows are children 0 and 1, this row is child 2 and
        // "Log out" is child 3.
        addItem(context?.getString(R.string.popup_add_account), false) { dismiss(); onItemClick(1) }
        addItem(context?.getString(R.string.drawer_menu_logout), false) { dismiss(); onItemClick(2) }
        contentView = menu
        context?.let { setBackgroundDrawable(ContextCompat.getDrawable(it, android.R.drawable.dialog_holo_light_frame)) }
    }

    fun setOnAccountSelectedListener(listener: AccountMenuCallbacks.OnAccountSelectedListener) {
        this.listener = listener
    }
}
