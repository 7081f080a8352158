/*
 * Builds search and browse URLs for one site, scrapes its result listings, manga detail pages and
 * chapter pages with CSS selectors, and turns them into Manga, Chapter and ChapterPage entities.
 * The paging state inherited from MangaSource (offset and isEndReached) is advanced by loadNext
 * and cleared by resetSearchParameters, so each generateLink call reflects how many results have
 * already been loaded. The order and genre arrays in the companion are index-aligned with the
 * texts exposed through orders and tags.
 */
package ua.calsalor.mangaleaf.model.source

import java.net.URLEncoder
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.db.entity.Manga

@Suppress("SpellCheckingInspection")
class MangaReaderSource : MangaSource() {

    override val orders: Array<String>
        get() = ordersDisplayTexts

    override val tags: Array<String>
        get() = genresDisplayTexts

    override fun generateLink(): String {
        // In search mode only the query text and offset are sent; the chosen order and genres are
        // ignored.
        if (browseState == BrowseState.SEARCH) {
            return BASE_LINK + "/search/?w=" + URLEncoder.encode(searchQuery, "UTF-8") +
                "&rd=0&status=0&order=0&genre=0000000000000000000000000000000000000&p=" + offset
        }

        // Each genre becomes one character in declared order, so picking indexes 0 and 2 gives
        // "101" followed by 34 zeros, 37 characters in all.
        val genresMap = Array(genresDisplayTexts.size) { false }

        tagsIndexes.forEach { genresMap[it] = true }

        var genres = ""

        genresMap.forEach { genres += if (it) "1" else "0" }

        // orderIndex selects the value at the same position as its display text, so index 0,
        // "Popularity", sends order=2.
        return BASE_LINK + "/search/?w=&rd=0&status=0&order=" + ordersValues[orderIndex] +
            "&genre=" + genres + "&p=" + offset
    }

    override fun loadNext(): List<Manga> {
        val document = getPageAsDocument(generateLink())
        val list = ArrayList<Manga>()

        for (e in document.select("#mangaresults .mangaresultitem")) {
            val manga = Manga()
            val style = e.selectFirst(".imgsearchresults").attr("style")

            manga.title = e.selectFirst(".manga_name a").text()
            manga.detailLink = BASE_LINK + e.selectFirst(".manga_name a").attr("href")

            // The cover URL is the text between the first and last single quote of the inline
            // style, so url('x.jpg') yields x.jpg.
            val firstIndex = style.indexOf("'") + 1
            val secondIndex = style.lastIndexOf("'")

            manga.image = style.substring(firstIndex,secondIndex)
            list.add(manga)
        }
        // An empty page marks the end; otherwise offset grows by the item count, so after 30
        // results the next request asks for p=30.
        if(list.size == 0)
        {
            isEndReached = true
        }
        else
        {
            offset += list.size
        }

        return list
    }

    override fun getMangaDetails(link: String): Manga {
        val document = getPageAsDocument(link)

        val manga = Manga()
        manga.title = document.selectFirst(".aname")?.text()
        manga.description = document.selectFirst("#readmangasum p")?.text()
        manga.image = document.selectFirst("#mangaimg img")?.attr("src")
        manga.detailLink = link

        // Properties are read by row position; a row the page lacks leaves its field empty.
        val tr = document.select("#mangaproperties tr")

        // Fields come from the last cell of fixed rows 2 to 5; the genre spans are read from row
        // 7.
        manga.releaseDate = tr?.getOrNull(2)?.select("td")?.last()?.text()
        manga.status = tr?.getOrNull(3)?.select("td")?.last()?.text()
        manga.author = tr?.getOrNull(4)?.select("td")?.last()?.text()
        manga.artist = tr?.getOrNull(5)?.select("td")?.last()?.text()

        val genreElements = tr?.getOrNull(7)?.select("td > a > span")
        val genres = ArrayList<String>()
        genreElements?.forEach { element -> element.text()?.let { genres.add(it) } }
        // Tags are joined with "|" into one string, the form checkIsAdult searches.
        manga.tags = genres.joinToString("|")

        val chapters = document.select("#listing tr:not(.table_head)")
        val chaptersList = ArrayList<Chapter>()
        for((i, e) in chapters.withIndex())
        {
            val chapter = Chapter()
            val firstTd = e.selectFirst("td")

            chapter.title = firstTd?.text().orEmpty()
            // Positions follow page order and are set before the reverse below, so afterwards the
            // first list entry holds the highest position.
            chapter.orderPosition = i

            val a = e.selectFirst("td a")

            chapter.detailLink = BASE_LINK + a?.attr("href")

            chaptersList.add(chapter)
        }
        chaptersList.reverse()

        manga.chapters = chaptersList
        return manga
    }

    override fun getChapter(link: String): Chapter {
        var currentPageNumber = 1
        var chapterOverallPages = -1
        val chapter = Chapter()
        val pages = ArrayList<ChapterPage>()
        chapter.chapterPages = pages

        do
        {
            // Each page of a chapter is fetched separately as link/1, link/2 and so on.
            val document = getPageAsDocument(link + "/" + currentPageNumber)

            val page = ChapterPage()
            page.pageNumber = currentPageNumber
            page.image = document.selectFirst("#imgholder img").attr("src")
            pages.add(page)

            currentPageNumber++
            if (chapterOverallPages == -1)
            {
                val header = document.selectFirst("#mangainfo_son a").text()
                chapter.title = header
                chapterOverallPages = document.select("#pageMenu option").size
            }
        }while (currentPageNumber <= chapterOverallPages)
        return chapter
    }

    override fun resetSearchParameters() {
        // Unlike the base, offset restarts at 0 here, because loadNext counts items rather than
        // pages.
        isEndReached = false
        offset = 0
    }

    companion object {

        private const val BASE_LINK = "https://www.mangareader.net"

        private val ordersDisplayTexts = arrayOf("Popularity", "Alphabetical")
        private val ordersValues = arrayOf(2, 1)

        private val genresDisplayTexts = arrayOf(
                "Action", "Adventure", "Comedy", "Demons", "Drama", "Ecchi",
                "Fantasy", "Gender Bender", "Harem", "Historical", "Horror", "Josei",
                "Magic", "Martial Arts", "Mature", "Mecha", "Military", "Mystery", "One Shot",
                "Psychological", "Romance", "School Life", "Sci-Fi", "Seinen", "Shoujo",
                "Shoujoai", "Shounen", "Shounenai", "Slice of Life", "Smut",
                "Sports", "Super Power", "Supernatural", "Tragedy", "Vampire", "Yaoi", "Yuri"
        )
    }
}
