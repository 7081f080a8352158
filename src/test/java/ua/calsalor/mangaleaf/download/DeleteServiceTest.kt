/*
 * Drives the delete service under Robolectric against a fresh database. Each test builds the
 * delete intent, starts the service with it, and then polls the database, the notification manager
 * or the service's shadow until the expected state appears, because the service does its work off
 * the test thread. One test holds an open write transaction so that the in-progress notification
 * and its Stop action can be read before any chapter is touched.
 */
package ua.calsalor.mangaleaf.download

import android.app.Service
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.calsalor.mangaleaf.io
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.service.DeleteService
import ua.calsalor.mangaleaf.waitFor

@RunWith(RobolectricTestRunner::class)
class DeleteServiceTest {
    private lateinit var db: MangaDatabase
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    /** The intent the chapters tab's Delete sends. */
    private fun delete(vararg ids: Long) = Intent(app, DeleteService::class.java)
        .putExtra("delete_chapters", ids).putExtra("task", DeleteService.Task.DELETE)

    /**
     * Runs create and then a single startCommand with flags 0 and start id 1, and returns the live
     * instance so a test can later call onStartCommand on it directly with higher start ids.
     */
    private fun start(intent: Intent) = Robolectric.buildService(DeleteService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun deleteRemovesThePageFilesAndResetsTheChapter() {
        val chapter = storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1001" to 3L).chapters[0]
        // Two files named "1" and "2" in the external files directory get real content, so that
        // their absence afterwards shows the service deleted them from disk.
        val files = (1..2).map { File(app.getExternalFilesDir(null), "$it").apply { writeText("page") } }
        io { db.chapterPageDao().insertAll(files.map { ChapterPage(chapterId = chapter.id, file = it.path) }) }
        start(delete(chapter.id))
        // Every page row of the chapter reaching a null file is taken as the pages being cleared.
        waitFor { io { db.chapterPageDao().selectByChapterId(chapter.id) }.all { it.file == null } }
        waitFor { notification(56)?.texts()?.get(0) == "Delete finished" }
        // Read only after "Delete finished" shows under notification 56, so the chapter row is
        // expected to have been written by then, with offline reset to 0.
        assertEquals(0L, io { db.chapterDao().getById(chapter.id) }!!.offline)
        assertTrue(files.none { it.exists() })
    }

    @Test
    fun notificationCountsWhatIsLeftAndItsStopStopsTheService() {
        val ids = storeManga(db, "Silent Blade", SILENT, *(1..3).map { "https://bato.to/chapter/100$it" to 3L }.toTypedArray())
            .chapters.map { it.id }.toLongArray()
        // Holding the database's writer keeps the workers at their first chapter.
        val writer = db.openHelper.writableDatabase
        writer.beginTransaction()
        try {
            // The service starts while the transaction is held, so its first foreground
            // notification reports all three ids, as "3 Left".
            val service = start(delete(*ids))
            waitFor { shadowOf(service).lastForegroundNotification != null }
            val shown = shadowOf(service).lastForegroundNotification
            assertEquals(listOf("Deleting chapters", "3 Left"), shown.texts())
            assertEquals("Stop", shown.actions[0].title)
            val stop = shadowOf(shown.actions[0].actionIntent).savedIntent
            assertEquals(DeleteService::class.java.name, stop.component!!.className)
            // Passing the Stop action's saved intent back with start id 2 acts as pressing it. The
            // service must stop itself while notification 56 still counts 3, since no chapter got
            // past the held writer.
            service.onStartCommand(stop, 0, 2)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertEquals("3 Left", notification(56)!!.texts()[1])
        } finally {
            // In finally, so that worker threads waiting on the writer are released even when an
            // assertion fails.
            writer.endTransaction()
        }
    }

    @Test
    fun stickyRestartWithNoIntentIsIgnored() {
        val service: Service = Robolectric.buildService(DeleteService::class.java).create().get()
        // The system restarts a killed sticky service with a null intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
    }
}
