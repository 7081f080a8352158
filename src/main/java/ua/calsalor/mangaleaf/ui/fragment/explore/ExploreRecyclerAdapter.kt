/*
 * Displays manga rows (title plus cover image) in a RecyclerView, and this adapter can be wrapped
 * by an ad-inserting adapter. Rows are bound from dataList by position, and covers are loaded
 * through Glide. When a row is recycled, its image request is cleared. A click first turns the
 * clicked position back into a dataList index through moPubRecyclerAdapter, when one is set, and
 * then reports the Manga at that index.
 */
package ua.calsalor.mangaleaf.ui.fragment.explore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mopub.nativeads.MoPubRecyclerAdapter

import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.utils.GlideApp
import ua.calsalor.mangaleaf.utils.OnMangaItemClickListener

class ExploreRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onMangaItemClickListener: OnMangaItemClickListener? = null
    /**
     * Holds Any, but binding and clicks both cast entries to Manga, so only Manga objects belong
     * here. A null list gives zero items.
     */
    var dataList: ArrayList<Any>? = null
    /**
     * When set, the RecyclerView's positions include ad rows, so clicks convert them to indexes in
     * dataList.
     */
    var moPubRecyclerAdapter: MoPubRecyclerAdapter? = null

    inner class ExploreViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val title: TextView = itemView.findViewById(R.id.title)
        val image: ImageView = itemView.findViewById(R.id.image)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            // A click that arrives while there is no data is ignored.
            if (dataList == null) return
            // Map the wrapped adapter's position back past the inserted ads
            val originalPosition =
                moPubRecyclerAdapter?.getOriginalPosition(adapterPosition) ?: adapterPosition
            onMangaItemClickListener?.onClick(dataList!![originalPosition] as Manga)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_explore_list_item, parent, false)
        return ExploreViewHolder(view)
    }

    override fun getItemCount() = dataList?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val manga = dataList?.get(position) as Manga
        // onCreateViewHolder returns an ExploreViewHolder for every viewType, so this cast matches
        // whatever was created.
        holder as ExploreViewHolder
        holder.title.text = manga.title
        GlideApp.with(holder.itemView.context)
            .load(manga.image)
            .centerCrop()
            .into(holder.image)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ExploreViewHolder) {
            // Clearing cancels any pending load for this ImageView, so a late image from the
            // previous binding cannot show up in the reused row.
            GlideApp.with(holder.image).clear(holder.image)
        }
    }

    companion object {

        const val AD_EVERY_ITEM_NUM = 31
    }
}
