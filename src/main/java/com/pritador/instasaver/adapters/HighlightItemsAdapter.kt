package com.pritador.instasaver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pritador.instasaver.models.HighlightItem
import com.squareup.picasso.Picasso
import xyz.foxinia.igdownloader.R

/**
 * A grid of a highlight reel's items; a tap goes to onClick. With selection enabled every item
 * shows as checked: the download bar saves them all.
 */
class HighlightItemsAdapter(list: List<HighlightItem>?, private val onClick: (HighlightItem?) -> Unit) :
    RecyclerView.Adapter<HighlightItemsAdapter.ViewHolder>() {
    val items: List<HighlightItem> = list.orEmpty()
    private var selection = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_post_grid, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        Picasso.get().load(item.thumbnailUrl).into(holder.itemView.findViewById<ImageView>(R.id.img_post))
        holder.itemView.findViewById<CheckBox>(R.id.chk_select).apply {
            isChecked = true
            isEnabled = false
            visibility = if (selection) View.VISIBLE else View.GONE
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size

    fun enableSelection() {
        selection = true
        notifyDataSetChanged()
    }

    fun disableSelection() {
        selection = false
        notifyDataSetChanged()
    }
}
