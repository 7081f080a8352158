/*
 * Scrapes a manga website to fill the app's MangaSource contract. loadNext fetches one listing
 * page whose URL generateLink builds from the inherited browse state, offset, tag and order
 * indexes, and Jsoup selectors turn that page into Manga entries. getMangaDetails reads a single
 * title page into a Manga together with its chapter list. getChapter runs the page's packed script
 * in a Duktape engine to find image links, either through keyed per-page requests or through a
 * direct array. The constructor installs an OkHttp client whose interceptor adds an isAdult=1
 * cookie to each request it sends.
 */
package ua.calsalor.mangaleaf.model.source

import android.util.Log

import com.google.gson.Gson
import com.squareup.duktape.Duktape
import java.net.URLEncoder

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jsoup.nodes.Document

import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.db.entity.Manga

/**
 * baseLink is prefixed to every relative href and generated URL, and its host part, without the
 * scheme, fills the Host header of the per-page script requests.
 */
open class MangaHereSource(private val baseLink: String = BASE_LINK) : MangaSource() {
    companion object {
        private const val BASE_LINK = "https://www.mangahere.cc"

        /**
         * Parallel to ordersValues by index, so orderIndex 1 shows "Rating" and appends "?rating"
         * to the browse URL, while index 0 appends only "?".
         */
        private val ordersDisplayTexts =
            arrayOf("Popularity", "Rating", "Latest", "News", "Alphabetical")
        private val ordersValues =
            arrayOf("", "rating", "latest", "news", "az")

        /**
         * Parallel to genresValues by index; "All" maps to "directory", the same path generateLink
         * uses when no tag is selected.
         */
        private val genresDisplayTexts = arrayOf(
            "All", "Action", "Adventure", "Comedy", "Doujinshi", "Drama", "Ecchi", "Fantasy", "Gender Bender", "Harem"
            , "Historical", "Horror", "Josei", "Martial Arts", "Mature", "Mecha", "Mystery", "One Shot", "Psychological"
            , "Romance", "School Life", "Sci-fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai",
            "Slice of Life", "Sports", "Supernatural", "Tragedy", "Yaoi", "Yuri"
        )
        private val genresValues = arrayOf(
            "directory", "action", "adventure", "comedy", "doujinshi", "drama", "ecchi", "fantasy", "gender_bender",
            "harem", "historical", "horror", "josei", "martial_arts", "mature", "mecha", "mystery", "one_shot",
            "psychological", "romance", "school_life", "sci-fi", "seinen", "shoujo", "shoujo_ai", "shounen",
            "shounen_ai", "slice_of_life", "sports", "supernatural", "tragedy", "yaoi", "yuri"
        )
    }

    /**
     * Replaces the inherited okHttpClient, so every later call in this class, including the
     * chapter script requests, carries the cookie and logs the outgoing headers.
     */
    init {
        okHttpClient = OkHttpClient().newBuilder()
            .addInterceptor {
                val newRequest = it.request().newBuilder().addHeader(
                    "Cookie",
                    "isAdult=1"
                ).build()
                Log.d("MangaReader", "request ${newRequest.headers()}")
                it.proceed(newRequest)
            }
            .build()
    }

