/*
 * Tests the Explore catalogue screen that the launcher activity opens first. It covers the grid
 * with and without ads, paging on scroll, search kept across a trip to detail, the filter and
 * source dialogs, and an error layout with reload. launch drives the activity lifecycle in stages
 * so a test can replace the view model's manga source after Explore is created but before its view
 * exists; two tests use this to supply MangaHereSource subclasses whose loadNext blocks or throws.
 * Expected titles are mostly taken from a source queried directly instead of fixed lists.
 */
package ua.calsalor.mangaleaf.explore

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mopub.common.MoPub
import com.mopub.nativeads.MoPubRecyclerAdapter
import java.io.IOException
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.Sites
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.model.preference.AdvertisePreferences
import ua.calsalor.mangaleaf.model.preference.SourcePreferences
import ua.calsalor.mangaleaf.model.source.MangaHereSource
import ua.calsalor.mangaleaf.model.source.MangaSource
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity
import ua.calsalor.mangaleaf.ui.fragment.explore.ExploreFragment
import ua.calsalor.mangaleaf.ui.fragment.explore.ExploreRecyclerAdapter
import ua.calsalor.mangaleaf.ui.fragment.explore.ExploreViewModel
import ua.calsalor.mangaleaf.waitFor

@RunWith(RobolectricTestRunner::class)
class ExploreFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Sites.start()
        freshDatabase()
    }

    /** Launches the launcher activity; [beforeView] runs once Explore is created, before its view. */
    private fun launch(ads: Boolean, beforeView: (ExploreFragment) -> Unit = {}): ActivityController<MainActivity> {
        AdvertisePreferences(app).isAdsEnabled = ads
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Only create runs first, and idling the main looper lets the nav host add Explore.
        // beforeView then runs before start, so a replaced source is already set when the view
        // first loads.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        shadowOf(Looper.getMainLooper()).idle()
        beforeView(explore(controller))
        return controller.start().postCreate(null).resume().visible()
    }

    /**
     * Takes the nav host's first child, which on launch is expected to be Explore.
     */
    private fun explore(c: ActivityController<MainActivity>) = c.get().supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0] as ExploreFragment

    private fun <T : View> view(c: ActivityController<MainActivity>, id: Int) = explore(c).view!!.findViewById<T>(id)!!

    /**
     * itemCount counts every adapter item, while titles reads only the children currently
     * attached.
     */
    private fun RecyclerView.count() = adapter!!.itemCount

    private fun RecyclerView.titles() =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.title)!!.text.toString() }

    private fun menu(c: ActivityController<MainActivity>) = c.get().findViewById<Toolbar>(R.id.toolbar)!!.menu

    private fun openDialog(c: ActivityController<MainActivity>, item: Int): AlertDialog {
        // performIdentifierAction runs the item's handler, which shows a dialog; ShadowDialog
        // returns the latest one shown.
        menu(c).performIdentifierAction(item, 0)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.tags() = findViewById<LinearLayout>(R.id.tags_container)!!.let { box ->
        (0 until box.childCount).map { box.getChildAt(it) as CheckBox }
    }

    @Test
    fun launcherShowsCatalogueGridWithAdsAndLoadsPagesOnScroll() {
        launch(ads = true).use { c ->
            val recycler = view<RecyclerView>(c, R.id.recycler)
            // With ads enabled, the recycler holds MoPub's wrapping adapter, laid out in three
            // columns.
            assertTrue(recycler.adapter is MoPubRecyclerAdapter)
            assertEquals(3, (recycler.layoutManager as GridLayoutManager).spanCount)
            waitFor { recycler.count() >= 12 }
            assertEquals("Hidden Blade", recycler.titles()[0])
            // Each pass scrolls to the last item and waits for the count to grow, so the loop ends
            // once at least 32 items are loaded.
            while (recycler.count() < 32) {
                val shown = recycler.count()
                recycler.scrollToPosition(shown - 1)
                waitFor { recycler.count() > shown }
            }
            recycler.scrollToPosition(0)
            waitFor { recycler.titles().firstOrNull() == "Hidden Blade" }
            // Tapping the first cell opens detail with source 1 and that manga's link.
            recycler.getChildAt(0).performClick()
            val nav = c.get().findNavController(R.id.nav_host_fragment)
            assertEquals(R.id.detail, nav.currentDestination?.id)
            val args = nav.currentBackStackEntry!!.arguments!!
            assertEquals(1, args.getInt("manga_source"))
            assertEquals("https://bato.to/series/9", args.getString("details_link"))
        }
    }

    @Test
    fun searchShowsMatchesKeptOnReturnOrNoDataAndCollapsingReturnsToBrowsing() {
        launch(ads = false).use { c ->
            val recycler = view<RecyclerView>(c, R.id.recycler)
            waitFor { recycler.count() == 12 }
            val search = { menu(c).findItem(R.id.search) }
            search().expandActionView()
            (search().actionView as SearchView).setQuery("garden", true)
            // The query gives 8 matches, each title ending in " Garden".
            waitFor { recycler.count() == 8 }
            assertTrue(recycler.titles().all { it.endsWith(" Garden") })
            recycler.getChildAt(0).performClick()
            // After opening a match and going back, the search must still be expanded with
            // "garden" and show the same 8 results.
            c.get().onBackPressed()
            waitFor { search().isActionViewExpanded }
            val searchView = search().actionView as SearchView
            assertEquals("garden", searchView.query.toString())
            // Looked up again because the screen's views may be recreated after returning from
            // detail.
            val list = view<RecyclerView>(c, R.id.recycler)
            waitFor { list.count() == 8 }
            searchView.setQuery("nothing", true)
            waitFor { view<View>(c, R.id.no_data_layout).isShown }
            assertEquals("Nothing found", view<TextView>(c, R.id.no_data_text).text)
            // Collapsing restores the browse list of 12 starting with Hidden Blade and hides the
            // no-data layout.
            search().collapseActionView()
            waitFor { list.count() == 12 }
            assertEquals("Hidden Blade", list.titles()[0])
            assertEquals(View.GONE, view<View>(c, R.id.no_data_layout).visibility)
        }
    }

    @Test
    fun searchWhileThePageLoadsShowsOnlyTheMatches() {
        val loading = CountDownLatch(1)
        val source = object : MangaHereSource() {
            // Search loads go through; a browse load returns one "Old page" item, but only after
            // the latch opens.
            override fun loadNext(): List<Manga> =
                if (browseState == MangaSource.BrowseState.SEARCH) super.loadNext()
                else listOf(Manga(title = "Old page")).also { loading.await() }
        }
        // Expected titles come from a plain MangaHereSource put in search state with the same
        // query.
        val expected = MangaHereSource().apply { searchQuery = "garden"; browseState = MangaSource.BrowseState.SEARCH }
            .loadNext().map { it.title }
        launch(ads = false) {
            ViewModelProviders.of(it).get(ExploreViewModel::class.java).mutableMangaSource.value = source
        }.use { c ->
            val search = menu(c).findItem(R.id.search)
            search.expandActionView()
            (search.actionView as SearchView).setQuery("garden", true)
            // Opening the latch only after the query is submitted makes the browse result arrive
            // late; dataList must then hold only the search titles, with no "Old page".
            loading.countDown()
            val recycler = view<RecyclerView>(c, R.id.recycler)
            waitFor { recycler.count() == expected.size }
            assertEquals(expected, (recycler.adapter as ExploreRecyclerAdapter).dataList!!.map { (it as Manga).title })
        }
    }

    @Test
    fun leavingBeforeTheAdSdkIsReadyIsQuiet() {
        AdvertisePreferences(app).isAdsEnabled = true
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).create().start()
        assertTrue(explore(c).view != null)
        c.stop().destroy()
        // Waits for MoPub to finish initialising after the activity is destroyed, then idles the
        // main looper so pending callbacks run; the test passes if none of them throws.
        waitFor { MoPub.isSdkInitialized() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun filtersApplyOrderAndTagsAndSourceChangeResetsThem() {
        launch(ads = false).use { c ->
            val recycler = view<RecyclerView>(c, R.id.recycler)
            waitFor { recycler.count() == 12 }
            var dialog = openDialog(c, R.id.filters)
            var tags = dialog.tags()
            // Checking tags 1 and 2 and then unchecking 2 leaves only tag 1, and the radio group
            // is set to order 1.
            tags[1].isChecked = true
            tags[2].isChecked = true
            assertTrue(tags[1].isChecked)
            tags[2].isChecked = false
            dialog.findViewById<RadioGroup>(R.id.radio_group)!!.check(1)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // A source from MangaSource.Builder.build(1) with order 1 and tag list [1] gives the
            // titles the filtered grid must show.
            val expected = MangaSource.Builder.build(1).apply {
                orderIndex = 1
                tagsIndexes = arrayListOf(1)
            }.loadNext().map { it.title }
            waitFor { recycler.count() == 6 }
            assertEquals(expected, recycler.titles())

            dialog = openDialog(c, R.id.source)
            val sources = dialog.findViewById<RadioGroup>(R.id.radio_group)!!
            assertEquals(listOf("Batoto", "MangaHere", "MangaReader", "MangaPark", "Fanfox"),
                (0 until 5).map { (sources.getChildAt(it) as RadioButton).text.toString() })
            // check takes a view id; after confirming, the test expects source id 4 to be stored
            // and a fresh page of 12 loaded.
            sources.check(4)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { recycler.count() == 12 }
            assertEquals(4, SourcePreferences(app).sourceId)

            dialog = openDialog(c, R.id.filters)
            // After the source change, the filters reset: order 0, 50 tags, none checked.
            assertEquals(0, dialog.findViewById<RadioGroup>(R.id.radio_group)!!.checkedRadioButtonId)
            tags = dialog.tags()
            assertEquals(50, tags.size)
            assertTrue(tags.none { it.isChecked })
            tags[2].isChecked = true
            tags[3].isChecked = true
            // Only index 3 is expected to be checked, so checking a tag in this dialog clears the
            // one checked before.
            assertEquals(listOf(3), tags.indices.filter { tags[it].isChecked })
        }
    }

    @Test
    fun failedLoadShowsReloadButtonThatLoadsAgain() {
        var offline = true
        val source = object : MangaHereSource() {
            override fun loadNext(): List<Manga> = if (offline) throw IOException("offline") else super.loadNext()
        }
        launch(ads = false) {
            ViewModelProviders.of(it).get(ExploreViewModel::class.java).mutableMangaSource.value = source
        }.use { c ->
            val recycler = view<RecyclerView>(c, R.id.recycler)
            val error = view<View>(c, R.id.error_layout)
            // The error layout shows while loadNext throws. After the flag flips, reload must load
            // 12 items and hide it, with the plain adapter because ads are off.
            waitFor { error.isShown }
            offline = false
            view<View>(c, R.id.reload_button).performClick()
            waitFor { recycler.count() == 12 }
            assertEquals(View.GONE, error.visibility)
            assertTrue(recycler.adapter is ExploreRecyclerAdapter)
        }
    }
}
