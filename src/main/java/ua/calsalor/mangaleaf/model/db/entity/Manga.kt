package ua.calsalor.mangaleaf.model.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * chapters is not stored, so a manga read back from the database has an empty chapter list.
 */
@Entity
data class Manga(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    @ColumnInfo(name = "title")
    var title: String? = null,

    @ColumnInfo(name = "image")
    var image: String? = null,

    @ColumnInfo(name = "description")
    var description: String? = null,

    @ColumnInfo(name = "author")
    var author: String? = null,

    @ColumnInfo(name = "artist")
    var artist: String? = null,

    @ColumnInfo(name = "release_date")
    var releaseDate: String? = null,

    @ColumnInfo(name = "status")
    var status: String? = null,

    @ColumnInfo(name = "detail_link")
    var detailLink: String? = null,

    @ColumnInfo(name = "source")
    var source: Int = 0,

    @ColumnInfo(name = "favorite")
    var favorite: Int = 0,

    @ColumnInfo(name = "favorite_date")
    var favoriteDate: Long = 0,

    @ColumnInfo(name = "last_read_chapter_id")
    var lastReadChapterId: Long = 0,

    @ColumnInfo(name = "tags")
    var tags: String = "",

    @ColumnInfo(name = "is_adult")
    var adult: Int = 0,

    @ColumnInfo(name = "update_time")
    var updateTime: Long = 0,

    @Ignore
    var chapters: MutableList<Chapter> = ArrayList()

)
