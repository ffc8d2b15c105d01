package com.pritador.instasaver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.pritador.instasaver.actions.ActionType
import com.pritador.instasaver.database.DownloadEntity
import com.squareup.picasso.Picasso
import xyz.foxinia.igdownloader.R

/**
 * The saved downloads, with a native ad on top once one has loaded. A tap on an entry goes to
 * onClick, its share, repost and delete buttons to onAction.
 */
class DownloadEntityListAdapter(
    val entities: ArrayList<DownloadEntity>,
    private val onClick: (DownloadEntity?) -> Unit,
    private val onAction: (DownloadEntity?, ActionType) -> Unit
) : RecyclerView.Adapter<DownloadEntityListAdapter.ViewHolder>() {
    private var nativeAd: UnifiedNativeAd? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private val adSlots get() = if (nativeAd == null) 0 else 1

    override fun getItemViewType(position: Int) = if (position < adSlots) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(if (viewType == 1) inflater.inflate(R.layout.item_native_ad, parent, false)
        else inflater.inflate(R.layout.item_download_entry, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < adSlots) return
        val entry = entities[position - adSlots]
        val view = holder.itemView
        Picasso.get().load(entry.picUrl).into(view.findViewById<ImageView>(R.id.img_thumb))
        view.findViewById<TextView>(R.id.txt_username).text = entry.username
        view.findViewById<TextView>(R.id.txt_caption).text = entry.caption
        view.setOnClickListener { onClick(entry) }
        view.findViewById<View>(R.id.btn_share).setOnClickListener { onAction(entry, ActionType.SHARE) }
        view.findViewById<View>(R.id.btn_repost).setOnClickListener { onAction(entry, ActionType.REPOST) }
        view.findViewById<View>(R.id.btn_delete).setOnClickListener { onAction(entry, ActionType.DELETE) }
    }

    override fun getItemCount() = entities.size + adSlots

    fun remove(entry: DownloadEntity?) {
        val index = entities.indexOf(entry)
        if (index < 0) return
        entities.removeAt(index)
        notifyItemRemoved(index + adSlots)
    }

    fun addNativeAd(ad: UnifiedNativeAd) {
        nativeAd = ad
        notifyDataSetChanged()
    }
}
