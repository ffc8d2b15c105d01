package com.pritador.instasaver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pritador.instasaver.models.UserAccount

/**
 * A list of accounts, each with its user name and full name; a tap goes to the listener.
 */
class UserAdapter(private val users: List<UserAccount>, private val listener: OnUserClickListener) :
    RecyclerView.Adapter<UserAdapter.ViewHolder>() {

    interface OnUserClickListener {
        fun onUserClick(position: Int, user: UserAccount?)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = user.username
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = user.fullName
        holder.itemView.setOnClickListener { listener.onUserClick(position, user) }
    }

    override fun getItemCount() = users.size
}
