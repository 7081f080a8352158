package ua.calsalor.mangaleaf

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ua.calsalor.mangaleaf.service.DownloadService
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Sites.start()
        freshDatabase()
    }

    /**
     * The default intent is the launcher intent from the manifest; waitFor { true } runs one 20 ms
     * idle of the main looper and returns.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { waitFor { true } }

    /**
     * Null when the nav controller has no current destination yet.
     */
    private fun MainActivity.destination() = findNavController(R.id.nav_host_fragment).currentDestination?.id

    @Test
    fun launcherOpensExploreWithDrawerVersionAndRatePrompt() {
        val activity = launch()
        assertEquals(R.id.explore, activity.destination())
        val nav = activity.findViewById<NavigationView>(R.id.nav_view)
        val titles = (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() }
        assertEquals(listOf("Explore", "Favorites", "Recent", "Local", "Downloads", "Settings", "Report"), titles)
        assertEquals("Version 1.0", nav.getHeaderView(0).findViewById<TextView>(R.id.version_text_view).text.toString())
        // On a first launch the "rate" preferences hold no answer, so the prompt shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun settingsChooseThemeAndStartTabAndNotificationOpensDownloads() {
        // commit() writes the preferences synchronously, so the activity launched next already
        // reads dark theme and the recent tab.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.theme_key), app.getString(R.string.dark))
            .putString(app.getString(R.string.tab_key), app.getString(R.string.recent))
            .commit()
        val activity = launch()
        assertEquals(R.id.recent, activity.destination())
        val selected = TypedValue().also { activity.theme.resolveAttribute(R.attr.selected_color, it, true) }
        // The dark theme resolves selected_color to the dark variant; a light theme would give a
        // different color here.
        assertEquals(app.getColor(R.color.selected_dark), selected.data)

        // the host's part: Robolectric hands a bound client the service's binder only when told to
        val service = Robolectric.buildService(DownloadService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), service.onBind(Intent()))
        // The open_download_screen extra sends the activity to the download destination instead of
        // the start tab.
        val fromNotification = Intent(app, MainActivity::class.java).putExtra("open_download_screen", true)
        assertEquals(R.id.download, launch(fromNotification).destination())
    }

    @Test
    fun answeredRatePromptIsNotShownAgain() {
        launch()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The test waits until the dialog has closed after the button press, so the answer is
        // recorded before the second launch.
        waitFor { !prompt.isShowing }
        launch()
        // The second launch shows no new dialog, so the latest dialog is still the first prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog())
    }

    @Test
    fun reportSendsMailOnlyWhenAMailAppExists() {
        val activity = launch()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val shadowApp = shadowOf(app)
        menu.performIdentifierAction(R.id.report, 0)
        // No activity resolves the mailto intent yet, so report starts nothing.
        assertNull(shadowApp.nextStartedActivity)

        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // Registering a handler for ACTION_SENDTO mailto makes report start that intent, with at
        // least one address in EXTRA_EMAIL.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail"; name = "Mail" }
        })
        menu.performIdentifierAction(R.id.report, 0)
        val sent = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertFalse(sent.getStringArrayExtra(Intent.EXTRA_EMAIL).isNullOrEmpty())
    }
}
