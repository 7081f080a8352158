/*
 * Exercises the five manga sources that MangaSource.Builder builds for ids 1 to 5 over HTTP. The
 * tests cover listing to the last page, tag and order filters, search, adult detection, detail
 * pages with chapters, chapter pages and the image links they return. Each source is stateful: the
 * test sets fields such as tagsIndexes, orderIndex, searchQuery or browseState, then calls
 * loadNext() to read under that state. setUp runs Sites.start() before every test.
 */
package ua.calsalor.mangaleaf.source

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ua.calsalor.mangaleaf.Sites
import ua.calsalor.mangaleaf.model.source.MangaSource
import ua.calsalor.mangaleaf.model.source.MangaSource.BrowseState

@RunWith(RobolectricTestRunner::class)
class MangaSourceTest {

    @Before
    fun setUp() = Sites.start()

    /**
     * Returns only the status code. use closes the response, and a null url fails at !! before any
     * request is sent.
     */
    private fun fetch(url: String?) =
        OkHttpClient().newCall(Request.Builder().url(url!!).build()).execute().use { it.code() }

    @Test
    fun everySourceListsItsPagesToTheEnd() {
        for (id in 1..5) {
            val source = MangaSource.Builder.build(id)
            val first = source.loadNext()
            assertEquals("$id", 12, first.size)
            assertEquals("$id", "Hidden Blade", first[0].title)
            assertEquals("$id", 200, fetch(first[0].image))
            val all = first.toMutableList()
            // Three more pages of 12 give room for 48 entries, more than the 32 expected, and the
            // guard stops calling loadNext once the end is reached.
            repeat(3) { if (!source.isEndReached) all += source.loadNext() }
            assertTrue("$id", source.isEndReached)
            // Distinct detail links are counted, so a title repeated across pages cannot make up
            // for one that is missing.
            assertEquals("$id", 32, all.map { it.detailLink }.distinct().size)
        }
    }

    @Test
    fun everySourceFiltersByTagAndOrder() {
        for (id in 1..5) {
            val source = MangaSource.Builder.build(id)
            // In SiteServer's catalogue, six titles (i = 0, 3, 9, 16, 19, 25) have Action among
            // their three genres, which is the count asserted below, and all of them fit on one
            // page.
            source.tagsIndexes = arrayListOf(source.tags.indexOf("Action"))
            val byViews = source.loadNext().map { it.title }
            source.orderIndex = 1
            // Both lists must be first pages, so the state is set back to DEFAULT before loading
            // under the new order.
            source.browseState = BrowseState.DEFAULT
            val ordered = source.loadNext().map { it.title }
            assertEquals("$id", 6, byViews.size)
            assertEquals("$id", byViews.toSet(), ordered.toSet())
            assertNotEquals("$id", byViews, ordered)
        }
        // With "All" there is no genre filter, so the first page is a full 12 of the 32 titles.
        for (id in listOf(2, 4)) {
            val source = MangaSource.Builder.build(id)
            source.tagsIndexes = arrayListOf(source.tags.indexOf("All"))
            assertEquals("$id", 12, source.loadNext().size)
        }
    }

    @Test
    fun everySourceSearchesAndLoadsAdultMangaAndChapterPages() {
        for (id in 1..5) {
            val source = MangaSource.Builder.build(id)
            source.searchQuery = "River & Blade"
            source.browseState = BrowseState.SEARCH
            // No title contains the whole phrase, so the empty first result must also mark the
            // end.
            assertEquals("$id", 0, source.loadNext().size)
            assertTrue("$id", source.isEndReached)
            source.searchQuery = "Crimson River"
            source.browseState = BrowseState.SEARCH
            val found = source.loadNext().single()

            val manga = source.getMangaWithAdultCheck(found.detailLink!!)
            assertEquals("$id", "Crimson River", manga.title)
            // Crimson River is catalogue entry i = 7. It gets Mature (7 % 4 == 3) and Smut (7 % 8
            // == 7), and it has 2 + 7 % 3 = 3 chapters, hence positions 2, 1, 0.
            assertEquals("$id", 1, manga.adult)
            assertEquals("$id", listOf(2, 1, 0), manga.chapters.map { it.orderPosition })

            // The last listed chapter has 3 + (8 + 1) % 3 = 3 pages, so its pages are numbered 1
            // to 3.
            val pages = source.getChapter(manga.chapters.last().detailLink).chapterPages
            assertEquals("$id", listOf(1, 2, 3), pages.map { it.pageNumber })
            pages.forEach { assertTrue("$id ${it.image}", it.image!!.endsWith("/${it.pageNumber}.png")) }
            assertEquals("$id", 200, fetch(pages[0].image))
        }
    }

    @Test
    fun mangaParkReadsADetailPageWithFewerAttributeRows() {
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            val page = "<div class='cover'><img src='//cdn.mangapark.me/cover/1.png'></div>" +
                "<table class='attr'><tr><th>Rank</th><td>1</td></tr></table><div id='list'><div></div></div>"
            // A length of 0 makes the JDK server send the body chunked, ending when the stream
            // closes.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(page.toByteArray()) }
        }
        server.start()
        try {
            val manga = MangaSource.Builder.build(4).getMangaDetails("http://localhost:${server.address.port}/manga/few")
            // The page has only a Rank row and an empty chapter list, so author and status come
            // back null and tags come back empty.
            assertEquals(listOf(null, null, ""), listOf(manga.author, manga.status, manga.tags))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun adultTagsMatchIgnoringCaseAndInsideWords() {
        val source = MangaSource.Builder.build(1)
        assertTrue(source.checkIsAdult("Action|MATURE"))
        assertTrue(source.checkIsAdult("Smut"))
        assertTrue(source.checkIsAdult("Young adulthood"))
        assertFalse(source.checkIsAdult("Action|Comedy"))
        assertFalse(source.checkIsAdult(""))
        // Series 1 is entry i = 0, whose genres include neither Mature nor Smut.
        assertEquals(0, source.getMangaWithAdultCheck("https://bato.to/series/1").adult)
    }

    @Test
    fun mangaHereAndFanfoxReadKeyedAndListedPageScripts() {
        // Chapter 1 is odd and is served with a key for chapterfun.ashx. Chapter 2 is even and
        // lists its images directly, with 3 + (8 + 2) % 3 = 4 pages.
        for ((id, host) in listOf(2 to "www.mangahere.cc", 5 to "fanfox.net")) {
            val source = MangaSource.Builder.build(id)
            val link = "https://$host/manga/crimson_river/c00"
            val store = "http://cdn.${host.removePrefix("www.")}/store/manga/8/c00"
            val keyed = source.getChapter("${link}1/1.html").chapterPages
            assertEquals((1..3).map { "${store}1/$it.png" }, keyed.map { it.image })
            assertEquals(listOf(1, 2, 3), keyed.map { it.pageNumber })
            val listed = source.getChapter("${link}2/1.html").chapterPages
            assertEquals((1..4).map { "${store}2/$it.png" }, listed.map { it.image })
            // The listed form numbers its pages from 0 and the keyed form from 1, as these
            // assertions fix.
            assertEquals(listOf(0, 1, 2, 3), listed.map { it.pageNumber })
        }
    }

    @Test
    fun unknownSourceIdThrows() {
        // Only ids 1 to 5 build a source, so the ids just outside that range must throw.
        for (id in listOf(0, 6)) {
            assertThrows(IllegalStateException::class.java) { MangaSource.Builder.build(id) }
        }
    }
}
