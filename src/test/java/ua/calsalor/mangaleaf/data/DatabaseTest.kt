/*
 * Tests of the Room database and its DAOs. One test writes a version-1 schema and rows with raw
 * SQLite, then checks that opening the database through MangaDatabase migrates those rows. The
 * other inserts manga, chapters and pages, then checks the DAO queries the screens use. LiveData
 * queries are read through blockingValue, and the other queries run inside io because Room refuses
 * queries on the main thread.
 */
package ua.calsalor.mangaleaf.data

import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.io
import ua.calsalor.mangaleaf.waitFor
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.db.entity.Manga

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun dropInstance() {
        // Removing the file before each test makes the version-1 test start from its own schema,
        // and keeps rows from one test out of the other.
        app.deleteDatabase("database")
    }

    @Test
    fun migratesVersionOneThroughThree() {
        // The parent folder is created first because a fresh data folder may lack the databases
        // directory.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("database").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE `Manga` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `image` TEXT, `description` TEXT, `author` TEXT, `artist` TEXT, `release_date` TEXT, `status` TEXT, `detail_link` TEXT, `source` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `favorite_date` INTEGER NOT NULL, `last_read_chapter_id` INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE `Chapter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `manga_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `detail_link` TEXT NOT NULL, `read_time` INTEGER NOT NULL, `offline` INTEGER NOT NULL, `download` INTEGER NOT NULL, `order_position` INTEGER NOT NULL, `last_read_page` INTEGER NOT NULL)")
            it.execSQL("CREATE UNIQUE INDEX `index_Chapter_detail_link` ON `Chapter` (`detail_link`)")
            it.execSQL("CREATE TABLE `ChapterPage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chapter_id` INTEGER NOT NULL, `image` TEXT, `file` TEXT, `page_number` INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE `LocalDestination` (`path` TEXT NOT NULL, `image` TEXT NOT NULL, PRIMARY KEY(`path`))")
            it.execSQL("INSERT INTO Manga (title, detail_link, source, favorite, favorite_date, last_read_chapter_id) VALUES ('Old', 'https://bato.to/series/1', 1, 1, 5, 0)")
            it.execSQL("INSERT INTO Chapter (manga_id, title, detail_link, read_time, offline, download, order_position, last_read_page) VALUES (1, 'c1', 'https://bato.to/chapter/1001', 0, 3, 0, 0, 0)")
            // Setting the user version to 1 makes Room run its migrations from version 1 on the
            // next open.
            it.version = 1
        }
        // freshDatabase drops the cached instance, so getInstance opens the file written above
        // rather than an earlier test's database.
        val database = freshDatabase()
        io {
            val old = database.mangaDao().favorites().single()
            // Columns that exist only in later versions get defaults for migrated rows: tags reads
            // "" and queued_timestamp reads 0.
            assertEquals("Old" to "", old.title to old.tags)
            assertEquals(0L, database.chapterDao().getByMangaId(old.id).single().queued_timestamp)
        }
    }

    @Test
    fun queriesOfTheScreensReturnTheirRows() {
        val database = freshDatabase()
        val mangaDao = database.mangaDao()
        val chapterDao = database.chapterDao()
        io {
            // favorite = it % 2 makes m1 and m3 favorites (1, 0, 1), with favoriteDate 1, 2 and 3.
            val ids = (1..3).map { mangaDao.insert(Manga(title = "m$it", detailLink = "l$it", favorite = it % 2, favoriteDate = it.toLong())) }
            // m1: a chapter read at 10 and downloaded; m2: one queued; m3: one read at 20
            val chapters = chapterDao.insertAll(listOf(
                Chapter(mangaId = ids[0], detailLink = "c1", readTime = 10, offline = 3, queued_timestamp = 1),
                Chapter(mangaId = ids[1], detailLink = "c2", offline = 1, queued_timestamp = 2),
                Chapter(mangaId = ids[2], detailLink = "c3", readTime = 20)))
            // Chapter c1 gets two pages, one of which has a file, so its totals are 2 pages and 1
            // downloaded.
            database.chapterPageDao().insertAll(listOf(
                ChapterPage(chapterId = chapters[0], file = "f"), ChapterPage(chapterId = chapters[0])))
            // m3 (favoriteDate 3) comes before m1 (favoriteDate 1), and m2 is not a favorite.
            assertEquals(listOf("m3", "m1"), mangaDao.favorites().map { it.title })
            // m3, read at 20, comes before m1, read at 10; m2 was never read, so it is absent.
            assertEquals(listOf("m3", "m1"), mangaDao.getRecent().map { it.title })
            assertEquals("m1", mangaDao.getMangaByChapterId(chapters[0])!!.title)
            // A second chapter with the existing detail_link c1 yields -1 in place of a row id.
            assertEquals(-1L, chapterDao.insertAll(listOf(Chapter(mangaId = ids[0], detailLink = "c1"))).single())
        }
        // Only m2's chapter is queued, so the queue holds manga id 2.
        assertEquals(listOf(2L), mangaDao.subscribeOnMangaInQueueIds().blockingValue())
        // Only m1's chapter has offline 3, which is the state this query reports as downloaded.
        assertEquals(listOf("m1"), mangaDao.subscribeOnOfflineManga().blockingValue()!!.map { it.title })
        val progress = chapterDao.subscribeOnMangaWithDownloadInfo(1).blockingValue()!!.single()
        // Manga 1's only chapter has 2 pages, and 1 of them has a file.
        assertEquals(2 to 1, progress.totalPages to progress.downloadedCount)
    }
}

/** The value a Room LiveData query gives once observed. */
private fun <T> LiveData<T>.blockingValue(): T? {
    // Room's LiveData runs its query only while it has an active observer, so an observer that
    // does nothing is attached first.
    val observer = Observer<T> { }
    observeForever(observer)
    try {
        // Idles the main looper until the query posts a value, or fails after waitFor's timeout.
        waitFor { value != null }
        return value
    } finally {
        // Removing the observer in finally stops the live query even when the wait throws.
        removeObserver(observer)
    }
}
