/*
 * Scrapes a manga website into Manga, Chapter and ChapterPage entities for the MangaSource base
 * class. generateLink builds a listing or search URL from inherited state (browseState,
 * tagsIndexes, orderIndex, offset, searchQuery). loadNext fetches that URL, parses each item, and
 * then either advances offset or sets isEndReached. getMangaDetails parses one title page with its
 * chapter list, and getChapter reads page image URLs from a JSON array embedded in the chapter
 * HTML.
 */
package ua.calsalor.mangaleaf.model.source

import com.google.gson.Gson
import java.net.URLEncoder
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.db.entity.Manga

class MangaParkSource : MangaSource() {
    companion object {
        private const val BASE_LINK = "https://mangapark.me"

        /**
         * Display texts and query values are paired by index, so both arrays must keep the same
         * order and length; orderIndex selects from ordersValues.
         */
        private val ordersDisplayTexts = arrayOf("Total Views", "Monthly views", "Rating", "Update", "Create")
        private val ordersValues = arrayOf("views_a", "views_m", "rating", "updateOffline", "create")

        /**
         * Index 0, "All", adds no genre path segment in generateLink, so genresValues[0] never
         * reaches a URL.
         */
        private val genresDisplayTexts = arrayOf("All", "4 koma", "Action", "Adventure", "Award winning", "Comedy", "Cooking", "Demons", "Doujinshi", "Drama", "Ecchi", "Fantasy", "Gender bender", "Harem", "Historical", "Horror", "Isekai", "Josei", "Kids", "Magic", "Martial arts", "Mecha", "Medical", "Military", "Music", "Mystery", "One shot", "Parody", "Police", "Psychological", "Reverse harem", "Romance", "School life", "Sci fi", "Seinen", "Shoujo", "Shoujo ai", "Shounen", "Shounen ai", "Slice of life", "Space", "Sports", "Super power", "Supernatural", "Suspense", "Tragedy", "Vampire", "Webtoon", "Yaoi", "Yuri")
        private val genresValues = arrayOf("genre", "4-koma", "action", "adventure", "award-winning", "comedy", "cooking", "demons", "doujinshi", "drama", "ecchi", "fantasy", "gender-bender", "harem", "historical", "horror", "isekai", "josei", "kids", "magic", "martial-arts", "mecha", "medical", "military", "music", "mystery", "one-shot", "parody", "police", "psychological", "reverse-harem", "romance", "school-life", "sci-fi", "seinen", "shoujo", "shoujo-ai", "shounen", "shounen-ai", "slice-of-life", "space", "sports", "super-power", "supernatural", "suspense", "tragedy", "vampire", "webtoon", "yaoi", "yuri")
    }

    /**
     * Gson fills these fields from the JSON keys of the same names; only u, the page image URL, is
     * read.
     */
    private data class ChapterPageJsonItem(
        var n: Int = 0,
        var w: Int = 0,
        var h: Int = 0,
        var u: String = ""
    )

    override val orders = ordersDisplayTexts

    /**
     * Only the first tag index is used. For example, tag 2, offset 1 and order 0 give
     * BASE_LINK/genre/action/1?views_a, and the search "one piece" becomes q=one+piece&page=1.
     */
    override fun generateLink(): String {
        return if (browseState == BrowseState.DEFAULT) {
            BASE_LINK + "/genre" + (if (tagsIndexes.isEmpty() || tagsIndexes.first() == 0) {
                ""
            } else {
                "/" + genresValues[tagsIndexes.first()]
            }) + '/' + offset + '?' + ordersValues[orderIndex]
        } else {
            "https://mangapark.me/search?q=${URLEncoder.encode(searchQuery, "UTF-8")}&page=$offset"
        }
    }

