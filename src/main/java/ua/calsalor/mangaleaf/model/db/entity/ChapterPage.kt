/*
 * Room entity for a single page of a chapter, tied to its chapter only through the chapter_id
 * column; image and file may be null.
 */
package ua.calsalor.mangaleaf.model.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert.
 */
@Entity
data class ChapterPage(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    @ColumnInfo(name = "chapter_id")
    var chapterId: Long = 0,

    @ColumnInfo(name = "image")
    var image: String? = null,

    @ColumnInfo(name = "file")
    var file: String? = null,

    @ColumnInfo(name = "page_number")
    var pageNumber: Int = 0

)
