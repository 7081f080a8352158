/*
 * Gives DownloadFragment two LiveData lists from MangaDatabase's manga DAO: manga queued for
 * download and manga stored offline.
 */
package ua.calsalor.mangaleaf.ui.fragment.download

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.Manga

class DownloadViewModel(application: Application)
    : AndroidViewModel(application) {

    val database = MangaDatabase.getInstance(application)

    /**
     * Both subscriptions are made once per view model, so recreated views observe the same
     * LiveData.
     */
    val queueManga: LiveData<List<Manga>> = database.mangaDao().subscribeOnMangaInQueue()
    val offlineManga: LiveData<List<Manga>> = database.mangaDao().subscribeOnOfflineManga()

}
