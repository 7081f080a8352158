/*
 * Shows the user's favorite manga as a vertical list fed by a FavoriteViewModel scoped to the
 * activity. Tapping a row opens the detail screen with that manga's source and detail link. Each
 * list from the view model is diffed against the adapter's current list with DiffUtil. The new
 * list is then installed and only the changes are dispatched. After that, the base fragment's
 * loading state becomes NO_DATA or DONE.
 */
package ua.calsalor.mangaleaf.ui.fragment.favorite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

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

class FavoriteFragment : BaseFragment() {

    private lateinit var root: View

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        root = inflater.inflate(R.layout.layout_recycler, container, false)

        // Scoping to the activity keeps the view model, and its database subscription, alive
        // across recreations of this fragment's view. It requires the fragment to be attached.
        val viewModel: FavoriteViewModel = ViewModelProviders.of(activity!!)
            .get(FavoriteViewModel::class.java)
        val navController = NavHostFragment.findNavController(this)

        root.findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = LinearLayoutManager(this@FavoriteFragment.context)

            // The adapter accepts the fragment's nullable context and uses it to inflate rows.
            val adapter = FavoriteRecyclerAdapter(this@FavoriteFragment.context).apply {
                onMangaItemClickListener = object : OnMangaItemClickListener {
                    override fun onClick(manga: Manga) {
                        // The detail destination receives the source as an Int and the detail link
                        // as a String, under DetailFragment's key constants.
                        val bundle = Bundle()
                        bundle.putInt(DetailFragment.MANGA_SOURCE_KEY, manga.source)
                        bundle.putString(DetailFragment.DETAILS_LINK_KEY, manga.detailLink)
                        navController.navigate(R.id.detail, bundle)
                    }
                }
            }

            this.adapter = adapter

            // Observing with viewLifecycleOwner removes the observer when the view is destroyed. A
            // recreated view then registers one fresh observer instead of piling up duplicates.
            viewModel.mutableMangaList.observe(viewLifecycleOwner, object : Observer<List<Manga>> {
                override fun onChanged(list: List<Manga>?) {
                    if (list == null) return
                    // The diff compares the old adapter list with the incoming one before it is
                    // replaced. Dispatching after the assignment lets rebinding read the new list.
                    // For example, old [A, B] and new [B] gives one removal at position 0.
                    DiffUtil.calculateDiff(DiffUtilCallback(adapter.mangaList, list)).run {
                        adapter.mangaList = list
                        dispatchUpdatesTo(adapter)
                    }

                    // An empty list shows the no-data state with noDataText. A null list returns
                    // early and keeps the previous state.
                    if (list.isEmpty()) {
                        setState(LoadingState.NO_DATA)
                    } else {
                        setState(LoadingState.DONE)
                    }
                }
            })
        }

        return root
    }

    override fun noDataText(): String {
        return getString(R.string.no_data_favorite)
    }

    /**
     * Rows match by id. Contents compare only title and image, the two fields a row displays, so
     * changes to other fields cause no rebind. A missing item on either side counts as different.
     */
    private inner class DiffUtilCallback(val oldList: List<Manga>?, val newList : List<Manga>?) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList?.size ?: 0

        override fun getNewListSize(): Int = newList?.size ?: 0

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList?.getOrNull(oldItemPosition)
            val newItem = newList?.getOrNull(newItemPosition)
            if (oldItem == null || newItem == null) return false
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList?.getOrNull(oldItemPosition)
            val newItem = newList?.getOrNull(newItemPosition)
            if (oldItem == null || newItem == null) return false
            return oldItem.title == newItem.title && oldItem.image == newItem.image
        }
    }
}
