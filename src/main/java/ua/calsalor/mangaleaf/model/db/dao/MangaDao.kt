/*
 * Queries the Manga table, often joined with Chapter so that lists come from chapter state.
 * Favourites are ordered by favorite_date, recent manga by their newest read_time, and manga with
 * chapters in given offline states by queued_timestamp. Some lists come both as LiveData and as
 * blocking calls.
 */
package ua.calsalor.mangaleaf.model.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import ua.calsalor.mangaleaf.model.db.entity.Manga

@Dao
interface MangaDao {

    @Query("SELECT * FROM Manga WHERE id = :id")
    fun getById(id: Long): Manga

    @Query("SELECT * FROM Manga WHERE favorite=1 ORDER BY favorite_date DESC")
    fun favorites(): List<Manga>

    @Query("SELECT * FROM Manga WHERE favorite=1 ORDER BY favorite_date DESC")
    fun subscribeOnFavorites(): LiveData<List<Manga>>

    @Query("SELECT * FROM Manga WHERE detail_link=:link")
    fun subscribeByLink(link: String): LiveData<Manga>

    @Query("SELECT * FROM Manga WHERE detail_link=:link")
    fun findByLink(link: String): Manga?

    @Query("SELECT * FROM Manga LIMIT :offset, :limit")
    fun select(limit: Int, offset: Int): List<Manga>

    /**
     * Groups chapters by manga and keeps the largest read_time as z. SQLite takes the bare
     * read_time from that same row, so HAVING drops manga that were never read. For example,
     * chapters read at 0 and 500 give z = 500, and the manga is listed.
     */
    @Query("SELECT * FROM Manga INNER JOIN (SELECT DISTINCT manga_id, MAX(read_time) as z FROM Chapter GROUP BY manga_id HAVING read_time > 0) ON Manga.id = manga_id ORDER BY z DESC")
    fun subscribeOnRecent(): LiveData<List<Manga>>

    @Query("SELECT * FROM Manga INNER JOIN (SELECT DISTINCT manga_id, MAX(read_time) as z FROM Chapter GROUP BY manga_id HAVING read_time > 0) ON Manga.id = manga_id ORDER BY z DESC")
    fun getRecent(): List<Manga>

    /**
     * A manga is in the queue when any of its chapters has offline 1 or 2. Manga are ordered by
     * their earliest queued_timestamp, so one queued at 100 comes before one queued at 200.
     */
    @Query("SELECT manga_id FROM Chapter LEFT JOIN Manga ON manga_id = Manga.id WHERE offline = 1 OR offline = 2 GROUP BY manga_id ORDER BY MIN(queued_timestamp)")
    fun subscribeOnMangaInQueueIds(): LiveData<List<Long>>

    @Query("SELECT Manga.* FROM Chapter LEFT JOIN Manga ON manga_id = Manga.id WHERE offline = 1 OR offline = 2 GROUP BY manga_id ORDER BY MIN(queued_timestamp)")
    fun subscribeOnMangaInQueue(): LiveData<List<Manga>>

    /**
     * Lists manga that have a chapter with offline 3, newest queued_timestamp among those chapters
     * first.
     */
    @Query("SELECT Manga.* FROM Manga INNER JOIN Chapter ON Manga.id = Chapter.manga_id WHERE offline = 3 GROUP BY Manga.id ORDER BY MAX(queued_timestamp) DESC")
    fun subscribeOnOfflineManga(): LiveData<List<Manga>>

    @Query("SELECT * FROM Manga INNER JOIN (SELECT manga_id FROM Chapter WHERE offline = 1 GROUP BY manga_id) ON Manga.id = manga_id")
    fun getOfflineManga(): List<Manga>

    /**
     * The subquery looks up the chapter's manga_id, so an unknown chapter id yields null.
     */
    @Query("SELECT * FROM Manga WHERE id = (SELECT manga_id FROM Chapter WHERE id = :chapterId)")
    fun getMangaByChapterId(chapterId: Long): Manga?

    @Insert
    fun insert(manga: Manga): Long

    @Update
    fun update(manga: Manga)

    @Delete
    fun delete(manga: Manga)
}
