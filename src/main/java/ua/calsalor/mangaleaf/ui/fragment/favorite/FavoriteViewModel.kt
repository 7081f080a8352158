/*
 * Exposes favorite manga straight from the DAO's favorites subscription, taken once when the view
 * model is created and shared by every observer of mutableMangaList.
 */
package ua.calsalor.mangaleaf.ui.fragment.favorite

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.Manga

class FavoriteViewModel(application: Application) : AndroidViewModel(application) {

    private val mangaDatabase = MangaDatabase.getInstance(application)

    val mutableMangaList: LiveData<List<Manga>> = mangaDatabase.mangaDao().subscribeOnFavorites()

}
