/*
 * Shows the app's preference screen and reacts to some preference clicks and value changes. The
 * billing view model is created once the view exists and decides whether the purchase entry is
 * shown. A click either opens the system app details screen or starts a purchase. While the
 * fragment is resumed it listens for theme, download location and download thread changes, and
 * either recreates the activity or tells DownloadService to reread its preferences.
 */
package ua.calsalor.mangaleaf.ui.fragment

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.billing.BillingViewModel
import ua.calsalor.mangaleaf.service.DownloadService
import ua.calsalor.mangaleaf.utils.Const.DownloadLocation.Companion.EXTERNAL_STORAGE
import ua.calsalor.mangaleaf.utils.Const.DownloadLocation.Companion.LOCAL_STORAGE

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onViewCreated; updatePurchaseButtonVisibility and the purchase click both rely
     * on it having been set.
     */
    private lateinit var billingViewModel: BillingViewModel

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.app_preferences, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)

        // hide purchase button if user is already subscribed
        updatePurchaseButtonVisibility()
    }

    /**
     * Visibility is worked out only here, once per created view, so a subscription made while the
     * screen stays open does not hide the entry until the view is created again.
     */
    private fun updatePurchaseButtonVisibility() {
        val button = preferenceManager.findPreference<Preference?>(getString(R.string.purchase_key))
        button?.isVisible = !billingViewModel.isSubscribed()
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while the fragment is resumed and removed in onPause, so
        // a value changed while the screen is paused is not acted on here.
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Both handled keys fall through to the superclass, whose result is returned either way.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            getString(R.string.clear_cached) -> {
                activity?.also { activity ->
                    val downloadsIntent = Intent().apply {
                        // Opens the system details screen for this app's own package, where the
                        // user can clear its storage; the app clears nothing itself.
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.fromParts("package", activity.packageName, null)
                    }
                    activity.startActivity(downloadsIntent)
                }
            }
            getString(R.string.purchase_key) -> {
                // requireActivity throws if the fragment is detached, unlike the activity?. call
                // in the branch above, which just does nothing.
                val activity = requireActivity()
                billingViewModel.makePurchase(activity)
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            getString(R.string.theme_key) -> {
                // Recreating the activity rebuilds it, so a new theme choice applies at once.
                activity?.recreate()
            }
            getString(R.string.download_location_key) -> {
                // The default is local storage.
                val location = sharedPreferences.getString(key, LOCAL_STORAGE.toString())
                if (location == EXTERNAL_STORAGE.toString()) {
                    // check external dir exists
                    val dirs = ContextCompat.getExternalFilesDirs(context!!, null)
                    // getExternalFilesDirs lists the primary external directory first and gives a
                    // null entry for storage that is not available. A null or missing entry at
                    // index 1 therefore means no second volume is usable; for example, a phone
                    // with no SD card may give a one-element array, and getOrNull(1) returns null.
                    if (dirs.getOrNull(1) == null) {
                        // This only warns. The value stays external and the service is still told to
                        // reload.
                        Toast.makeText(context!!, getString(R.string.external_location_not_found), Toast.LENGTH_LONG).show()
                    }
                }


                // The task extra tells DownloadService to reread its preferences.
                activity?.startService(Intent(activity, DownloadService::class.java).apply {
                    putExtra(DownloadService.TASK_KEY, DownloadService.Task.UPDATE_PREFERENCES)
                })
            }
            // A thread count change needs no check, only the same reload request as a location
            // change.
            getString(R.string.download_threads_key) -> {
                activity?.startService(Intent(activity, DownloadService::class.java).apply {
                    putExtra(DownloadService.TASK_KEY, DownloadService.Task.UPDATE_PREFERENCES)
                })
            }
        }
    }
}
