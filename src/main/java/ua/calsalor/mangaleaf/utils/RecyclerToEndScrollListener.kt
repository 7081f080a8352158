package ua.calsalor.mangaleaf.utils

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [onEndReached] when a grid list is scrolled to within [offset] items of its end.
 *
 * **param** @offset default is 6
 */
abstract class RecyclerToEndScrollListener : RecyclerView.OnScrollListener() {

    var offset = 6

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        recyclerView.layoutManager?.apply {
            // Only GridLayoutManager is handled, so with any other layout manager this listener
            // does nothing.
            val layoutManager = this as? GridLayoutManager ?: return
            val currentItems = layoutManager.itemCount
            // This runs on every scroll while near the end, so onEndReached can fire repeatedly.
            // With 40 items, last visible position 34 and offset 6, 40 <= 40 fires.
            if (currentItems <= layoutManager.findLastVisibleItemPosition() + offset)
                onEndReached()
        }
    }

    abstract fun onEndReached()
}
