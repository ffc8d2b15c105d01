package com.pritador.instasaver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The drawer's menu: one line per item; a tap tells the listener the item's position.
 */
class DrawerMenuAdapter(private val items: List<String>) : RecyclerView.Adapter<DrawerMenuAdapter.ViewHolder>() {
    private var listener: AdapterView.OnItemClickListener? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position]
        holder.itemView.setOnClickListener { listener?.onItemClick(null, it, position, position.toLong()) }
    }

    override fun getItemCount() = items.size
}
