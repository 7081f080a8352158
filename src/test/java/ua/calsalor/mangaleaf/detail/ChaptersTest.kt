/*
 * Robolectric tests of the chapters tab on the detail screen, for a manga stored with shared
 * helpers. One test gives five chapters different states and checks each row's status text,
 * offline icon and title color; it also checks that a tap opens the reader with the chapter's id
 * and that the sort menu item reverses the list. The other test checks that selection mode sends
 * the chosen chapter ids to DownloadService and DeleteService. rows opens the detail screen and
 * waits until every row is bound.
 */
package ua.calsalor.mangaleaf.detail

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.Sites
import ua.calsalor.mangaleaf.download.SILENT
import ua.calsalor.mangaleaf.download.child
import ua.calsalor.mangaleaf.io
import ua.calsalor.mangaleaf.download.launchApp
import ua.calsalor.mangaleaf.download.openDetail
import ua.calsalor.mangaleaf.download.storeManga
import ua.calsalor.mangaleaf.download.withText
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.service.DeleteService
import ua.calsalor.mangaleaf.service.DownloadService
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity
import ua.calsalor.mangaleaf.ui.activity.manga.MangaActivity
import ua.calsalor.mangaleaf.ui.fragment.detail.chapter.ChaptersFragment
import ua.calsalor.mangaleaf.waitFor

@RunWith(RobolectricTestRunner::class)
class ChaptersTest {
    private lateinit var db: MangaDatabase
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Sites.start()
        db = freshDatabase()
    }

    /** The stored manga's chapter rows, in list order, once the tab shows all [count]. */
    private fun MainActivity.rows(count: Int): List<View> {
        val list = openDetail(1, SILENT).child<ChaptersFragment>().view!!.findViewById<RecyclerView>(R.id.chapter_list)
        // Both counts must match: the adapter can know all items before the RecyclerView has laid
        // them out, and findViewHolderForAdapterPosition returns null for rows not yet laid out.
        waitFor { list.adapter!!.itemCount == count && list.childCount == count }
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * A hidden status counts as "", so the rows with no status and with the offline icon compare
     * as empty.
     */
    private fun View.status() = findViewById<TextView>(R.id.status_text).let { if (it.isShown) it.text.toString() else "" }

    @Test
    fun chaptersShowReadAndDownloadStatusTapOpensReaderSortReverses() {
        // The states 0 to 4 map to the asserted statuses: 1 shows Queued, 2 shows a page
        // percentage, 3 shows the offline icon, and 4 shows Error.
        val states = listOf(0L, 1L, 2L, 3L, 4L)
        val chapters = storeManga(db, "Silent Blade", SILENT, *states.map { "https://bato.to/chapter/10$it" to it }.toTypedArray()).chapters
        io {
            // Chapter 0 gets a read time, so its title color differs from unread chapter 1.
            db.chapterDao().updateReadDate(chapters[0].id, 1000)
            // Chapter 2 has two pages and one has a file, so 1 of 2 gives "50 %".
            db.chapterPageDao().insertAll(listOf(ChapterPage(chapterId = chapters[2].id, file = "1"), ChapterPage(chapterId = chapters[2].id)))
        }
        val activity = launchApp()
        val rows = activity.rows(5)
        assertEquals(listOf("", "Queued", "50 %", "", "Error"), rows.map { it.status() })
        assertEquals(listOf(false, false, false, true, false), rows.map { it.findViewById<View>(R.id.offline_image).isShown })
        val titles = rows.map { it.findViewById<TextView>(R.id.chapter_title) }
        assertNotEquals(titles[0].currentTextColor, titles[1].currentTextColor)

        rows[1].performClick()
        val reader = shadowOf(app).nextStartedActivity
        assertEquals(MangaActivity::class.java.name, reader.component!!.className)
        assertEquals(chapters[1].id, reader.getLongExtra("chapter_id", 0))

        // The sorting item acts on the chapters page, which is pager page 1.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        shadowOf(activity).clickMenuItem(R.id.sorting)
        val list = activity.findViewById<RecyclerView>(R.id.chapter_list)
        assertTrue((list.layoutManager as LinearLayoutManager).reverseLayout)
    }

    @Test
    fun selectionSendsDownloadAndDeleteToTheServices() {
        val manga = storeManga(db, "Silent Blade", SILENT, *(1..3).map { "https://bato.to/chapter/100$it" to 0L }.toTypedArray())
        val ids = manga.chapters.map { it.id }
        val activity = launchApp()
        val rows = activity.rows(3)
        val decor = activity.window.decorView
        // A long click starts selection with row 0, and row 2 joins it. Row 1 is tapped twice,
        // which selects and then deselects it, leaving chapters 0 and 2. Taps during selection
        // open no reader.
        rows[0].performLongClick()
        rows[2].performClick()
        rows[1].performClick()
        rows[1].performClick()
        waitFor { decor.withText("Select chapters") != null }
        assertNull(shadowOf(app).nextStartedActivity)
        decor.withText("Download")!!.performClick()
        val download = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, download.component!!.className)
        assertEquals(DownloadService.Task.ADD_CHAPTERS, download.getSerializableExtra("task"))
        // The ids come as an array, so a set comparison ignores their order.
        assertEquals(setOf(ids[0], ids[2]), download.getLongArrayExtra("chapters_array")!!.toSet())
        assertEquals(manga.id, download.getLongExtra("manga_id", 0))

        waitFor { decor.withText("Select chapters") == null }
        // After a click on the download view, tapping row 1 selects it and the Delete action
        // appears.
        activity.findViewById<View>(R.id.download).performClick()
        rows[1].performClick()
        waitFor { decor.withText("Delete") != null }
        decor.withText("Delete")!!.performClick()
        val delete = shadowOf(app).nextStartedService
        assertEquals(DeleteService::class.java.name, delete.component!!.className)
        assertEquals(DeleteService.Task.DELETE, delete.getSerializableExtra("task"))
        // Only row 1's id goes to deletion.
        assertEquals(listOf(ids[1]), delete.getLongArrayExtra("delete_chapters")!!.toList())
    }
}