    /**
     * Each call fetches the page at the current offset. A no-matches block ends paging and yields
     * an empty list; otherwise entries are parsed and offset advances unless the pager shows this
     * was the last page.
     */
    override fun loadNext(): List<Manga> {
        val page = getPageAsDocument(generateLink())
        val mangasList = mutableListOf<Manga>()

        if (!page.select(".browse-no-matches").isEmpty()) {
            isEndReached = true
            return mangasList
        }

        // Both branches share the pager check and differ only in the list and cover class names
        // used in the markup.
        when (browseState) {
            BrowseState.DEFAULT -> {
                for (element in page.select(".manga-list-1-list li")) {
                    val manga = Manga()
                    val titleElement = element.selectFirst("a")
                    manga.title = titleElement.attr("title")
                    manga.detailLink = baseLink + titleElement.attr("href")
                    val imgElement = element.selectFirst("img.manga-list-1-cover")
                    manga.image = imgElement?.attr("src")
                    mangasList.add(manga)
                }

                val navigationList = page.select(".pager-list-left > a")
                // When the last pager anchor's href contains void(0), it is a disabled link, so
                // the current page is taken as the final one.
                val lastPageLinkElement = navigationList?.last()?.attr("href") ?: ""
                if (lastPageLinkElement.contains("void(0)")) {
                    isEndReached = true
                } else {
                    // Moving the offset here makes the next loadNext call request the following
                    // page.
                    offset++
                }
            }

            BrowseState.SEARCH -> {
                for (element in page.select(".manga-list-4-list > li")) {
                    val manga = Manga()
                    val titleElement = element.selectFirst("a")
                    // Unlike the default branch, a missing anchor gives an empty title and a
                    // detailLink equal to baseLink rather than failing.
                    manga.title = titleElement?.attr("title") ?: ""
                    manga.detailLink = baseLink + (titleElement?.attr("href") ?: "")
                    val imgElement = element.selectFirst("img.manga-list-4-cover")
                    manga.image = imgElement?.attr("src")
                    mangasList.add(manga)
                }

                val navigationList = page.select(".pager-list-left > a")
                val lastPageLinkElement = navigationList?.last()?.attr("href") ?: ""
                if (lastPageLinkElement.contains("void(0)")) {
                    isEndReached = true
                } else {
                    offset++
                }
            }
        }

        return mangasList
    }

    /**
     * Builds a fresh Manga from one detail page; missing elements fall back to empty strings, and
     * only the image may stay null.
     */
    override fun getMangaDetails(link: String): Manga {
        val mangaPage = getPageAsDocument(link)

        val manga = Manga()

        manga.title = mangaPage.selectFirst(".detail-info-right-title-font")?.text() ?: ""
        manga.detailLink = link
        manga.description = mangaPage.selectFirst(".fullcontent")?.text() ?: ""
        manga.image = mangaPage.selectFirst("img.detail-info-cover-img")?.attr("src")
        manga.status = mangaPage.selectFirst("span.detail-info-right-title-tip")?.text() ?: ""
        manga.author = mangaPage.selectFirst(".detail-info-right-say > a")?.text() ?: ""
        manga.artist = ""
        val tagsElements = mangaPage.select(".detail-info-right-tag-list > a")
        // Tag titles are joined with "|", so tags titled Action and Drama give "Action|Drama".
        manga.tags = tagsElements.mapNotNull {
            it.attr("title")
        }.joinToString("|")

        val chaptersElements = mangaPage.select("ul.detail-main-list > li")
        manga.chapters = chaptersElements.mapIndexed { index, element ->
            Chapter().apply {
                title = element.selectFirst("a p.title3").text()
                detailLink =
                    baseLink + element.selectFirst("a").attr("href")
                // Reverses page order: with 3 list items, the first gets position 2 and the last
                // gets 0.
                orderPosition = chaptersElements.size - 1 - index
            }
        }.toMutableList()

        return manga
    }

    /**
     * One Duktape engine serves both the unpacking here and the per-page evaluation in
     * getPagesWithSecretKey, and it is closed before returning. The call blocks on network I/O.
     */
    override fun getChapter(link: String): Chapter {
        val scriptEngine = Duktape.create()
        val chapter = Chapter()
        val page = getPageAsDocument(link)
        val htmlText = page.html()
        chapter.title = page.selectFirst(".readpage_top .title h1 a")?.text() ?: ""

        // split the packed eval(function(p,a,c,k,e,d)...) script from html
        val packedScript = htmlText.substring(
            htmlText.indexOf("eval(function(p,a,c,k,e,d)"),
            htmlText.indexOf("</script>", htmlText.indexOf("eval(function(p,a,c,k,e,d)"))
        )

        //second script string to evaluate in JS
        val evalable = packedScript.removePrefix("eval")

        //result after evaluating, it will contain JS script with links resolved
        val result = scriptEngine.evaluate(evalable).toString()

        //parse pages depending on result script
        if (result.contains("guidkey")) {
            // A result containing "guidkey" takes the keyed path, one containing "newImgs" takes
            // the direct array, and any other result leaves chapterPages at the Chapter default.
            chapter.chapterPages = getPagesWithSecretKey(page, htmlText, link, result, scriptEngine)
        } else if (result.contains("newImgs")) {
            chapter.chapterPages = getPagesWithoutSecret(result)
        }
        scriptEngine.close()
        return chapter
    }

