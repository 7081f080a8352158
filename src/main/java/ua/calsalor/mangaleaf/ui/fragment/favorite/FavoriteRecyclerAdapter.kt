/*
 * Binds favorite manga rows (title plus a Glide-loaded cover) from mangaList. FavoriteFragment
 * replaces this list just before dispatching diff updates. The row and its button share one click
 * handler, so both report the same manga to onMangaItemClickListener.
 */
package ua.calsalor.mangaleaf.ui.fragment.favorite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.utils.GlideApp
import ua.calsalor.mangaleaf.utils.OnMangaItemClickListener

/**
 * context is nullable and is used only to get the inflater for new rows.
 */
class FavoriteRecyclerAdapter(val context: Context?) : RecyclerView.Adapter<FavoriteRecyclerAdapter.ViewHolder>() {
    var mangaList: List<Manga>? = null
    var onMangaItemClickListener: OnMangaItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_favorite_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: FavoriteRecyclerAdapter.ViewHolder, position: Int) {

        // With no list, nothing is bound and the row keeps whatever it showed before.
        mangaList?.get(position)?.run {
            holder.titleText.text = title

            GlideApp.with(holder.imageView)
                .load(image)
                .centerCrop()
                .into(holder.imageView)
        }
    }

    override fun getItemCount(): Int = mangaList?.size ?: 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) , View.OnClickListener {
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val titleText: TextView = itemView.findViewById(R.id.title)
        val button: Button = itemView.findViewById(R.id.button)

        init {
            button.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        /**
         * adapterPosition is read at click time, so a row moved by a dispatched diff reports the
         * manga now at its position.
         */
        override fun onClick(v: View?) {
            mangaList?.run {
                onMangaItemClickListener?.onClick(get(adapterPosition))
            }
        }
    }

}
