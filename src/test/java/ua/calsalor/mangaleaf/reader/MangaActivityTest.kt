/*
 * Robolectric tests with native graphics start the reader activity, either on chapters seeded in
 * setUp or on a folder of real images. They check the toolbar, the page counter, stored pages and
 * read time, chapter stepping, refreshing a downloaded chapter, the settings dialogs and the
 * immersive toggle. setUp inserts one manga with two chapters and keeps their ids; open picks
 * online mode 0 with one of those ids, or local mode 1 with a path. shows waits until no loader
 * thread runs, so later clicks aren't dropped; showsFirstPage waits through loading, sizing and a
 * forced draw until the first image decodes.
 */
package ua.calsalor.mangaleaf.reader

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.thebluealliance.spectrum.internal.ColorItem
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.Sites
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.model.preference.AdvertisePreferences
import ua.calsalor.mangaleaf.ui.activity.manga.MangaActivity
import ua.calsalor.mangaleaf.ui.activity.manga.MangaRecyclerAdapter
import ua.calsalor.mangaleaf.io
import ua.calsalor.mangaleaf.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MangaActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var db: MangaDatabase
    /**
     * Chapter ids in insertion order: ids[0] is Chapter 1, ids[1] is Chapter 2.
     */
    private lateinit var ids: List<Long>

    @Before
    fun setUp() {
        Sites.start()
        db = freshDatabase()
        ids = io {
            val mangaId = db.mangaDao().insert(Manga(title = "Silent Blade", detailLink = "https://bato.to/series/1", source = 1))
            (1..2).map {
                // orderPosition is it - 1, so Chapter 1 sits at 0 and Chapter 2 at 1, which
                // decides what counts as previous and next.
                db.chapterDao().insert(Chapter(mangaId = mangaId, title = "Chapter $it",
                        detailLink = "https://bato.to/chapter/100$it", orderPosition = it - 1))
            }
        }
    }

    // As the chapters list and the recent screen start the reader.
    private fun open(chapter: Int = 0, path: String? = null): MangaActivity {
        val intent = Intent(app, MangaActivity::class.java)
        // A path switches to mode 1, and the chapter index is then ignored.
        if (path == null) intent.putExtra("mode", 0).putExtra("chapter_id", ids[chapter])
        else intent.putExtra("mode", 1).putExtra("local_path", path)
        return Robolectric.buildActivity(MangaActivity::class.java, intent).setup().get()
    }

    // Also waits for the loader thread to end: a chapter button pressed while it runs is dropped.
    private fun MangaActivity.shows(chapter: String, count: String) = waitFor {
        // The thread check scans every live thread for a stack frame whose class name contains
        // MangaViewModel, and the whole condition is retried by waitFor.
        findViewById<Toolbar>(R.id.toolbar).subtitle == chapter &&
                findViewById<TextView>(R.id.chapter_progress_text).text.toString() == count &&
                Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { "MangaViewModel" in it.className } }
    }

    private fun MangaActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MangaActivity.recycler() = findViewById<RecyclerView>(R.id.recycler)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pickLastColor(dialog: AlertDialog) {
        // Walks the dialog's view tree depth-first and collects every ColorItem; the last one in
        // that order is the one clicked.
        fun items(v: View): List<View> =
                if (v is ColorItem) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { items(v.getChildAt(it)) } else listOf()
        items(dialog.window!!.decorView).last().performClick()
    }

    /**
     * The first page's image shows: the loader answered with success, its view read the image's size, and once
     * drawn it decoded the image.
     */
    private fun MangaActivity.showsFirstPage() {
        // A lambda, so each check fetches the holder afresh; a null holder or a holder of another
        // type fails the cast.
        val first = { recycler().findViewHolderForAdapterPosition(0) as MangaRecyclerAdapter.MangaPageViewHolder }
        waitFor { first().progressBar.visibility == View.GONE }
        assertEquals(View.GONE, first().errorLayout.visibility)
        // Waits until the image view exists, has been laid out with a width, and has read the
        // source image's width.
        waitFor { first().image.ssiv.let { it != null && it.width > 0 && it.sWidth > 0 } }
        val decor = window.decorView
        // Renders the window into an offscreen bitmap of the decor's size to force a draw pass,
        // which the final wait depends on.
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        waitFor { first().image.ssiv?.isImageLoaded == true }
    }

    @Test
    fun readerLoadsChapterFromSourceStoresPagesAndRecordsReadTime() {
        val reader = open()
        // 1/5 is the first of the five pages the source gives for Chapter 1.
        reader.shows("Chapter 1", "1/5")
        assertEquals("Silent Blade", reader.findViewById<Toolbar>(R.id.toolbar).title)
        val pages = io { db.chapterPageDao().selectByChapterId(ids[0]) }.sortedBy { it.pageNumber }
        // Pages are stored per chapter, and when sorted by pageNumber their image URLs end in
        // /page/1/1/1.png through /5.png.
        assertEquals((1..5).map { "https://cdn.bato.to/page/1/1/$it.png" }, pages.map { it.image })
        assertTrue(io { db.chapterDao().getById(ids[0])!! }.readTime > 0)
        // With ads left at their default the adapter is MoPub's wrapper; the local-folder test
        // turns ads off first so it can cast to MangaRecyclerAdapter.
        assertTrue(reader.recycler().adapter is MoPubRecyclerAdapter)
        reader.showsFirstPage()
    }

    @Test
    fun chapterButtonsStepThroughChaptersAndStopAtEnds() {
        val reader = open()
        reader.shows("Chapter 1", "1/5")
        // Chapter 1 has no chapter before it, so a toast appears and the reader stays on Chapter
        // 1.
        reader.click(R.id.left_chapter_button)
        assertEquals("No previous chapter", ShadowToast.getTextOfLatestToast())
        reader.click(R.id.right_chapter_button)
        // Chapter 2 has three pages, so the counter resets to 1/3.
        reader.shows("Chapter 2", "1/3")
        reader.click(R.id.right_chapter_button)
        assertEquals("No next chapter", ShadowToast.getTextOfLatestToast())
        reader.click(R.id.left_chapter_button)
        reader.shows("Chapter 1", "1/5")
    }

    @Test
    fun refreshOfDownloadedChapterAsksThenReplacesStoredPages() {
        val file = File.createTempFile("page", ".png")
        io {
            // With offline set to 3 and one page stored with a file, the reader shows that single
            // page (1/1) instead of the five from the source.
            db.chapterDao().updateOffline(ids[0], 3)
            db.chapterPageDao().insert(ChapterPage(chapterId = ids[0], image = "https://cdn.bato.to/old.png", file = file.path))
        }
        val reader = open()
        reader.shows("Chapter 1", "1/1")
        shadowOf(reader).clickMenuItem(R.id.refresh)
        // The negative button cancels, and the count that follows shows the stored page is
        // untouched.
        dialog().getButton(BUTTON_NEGATIVE).performClick()
        shadowOf(reader).clickMenuItem(R.id.refresh)
        assertEquals(1, io { db.chapterPageDao().selectByChapterId(ids[0]) }.size)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // Once confirmed, the page file is deleted, five fresh pages with no file are stored, and
        // offline drops to 0.
        reader.shows("Chapter 1", "1/5")
        assertFalse(file.exists())
        assertEquals(5, io { db.chapterPageDao().selectByChapterId(ids[0]) }.count { it.file == null })
        assertEquals(0L, io { db.chapterDao().getById(ids[0])!! }.offline)
    }

    @Test
    fun refreshThatFailsKeepsStoredPagesAndFiles() {
        val file = File.createTempFile("page", ".png")
        io {
            // The stand-in has no 99th chapter of this manga.
            db.chapterDao().update(db.chapterDao().getById(ids[0])!!.apply { detailLink = "https://bato.to/chapter/1099"; offline = 3 })
            db.chapterPageDao().insert(ChapterPage(chapterId = ids[0], image = "https://cdn.bato.to/old.png", file = file.path))
        }
        val reader = open()
        reader.shows("Chapter 1", "1/1")
        shadowOf(reader).clickMenuItem(R.id.refresh)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // The failed load shows a toast reading Exception; the stored page, its file and offline 3
        // all survive it.
        waitFor { ShadowToast.getTextOfLatestToast() == "Exception" }
        assertTrue(file.exists())
        assertEquals(listOf(file.path), io { db.chapterPageDao().selectByChapterId(ids[0]) }.map { it.file })
        assertEquals(3L, io { db.chapterDao().getById(ids[0])!! }.offline)
    }

    @Test
    fun settingsDialogsApplyAndSaveAndRightToLeftSwapsChapterButtons() {
        val reader = open()
        reader.shows("Chapter 1", "1/5")
        reader.click(R.id.read_pref_button)
        // to_left gives a reversed horizontal layout, checked further down for both readers.
        dialog().findViewById<RadioButton>(R.id.to_left)!!.isChecked = true
        pickLastColor(dialog())
        dialog().getButton(BUTTON_POSITIVE).performClick()
        reader.click(R.id.tint_pref_button)
        dialog().findViewById<SwitchCompat>(R.id.switchWidget)!!.isChecked = true
        // The tint alpha of 128 expected below goes with this intensity of 50.
        dialog().findViewById<SeekBar>(R.id.intensity)!!.progress = 50
        pickLastColor(dialog())
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // With right-to-left reading the chapter buttons swap, so the left button now moves on to
        // Chapter 2.
        reader.click(R.id.left_chapter_button)
        reader.shows("Chapter 2", "1/3")
        // A reader opened afterwards applies the saved settings.
        for (activity in listOf(reader, open(1))) {
            val layout = activity.recycler().layoutManager as LinearLayoutManager
            assertTrue(layout.reverseLayout && layout.orientation == LinearLayoutManager.HORIZONTAL)
            val container = activity.findViewById<View>(R.id.recycler_container)
            // Both expected colours are the ones the test expects after the last colour item is
            // picked in each dialog.
            assertEquals(0xFFF5E6C8.toInt(), (container.background as ColorDrawable).color)
            assertEquals(Color.argb(128, 0x21, 0x96, 0xF3), (container.foreground as ColorDrawable).color)
        }
    }

    @Test
    fun localFolderShowsItsImagesInNaturalOrderAndTapTogglesImmersiveUi() {
        // Ads are off, so the recycler holds MangaRecyclerAdapter directly and the cast below
        // works.
        AdvertisePreferences(app).isAdsEnabled = false
        val dir = File(app.cacheDir, "Vol 1").apply { mkdirs() }
        // Real 2x2 PNGs so that decoding succeeds; notes.txt is not counted, which leaves three
        // pages.
        for (name in listOf("10.png", "2.png", "1.png")) File(dir, name).outputStream().use {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        File(dir, "notes.txt").writeText("x")
        val reader = open(path = dir.path)
        reader.shows("Vol 1", "1/3")
        val adapter = reader.recycler().adapter as MangaRecyclerAdapter
        // Pages follow number order 1, 2, 10, not text order 1, 10, 2.
        assertEquals(listOf("1.png", "2.png", "10.png"), adapter.chapterPages!!.map { File(it.file!!).name })
        reader.showsFirstPage()

        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A single tap at (50, 50), made of a down and an up with the same time; idling for a
            // second then lets delayed UI work run.
            reader.recycler().dispatchTouchEvent(MotionEvent.obtain(time, time, action, 50f, 50f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(reader.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // A folder that can't be listed opens with no pages.
        val missing = open(path = File(dir, "missing").path)
        // The subtitle is the folder's name even when the folder doesn't exist.
        waitFor { missing.findViewById<Toolbar>(R.id.toolbar).subtitle == "missing" }
    }
}
