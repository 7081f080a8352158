/*
 * Loads a chapter's pages on a background thread and publishes the manga, chapter, page list and
 * any failure through LiveData fields that the screen observes. A stored chapter comes from the
 * database. Its pages are fetched from the manga's source when none are stored or a refresh is
 * asked for. A plain folder path is instead turned into a throwaway chapter of its image files.
 * Both loaders share one isLoading flag, so only one load runs at a time and calls made meanwhile
 * are dropped. The stored-chapter loader also records the manga's chapter ids, which loadNext and
 * loadPrev walk to open the neighbouring chapter.
 */
package ua.calsalor.mangaleaf.ui.activity.manga

import android.app.Application
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.io.File
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.model.source.MangaSource

class MangaViewModel(application: Application) : AndroidViewModel(application) {

    private val database = MangaDatabase.getInstance(application)

    val mutableManga = MutableLiveData<Manga>()
    val mutableChapter = MutableLiveData<Chapter>()
    val mutablePages = MutableLiveData<List<ChapterPage>>()
    /**
     * Receives a new Exception with no message when fetching or saving pages fails; the caught
     * exception itself is not passed on.
     */
    val mutableException = MutableLiveData<Exception>()

    // chapter ids of the current manga, used to switch to the next or previous chapter
    private val chapterIds = ArrayList<Long>()
    /**
     * Position of the open chapter in chapterIds: loadData resets it by search, and loadNext or
     * loadPrev move it one step.
     */
    private var currentChapterIndex = 0

    /**
     * Either loadData sets this before its thread starts and clears it as the thread's last step;
     * a call arriving in between returns at once and is not queued.
     */
    private var isLoading = false
    fun loadData(chapterId: Long, forceRefresh: Boolean) {
        if (isLoading) return
        isLoading = true
        Thread {
            // Null chapter and pages go out first, so observers can drop what the previous chapter
            // showed while the new one loads.
            mutableChapter.postValue(null)
            mutablePages.postValue(null)

            val manga = database.mangaDao().getMangaByChapterId(chapterId)
            mutableManga.postValue(manga)

            if (manga != null) {
                chapterIds.clear()
                chapterIds.addAll(database.chapterDao().getChapterIdsByManga(manga.id))
                // If chapterId is not among the manga's ids, currentChapterIndex keeps its old
                // value; with duplicates the last match wins, since the loop never stops early.
                chapterIds.forEachIndexed { index, id ->
                    if (id == chapterId) {
                        currentChapterIndex = index
                    }
                }
            }

            val chapter = database.chapterDao().getById(chapterId)
            mutableChapter.postValue(chapter)

            // set last read time to system current time
            database.chapterDao().updateReadDate(chapterId, System.currentTimeMillis())


            if (manga != null && chapter != null) {
                val localPages = database.chapterPageDao().selectByChapterId(chapterId)
                // Stored pages are reused as they are unless there are none or the caller forces a
                // refresh; for example, forceRefresh false with 20 stored rows skips the source
                // entirely.
                if (localPages.isNullOrEmpty() || forceRefresh) {
                    val source = MangaSource.Builder.build(manga.source)
                    try {
                        val pages = source.getChapter(chapter.detailLink).chapterPages
                        // Fetched pages carry no chapter link, so each is tied to this chapterId
                        // before it is stored or posted.
                        pages.forEach { it.chapterId = chapterId }

                        // Stored page files and rows are removed only once the fresh list has come,
                        // so it replaces the old one rather than joining it, and a failed fetch
                        // keeps them.
                        if (forceRefresh) {
                            // delete pages files if exists
                            database.chapterPageDao().selectByChapterId(chapter.id).forEach {
                                val path = it.file
                                if (!path.isNullOrEmpty()) {
                                    try {
                                        File(path).delete()
                                    } catch (ex: Exception) {
                                        // ignore
                                    }
                                }
                            }
                            database.chapterPageDao().deleteAllByChapterId(chapter.id)

                            // reset offline flag
                            chapter.offline = 0
                            database.chapterDao().update(chapter)
                        }

                        database.chapterPageDao().insertAll(pages)
                        mutablePages.postValue(pages)
                    } catch (e: Exception) {
                        mutableException.postValue(Exception())
                    }
                } else {
                    mutablePages.postValue(localPages)
                }
            }

            isLoading = false
        }.start()
    }

    /**
     * Builds a chapter from a folder of image files. It sets no manga and leaves chapterIds and
     * currentChapterIndex untouched, so loadNext and loadPrev still follow whatever list the last
     * stored-chapter load left, or an empty one if there was none.
     */
    fun loadData(path: String) {
        if (isLoading) return
        isLoading = true
        Thread {
            mutableChapter.postValue(null)

            val dir = File(path)
            // listFiles returns null for a missing or unreadable path, and orEmpty turns that into
            // an empty chapter instead of a crash.
            val files = dir.listFiles().orEmpty().sortedWith(FileNameComparator)

            val chapter = Chapter()
            chapter.title = dir.name

            val localPages = ArrayList<ChapterPage>()

            // Page numbers follow the sorted position of every file, not just the images, so the
            // files a.jpg, notes.txt and b.jpg give pages 1 and 3.
            files.forEachIndexed { index, file ->
                val pageNumber = index + 1

                val extension = MimeTypeMap.getFileExtensionFromUrl(file.absolutePath)
                // An extension MimeTypeMap does not know gives an empty type, so such a file is
                // skipped like any non-image.
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
                if (type.contains("image", true)) {
                    val page = ChapterPage()
                    page.pageNumber = pageNumber
                    page.file = file.absolutePath
                    Log.d("MangaReader", "file path: " + file.path)
                    localPages.add(page)
                }
            }

            chapter.chapterPages = localPages

            mutableChapter.postValue(chapter)
            mutablePages.postValue(localPages)

            isLoading = false
        }.start()
    }

    /**
     * Opens the chapter after the current one in chapterIds and returns true, or returns false at
     * the end; for example, ids [10, 11, 12] at index 2 try index 3, find nothing and change
     * nothing.
     */
    fun loadNext(): Boolean {
        val nextIndex = currentChapterIndex + 1
        val nextId = chapterIds.getOrNull(nextIndex)
        if (nextId != null) {
            currentChapterIndex = nextIndex
            loadData(nextId, false)
            return true
        }
        return false
    }

    /**
     * Mirrors loadNext; at index 0, getOrNull(-1) yields null, so it returns false instead of
     * throwing.
     */
    fun loadPrev(): Boolean {
        val prevIndex = currentChapterIndex - 1
        val prevId = chapterIds.getOrNull(prevIndex)
        if (prevId != null) {
            currentChapterIndex = prevIndex
            loadData(prevId, false)
            return true
        }
        return false
    }
}
