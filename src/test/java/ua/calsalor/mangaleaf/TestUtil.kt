package ua.calsalor.mangaleaf

import android.os.Looper
import java.time.Duration
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.calsalor.mangaleaf.model.db.MangaDatabase

/**
 * Runs the main looper until [condition] holds, while the app's background threads work. The
 * looper's clock keeps pace with the real one, so animations and timed messages run as on a device.
 */
fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("not reached within $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * Each test has a new application and data folder, but MangaDatabase and the view models' factory
 * keep theirs in static fields across tests: drop them, so the app works on those of this test.
 */
fun freshDatabase(): MangaDatabase {
    MangaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    return MangaDatabase.getInstance(RuntimeEnvironment.getApplication())
}

/** Room refuses queries on the main thread, where the tests run: runs [block] on a thread of its own. */
fun <T> io(block: () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching(block) }.apply { start(); join() }
    return result!!.getOrThrow()
}
