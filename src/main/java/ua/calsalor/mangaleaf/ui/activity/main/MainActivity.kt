/*
 * Hosts the app's navigation shell: it applies the saved theme, inflates the drawer layout and
 * ties the toolbar, drawer menu and action bar to one NavController. The theme and start tab come
 * from default SharedPreferences, and both are read before any destination is shown. On a fresh
 * launch it either jumps to the download screen, when the launching intent asks for it, or to the
 * preferred tab, replacing the explore start destination. Up navigation goes through the same
 * AppBarConfiguration, and back presses are passed to the local screen when it is showing.
 */
package ua.calsalor.mangaleaf.ui.activity.main

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager

import com.google.android.material.navigation.NavigationView

import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.ui.fragment.local.LocalFragment
import ua.calsalor.mangaleaf.ui.view.RateDialog

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var navController: NavController
    private lateinit var navHostFragment: NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
        // The theme has to be set before setContentView, because views inflated earlier keep the
        // attributes of the previous theme.
        applyTheme(sharedPreferences)
        setContentView(R.layout.activity_main)
        navHostFragment = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        navController = findNavController(R.id.nav_host_fragment)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)

        // The drawer menu's item ids become top-level destinations, so those screens show the
        // drawer icon instead of an up arrow; the fallback returns false, so a failed navigateUp
        // reports that it was not handled.
        appBarConfiguration = AppBarConfiguration.Builder(navView.menu)
            .setDrawerLayout(drawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()

        setSupportActionBar(toolbar)
        toolbar.setupWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        setupActionBarWithNavController(navController, appBarConfiguration)
        // ACTION_SENDTO with a mailto: Uri matches only mail apps; the resolveActivity check
        // avoids an ActivityNotFoundException when none is installed, and returning true marks the
        // click as handled.
        navView.menu.findItem(R.id.report).setOnMenuItemClickListener {
            val intent= Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mangaleaf.example"))
                putExtra(Intent.EXTRA_SUBJECT, "MangaLeaf Issue")
            }
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
            true
        }
        // After recreation the NavController restores its own back stack, so navigating again here
        // would push a duplicate destination.
        if (savedInstanceState == null) {
            // A missing intent, missing extras or missing key all count as false.
            val startUpInDownload = intent?.extras?.getBoolean(DOWNLOAD_STARTUP_KEY) ?: false
            if (startUpInDownload) {
                // popUpTo explore, inclusive, removes the start destination, so pressing back from
                // the download screen leaves the activity instead of returning to explore.
                navController.navigate(R.id.download, null, NavOptions.Builder()
                        .setPopUpTo(R.id.explore, true)
                        .build())
            } else {
                val startupDestination = getDefaultDestination(sharedPreferences)
                // Explore is already on screen as the start destination, so navigating to it would
                // stack a second copy.
                if (startupDestination != R.id.explore) {
                    navController.navigate(startupDestination, null, NavOptions.Builder()
                        .setPopUpTo(R.id.explore, true)
                        .build())
                }
            }
        }
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        // Index 0 is the first header view of the NavigationView, and it holds the version label.
        val versionTextView = navView.getHeaderView(0).findViewById<TextView>(R.id.version_text_view)
        versionTextView.text = getString(R.string.version_placeholder, version)
        RateDialog(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        // At a top-level destination this opens the drawer; otherwise it pops the back stack, and
        // super is only consulted when the NavController cannot go up.
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    /**
     * A missing key falls back to light, and a stored value that matches neither light nor dark
     * leaves the activity's declared theme unchanged.
     */
    private fun applyTheme(sharedPreferences: SharedPreferences) {
        val theme = sharedPreferences.getString(getString(R.string.theme_key), getString(R.string.light))
        when(theme) {
            getString(R.string.light) -> {
                setTheme(R.style.AppThemeLight)
            }
            getString(R.string.dark) -> {
                setTheme(R.style.AppThemeDark)
            }
        }
    }

    /**
     * Maps the stored tab string to a destination id; for example, a stored value equal to
     * R.string.recent yields R.id.recent, while a missing key or an unknown string yields
     * R.id.explore.
     */
    private fun getDefaultDestination(sharedPreferences: SharedPreferences): Int {
        val startupDestination = sharedPreferences.getString(getString(R.string.tab_key),
            getString(R.string.explore)
        )
        var startupDestinationId = R.id.explore
        when (startupDestination) {
            getString(R.string.explore) -> {
                startupDestinationId = R.id.explore
            }
            getString(R.string.favorites) -> {
                startupDestinationId = R.id.favorite
            }
            getString(R.string.recent) -> {
                startupDestinationId = R.id.recent
            }
            getString(R.string.local) -> {
                startupDestinationId = R.id.local
            }
        }
        return startupDestinationId
    }

    override fun onBackPressed() {
        // The local screen handles the back press itself
        val currentFragment = navHostFragment.childFragmentManager.fragments.getOrNull(0)
        if (currentFragment is LocalFragment) {
            currentFragment.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Boolean intent extra; a launching intent that sets it to true opens the download screen
         * on a fresh start.
         */
        const val DOWNLOAD_STARTUP_KEY = "open_download_screen"
    }

}
