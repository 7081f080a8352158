package ua.calsalor.mangaleaf

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.calsalor.mangaleaf.model.db.MangaDatabase

/** Runs the main looper until [condition] holds, while the app's background threads work. */
fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("not reached within $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * Each test has a new data folder, but MangaDatabase keeps its instance in a static field across
 * tests: drop it, so the app opens the database of this test.
 */
fun freshDatabase(): MangaDatabase {
    MangaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return MangaDatabase.getInstance(RuntimeEnvironment.getApplication())
}
