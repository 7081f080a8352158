/*
 * Query result combining a chapter's flattened columns with its page and download counts.
 */
package ua.calsalor.mangaleaf.model.db.entity

import androidx.room.Embedded

data class ChapterWithProgress(
    @Embedded
    var chapter: Chapter,
    var totalPages: Int,
    var downloadedCount: Int
) {
}
