/*
 * Room entity keyed by path, so each path string maps to one image value.
 */
package ua.calsalor.mangaleaf.model.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class LocalDestination(

    @PrimaryKey
    var path: String = "",

    @ColumnInfo()
    var image: String = ""
)
