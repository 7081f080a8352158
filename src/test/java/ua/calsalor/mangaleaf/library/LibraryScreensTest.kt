/*
 * Robolectric tests drive the main activity's favorites, recent and local screens and the folder
 * chooser through drawer picks, taps, long presses and dialog buttons. They then check the rows
 * shown, the navigation entry or started activity, and the database afterwards. Each test seeds
 * rows through the insert helpers before open launches the activity, so the screen finds them
 * already stored. The RecyclerView extensions scroll each row into view and idle the main looper,
 * so row holders exist before their views are read.
 */
package ua.calsalor.mangaleaf.library

import android.Manifest
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.Sites
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.LocalDestination
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.io
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity
import ua.calsalor.mangaleaf.ui.activity.manga.MangaActivity
import ua.calsalor.mangaleaf.waitFor

@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reassigned in setUp before every test from freshDatabase; the insert helpers and the
     * assertions all go through it.
     */
    private lateinit var db: MangaDatabase
    /**
     * Set by open. dialog-free helpers that read views or the nav controller need open to have run
     * first, or lateinit throws.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Sites.start()
        db = freshDatabase()
    }

    /**
     * A favoriteDate above zero marks the manga favorite and dates it, while the default 0 leaves
     * it out of favorites. The detail link ends in n, and the insert's result is returned and used
     * by callers as the manga id.
     */
    private fun manga(title: String, n: Int, favoriteDate: Long = 0) = io {
        db.mangaDao().insert(Manga(title = title, source = 1, detailLink = "https://bato.to/series/$n",
                favorite = if (favoriteDate > 0) 1 else 0, favoriteDate = favoriteDate))
    }

    /**
     * The link joins the manga id and n, so manga 3 chapter 2 ends in /chapter/32. A readTime of 0
     * is what the recent test expects to be left out of the list.
     */
    private fun chapter(manga: Long, n: Int, readTime: Long) = io {
        db.chapterDao().insert(Chapter(mangaId = manga, title = "Chapter $n", detailLink = "https://bato.to/chapter/$manga$n",
                orderPosition = n, readTime = readTime))
    }

    /** Launches the app and picks [destination] in its drawer; gives the screen's list. */
    private fun open(destination: Int): RecyclerView {
        // Launching with the package's launch intent starts the activity the way the launcher
        // does.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Runs the drawer menu item with that id as a tap would; the idle below lets the resulting
        // navigation finish before the list is looked up.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(destination, 0)
        idle()
        return main.findViewById(R.id.recycler)
    }

    /**
     * Runs the main-looper tasks queued so far; clicks and navigation post work there, so callers
     * idle before reading views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every position is scrolled to and laid out first, because findViewHolderForAdapterPosition
     * gives null for a row that isn't attached, and !! would then throw.
     */
    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map {
        scrollToPosition(it)
        idle()
        findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    /**
     * Only works for rows already laid out, such as the first rows or rows that texts has just
     * visited.
     */
    private fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    private fun RecyclerView.tap(i: Int) {
        row(i).performClick()
        idle()
    }

    /**
     * Fails with ClassCastException if the newest dialog isn't an AndroidX AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * A row tap is expected to leave the detail destination on top, with source 1 and the manga's
     * link as arguments.
     */
    private fun assertDetail(link: String) {
        val entry = main.findNavController(R.id.nav_host_fragment).currentBackStackEntry!!
        assertEquals(R.id.detail, entry.destination.id)
        assertEquals(1, entry.arguments!!.getInt("manga_source"))
        assertEquals(link, entry.arguments!!.getString("details_link"))
    }

    private fun noDataShown() = main.findViewById<View>(R.id.no_data_layout).visibility == View.VISIBLE

    @Test
    fun favoritesListsFavoriteMangaNewestFirstAndTapOpensDetail() {
        // Silent Blade's date 200 is newer than Iron Tower's 100, so it must come first; Last
        // River has no date and is excluded, leaving two rows.
        manga("Iron Tower", 7, favoriteDate = 100)
        manga("Silent Blade", 1, favoriteDate = 200)
        manga("Last River", 32)
        val list = open(R.id.favorite)
        // The adapter fills after the screen loads, so the count is awaited before rows are read.
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Silent Blade", "Iron Tower"), list.texts(R.id.title))
        list.tap(0)
        assertDetail("https://bato.to/series/1")
    }

    @Test
    fun recentListsReadMangaNewestFirstWithLastChapterThatItsButtonOpens() {
        // The newest read time per manga orders the list: Silent Blade's 300 beats Crimson River's
        // 200. Iron Tower's only chapter has read time 0, so it is absent.
        val blade = manga("Silent Blade", 1)
        chapter(blade, 1, 100)
        val last = chapter(blade, 2, 300)
        chapter(manga("Crimson River", 8), 1, 200)
        chapter(manga("Iron Tower", 7), 1, 0)
        val list = open(R.id.recent)
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Silent Blade", "Crimson River"), list.texts(R.id.title))
        // Each row shows the manga's chapter with the latest read time, so Silent Blade shows
        // Chapter 2 at 300 rather than Chapter 1 at 100.
        assertEquals(listOf("Chapter 2", "Chapter 1"), list.texts(R.id.chapter))
        list.row(0).findViewById<View>(R.id.button).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MangaActivity::class.java.name, intent.component!!.className)
        // Mode 0 with a chapter id is the online start; the local-folder test expects mode 1 with
        // a path instead.
        assertEquals(0, intent.getIntExtra("mode", -1))
        assertEquals(last, intent.getLongExtra("chapter_id", -1))
        list.tap(1)
        assertDetail("https://bato.to/series/8")
    }

    @Test
    fun recentLongPressRemovesMangaFromHistoryOnlyWhenConfirmed() {
        val blade = manga("Silent Blade", 1)
        chapter(blade, 1, 100)
        val list = open(R.id.recent)
        waitFor { list.adapter!!.itemCount == 1 }
        list.row(0).performLongClick()
        // The negative button closes the dialog with no change, so the second long press finds the
        // manga still recent.
        dialog().getButton(BUTTON_NEGATIVE).performClick()
        list.row(0).performLongClick()
        assertEquals(1, io { db.mangaDao().getRecent() }.size)
        // The row view is kept before confirming, so it can still be tapped after the adapter
        // drops it.
        val row = list.row(0)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor { noDataShown() && list.adapter!!.itemCount == 0 }
        // Removal from history keeps the chapter row and only resets its readTime to 0.
        assertEquals(0L, io { db.chapterDao().getByMangaId(blade) }.single().readTime)
        // The removed row, still drawn while it goes, ignores a tap.
        row.performClick()
    }

    @Test
    fun emptyFavoritesRecentAndLocalShowTheirNoDataTexts() {
        for ((destination, text) in listOf(R.id.favorite to "No favorite manga yet",
                R.id.recent to "No recently read manga", R.id.local to "No local folders yet")) {
            // Each pass builds a new activity, so each destination starts from its own empty
            // screen.
            open(destination)
            waitFor { noDataShown() }
            assertEquals(text, main.findViewById<TextView>(R.id.no_data_text).text.toString())
        }
    }

    /**
     * Builds cache/Manga/Vol 1 with three one-byte files, whose names order as 1, 10, 2 by text
     * and as 1, 2, 10 by number.
     */
    private fun folderWithChapter(): File {
        val root = File(app.cacheDir, "Manga").apply { mkdirs() }
        val chapter = File(root, "Vol 1").apply { mkdirs() }
        for (name in listOf("10.png", "2.png", "1.png")) File(chapter, name).writeBytes(byteArrayOf(1))
        return root
    }

    @Test
    fun localBrowsesSavedFolderAndTappingAnImageOpensReaderOnThatFolder() {
        val root = folderWithChapter()
        io { db.localDestinationDao().insert(LocalDestination(root.path)) }
        val list = open(R.id.local)
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Manga"), list.texts(R.id.text))
        list.tap(0)
        // Inside a folder the first row is the ../ parent entry, so tap(1) opens Vol 1.
        assertEquals(listOf("../", "Vol 1"), list.texts(R.id.text))
        list.tap(1)
        // Sorted because the listing order isn't asserted here. Since row 0 is ../, the next
        // tap(1) hits one of the images.
        assertEquals(listOf("../", "1.png", "10.png", "2.png"), list.texts(R.id.text).sorted())
        list.tap(1)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MangaActivity::class.java.name, intent.component!!.className)
        // Tapping an image starts the reader in mode 1 on the image's folder, not on the file
        // itself.
        assertEquals(1, intent.getIntExtra("mode", -1))
        assertEquals(File(root, "Vol 1").path, intent.getStringExtra("local_path"))
    }

    @Test
    fun localGoesUpByParentRowAndBackKeyAndLongPressRemovesFolder() {
        io { db.localDestinationDao().insert(LocalDestination(folderWithChapter().path)) }
        val list = open(R.id.local)
        waitFor { list.adapter!!.itemCount == 1 }
        list.tap(0)
        list.tap(1)
        // Back inside Vol 1 goes up one level, to the saved folder, rather than leaving the
        // screen.
        main.onBackPressed()
        idle()
        assertEquals(listOf("../", "Vol 1"), list.texts(R.id.text))
        // At the top of a saved folder, its ../ row returns to the list of saved folders.
        list.tap(0)
        assertEquals(listOf("Manga"), list.texts(R.id.text))
        list.row(0).performLongClick()
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor { noDataShown() }
        assertEquals(0, io { db.localDestinationDao().getAll() }.size)
    }

    @Test
    fun folderChooserBrowsesStorageAndSelectSavesTheFolder() {
        // the host's part: an Android device has /storage, whose entries the chooser lists as roots
        File("/storage").mkdirs()
        val comics = File(Environment.getExternalStorageDirectory(), "Comics").apply { mkdirs() }
        File(comics, "Vol 1").mkdirs()
        val list = open(R.id.local)
        main.findViewById<View>(R.id.fab).performClick()
        idle()
        // The first fab tap, made without the permission, only requests it; the chooser dialog is
        // looked up after the second tap, once the permission is granted.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        main.findViewById<View>(R.id.fab).performClick()
        idle()
        val chooser = dialog().findViewById<RecyclerView>(R.id.recycler)!!
        val folder = dialog().findViewById<TextView>(R.id.folder)!!
        // The chooser starts on a root list headed Storage, whose row 0 the test expects to be the
        // external storage directory.
        assertEquals("Storage", folder.text.toString())
        chooser.tap(0)
        assertEquals(listOf("../", "Comics"), chooser.texts(R.id.text))
        chooser.tap(1)
        assertEquals(listOf("../", "Vol 1"), chooser.texts(R.id.text))
        // Going up with ../ and back into Comics leaves Comics as the current folder. The header
        // then shows its path, and the positive button saves it.
        chooser.tap(0)
        chooser.tap(1)
        assertEquals(comics.path, folder.text.toString())
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Comics"), list.texts(R.id.text))
    }
}
