/*
 * Loads one manga by link from the local database and refreshes it from its source on background
 * threads. loadInfo must run first: it stores the source id and link that forceUpdate reads, and
 * connects mutableManga to the database query for that link. An empty result triggers a download,
 * while a found entry attaches mutableChapters to that manga's chapters query. forceUpdate reports
 * progress through mutableStatus, and its writes come back to the UI through the same database
 * query.
 */
package ua.calsalor.mangaleaf.ui.fragment.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.ChapterWithProgress
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.model.source.MangaSource

class DetailViewModel(application: Application) : AndroidViewModel(application) {

    private var database = MangaDatabase.getInstance(application)

    /**
     * This default applies only until loadInfo overwrites it.
     */
    private var mangaSourceId: Int = 1
    /**
     * This is read inside forceUpdate's try block, so calling forceUpdate before loadInfo ends
     * with UPDATE_FAILED rather than a crash.
     */
    private lateinit var link: String

    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
    val mutableManga: MediatorLiveData<Manga> = MediatorLiveData()
    val mutableChapters: MediatorLiveData<List<ChapterWithProgress>> = MediatorLiveData()
    val mutableStatus: MutableLiveData<Status> = MutableLiveData()
    // The chapters query that mutableChapters follows, replaced on each manga emission.
    private var chaptersSource: LiveData<List<ChapterWithProgress>>? = null

    fun loadInfo(mangaSourceId: Int, link: String) {
        this.mangaSourceId = mangaSourceId
        this.link = link
        mutableManga.addSource(database.mangaDao().subscribeByLink(link), object : Observer<Manga?> {
            override fun onChanged(manga: Manga?) {
                val status = mutableStatus.value

                // Database changes made while a download is running are ignored
                if (status == Status.UPDATING || status == Status.DOWNLOADING) {
                    return
                }

                mutableManga.value = manga

                // A null result means there is no local row, so the manga is fetched from its
                // source.
                if (manga == null) {
                    forceUpdate()
                } else {
                    // The previous query is removed before the new one is added, so
                    // mutableChapters follows exactly one manga. Without this, each emission would
                    // stack another observer.
                    chaptersSource?.let { mutableChapters.removeSource(it) }
                    chaptersSource = database.chapterDao().subscribeOnMangaWithDownloadInfo(manga.id)
                    mutableChapters.addSource(chaptersSource!!, object : Observer<List<ChapterWithProgress>?> {
                        override fun onChanged(chapters: List<ChapterWithProgress>?) {
                            mutableChapters.value = chapters
                        }
                    })
                }
            }
        })
    }

    fun toggleFavorite() {
        Thread(object : Runnable {
            override fun run() {
                // A copy is changed, so observers on the main thread never see it half changed.
                mutableManga.value?.copy()?.let {
                    // The favourite flag toggles, so 1 becomes 0 and any other value becomes 1.
                    // The date is refreshed either way, and postValue is used because this runs
                    // off the main thread.
                    it.favorite = if (it.favorite == 1) 0 else 1
                    it.favoriteDate = System.currentTimeMillis()
                    database.mangaDao().update(it)
                    mutableManga.postValue(it)
                }
            }
        }).start()
    }

    fun forceUpdate() {
        Thread(object : Runnable {
            override fun run() {
                // While the status is DOWNLOADING or UPDATING, loadInfo's observer ignores
                // database emissions, including any caused by partial writes.
                mutableStatus.postValue(Status.DOWNLOADING)
                try {
                    val localManga = database.mangaDao().findByLink(link)

                    if (localManga != null) {
                        mutableStatus.postValue(Status.UPDATING)
                    }

                    // Any exception from this fetch or from the writes below ends with
                    // UPDATE_FAILED.
                    val webManga = MangaSource.Builder.build(mangaSourceId) .getMangaWithAdultCheck(link)

                    // The done status is posted before the writes. The emission those writes cause
                    // therefore normally finds a finished status and is applied to mutableManga.
                    if (localManga == null) {
                        mutableStatus.postValue(Status.DOWNLOAD_DONE)
                    } else {
                        mutableStatus.postValue(Status.UPDATE_DONE)
                    }

                    // Keep the local id and favourite state when refreshing an existing entry
                    if (localManga != null) {
                        webManga.id = localManga.id
                        webManga.favorite = localManga.favorite
                        webManga.favoriteDate = localManga.favoriteDate
                        webManga.source = mangaSourceId
                        webManga.updateTime = System.currentTimeMillis()
                        database.mangaDao().update(webManga)
                    } else {
                        webManga.source = mangaSourceId
                        webManga.updateTime = System.currentTimeMillis()
                        // insert returns the new row id, and the chapters below reference that id.
                        webManga.id = database.mangaDao().insert(webManga)
                    }

                    // Each chapter gets the manga's id before insertAll, so the chapters query in
                    // loadInfo, keyed by manga id, picks them up.
                    for (c in webManga.chapters) {
                        c.mangaId = webManga.id
                    }
                    database.chapterDao().insertAll(webManga.chapters)
                } catch (e: Exception) {
                    mutableStatus.postValue(Status.UPDATE_FAILED)
                }
            }
        }).start()
    }

    /**
     * DOWNLOADING and DOWNLOAD_DONE mark a first fetch with no local row. UPDATING and UPDATE_DONE
     * mark a refresh of an existing row, and UPDATE_FAILED covers a failure in either case.
     */
    enum class Status {
        DOWNLOADING,
        UPDATING,
        UPDATE_FAILED,
        UPDATE_DONE,
        DOWNLOAD_DONE
    }
}