    /*
    Patterns:
    var guidkey='e6673807630d01e456492d72cd5297e4';
    var image_count=32;
    var pix="http://zjcdn.mangahere.com/store/manga";
    var pvalue="/4189/11-2957816/compressed/13-02-66.jpg".split('|');
     */
    private fun getPagesWithSecretKey(
        page: Document,
        htmlText: String,
        link: String,
        result: String,
        scriptEngine: Duktape
    ): ArrayList<ChapterPage> {

        // Evaluates the text from the first single quote up to the first semicolon as a JS
        // expression, so the key comes out as computed by the script.
        val keyMark = "'"
        var keyValue =
            scriptEngine.evaluate(result.substring(result.indexOf(keyMark, 0), result.indexOf(";", 0)))
                .toString()
        val prefixForChapterKey = "chapterid"

        // Skips "chapterid" plus two characters and reads up to the next semicolon; for "chapterid
        // = 123;" the skip drops " =" and trimming leaves "123".
        val chapterId =
            htmlText.substring(htmlText.indexOf(prefixForChapterKey, 0) + prefixForChapterKey.length + 2, htmlText.indexOf(";", htmlText.indexOf(prefixForChapterKey)))
                .trim()

        // The second-to-last anchor of the pager span supplies the page count from its data-page
        // attribute, e.g. "32" gives 32 requests.
        val navigationList = page.selectFirst(".pager-list-left > span").select("a")
        val imagesCount =
            (navigationList[navigationList.size - 2].attr("data-page")).toInt()

        // Drops the last path segment, so ".../c001/1.html" becomes ".../c001", the base for
        // chapterfun.ashx.
        val parseLink = link.substring(0, link.lastIndexOf("/"))

        val list = arrayListOf<ChapterPage>()
        for (i in 1..imagesCount) {
            // up to two attempts; an empty response clears the key for the following pages
            var imagesPageScript = ""
            // An empty body on the first try clears keyValue and retries with "key=". The cleared
            // key also carries into every following page.
            for (attempt in 1..2) {
                val imageLink = "$parseLink/chapterfun.ashx?cid=$chapterId&page=$i&key=$keyValue"
                Log.d("MangaReader", "image page link $imageLink")
                val newRequest = Request.Builder()
                    .url(imageLink)
                    .addHeader("Referer", link)
                    .addHeader("Accept", "*/*")
                    .addHeader("Accept-Language", "en-US,en;q=0.9")
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Host", baseLink.substringAfter("://"))
                    .addHeader("User-Agent", System.getProperty("http.agent") ?: "")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .build()

                // execute() is synchronous, so this must run off the Android main thread; the body
                // is asserted non-null.
                imagesPageScript =
                    okHttpClient.newCall(newRequest).execute().body()!!.string()
                if (imagesPageScript.isNotEmpty()) break
                keyValue = ""
            }


            // Removing the "eval" prefix lets Duktape return the unpacked source text instead of
            // running it.
            val evalable = imagesPageScript.removePrefix("eval")
            val result = scriptEngine.evaluate(evalable).toString()

            val prefixMark = "pix="
            val suffixMark = "pvalue="

            // Starts after "pix=" and its opening quote and ends one character before the next
            // semicolon, dropping the closing quote: pix="AB"; yields AB.
            val prefixLink = result.substring(
                result.indexOf(prefixMark, 0) + prefixMark.length + 1,
                result.indexOf(";", result.indexOf(prefixMark, 0) + prefixMark.length + 1) - 1
            )

            // Starts two characters after "pvalue=", past a bracket and quote, and stops at the
            // next double quote, so pvalue=["/1.jpg","/2.jpg"] yields "/1.jpg", the first entry
            // only.
            val suffixLink =
                result.substring(
                    result.indexOf(suffixMark, 0) + suffixMark.length + 2,
                    result.indexOf("\"",
                        result.indexOf(suffixMark, 0) + suffixMark.length + 2)
                )


            val chapterPage = ChapterPage()
            // Pages on this path are numbered from 1, matching the page query parameter.
            chapterPage.image = "http:$prefixLink$suffixLink"
            chapterPage.pageNumber = i
            list.add(chapterPage)
        }
        return list
    }

