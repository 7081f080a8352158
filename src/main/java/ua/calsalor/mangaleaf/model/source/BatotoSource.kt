/*
 * Scrapes one manga website's HTML into Manga, Chapter and ChapterPage entities for the shared
 * MangaSource base class. loadNext asks generateLink for a browse or search URL built from the
 * inherited browseState, searchQuery, offset, orderIndex and tagsIndexes. It then parses the
 * result list and either bumps offset for the next call or sets isEndReached. getMangaDetails
 * turns a manga page into metadata plus a chapter list, and getChapter reads page image URLs from
 * a JSON literal inside the chapter page's script. The orders and tags shown to users are matched
 * by index to ordersValues and genresValues.
 */
package ua.calsalor.mangaleaf.model.source

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLEncoder
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.db.entity.Manga

class BatotoSource : MangaSource() {
    override val orders: Array<String>
        get() = ordersDisplayTexts

    override val tags: Array<String>
        get() = genresDisplayTexts

    /**
     * Returns one results page per call; offset only advances when more pages remain, so repeated
     * calls walk the pages in order.
     */
    override fun loadNext(): List<Manga> {
        val mangas = ArrayList<Manga>()
        val document = getPageAsDocument(generateLink())

        // nothing found -> disable loading more
        if (!document.select(".browse-no-matches").isEmpty()) {
            isEndReached = true
            return mangas
        }

        val mangaDivs = document.select("#series-list > div")
        for (mangaDiv in mangaDivs) {
            val manga = Manga()
            val titleElement = mangaDiv.selectFirst(".item-title")
            manga.title = titleElement.text()
            manga.detailLink = BASE_LINK + titleElement.attr("href")
            var image: String = mangaDiv.select("a > img").attr("src")
            if (image.startsWith("//")) image = image.substring(2)
            image = "http://$image"
            manga.image = image
            mangas.add(manga)
        }

        // check if end is reached
        val pagerLinks = document.selectFirst(".browse-pager").select("li")
        // The second-to-last pager item marks the final page; when it is the active one, this page
        // is the last.
        if (pagerLinks[pagerLinks.size - 2].hasClass("active")) {
            isEndReached = true
            Log.d("MangaReader", "end reached")
        } else offset++

        return mangas
    }

    override fun getMangaDetails(link: String): Manga {
        val document = getPageAsDocument(link)
        val manga = Manga()
        // Missing elements leave the field null rather than throwing, through the safe calls.
        manga.title = document.selectFirst(".item-title a")?.text()
        manga.description = document.selectFirst(".detail-set pre")?.text()
        manga.detailLink = link
        val tagHtmlList = document.select(".attr-main > .attr-item")
        for (tagHtml in tagHtmlList) {
            val tag = tagHtml.selectFirst("b")?.text() ?: ""
            if (tag.contains("author", true)) {
                val authorHtml = tagHtml.selectFirst("span")
                val author = authorHtml?.text()
                // "A / B" sets author "A" and artist "B"; a single name sets only the author.
                val names = author?.split("/")
                if (names != null) {
                    if (names.size > 1) {
                        manga.author = names[0].trim()
                        manga.artist = names[1].trim()
                        continue
                    }
                }
                manga.author = author?.trim()
                continue
            } else if (tag.contains("status", true)) {
                val statusHtml = tagHtml.selectFirst("span")
                manga.status = statusHtml?.text()
            } else if (tag.contains("genres", true)) {
                val genres = tagHtml.text()
                // For "Genres: Action / Comedy" this keeps " Action / Comedy", stored as
                // "Action|Comedy"; without a colon, indexOf gives -1, so the whole text is kept.
                val splitIndex = genres.indexOf(":") + 1
                manga.tags = genres.substring(splitIndex)
                    .split("/")
                    .map { it.trim() }.joinToString("|")
            }
        }

        manga.image = document.select(".attr-cover img")?.attr("src")
            ?.let { if (it.startsWith("//")) "http:$it" else it }

        val chaptersHtmlList = document.select(".main .chapt")
        val chapterList = ArrayList<Chapter>(chaptersHtmlList.size)
        for (i in chaptersHtmlList.indices) {
            val chaptersHtml = chaptersHtmlList[i]
            val chapter = Chapter()
            chapter.title = chaptersHtml.text()
            chapter.detailLink = BASE_LINK + chaptersHtml.attr("href")
            // Positions run backwards from the page order: for three chapters, indexes 0, 1 and 2
            // get 2, 1 and 0.
            chapter.orderPosition = chaptersHtmlList.size - 1 - i
            chapterList.add(chapter)
        }
        manga.chapters = chapterList


        return manga
    }