    override fun loadNext(): List<Manga> {
        val doc = getPageAsDocument(generateLink())
        val result = mutableListOf<Manga>()

        // Listing pages put items under .ls1 with titles in h3, while search results use
        // .manga-list with h2.
        for (item in doc.select((if (browseState == BrowseState.DEFAULT) ".ls1" else ".manga-list") + " .item")) {
            val manga = Manga()
            val linkElement = item.selectFirst((if (browseState == BrowseState.DEFAULT) "h3" else "h2") + " a")

            manga.title = linkElement.text()
            manga.detailLink = BASE_LINK + linkElement.attr("href")
            manga.image = "http:" + item.selectFirst(".cover img").attr("src")

            result.add(manga)
        }

        // A .no-match marker ends paging; otherwise offset grows by one so the next call fetches
        // the following page.
        if (doc.selectFirst(".no-match") != null) {
            isEndReached = true
        } else {
            offset++
        }

        return result
    }

    override fun getMangaDetails(link: String): Manga {
        val doc = getPageAsDocument(link)
        val manga = Manga()

        manga.title = doc.selectFirst(".pb-1.mb-2.hd a")?.text()
        manga.image = "http:" + doc.selectFirst(".cover img").attr("src")
        manga.detailLink = link
        manga.description = doc.selectFirst(".summary")?.text()

        val attributes = doc.select(".attr tr")

        // Attribute rows are read by fixed position (4 author, 5 artist, 6 tags, 8 release date, 9
        // status); getOrNull yields null for missing rows, and absent tags become an empty string,
        // joined with "|" otherwise.
        manga.author = attributes?.getOrNull(4)?.selectFirst("td a")?.text()
        manga.artist = attributes?.getOrNull(5)?.selectFirst("td a")?.text()
        manga.tags = attributes?.getOrNull(6)?.select("td > a")?.mapNotNull { it.text() }.orEmpty().joinToString("|")
        manga.releaseDate = attributes?.getOrNull(8)?.selectFirst("td")?.text()
        manga.status = attributes?.getOrNull(9)?.selectFirst("td")?.text()

        val chapters = mutableListOf<Chapter>()
        var orderPos = 0

        // Both loops run backwards so the last listed chapter gets orderPosition 0. For example, a
        // volume listing A, B, C assigns C=0, B=1, A=2, and the reverse below restores the order
        // A, B, C.
        for (volume in doc.selectFirst("#list > div").select(".volume").reversed()) {
            for (li in volume.select(".chapter li").reversed()) {
                val chapter = Chapter()
                val a = li.selectFirst("a")

                chapter.title = a?.text() ?: ""
                chapter.detailLink = BASE_LINK + a?.attr("href")
                chapter.orderPosition = orderPos++

                chapters.add(chapter)
            }
        }

        chapters.reverse()
        manga.chapters = chapters
        return manga
    }

    override val isMultipleTagsAvailable = false
    override val tags = genresDisplayTexts

    override fun getChapter(link: String): Chapter {
        // The last path segment is dropped, so ".../c5/1" loads ".../c5".
        val chapterLink = link.substring(0, link.lastIndexOf("/"))
        val doc = getPageAsDocument(chapterLink)
        val chapter = Chapter()

        // The title keeps the trimmed text after the first "/" in .loc, so "Name / Ch.5" gives
        // "Ch.5".
        chapter.title = doc.selectFirst(".loc").text().let {
            it.substring(it.indexOf("/") + 1).trim()
        }

        // Page images are embedded as a JSON array following "_load_pages" in the page script
        doc.html().apply {
            // Parses the text from the first "[" after "_load_pages" up to and including the next
            // "]".
            Gson().fromJson(
                substring(
                    indexOf("[", indexOf("_load_pages")),
                    indexOf("]", indexOf("[", indexOf("_load_pages"))) + 1
                ),
                Array<ChapterPageJsonItem>::class.java
            ).forEachIndexed { index, item ->
                chapter.chapterPages.add(ChapterPage().apply {
                    // Page numbers start at 1 and follow the array order.
                    pageNumber = index + 1
                    // Protocol-relative URLs that start with "//" get an "http:" prefix.
                    image = if (item.u.startsWith("//")) "http:" + item.u else item.u
                })
            }
        }

        return chapter
    }
}