    /**
     * Reads the first bracketed array in the unpacked script and turns each string into a
     * ChapterPage.
     */
    private fun getPagesWithoutSecret(result: String): ArrayList<ChapterPage> {
        /*
        newImgs=['//zjcdn.mangahere.com/store/manga/4566/35-2959007/compressed/1.jpg','//zjcdn.mangahere.com/store/manga/4566/35-2959007/compressed/2.jpg','//zjcdn.mangahere.com/store/manga/4566/35-2959007/compressed/3.jpg','//zjcdn.mangahere.com/store/manga/4566/35-2959007/compressed/4.jpg'];
         */
        val prefixMark = "["
        val suffixMark = "]"
        val gson = Gson()
        // Takes from the first "[" through the first "]" after it, inclusive, so only one array
        // literal is parsed.
        val pages =
            result.substring(
                (result.indexOf(prefixMark, 0)),
                result.indexOf(suffixMark, result.indexOf(prefixMark, 0)) + 1
            )

        val array = gson.fromJson(pages, Array<String>::class.java)
        val list = arrayListOf<ChapterPage>()
        // The safe call yields an empty list if Gson returns null for the array.
        array?.forEachIndexed { index, s ->
            val chapterPage = ChapterPage()
            // Pages on this path are numbered from 0, unlike the keyed path.
            chapterPage.pageNumber = index
            var entry = s
            if (entry.startsWith("//")) {
                entry = "http:$entry"
            }
            chapterPage.image = entry
            list.add(chapterPage)
        }
        return list

    }

    /**
     * Search builds "/search?title=<encoded>&page=<offset>&…". Browsing builds
     * "/<genre>/<offset>.htm?<order>", e.g. tagsIndexes [1], offset 2 and orderIndex 1 give
     * "/action/2.htm?rating". Only the first tag index is read, and URLEncoder turns "one piece"
     * into "one+piece".
     */
    override fun generateLink(): String {
        val url = "/${
        if (browseState == BrowseState.SEARCH)
            "search?title=${URLEncoder.encode(searchQuery, "UTF-8")}&page=$offset&genres&nogenres&sort&name&author&artist&rating&released&stype=1&type=0&author_method=cw&artist_method=cw&rating_method=eq&released_method=eq&st=0#searchlt"
        else "${if (tagsIndexes.isEmpty()) "directory" else genresValues[tagsIndexes.first()]}/$offset.htm" +
                "?${ordersValues[orderIndex]}"}"
        Log.d("MangaReader", url)
        return baseLink + url
    }

    override val orders: Array<String>
        get() = ordersDisplayTexts

    override val tags: Array<String>
        get() = genresDisplayTexts

    /**
     * Rewinds to page 1 and reopens paging; the query, tags and order are left unchanged.
     */
    override fun resetSearchParameters() {
        offset = 1
        isEndReached = false
    }

    /**
     * Matches generateLink, which reads only the first entry of tagsIndexes.
     */
    override val isMultipleTagsAvailable = false
}
