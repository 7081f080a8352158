/*
 * Shows the pages of a chapter in a RecyclerView, each page in a BigImageView that loads a
 * downloaded file or a remote URL. Each view holder registers itself as the image loader callback
 * and switches between the progress bar and an error layout with a retry button as the load
 * proceeds. Retry reloads the page at the holder's current adapter position. When a holder is
 * recycled, the image memory its view holds is released.
 */
package ua.calsalor.mangaleaf.ui.activity.manga

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.github.piasy.biv.loader.ImageLoader
import com.github.piasy.biv.view.BigImageView

import java.io.File

import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage

class MangaRecyclerAdapter : RecyclerView.Adapter<MangaRecyclerAdapter.MangaPageViewHolder>() {

    /**
     * Null means there are no pages: the item count is 0 and nothing is bound.
     */
    var chapterPages: List<ChapterPage>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MangaPageViewHolder {
        return MangaPageViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_manga_page_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MangaPageViewHolder, position: Int) {
        // getOrNull leaves the holder untouched when the position falls outside the current list.
        chapterPages?.getOrNull(position)?.let { imageUrl ->
            loadImage(holder.image, imageUrl)
        }
    }

    override fun getItemCount(): Int {
        return chapterPages?.size ?: 0
    }

    inner class MangaPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ImageLoader.Callback {

        val image: BigImageView = itemView.findViewById(R.id.image)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        val errorLayout: View = itemView.findViewById(R.id.error_layout)

        private val retryButton: Button = itemView.findViewById(R.id.retry_button)

        init {
            image.setImageLoaderCallback(this)
            // Calling onStart directly puts a new holder in its loading state, with the progress
            // bar visible and the error layout hidden, before the first load begins.
            onStart()
            retryButton.setOnClickListener {
                // While the holder is not bound, adapterPosition is NO_POSITION (-1); getOrNull
                // then returns null and the click does nothing.
                chapterPages?.getOrNull(adapterPosition)?.let { imageUrl ->
                    loadImage(image, imageUrl)
                }
            }
        }

        override fun onCacheHit(imageType: Int, image: File?) = Unit
        override fun onCacheMiss(imageType: Int, image: File?) = Unit

        override fun onSuccess(image: File?) {
            progressBar.visibility = View.GONE
            errorLayout.visibility = View.GONE
        }

        /**
         * Hides the progress bar and shows the error layout so the retry button can be reached.
         */
        override fun onFail(error: Exception?) {
            errorLayout.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }

        override fun onFinish() = Unit

        override fun onProgress(progress: Int) {
            Log.d("MangaReader", "progress $progress")
            progressBar.progress = progress
            progressBar.invalidate()
        }

        /**
         * Resets the holder to its loading look; it runs from init and is also available to the
         * loader through the callback interface.
         */
        override fun onStart() {
            progressBar.visibility = View.VISIBLE
            errorLayout.visibility = View.GONE
            progressBar.progress = 1
        }

    }

    // Prefers the downloaded file, falls back to the remote image
    fun loadImage(bigImageView: BigImageView, page: ChapterPage) {
        // A null or empty file path means the page was not downloaded, so the remote image URL is
        // used. A file path becomes a file:// Uri.
        if (page.file.isNullOrEmpty()) {
            bigImageView.showImage(Uri.parse(page.image))
        } else {
            bigImageView.showImage(Uri.fromFile(File(page.file)))
        }
    }

    override fun onViewRecycled(holder: MangaPageViewHolder) {
        super.onViewRecycled(holder)
        // Releases the decoded image held by the recycled holder's view so off-screen pages don't
        // keep it; the null check skips views that never created one.
        holder.image.ssiv?.recycle()
    }

    companion object {
        const val AD_EVERY_ITEM_NUM = 5
    }

}
