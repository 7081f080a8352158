/*
 * Robolectric tests open the settings screen in the main activity and check that its preferences
 * are visible. They also check that writing shared preferences starts the download service, shows
 * a warning or recreates the activity, and that the purchase entry follows what the billing client
 * reports as owned. openSettings builds a new activity on each call, navigates to the settings
 * destination, and takes the SettingsFragment from the nav host's child fragments.
 */
package ua.calsalor.mangaleaf.settings

import android.provider.Settings
import androidx.navigation.findNavController
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.Sites
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.model.preference.AdvertisePreferences
import ua.calsalor.mangaleaf.service.DownloadService
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity
import ua.calsalor.mangaleaf.ui.fragment.SettingsFragment
import ua.calsalor.mangaleaf.waitFor

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reassigned on each openSettings call; the purchase test opens settings twice, and the second
     * call replaces the first.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        Sites.start()
        freshDatabase()
    }

    private fun openSettings(): SettingsFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findNavController(R.id.nav_host_fragment).navigate(R.id.settings)
        waitFor { true }
        // primaryNavigationFragment is the nav host; single() fails if the host holds more or
        // fewer than one fragment.
        return controller.get().supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.fragments.single() as SettingsFragment
    }

    private fun SettingsFragment.item(key: Int) = findPreference<Preference>(getString(key))!!

    @Test
    fun preferencesShowAndReachTheServiceAndTheSystem() {
        val settings = openSettings()
        val keys = listOf(R.string.theme_key, R.string.tab_key, R.string.download_location_key,
            R.string.download_threads_key, R.string.clear_cached, R.string.purchase_key)
        assertTrue(keys.all { settings.item(it).isVisible })

        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes synchronously, so the settings screen's reaction has happened before the
        // started service is read.
        preferences.edit().putString(app.getString(R.string.download_threads_key), "3").commit()
        // nextStartedService takes the intent off the queue, so the later check sees only the next
        // start.
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        assertEquals(DownloadService.Task.UPDATE_PREFERENCES, started.getSerializableExtra("task"))

        // no second storage here: the external location warns, and the service is told all the same
        preferences.edit().putString(app.getString(R.string.download_location_key), "2").commit()
        assertEquals(app.getString(R.string.external_location_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals(DownloadService.Task.UPDATE_PREFERENCES, shadowOf(app).nextStartedService.getSerializableExtra("task"))

        settings.item(R.string.clear_cached).performClick()
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        // The data URI names the package in its scheme-specific part.
        assertEquals(app.packageName, details.data!!.schemeSpecificPart)

        val before = controller.get()
        preferences.edit().putString(app.getString(R.string.theme_key), app.getString(R.string.dark)).commit()
        // A theme change recreates the activity, so the controller then hands back a different
        // instance.
        waitFor { controller.get() !== before }
        assertNotSame(before, controller.get())
    }

    @Test
    fun purchaseAnswersUnpaidUnlessTheStoreSaysPaid() {
        val settings = openSettings()
        val purchase = settings.item(R.string.purchase_key)
        // With nothing owned, a purchase click leaves the entry visible and ads on.
        purchase.performClick()
        waitFor { true }
        assertTrue(purchase.isVisible)
        assertTrue(AdvertisePreferences(app).isAdsEnabled)

        // test code alone sets the billing stand-in to paid
        @Suppress("UNCHECKED_CAST")
        val owned = BillingClient::class.java.getDeclaredField("ownedPurchases")
            .apply { isAccessible = true }.get(null) as MutableList<Purchase>
        // A subscription purchase for remove_ads is what the code treats as paid: settings opened
        // afterwards hide the entry and turn ads off.
        owned.add(Purchase("remove_ads", BillingClient.SkuType.SUBS))
        try {
            assertFalse(openSettings().item(R.string.purchase_key).isVisible)
            assertFalse(AdvertisePreferences(app).isAdsEnabled)
        } finally {
            // The list is static, since get(null) reads it, so it is cleared here to keep the
            // purchase out of later tests.
            owned.clear()
        }
    }
}
