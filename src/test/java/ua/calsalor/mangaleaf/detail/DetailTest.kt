package ua.calsalor.mangaleaf.detail

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import me.gujun.android.taggroup.TagGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.Sites
import ua.calsalor.mangaleaf.download.CRIMSON
import ua.calsalor.mangaleaf.download.SILENT
import ua.calsalor.mangaleaf.download.child
import ua.calsalor.mangaleaf.io
import ua.calsalor.mangaleaf.download.launchApp
import ua.calsalor.mangaleaf.download.openDetail
import ua.calsalor.mangaleaf.download.screen
import ua.calsalor.mangaleaf.download.storeManga
import ua.calsalor.mangaleaf.download.text
import ua.calsalor.mangaleaf.download.withText
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.ui.fragment.detail.DetailViewModel
import ua.calsalor.mangaleaf.ui.fragment.detail.chapter.ChaptersFragment
import ua.calsalor.mangaleaf.ui.fragment.detail.chapter.ChaptersViewModel
import ua.calsalor.mangaleaf.ui.fragment.detail.info.InfoFragment
import ua.calsalor.mangaleaf.ui.fragment.explore.ExploreViewModel
import ua.calsalor.mangaleaf.ui.fragment.favorite.FavoriteViewModel
import ua.calsalor.mangaleaf.ui.fragment.recent.RecentViewModel
import ua.calsalor.mangaleaf.waitFor

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private lateinit var db: MangaDatabase

    @Before
    fun setUp() {
        Sites.start()
        db = freshDatabase()
    }

    private fun stored(link: String) = io { db.mangaDao().findByLink(link) }

    @Test
    fun detailLoadsFromSourceSavesMangaAndShowsInfo() {
        val info = launchApp().openDetail(1, SILENT).child<InfoFragment>().view!!
        waitFor { info.text(R.id.title) == "Silent Blade" }
        // Loading saves both chapters the site lists under the stored manga's id.
        assertEquals(2, io { db.chapterDao().getByMangaId(stored(SILENT)!!.id) }.size)
        assertEquals("Aki Mori", info.text(R.id.author_text))
        assertEquals("Completed", info.text(R.id.status_text))
        assertEquals("Batoto", info.text(R.id.source_text))
        assertEquals(View.GONE, info.findViewById<View>(R.id.artist_ll).visibility)
        assertEquals(View.GONE, info.findViewById<View>(R.id.release_ll).visibility)
        assertEquals(listOf("Action", "Drama", "Mystery"), info.findViewById<TagGroup>(R.id.tag_group).tags.toList())
        assertTrue(info.text(R.id.description).startsWith("Silent Blade is"))
        // The last-updated text is a three-letter month, a two-digit day and a time, for example
        // "Mar 05 14:30".
        assertTrue(info.text(R.id.last_updated_text).matches(Regex("\\w{3} \\d\\d \\d\\d:\\d\\d")))
    }

    @Test
    fun adultMangaAsksUntilConfirmedAndGoBackLeaves() {
        val activity = launchApp()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        // answer opens the adult manga, waits for the shown-dialog count to grow, and presses the
        // given button on the newest dialog.
        fun answer(button: Int) {
            val shown = ShadowDialog.getShownDialogs().size
            activity.openDetail(1, CRIMSON)
            waitFor { ShadowDialog.getShownDialogs().size > shown }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        }
        // Declining the prompt leaves the detail screen for explore.
        answer(DialogInterface.BUTTON_NEGATIVE)
        waitFor { nav.currentDestination?.id == R.id.explore }
        answer(DialogInterface.BUTTON_POSITIVE)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Confirming stores is_adult as true, and after that the manga opens without a new dialog.
        waitFor { prefs.getBoolean("is_adult", false) }
        val shown = ShadowDialog.getShownDialogs().size
        val info = activity.openDetail(1, CRIMSON).child<InfoFragment>().view!!
        waitFor { info.text(R.id.title) == "Crimson River" }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun storedMangaShowsAsStoredFavoriteTogglesAndRefreshKeepsIt() {
        // The manga is stored under another title first, so the title shown at first comes from
        // the database and the refresh later replaces it with the site's.
        storeManga(db, "Stored title", SILENT)
        val activity = launchApp()
        val infoFragment = activity.openDetail(1, SILENT).child<InfoFragment>()
        val info = infoFragment.view!!
        waitFor { info.text(R.id.title) == "Stored title" }
        info.findViewById<View>(R.id.favorite).performClick()
        waitFor { stored(SILENT)!!.favorite == 1 }
        // the pager shows the menu of its current page only, once it has laid its pages out
        waitFor { infoFragment.isMenuVisible }
        shadowOf(activity).clickMenuItem(R.id.refresh)
        // The snackbar follows the refresh's status and stays 1.5 s; the title follows the database's row.
        waitFor { info.withText("Updated") != null }
        waitFor { info.text(R.id.title) == "Silent Blade" }
        // Refresh rewrites the title but keeps favorite 1, and keeps the two chapters without
        // duplicating them.
        assertEquals(1, stored(SILENT)!!.favorite)
        assertEquals(2, io { db.chapterDao().getByMangaId(stored(SILENT)!!.id) }.size)
        info.findViewById<View>(R.id.favorite).performClick()
        waitFor { stored(SILENT)!!.favorite == 0 }
    }

    @Test
    fun failedLoadWithNothingStoredShowsReload() {
        // Nothing listens on port 9 of the sites' host.
        val root = launchApp().openDetail(1, "https://bato.to:9/series/1").view!!
        val error = root.findViewById<View>(R.id.error_layout)
        waitFor { error.isShown }
        root.findViewById<View>(R.id.reload_button).performClick()
        // The reload tap shows loading and hides the error at once; the error comes back when the
        // second load fails, and no row is saved.
        assertTrue(root.findViewById<View>(R.id.loading_layout).isShown)
        assertFalse(error.isShown)
        waitFor { error.isShown }
        assertNull(stored("https://bato.to:9/series/1"))
    }

    /**
     * Reads a private map field by reflection and returns its entry count, for the LiveData
     * observer and MediatorLiveData source tables.
     */
    private fun size(owner: Any, field: String, of: Class<*>) =
        (of.getDeclaredField(field).apply { isAccessible = true }.get(owner) as SafeIterableMap<*, *>).size()

    private fun LiveData<*>.observers() = size(this, "mObservers", LiveData::class.java)

    @Test
    fun screensShownAgainFromTheBackStackKeepOneObserverEachAndOneChaptersQuery() {
        val activity = launchApp()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        waitFor { activity.screen()?.view != null }
        val explore = activity.screen()!!
        // Each screen gets its view before the next: the fragment manager skips a screen replaced in the same step.
        fun go(screen: Int) {
            val shown = activity.screen()
            nav.navigate(screen)
            // The test waits for a different fragment with a view, not just a changed destination
            // id, before the next navigation.
            waitFor { activity.screen().let { it !== shown && it?.view != null } }
        }
        go(R.id.favorite)
        go(R.id.recent)
        val detail = activity.openDetail(1, SILENT)
        val info = detail.child<InfoFragment>().view!!
        waitFor { info.text(R.id.title) == "Silent Blade" }
        info.findViewById<View>(R.id.favorite).performClick()
        waitFor { stored(SILENT)?.favorite == 1 }
        go(R.id.local)
        fun back(screen: Int) {
            val shown = activity.screen()
            nav.popBackStack()
            // Returning to a screen builds a new view for it, so the wait needs both the
            // destination and a new fragment instance with a view.
            waitFor { nav.currentDestination?.id == screen && activity.screen().let { it !== shown && it?.view != null } }
        }
        back(R.id.detail)
        val chapters = detail.child<ChaptersFragment>()
        val model = ViewModelProviders.of(detail).get(DetailViewModel::class.java)
        // After the detail's views are destroyed and rebuilt, these counts must stay at 3, 2, 1
        // and 1; observers added again without the old ones being removed would raise them.
        assertEquals(listOf(3, 2, 1, 1), listOf(model.mutableManga, model.mutableStatus, model.mutableChapters,
            ViewModelProviders.of(chapters).get(ChaptersViewModel::class.java).mutableMode).map { it.observers() })
        // The chapters MediatorLiveData holds one source, so the rebuilt screen did not add a
        // second chapters query.
        assertEquals(1, size(model.mutableChapters, "mSources", MediatorLiveData::class.java))
        back(R.id.recent)
        // The recent and favorite models belong to the activity and outlive their screens, yet
        // each keeps exactly one observer after its screen returns.
        assertEquals(1, ViewModelProviders.of(activity).get(RecentViewModel::class.java).recentManga.observers())
        back(R.id.favorite)
        assertEquals(1, ViewModelProviders.of(activity).get(FavoriteViewModel::class.java).mutableMangaList.observers())
        back(R.id.explore)
        val exploreModel = ViewModelProviders.of(explore).get(ExploreViewModel::class.java)
        // The explore screen's model keeps one observer on each of its three LiveData after the
        // whole back stack is popped.
        assertEquals(listOf(1, 1, 1), listOf(exploreModel.mutableMangaList, exploreModel.mutableException,
            exploreModel.mutableMangaSource).map { it.observers() })
    }
}
