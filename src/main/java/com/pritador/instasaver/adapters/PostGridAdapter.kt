package com.pritador.instasaver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pritador.instasaver.models.Post
import com.squareup.picasso.Picasso
import xyz.foxinia.igdownloader.R

/**
 * A grid of posts. A tap goes to onClick with the post's checkbox; in selection mode the
 * checkboxes show and the checked posts are the selected items. Binding the last post calls
 * onEndReached.
 */
class PostGridAdapter(
    private val posts: List<Post>?,
    private val onClick: (Post?, CheckBox) -> Unit,
    private val onEndReached: () -> Unit
) : RecyclerView.Adapter<PostGridAdapter.ViewHolder>() {
    private var selection = false
    val selectedItems = LinkedHashSet<Post>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_post_grid, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val post = posts?.get(position)
        Picasso.get().load(post?.picUrl).into(holder.itemView.findViewById<ImageView>(R.id.img_post))
        val checkbox = holder.itemView.findViewById<CheckBox>(R.id.chk_select)
        checkbox.setOnCheckedChangeListener(null)
        checkbox.isChecked = post in selectedItems
        checkbox.visibility = if (selection) View.VISIBLE else View.GONE
        checkbox.setOnCheckedChangeListener { _, checked -> if (checked) selectedItems.add(post!!) else selectedItems.remove(post) }
        holder.itemView.setOnClickListener { onClick(post, checkbox) }
        if (position == itemCount - 1) onEndReached()
    }

    override fun getItemCount() = posts?.size ?: 0

    fun showSelection() {
        selection = true
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selection = false
        selectedItems.clear()
        notifyDataSetChanged()
    }
}
