/*
 * Stores the pages of each chapter, linked by chapter_id. It offers the same select as a LiveData
 * stream and as a blocking list, plus single and batch insert, update and delete.
 */
package ua.calsalor.mangaleaf.model.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage

@Dao
interface ChapterPageDao {

    @Query("SELECT * FROM ChapterPage WHERE chapter_id=:chapterId")
    fun subscribeByChapterId(chapterId: Long): LiveData<List<ChapterPage>>

    @Query("SELECT * FROM ChapterPage WHERE chapter_id=:chapterId")
    fun selectByChapterId(chapterId: Long): List<ChapterPage>

    @Insert
    fun insert(chapterPage: ChapterPage): Long

    @Insert
    fun insertAll(pages: List<ChapterPage>): List<Long>

    @Update
    fun update(chapterPage: ChapterPage)

    @Update
    fun updateAll(pages: List<ChapterPage>)

    @Delete
    fun delete(chapterPage: ChapterPage)

    /**
     * Removes all pages of one chapter in one statement, while delete matches a single row by its
     * key.
     */
    @Query("DELETE FROM ChapterPage WHERE chapter_id=:chapterId")
    fun deleteAllByChapterId(chapterId: Long)
}
