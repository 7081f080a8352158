/*
 * Checks the main activity's downloads screen against a download service that Robolectric returns
 * when the screen binds. setUp registers that service's binder, so the screen talks to the same
 * instance the tests drive by calling onStartCommand. The tests cover the queued and downloaded
 * lists with their empty texts, the tap into detail, binding across pause, resume and stop, and
 * the toolbar item's play and pause icons as the service changes state.
 */
package ua.calsalor.mangaleaf.download

import android.content.ComponentName
import android.content.Intent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.Sites
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.service.DownloadService
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity
import ua.calsalor.mangaleaf.waitFor

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    private lateinit var db: MangaDatabase
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: DownloadService

    @Before
    fun setUp() {
        Sites.start()
        db = freshDatabase()
        // The system's part: the screen binds the service, which then runs.
        val bind = Intent(app, DownloadService::class.java)
        service = Robolectric.buildService(DownloadService::class.java, bind).create().get()
        // Without this registration, Robolectric's bindService has no binder to hand the screen's
        // connection for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), service.onBind(bind))
    }

    /**
     * The view of the current navigation screen; throws when no screen or no view exists yet.
     */
    private fun MainActivity.root() = screen()!!.view!!

    private fun MainActivity.action(): MenuItem = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action)

    /**
     * Compares the resource id the drawable was created from, read through its shadow, since two
     * drawables cannot be compared directly.
     */
    private fun MenuItem.shows(icon: Int) = isVisible && shadowOf(this.icon).createdFromResId == icon

    @Test
    fun downloadsListQueuedAndDownloadedMangaAndTapOpensDetail() {
        val activity = launchApp(downloads = true)
        // Both empty texts show before anything is stored; the manga stored afterwards must then
        // appear without relaunching.
        waitFor { activity.root().withText("No manga in the queue") != null && activity.root().withText("No downloaded manga") != null }
        storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1001" to 3L)
        storeManga(db, "Crimson River", CRIMSON, "https://bato.to/chapter/8001" to 1L)
        val root = activity.root()
        waitFor { root.withText("Silent Blade") != null && root.withText("Crimson River") != null }
        assertEquals(View.GONE, root.findViewById<View>(R.id.queue_manga_empty_text).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.offline_manga_empty_text).visibility)
        (root.withText("Silent Blade")!!.parent as View).performClick()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        waitFor { nav.currentDestination?.id == R.id.detail }
        assertEquals(SILENT, nav.currentBackStackEntry!!.arguments!!.getString("details_link"))
        // Detail gets the series link and source 1, the source storeManga writes.
        assertEquals(1, nav.currentBackStackEntry!!.arguments!!.getInt("manga_source"))
    }

    @Test
    fun screenCoveredAndUncoveredStaysBoundUntilItStops() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("open_download_screen", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        waitFor { controller.get().screen()?.view != null }
        val screen = controller.get().screen()!!
        // Counts connections that are the screen fragment itself, so the screen is its own
        // ServiceConnection.
        val bound = { shadowOf(app).boundServiceConnections.count { it === screen } }
        // Pausing and resuming the activity keeps exactly one binding; only stop releases it.
        controller.pause().resume().pause()
        assertEquals(1, bound())
        controller.stop()
        assertEquals(0, bound())
    }

    @Test
    fun toolbarItemPausesAndResumesFollowingTheService() {
        storeManga(db, "Crimson River", CRIMSON, "https://bato.to/chapter/8001" to 1L)
        val activity = launchApp(downloads = true)
        waitFor { activity.action().shows(R.drawable.ic_play_arrow_white_24dp) }
        // Clearing the list lets nextStartedService return just the intent the next click sends.
        // That intent is then handed to the bound service by hand.
        shadowOf(app).clearStartedServices()
        // Holding the database's writer keeps the worker at the chapter's first update.
        val writer = db.openHelper.writableDatabase
        writer.beginTransaction()
        try {
            shadowOf(activity).clickMenuItem(R.id.action)
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
            waitFor { activity.action().shows(R.drawable.ic_pause_white_24dp) }
            // The item shows pause as the job starts; its worker takes the chapter on a thread of its own.
            waitFor { Thread.getAllStackTraces().values.any { trace -> trace.any { it.methodName.startsWith("downloadItem") } } }
            shadowOf(activity).clickMenuItem(R.id.action)
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
            waitFor { activity.action().shows(R.drawable.ic_play_arrow_white_24dp) }
        } finally {
            writer.endTransaction()
        }
        val root = activity.root()
        // After the writer is released, the queue list is empty, Crimson River is listed, and the
        // toolbar item is hidden.
        waitFor { root.withText("No manga in the queue") != null && root.withText("Crimson River") != null }
        assertFalse(activity.action().isVisible)
    }
}
