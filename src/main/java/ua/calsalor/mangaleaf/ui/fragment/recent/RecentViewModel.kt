package ua.calsalor.mangaleaf.ui.fragment.recent

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData

import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.Manga

class RecentViewModel(application: Application) : AndroidViewModel(application) {

    val database = MangaDatabase.getInstance(application)

    val recentManga: MediatorLiveData<List<Manga>> = MediatorLiveData()
    // Counts the DAO's emissions; a thread posts its list only while its emission is the newest.
    @Volatile private var emissions = 0

    init {
        // Attach the last read chapter to each manga off the main thread
        recentManga.addSource(database.mangaDao().subscribeOnRecent()) {
            val emission = ++emissions
            // Each emission from the DAO starts its own thread for the per-manga lookups.
            // postValue then hands the result to observers on the main thread.
            Thread(Runnable {
                it?.forEach { manga ->
                    val lastRead = database.chapterDao().getLastRead(manga.id)
                    // Appending the last read chapter makes it index 0, as long as the list was
                    // empty beforehand.
                    if (lastRead != null) manga.chapters.add(lastRead)
                }
                synchronized(this) { if (emission == emissions) recentManga.postValue(it) }
            }).start()
        }
    }

    fun removeMangaFromHistory(manga: Manga) {
        Thread(Runnable {
            // Removal only sets the read date of this manga's chapters to 0. No rows are deleted.
            database.chapterDao().updateReadDateForAllChapters(manga.id, 0L)
        }).start()
    }

}
