/*
 * Defines the shared contract and paging state for manga sites: subclasses supply URL building and
 * parsing, while this base fetches and parses HTML and flags adult titles from their tags.
 * Changing browseState resets paging, and Builder maps a numeric source id to a concrete subclass.
 */
package ua.calsalor.mangaleaf.model.source

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.Manga

@Suppress("SpellCheckingInspection")
abstract class MangaSource {
    abstract val orders: Array<String>
    abstract val tags: Array<String>

    /**
     * Every assignment, even of the same value, resets paging through resetSearchParameters, which
     * subclasses may override.
     */
    var browseState: BrowseState = BrowseState.DEFAULT
        set(value) {
            field = value
            resetSearchParameters()
        }
    protected var okHttpClient = OkHttpClient()
    protected var offset = 0
    var searchQuery: String = ""
    var isEndReached = false
    var orderIndex = 0
    var tagsIndexes = ArrayList<Int>()

    init {
        // Runs the subclass's reset during construction, so paging starts in the state that
        // subclass defines.
        browseState = BrowseState.DEFAULT
    }

    @Throws(Exception::class)
    fun getMangaWithAdultCheck(link: String): Manga {
        val manga = getMangaDetails(link)
        manga.adult = if (checkIsAdult(manga.tags)) 1 else 0
        return manga
    }

    @Throws(Exception::class)
    fun getPageAsDocument(link: String): Document {
        Log.d("MangaReader", "Page link: " + link)
        val request = Request.Builder().url(link).get().build()
        Log.d("MangaReader", "Request: " + request.headers())
        val body = okHttpClient.newCall(request).execute().body()
        return Jsoup.parse(body!!.string())
    }

    /**
     * Case-insensitive substring match over the joined tag string, so "Mature" or any tag
     * containing "adult" counts.
     */
    fun checkIsAdult(separatedTags: String): Boolean
    {
        for (genre in forbiddenTags) {
            if (separatedTags.contains(genre, true)) {
                return true
            }
        }
        return false
    }

    open val isMultipleTagsAvailable = true

    open fun resetSearchParameters() {
        offset = 1
        isEndReached = false
    }

    abstract fun generateLink(): String

    @Throws(Exception::class)
    abstract fun loadNext(): List<Manga>

    @Throws(Exception::class)
    abstract fun getMangaDetails(link: String): Manga

    @Throws(Exception::class)
    abstract fun getChapter(link: String): Chapter

    enum class BrowseState {
        DEFAULT,
        SEARCH
    }

    class Builder {
        companion object {
            fun build(sourceId: Int): MangaSource {
                // Ids 1 to 5 are recognized; any other id throws.
                return when (sourceId) {
                    1 -> BatotoSource()
                    2 -> MangaHereSource()
                    3 -> MangaReaderSource()
                    4 -> MangaParkSource()
                    5 -> FanfoxSource()
                    else -> throw IllegalStateException("Unknown manga source: $sourceId")
                }
            }
        }
    }

    companion object {

        val forbiddenTags = arrayOf(
                "adult",
                "smut",
                "mature"
        )
    }

}
