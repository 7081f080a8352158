/*
 * Reads and writes the Chapter table. Blocking calls serve one-off reads, and LiveData variants
 * are re-run by Room whenever a queried table changes. Chapters are grouped by manga_id.
 * order_position sets the order of id lists, read_time drives the last-read lookup, and the
 * offline value written by updateOffline and resetOfflineStatus decides which chapters count as
 * queued.
 */
package ua.calsalor.mangaleaf.model.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.ChapterWithProgress

@Dao
interface ChapterDao {

    @Query("SELECT * FROM Chapter WHERE manga_id = :mangaId")
    fun getByMangaId(mangaId: Long): List<Chapter>

    @Query("SELECT * FROM Chapter WHERE manga_id = :mangaId")
    fun subscribeByMangaId(mangaId: Long): LiveData<List<Chapter>>

    @Query("SELECT * FROM Chapter WHERE id = :id")
    fun getById(id: Long): Chapter?

    @Query("SELECT * FROM Chapter WHERE detail_link = :link")
    fun getByLink(link: String): Chapter?

    @Query("SELECT source FROM Manga WHERE id = (SELECT manga_id FROM CHAPTER WHERE id = :chapterId)")
    fun getSource(chapterId: Long): Int

    /**
     * Matches both id and order_position, so it returns null when the chapter exists but sits at
     * another position.
     */
    @Query("SELECT * FROM Chapter WHERE id =:chapterId AND order_position=:orderPosition")
    fun getByOrderPosition(chapterId: Long, orderPosition: Int): Chapter?

    @Query("SELECT * FROM Chapter WHERE id IN (:ids)")
    fun getByIds(vararg ids: Long): List<Chapter>

    @Query("UPDATE Chapter SET read_time = :readTime WHERE id = :chapterId")
    fun updateReadDate(chapterId: Long, readTime: Long)

    @Query("UPDATE Chapter SET order_position=:orderPosition WHERE id = :chapterId")
    fun updateOrderPosition(chapterId: Long, orderPosition: Int)

    @Query("UPDATE Chapter SET offline=:offline WHERE id = :chapterId")
    fun updateOffline(chapterId: Long, offline: Long)

    @Query("SELECT id FROM Chapter WHERE manga_id=:mangaId ORDER BY order_position")
    fun getChapterIdsByManga(mangaId: Long): List<Long>

    /**
     * Keeps ids whose offline value is 1 or 2, in order_position order. A chapter reset to 0 drops
     * out of the next emission.
     */
    @Query("SELECT id FROM Chapter WHERE manga_id = :mangaId AND (offline = 1 OR offline = 2) ORDER BY order_position")
    fun subscribeOnQueuedChapters(mangaId: Long): LiveData<List<Long>>

    /**
     * Returns the chapter with the largest read_time, or null when the manga has no chapters.
     */
    @Query("SELECT * FROM Chapter WHERE manga_id=:mangaId ORDER BY read_time DESC LIMIT 1")
    fun getLastRead(mangaId: Long): Chapter?

    @Query("UPDATE Chapter SET offline = 0 WHERE id = :chapterId")
    fun resetOfflineStatus(chapterId: Long)

    @Query("UPDATE Chapter SET read_time = :readTime WHERE manga_id = :mangaId")
    fun updateReadDateForAllChapters(mangaId: Long, readTime: Long)

    /**
     * The subquery counts every page row as totalPages but only rows with a non-null file as
     * downloadedCount, so 10 pages with 4 files give 10 and 4. The LEFT JOIN keeps chapters that
     * have no pages, and their counts come back null.
     */
    @Query("SELECT * FROM Chapter LEFT JOIN (SELECT chapter_id, COUNT(*) AS totalPages, COUNT(file) AS downloadedCount FROM ChapterPage GROUP BY chapter_id ) ON Chapter.id = chapter_id WHERE manga_id=:mangaId")
    fun subscribeOnMangaWithDownloadInfo(mangaId: Long): LiveData<List<ChapterWithProgress>>

    @Insert
    fun insert(chapter: Chapter): Long

    /**
     * Rows that clash with an existing key are skipped instead of failing the batch, and each
     * skipped row's slot in the returned list holds -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(chapters: List<Chapter>): List<Long>

    @Update
    fun update(chapters: List<Chapter>)

    @Update
    fun update(chapter: Chapter)
}
