/*
 * Shows a list of Manga, each as a title and a cover image that Glide loads and center-crops. Each
 * item uses the layout passed to the constructor, so a subclass can reuse the binding with its own
 * item layout. postNewList replaces the whole list and redraws every item. A tap on an item passes
 * that item's manga to onMangaItemClickListener.
 */
package ua.calsalor.mangaleaf.ui.fragment.download

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.utils.GlideApp
import ua.calsalor.mangaleaf.utils.OnMangaItemClickListener

/**
 * The strip of manga with chapters in the download queue. OfflineRecyclerAdapter shows the
 * downloaded manga the same way with its own item layout.
 */
open class QueueRecyclerAdapter(private val itemLayout: Int = R.layout.adapter_queue_item) :
    RecyclerView.Adapter<QueueRecyclerAdapter.ViewHolder>() {
    /**
     * Null until the first postNewList, and getItemCount gives 0 while it is null.
     */
    var mangaList: List<Manga>? = null
    var onMangaItemClickListener: OnMangaItemClickListener? = null

    fun postNewList(newList: List<Manga>) {
        mangaList = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // into() ties the load to holder.imageView, so a recycled holder's earlier request is
        // replaced by this one.
        mangaList?.get(position)?.run {
            holder.titleText.text = title

            GlideApp.with(holder.imageView)
                .load(image)
                .centerCrop()
                .into(holder.imageView)
        }
    }

    override fun getItemCount(): Int = mangaList?.size ?: 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val titleText: TextView = itemView.findViewById(R.id.title)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * The list and adapterPosition are read at tap time, so the click reports the manga the
         * row shows now, after any postNewList.
         */
        override fun onClick(v: View?) {
            mangaList?.run {
                onMangaItemClickListener?.onClick(get(adapterPosition))
            }
        }
    }
}
