/*
 * Shows the reading history as a vertical list backed by RecentRecyclerAdapter and fed by the
 * activity-scoped RecentViewModel's recentManga. Each emitted list is diffed against the adapter's
 * current list, swapped in, and the diff dispatched. The base fragment's state is then set to
 * NO_DATA or DONE depending on whether the list is empty. A tap navigates to the detail
 * destination with the manga's source and detail link, and a long press asks for confirmation
 * before the view model removes the manga from history.
 */
package ua.calsalor.mangaleaf.ui.fragment.recent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.ui.fragment.BaseFragment
import ua.calsalor.mangaleaf.ui.fragment.detail.DetailFragment
import ua.calsalor.mangaleaf.utils.LoadingState
import ua.calsalor.mangaleaf.utils.OnMangaItemClickListener

class RecentFragment : BaseFragment() {
    override fun noDataText(): String = getString(R.string.no_data_recent)

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val root = inflater.inflate(R.layout.layout_recycler, container, false)
        // The activity!! call throws if the fragment is not attached; scoping to the activity
        // means every fragment of that activity asking for RecentViewModel gets the same instance,
        // which outlives this view.
        val recentViewModel = ViewModelProviders.of(activity!!).get(RecentViewModel::class.java)
        val controller = NavHostFragment.findNavController(this)
        root.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@RecentFragment.context)
            val recentRecyclerAdapter = RecentRecyclerAdapter(this@RecentFragment.context).also {
                it.onMangaItemClickListener = object : OnMangaItemClickListener {
                    override fun onClick(manga: Manga) {
                        val bundle = Bundle()
                        bundle.putInt(DetailFragment.MANGA_SOURCE_KEY, manga.source)
                        bundle.putString(DetailFragment.DETAILS_LINK_KEY, manga.detailLink)
                        // Both values travel as navigation arguments under DetailFragment's keys.
                        controller.navigate(R.id.detail, bundle)
                    }
                }
                it.onRecentItemLongClickListener = object : RecentRecyclerAdapter.OnRecentItemLongClickListener {
                    // The dialog never touches the adapter; a removed row disappears only when
                    // recentManga later emits a list without it.
                    override fun onLongClick(manga: Manga) =
                            AlertDialog.Builder(this@RecentFragment.context!!)
                                    .setTitle(R.string.remove_history_dialog_title)
                                    .setMessage(R.string.remove_history_dialog_msg)
                                    .setPositiveButton(R.string.remove) { _, _ ->
                                        recentViewModel.removeMangaFromHistory(manga)
                                    }
                                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .create()
                                    .show()

                }
            }
            adapter = recentRecyclerAdapter

            // Updates reach this observer only while the fragment's view is at least started.
            recentViewModel.recentManga.observe(viewLifecycleOwner, Observer {
                // A null emission is ignored, leaving the current rows and loading state
                // unchanged.
                it ?: return@Observer
                // The diff must be taken against the adapter's list before it is replaced; a null
                // old list counts as size 0, so the first emission is dispatched as pure
                // insertions.
                val result = DiffUtil.calculateDiff(DiffUtilCallback(recentRecyclerAdapter.mangaList, it))
                recentRecyclerAdapter.mangaList = it
                // This comes after the assignment because the notify calls trigger rebinds that
                // read mangaList, which must already hold the new list.
                result.dispatchUpdatesTo(recentRecyclerAdapter)
                if (it.isEmpty()) setState(LoadingState.NO_DATA)
                else setState(LoadingState.DONE)
            })

        }
        return root
    }

    private inner class DiffUtilCallback(val oldList: List<Manga>?,
                                         val newList: List<Manga>?) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList?.size ?: 0

        override fun getNewListSize(): Int = newList?.size ?: 0

        /**
         * Identity is the manga id, so old [A(1), B(2)] and new [B(2), A(1)] match by id and
         * DiffUtil reports a move rather than a removal plus an insertion; out-of-range positions
         * or null lists give false instead of throwing.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList?.getOrNull(oldItemPosition)
            val new = newList?.getOrNull(newItemPosition)
            return if (old == null || new == null) false else old.id == new.id
        }

        // Items are considered unchanged while their last read chapter stays the same
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A manga with no attached chapter always compares as changed, so its row is rebound
            // on every emission.
            val old = oldList?.getOrNull(oldItemPosition)?.chapters?.firstOrNull()
            val new = newList?.getOrNull(newItemPosition)?.chapters?.firstOrNull()
            return if (old == null || new == null) false else old.id == new.id
        }

    }
}
