/*
 * Callback that receives the Manga entity of the item the user clicked.
 */
package ua.calsalor.mangaleaf.utils

import ua.calsalor.mangaleaf.model.db.entity.Manga

interface OnMangaItemClickListener {
    fun onClick(manga: Manga)
}
