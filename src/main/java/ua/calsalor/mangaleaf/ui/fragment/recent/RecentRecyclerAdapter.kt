/*
 * Binds the history list to rows showing a cover, the title and the title of the first attached
 * chapter, and turns row gestures into callbacks. The list and both listeners are public vars set
 * by the owner, which replaces mangaList wholesale and sends change notifications itself. Tap and
 * long press look up the manga at the holder's current adapter position and pass it to the
 * matching listener. The row's button starts MangaActivity in database mode at the first chapter's
 * id.
 */
package ua.calsalor.mangaleaf.ui.fragment.recent

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.ui.activity.manga.MangaActivity
import ua.calsalor.mangaleaf.utils.GlideApp
import ua.calsalor.mangaleaf.utils.OnMangaItemClickListener

/**
 * The context may be null; both inflation and starting the reader go through it.
 */
class RecentRecyclerAdapter(val context: Context?) : RecyclerView.Adapter<RecentRecyclerAdapter.ViewHolder>() {

    var onMangaItemClickListener: OnMangaItemClickListener? = null
    var onRecentItemLongClickListener: OnRecentItemLongClickListener? = null
    var mangaList: List<Manga>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item = LayoutInflater.from(context)
                .inflate(R.layout.adapter_recent_item, parent, false)
        return ViewHolder(item)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The get call would throw past the end, but getItemCount ties the position range to this
        // same list.
        val manga = mangaList?.get(position)
        if (manga != null) {
            holder.titleText.text = manga.title
            // The chapter line is left empty when no chapter is attached.
            holder.chapterText.text = manga.chapters.getOrNull(0)?.title

            // The Glide request is tied to the ImageView, so a recycled holder's earlier load is
            // replaced by this one.
            GlideApp.with(holder.imageView)
                    .load(manga.image)
                    .centerCrop()
                    .into(holder.imageView)
        }
    }

    override fun getItemCount(): Int = mangaList?.size ?: 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The !! makes holder creation fail at once if the layout lacks this id.
         */
        val imageView = itemView.findViewById<ImageView>(R.id.image)!!

        val titleText = itemView.findViewById<TextView>(R.id.title)!!

        val chapterText = itemView.findViewById<TextView>(R.id.chapter)!!

        val button = itemView.findViewById<Button>(R.id.button)!!

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The adapterPosition can be NO_POSITION (-1) once the item is gone; getOrNull
                    // then yields null and the tap is ignored.
                    mangaList?.getOrNull(adapterPosition)?.let {
                        onMangaItemClickListener?.onClick(it)
                    }
                }
            })
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {
                    mangaList?.getOrNull(adapterPosition)?.let {
                        onRecentItemLongClickListener?.onLongClick(it)
                        // Returning true consumes the long press; returning false when no item
                        // exists lets the view handle it normally.
                        return true
                    }
                    return false
                }
            })
            // The holder itself handles button taps through its onClick below.
            button.setOnClickListener(this)
        }

        // Opens the reader at the last read chapter
        override fun onClick(v: View?) {
            // A manga with no attached chapter makes the button do nothing.
            val chapter = mangaList?.getOrNull(adapterPosition)?.chapters?.getOrNull(0)
            if (chapter != null) {
                val intent = Intent(context, MangaActivity::class.java)
                intent.putExtra(MangaActivity.MODE_KEY, MangaActivity.MODE_DB)
                intent.putExtra(MangaActivity.CHAPTER_ID_KEY, chapter.id)
                // With a null context the intent is built but never started.
                context?.startActivity(intent)
            }
        }

    }

    /**
     * Lets the owner react to a long press with the pressed manga, kept apart from the tap
     * callback.
     */
    interface OnRecentItemLongClickListener {

        fun onLongClick(manga: Manga)
    }
}
