/*
 * Shared helpers for the download and explore tests. They store a manga with chapters in the
 * database, launch the main activity, find the current navigation screen and its child fragments,
 * search a view tree by text, and read a posted notification's title and text by id.
 */
package ua.calsalor.mangaleaf.download

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity
import ua.calsalor.mangaleaf.io
import ua.calsalor.mangaleaf.waitFor

const val SILENT = "https://bato.to/series/1"
const val CRIMSON = "https://bato.to/series/8"

/** Stores a Batoto manga with a chapter for each (link, offline state); its chapters come back with their ids. */
fun storeManga(db: MangaDatabase, title: String, link: String, vararg chapters: Pair<String, Long>) = io {
    val manga = Manga(title = title, detailLink = link, source = 1)
    // Ids come from the insert results, so tests can look the same rows up again later.
    manga.id = db.mangaDao().insert(manga)
    chapters.forEachIndexed { i, (chapterLink, offline) ->
        val chapter = Chapter(mangaId = manga.id, title = "Chapter ${i + 1}", detailLink = chapterLink, offline = offline)
        chapter.id = db.chapterDao().insert(chapter)
        manga.chapters.add(chapter)
    }
    manga
}

fun launchApp(downloads: Boolean = false): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("open_download_screen", downloads)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

/**
 * The nav host's primary navigation fragment is the current destination; it is null until
 * navigation has set one.
 */
fun MainActivity.screen(): Fragment? =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

/** Opens the detail destination with the arguments the app's screens give it. */
fun MainActivity.openDetail(source: Int, link: String): Fragment {
    findNavController(R.id.nav_host_fragment).navigate(R.id.detail, bundleOf("manga_source" to source, "details_link" to link))
    waitFor { screen()?.view != null }
    return screen()!!
}

/** The child fragment of type [T] once its view exists. */
inline fun <reified T : Fragment> Fragment.child(): T {
    // Waits because child fragments attach and create their views later on the main looper.
    waitFor { childFragmentManager.fragments.any { it is T && it.view != null } }
    return childFragmentManager.fragments.first { it is T } as T
}

/**
 * Depth-first, with the parent tested before its children and the children in index order; returns
 * the first match, or null if none matches.
 */
fun View.find(test: (View) -> Boolean): View? {
    if (test(this)) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(test)?.let { return it }
    return null
}

/**
 * isShown also requires every ancestor to be visible, so texts inside hidden layouts never match.
 */
fun View.withText(text: String) = find { it is TextView && it.isShown && it.text.toString() == text }

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun notification(id: Int): Notification? =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(id)

/**
 * Yields null entries where the extras lack a title or text.
 */
fun Notification.texts() = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { extras.getCharSequence(it)?.toString() }
