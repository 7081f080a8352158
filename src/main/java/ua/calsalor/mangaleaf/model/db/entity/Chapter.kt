/*
 * Room entity for one manga chapter, holding its link, reading position and download bookkeeping;
 * chapterPages is marked @Ignore, so Room never stores or loads it and callers must fill it
 * themselves.
 */
package ua.calsalor.mangaleaf.model.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on detail_link stops two chapter rows from sharing the same link.
 */
@Entity(
    indices = [Index(value = ["detail_link"], unique = true)]
)
/**
 * Leaving id at 0 lets Room assign a fresh key when the row is inserted.
 */
data class Chapter(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    @ColumnInfo(name = "manga_id")
    var mangaId: Long = 0,

    @ColumnInfo(name = "title")
    var title: String = "",

    @ColumnInfo(name = "detail_link")
    var detailLink: String = "",

    @ColumnInfo(name = "read_time")
    var readTime: Long = 0,

    @ColumnInfo(name = "offline")
    var offline: Long = 0,

    @ColumnInfo(name = "queued_timestamp")
    var queued_timestamp: Long = 0,

    @ColumnInfo(name = "download")
    var downloadDate: Long = 0L,

    @ColumnInfo(name = "order_position")
    var orderPosition: Int = 0,

    @ColumnInfo(name = "last_read_page")
    var lastReadPage: Int = 0,

    @Ignore
    var chapterPages: ArrayList<ChapterPage> = ArrayList()

)
