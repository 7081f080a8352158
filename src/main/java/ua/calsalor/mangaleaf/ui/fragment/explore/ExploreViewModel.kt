package ua.calsalor.mangaleaf.ui.fragment.explore

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.model.source.MangaSource

class ExploreViewModel(application: Application) : AndroidViewModel(application) {

    private var isLoading = false
    private var timestamp: Long = 0

    val mutableMangaList = MutableLiveData<ArrayList<Manga>>()
    val mutableException = MutableLiveData<Exception>()
    val mutableMangaSource = MutableLiveData<MangaSource>()

    /**
     * Appends the next page on a background thread. Does nothing without a source, while a load is
     * running, or once the source reports its end.
     */
    fun loadMore() {
        val mangaSource = mutableMangaSource.value ?: return
        if (isLoading || mangaSource.isEndReached) return
        isLoading = true
        timestamp = System.currentTimeMillis()
        val currentTimestamp = timestamp
        // A newer load has been started meanwhile, or the state or source has changed.
        fun isSuperseded() = currentTimestamp != timestamp || mangaSource !== mutableMangaSource.value
        Thread(object : Runnable {
            override fun run() {
                try {
                    // The existing list is extended in place and reposted. A null list, as left by
                    // setState, starts a new one.
                    val list: ArrayList<Manga> = mutableMangaList.value ?: ArrayList()
                    val nextPage = mangaSource.loadNext()
                    // Drop the result if this load is superseded
                    if (!isSuperseded()) {
                        list.addAll(nextPage)
                        mutableMangaList.postValue(list)
                    }
                } catch (exception: Exception) {
                    mutableException.postValue(exception)
                    exception.printStackTrace()
                }
                // Cleared after both success and failure, so a failed page can be requested again.
                isLoading = false
                // The first load of a state or source set meanwhile was refused: it starts now, from
                // the first page, which this load may have moved on.
                if (isSuperseded()) {
                    mangaSource.resetSearchParameters()
                    loadMore()
                }
            }
        }).start()
    }

    fun search(query: String) {
        mutableMangaSource.value?.run {
            this.searchQuery = query
            setState(MangaSource.BrowseState.SEARCH)
        }
    }

    fun setState(state: MangaSource.BrowseState) {
        mutableMangaSource.value?.run {
            this.browseState = state
            // A load still running for the previous state is dropped when it ends
            timestamp = 0
            // Reassigning the same source still notifies observers, which is how a state change
            // reaches them.
            mutableMangaList.value = null
            mutableMangaSource.value = this
        }
    }

}