    override fun getChapter(link: String): Chapter {
        val document = getPageAsDocument(link)
        val currentVolume = document.selectFirst("option[selected]")
        // Picks the first script whose data mentions "images"; its text holds the page map.
        val imagesScriptHtml = document.selectFirst("script:containsData(images)")
        val chapter = Chapter()
        chapter.title = currentVolume.text()
        val pages = ArrayList<ChapterPage>()
        val scriptText = imagesScriptHtml.html()
        // JSON object literal assigned to "images" in the page script
        val jsonStart = scriptText.indexOf("images = ") + 9
        val jsonFromScript =
            scriptText.substring(jsonStart, scriptText.indexOf(";", jsonStart))
        val imagesMap =
            Gson().fromJson(jsonFromScript, JsonObject::class.java)
        // Each key must be a numeric string, since toInt throws otherwise; pages are added in the
        // JSON object's entry order.
        for ((key, value) in imagesMap.entrySet()) {
            val chapterPage = ChapterPage()
            chapterPage.pageNumber = key.toInt()
            chapterPage.image = value.asString
            Log.d("MangaReader", "image location " + chapterPage.image)
            pages.add(chapterPage)
        }
        chapter.chapterPages = pages

        return chapter
    }

    override fun generateLink(): String {
        var link = ""
        // The query is URL-encoded, and offset is sent as the search page number.
        if (browseState == BrowseState.SEARCH) link =
            "/search?q=" + URLEncoder.encode(searchQuery, "UTF-8") + "&a=&p=" + offset
        else {
            link += "/browse?&page=" + offset
            // orderIndex selects the sort value sharing its index with the chosen display text.
            link += "&sort=" + ordersValues[orderIndex]
            if (tagsIndexes.isNotEmpty()) {
                var tagsCombined = ""
                for (tagsIndex in tagsIndexes) {
                    // Tag indexes [1, 4] build ",action,comedy", which the next substring trims to
                    // "action,comedy".
                    tagsCombined += "," + genresValues[tagsIndex] //multiple elements separated by ,
                }
                link += "&genres=" + tagsCombined.substring(1) // remove first ,
            }
        }
        Log.d("MangaReader", link)
        return BASE_LINK + link
    }

    companion object {
        // link parts
        private const val BASE_LINK = "https://bato.to"

        private val ordersDisplayTexts = arrayOf(
            "Total views",
            "Yearly views",
            "Monthly views",
            "Weekly views",
            "Daily views"
        )

        /**
         * Kept parallel to ordersDisplayTexts: the same index gives the sort value for that label.
         */
        private val ordersValues = arrayOf("views_t", "views_y", "", "views_w", "views_d")

        private val genresDisplayTexts = arrayOf(
            "4 koma",
            "Action",
            "Adventure",
            "Award winning",
            "Comedy",
            "Cooking",
            "Demons",
            "Doujinshi",
            "Drama",
            "Ecchi",
            "Fantasy",
            "Gender bender",
            "Harem",
            "Historical",
            "Horror",
            "Isekai",
            "Magic",
            "Martial arts",
            "Mature",
            "Mecha",
            "Medical",
            "Military",
            "Music",
            "Mystery",
            "One shot",
            "Psychological",
            "Reverse harem",
            "Romance",
            "School life",
            "Sci fi",
            "Shotacon",
            "Slice of life",
            "Smut",
            "Sports",
            "Super power",
            "Supernatural",
            "Tragedy",
            "Uncategorized",
            "Vampire",
            "Youkai"
        )

        /**
         * Kept parallel to genresDisplayTexts, so each tag index from tagsIndexes selects the
         * matching query value.
         */
        private val genresValues = arrayOf(
            "4 koma", "action", "adventure", "award winning", "comedy", "cooking",
            "demons", "doujinshi", "drama", "ecchi", "fantasy", "gender bender", "harem", "historical",
            "horror", "isekai", "magic", "martial arts", "mature", "mecha", "medical", "military", "music",
            "mystery", "one shot", "psychological", "reverse harem", "romance", "school life", "sci fi",
            "shotacon", "slice of life", "smut", "sports", "super power", "supernatural", "tragedy",
            "uncategorized", "vampire", "youkai"
        )
    }
}
