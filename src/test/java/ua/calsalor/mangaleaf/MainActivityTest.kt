package ua.calsalor.mangaleaf

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity
import android.os.Looper
import androidx.navigation.findNavController
import com.google.android.material.navigation.NavigationView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherOpensExploreWithDrawer() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            shadowOf(Looper.getMainLooper()).idle()
            val activity = controller.get()
            assertEquals(R.id.explore, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
            val nav = activity.findViewById<NavigationView>(R.id.nav_view)
            assertEquals("Version 1.0", nav.getHeaderView(0).findViewById<TextView>(R.id.version_text_view).text.toString())
        }
    }
}
