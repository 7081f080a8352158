/*
 * Shows a chapter list with each chapter's title, read state, selection highlight and download
 * status, and either opens a chapter or toggles its selection on click, depending on the view
 * model's mode. New lists arrive through postNewList, which diffs them against the shown list off
 * the main thread and then swaps the list in and dispatches the changes on Main. The selection set
 * and the mode are shared with ChaptersViewModel, so clicks here change state that other observers
 * of the view model see.
 */
package ua.calsalor.mangaleaf.ui.fragment.detail.chapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.ChapterWithProgress
import ua.calsalor.mangaleaf.ui.activity.manga.MangaActivity

class ChaptersRecyclerAdapter(
    private val context: Context,
    val chaptersViewModel: ChaptersViewModel
) : RecyclerView.Adapter<ChaptersRecyclerAdapter.ViewHolder>() {

    /**
     * The list being shown; null counts as zero items. It is replaced only inside postNewList, on
     * the main thread, together with the diff's notifications.
     */
    var chapters: List<ChapterWithProgress>? = null
    // Counts the lists given to postNewList on the main thread; only the last one is applied.
    private var postedLists = 0
    /**
     * The same set object as the view model's, so toggles made here are visible through the view
     * model.
     */
    private val selectedChapters: HashSet<Long> = chaptersViewModel.selectedChapters

    private val textColorPrimary: Int
    private val textColorSecondary: Int

    private val selectedItemColor: Int

    /**
     * Colours are resolved from the theme once per adapter; a missing attribute yields 0
     * (transparent). The typed array must be recycled after reading.
     */
    init {
        val theme = context.theme
        val attrs = theme.obtainStyledAttributes(
            intArrayOf(
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary,
                R.attr.selected_color
            )
        )
        textColorPrimary = attrs.getColor(0, 0)
        textColorSecondary = attrs.getColor(1, 0)
        selectedItemColor = attrs.getColor(2, 0)
        attrs.recycle()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.adapter_chapter_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chapters = chapters ?: return
        // A position past the end of the list leaves the holder unchanged.
        val chapter = chapters.getOrNull(position) ?: return

        holder.textView.text = chapter.chapter.title
        // A non-zero readTime marks the chapter as read, which dims its title to the secondary
        // colour.
        if (chapter.chapter.readTime != 0L) {
            holder.textView.setTextColor(textColorSecondary)
        } else {
            holder.textView.setTextColor(textColorPrimary)
        }

        // Background colour 0 is transparent, so unselected rows show whatever lies behind them.
        holder.itemView.setBackgroundColor(if (selectedChapters.contains(chapter.chapter.id)) selectedItemColor else 0)
        holder.itemView.isSelected = selectedChapters.contains(chapter.chapter.id)

        // Holders are reused, so every status view is reset first; otherwise a previous chapter's
        // status would stay visible.
        holder.statusText.visibility = View.GONE
        holder.offlineImage.visibility = View.GONE
        holder.progressBar.visibility = View.INVISIBLE

        // offline state: 1 queued, 2 downloading, 3 downloaded, 4 error
        when (chapter.chapter.offline) {
            1L -> {
                holder.statusText.visibility = View.VISIBLE
                holder.statusText.text = holder.itemView.context.getText(R.string.queued)
            }
            2L -> {
                // For example, 5 of 20 pages gives 25.0, shown as "25 %". With 0 total pages the
                // float division gives Infinity or NaN, and the check below hides the text.
                val progress = chapter.downloadedCount.toFloat() / chapter.totalPages * 100

                // Only values strictly between 0 and 100 are shown, so a download that has not
                // started or is complete shows no percentage.
                if (!progress.isInfinite() && !progress.isNaN() && progress > 0 && progress < 100) {
                    holder.statusText.text = "${progress.roundToInt()} %"
                    holder.statusText.visibility = View.VISIBLE
                }

                // The bar is shown even when the percentage text is hidden.
                holder.progressBar.visibility = View.VISIBLE
                holder.progressBar.max = chapter.totalPages
                holder.progressBar.progress = chapter.downloadedCount
            }
            3L -> {
                holder.offlineImage.visibility = View.VISIBLE
            }
            4L -> {
                holder.statusText.visibility = View.VISIBLE
                holder.statusText.text = holder.itemView.context.getText(R.string.error)
            }
        }
    }

    override fun getItemCount() = chapters?.size ?: 0


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.chapter_title)
        val statusText: TextView = view.findViewById(R.id.status_text)
        val offlineImage: ImageView = view.findViewById(R.id.offline_image)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)

        init {
            view.setOnClickListener { onClick() }
            // A long press switches to SELECT mode if needed and then toggles the pressed chapter.
            // Returning true consumes the event, so the plain click listener does not also fire.
            view.setOnLongClickListener {
                if (chaptersViewModel.mutableMode.value == ChaptersViewModel.Mode.CLICK) {
                    chaptersViewModel.mutableMode.value = ChaptersViewModel.Mode.SELECT
                }
                onClick()
                true
            }
        }

        fun onClick() {
            val chapters = chapters ?: return
            // adapterPosition is -1 while the holder is unbound or being removed; getOrNull then
            // returns null and the click is ignored.
            val chapterId = chapters.getOrNull(adapterPosition)?.chapter?.id ?: return

            when (chaptersViewModel.mutableMode.value ?: return) {
                ChaptersViewModel.Mode.CLICK -> {
                    val intent = Intent(context, MangaActivity::class.java)
                    intent.putExtra(MangaActivity.MODE_KEY, MangaActivity.MODE_DB)
                    intent.putExtra(MangaActivity.CHAPTER_ID_KEY, chapterId)
                    context.startActivity(intent)
                }
                ChaptersViewModel.Mode.SELECT -> {

                    // add returns false when the id is already present, so a second click removes
                    // it. Together these toggle the selection.
                    if (!selectedChapters.add(chapterId)) {
                        selectedChapters.remove(chapterId)
                    }

                    // Rebinds this row so its background and selected state reflect the toggle.
                    notifyItemChanged(adapterPosition)
                }
            }
        }
    }


    fun postNewList(newList: List<ChapterWithProgress>?) {
        // Each call takes the next number. For example, if lists 1 and 2 are posted and list 1's
        // diff finishes last, its check finds 1 ≠ 2 and the list is dropped.
        val posted = ++postedLists
        CoroutineScope(Dispatchers.IO).launch {
            // The diff runs on the IO dispatcher, and its result is applied on Main, together with
            // the new list, because the list and adapter notifications must change on the main thread.
            // A list posted meanwhile supersedes this one, whose diff then no longer fits.
            val result = DiffUtil.calculateDiff(DiffUtilCallback(chapters, newList))

            CoroutineScope(Dispatchers.Main).launch {
                if (posted != postedLists) return@launch
                // The list is assigned just before the updates are dispatched, so getItemCount
                // already matches the diff's new size when the notifications arrive.
                chapters = newList
                result.dispatchUpdatesTo(this@ChaptersRecyclerAdapter)
            }
        }
    }


    inner class DiffUtilCallback(
        val oldList: List<ChapterWithProgress>?,
        val newList: List<ChapterWithProgress>?
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = oldList?.size ?: 0

        override fun getNewListSize() = newList?.size ?: 0

        /**
         * Identity is the chapter id. Positions come from the diff's own size bounds.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList?.get(oldItemPosition)?.chapter?.id
            val new = newList?.get(newItemPosition)?.chapter?.id

            return old == new
        }

        /**
         * Compares exactly the fields that onBindViewHolder displays, so any change to those
         * fields triggers a rebind.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldChapter = oldList?.getOrNull(oldItemPosition)
            val newChapter = newList?.getOrNull(newItemPosition)

            val old = oldChapter?.chapter
            val new = newChapter?.chapter

            return if (old != null && new != null) {
                old.title == new.title &&
                        old.readTime == new.readTime &&
                        old.offline == new.offline &&
                        oldChapter.totalPages == newChapter.totalPages &&
                        oldChapter.downloadedCount == newChapter.downloadedCount
            } else {
                // When either entry or its chapter is missing, the items are treated as unchanged.
                true
            }

        }
    }

}
