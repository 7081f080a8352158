/*
 * Exercises the download service under Robolectric. Chapters are stored with chosen offline values
 * and queued through intents that carry a task and, optionally, chapter ids. The tests then poll
 * the chapters' offline values, page rows, files, log lines and notifications until the queue
 * settles. Some tests create the service without a start intent and, through reflection, swap its
 * private OkHttp client for one with an added interceptor; the interceptor can rewrite a page
 * request, or block it on a latch to hold a worker on one chapter while further commands arrive.
 * Log lines under the "MangaReader" tag count how often a chapter was downloaded and how many
 * workers were created.
 */
package ua.calsalor.mangaleaf.download

import android.app.Service
import android.content.Intent
import androidx.preference.PreferenceManager
import java.io.File
import java.util.concurrent.CountDownLatch
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ua.calsalor.mangaleaf.io
import ua.calsalor.mangaleaf.Sites
import ua.calsalor.mangaleaf.freshDatabase
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.service.DownloadService
import ua.calsalor.mangaleaf.service.DownloadService.State
import ua.calsalor.mangaleaf.service.DownloadService.Task
import ua.calsalor.mangaleaf.waitFor

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private lateinit var db: MangaDatabase
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Sites.start()
        db = freshDatabase()
    }

    /** The intent the chapters tab sends for [manga]'s chapters, or one with [task] alone. */
    private fun command(task: Task, manga: Manga? = null) = Intent(app, DownloadService::class.java).putExtra("task", task).apply {
        manga?.let { putExtra("chapters_array", it.chapters.map { c -> c.id }.toLongArray()).putExtra("manga_id", it.id) }
    }

    private fun start(intent: Intent) = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()

    private fun offline(manga: Manga) = io { manga.chapters.map { db.chapterDao().getById(it.id)!!.offline } }

    private fun pages(chapterId: Long) = io { db.chapterPageDao().selectByChapterId(chapterId) }

    /** A created service whose page downloads pass [interceptor] on their way to the stand-in sites. */
    private fun service(interceptor: Interceptor) = Robolectric.buildService(DownloadService::class.java).create().get().also {
        // The client is rebuilt from the existing one with newBuilder, so its other settings carry
        // over and only the interceptor is added. This must happen before the first onStartCommand
        // so that the downloads use it.
        val field = DownloadService::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }
        field.set(it, (field.get(it) as OkHttpClient).newBuilder().addInterceptor(interceptor).build())
    }

    /** Holds the page images of Silent Blade's chapter [n] until [gate] opens. */
    private fun hold(n: Int, gate: CountDownLatch) = Interceptor { chain ->
        if (chain.request().url().encodedPath().startsWith("/page/1/$n/")) gate.await()
        chain.proceed(chain.request())
    }

    /**
     * Counts exact log messages, so each attempt at the same chapter id, retries included, adds
     * one.
     */
    private fun downloads(chapterId: Long) = ShadowLog.getLogsForTag("MangaReader").count { it.msg == "Downloading item with id = $chapterId" }

    @Test
    fun addChaptersDownloadsPagesIntoTheFolderAndMarksThemDownloaded() {
        val manga = storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1001" to 0L)
        val service = start(command(Task.ADD_CHAPTERS, manga))
        // The offline list follows manga.chapters order; here the single chapter must reach 3
        // before its pages are read.
        waitFor { offline(manga) == listOf(3L) }
        val pages = pages(manga.chapters[0].id)
        // Five page rows are expected, each stored in a file named after its own row id in the
        // external files directory, and each with content.
        assertEquals(5, pages.size)
        pages.forEach {
            assertEquals(File(app.getExternalFilesDir(null), "${it.id}").path, it.file)
            assertTrue(File(it.file!!).length() > 0)
        }
        val shown = shadowOf(service).lastForegroundNotification
        // Read after the chapter has reached 3, the last foreground notification still has to show
        // the manga's title and the "1 left" it was posted with.
        assertEquals(listOf("Silent Blade", "1 left"), shown.texts())
        assertEquals("Stop", shown.actions[0].title)
        val stop = shadowOf(shown.actions[0].actionIntent).savedIntent
        assertEquals(DownloadService::class.java.name, stop.component!!.className)
        assertEquals(Task.STOP, stop.getSerializableExtra("task"))
        // State EMPTY is the point at which notification 55 should read "Download Finished" and
        // the service should have stopped itself.
        waitFor { service.mutableState.value == State.EMPTY }
        assertEquals("Download Finished", notification(55)!!.texts()[0])
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun chapterWhoseLinkFailsIsMarkedFailedAndRetriedOneLosesItsOldFiles() {
        // The first chapter's link fails. The second starts at 4 and already has a page row
        // pointing to the "old" file.
        val manga = storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1009" to 0L, "https://bato.to/chapter/1002" to 4L)
        val old = File(app.getExternalFilesDir(null), "old").apply { writeText("old") }
        io { db.chapterPageDao().insert(ChapterPage(chapterId = manga.chapters[1].id, file = old.path)) }
        start(command(Task.ADD_CHAPTERS, manga))
        // [4, 3] means the failing chapter ends at 4 with no pages, and the retried one ends at 3.
        waitFor { offline(manga) == listOf(4L, 3L) }
        assertEquals(0, pages(manga.chapters[0].id).size)
        // The retried chapter ends with three page files on disk, and the old file is deleted
        // rather than kept beside them.
        assertEquals(3, pages(manga.chapters[1].id).count { File(it.file!!).exists() })
        assertFalse(old.exists())
    }

    @Test
    fun togglePauseAndStopFollowTheQueue() {
        val manga = storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1002" to 1L)
        // A first TOGGLE_PAUSE with no chapters leaves the queue PAUSED, and the chapter stored at
        // 1 is not sent, so it stays at 1.
        val service = start(command(Task.TOGGLE_PAUSE))
        waitFor { service.mutableState.value == State.PAUSED }
        assertEquals(listOf(1L), offline(manga))
        // STOP while paused posts "Download stopped" under id 55 and stops the service, but the
        // state stays PAUSED.
        service.onStartCommand(command(Task.STOP), 0, 2)
        waitFor { notification(55)?.texts()?.get(0) == "Download stopped" }
        assertEquals(State.PAUSED, service.mutableState.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The notification's Stop, pressed again while paused, leaves no second consumer of the queue.
        service.onStartCommand(command(Task.STOP), 0, 3)
        // A bound screen keeps the same service running; its toolbar item resumes it.
        service.onStartCommand(command(Task.TOGGLE_PAUSE), 0, 4)
        // Reaching 3 with state EMPTY after the resume shows the chapter was downloaded exactly by
        // the resumed queue.
        waitFor { offline(manga) == listOf(3L) && service.mutableState.value == State.EMPTY }
    }

    @Test
    fun updatePreferencesFallsBackToPrimaryStorageAndSetsTheWorkers() {
        val manga = storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1002" to 0L)
        val service = start(command(Task.UPDATE_PREFERENCES))
        // commit writes synchronously, so the second UPDATE_PREFERENCES reads location "2" and
        // three threads.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("download_location", "2").putString("download_threads", "3").commit()
        service.onStartCommand(command(Task.UPDATE_PREFERENCES), 0, 2)
        // The toast reports that the chosen location is unavailable, and the pages still land
        // directly in getExternalFilesDir(null).
        assertEquals("External storage not found, primary storage is used", ShadowToast.getTextOfLatestToast())
        service.onStartCommand(command(Task.ADD_CHAPTERS, manga), 0, 3)
        waitFor { offline(manga) == listOf(3L) }
        assertTrue(pages(manga.chapters[0].id).all { File(it.file!!).parentFile == app.getExternalFilesDir(null) })
        // Three "Created coroutine with id" lines match the download_threads value of 3.
        waitFor { ShadowLog.getLogsForTag("MangaReader").count { it.msg.startsWith("Created coroutine with id") } == 3 }
    }

    @Test
    fun stickyRestartWithNoIntentKeepsTheQueuePaused() {
        val manga = storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1002" to 1L)
        val service = Robolectric.buildService(DownloadService::class.java).create().get()
        // The system restarts a killed sticky service with a null intent.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 1))
        // After a null-intent restart the queue goes to PAUSED, and the chapter stored at 1 is
        // left as it is.
        waitFor { service.mutableState.value == State.PAUSED }
        assertEquals(listOf(1L), offline(manga))
    }

    @Test
    fun pageTheServerRefusesFailsTheChapter() {
        val manga = storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1002" to 0L)
        // The second page's image is asked for at a path the server answers with 404.
        val service = service(Interceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url().toString().replace("/page/1/2/2.png", "/page/1/2/2")).build())
        })
        service.onStartCommand(command(Task.ADD_CHAPTERS, manga), 0, 1)
        // A single refused page is enough for the whole chapter to end at 4 while the queue still
        // drains to EMPTY.
        waitFor { offline(manga) == listOf(4L) && service.mutableState.value == State.EMPTY }
    }

    @Test
    fun failedChapterQueuedAgainWhileTheWorkersRunIsDownloadedAgain() {
        // Two workers: one held at chapter 1's pages, the other free.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_threads", "2").commit()
        // Chapter 1001 is the one held by the gate; chapter 1009's link fails.
        val manga = storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1001" to 0L, "https://bato.to/chapter/1009" to 0L)
        val failing = manga.chapters[1].id
        val gate = CountDownLatch(1)
        try {
            val service = service(hold(1, gate))
            service.onStartCommand(command(Task.ADD_CHAPTERS, manga), 0, 1)
            // [2, 4]: the held chapter sits at 2 while the other has already failed.
            waitFor { offline(manga) == listOf(2L, 4L) }
            // The failed chapter, queued again while the job runs, is downloaded again.
            service.onStartCommand(command(Task.ADD_CHAPTERS).putExtra("chapters_array", longArrayOf(failing)), 0, 2)
            // A second download attempt of the failing chapter is counted while the gate stays
            // closed, and it fails again, so the list is still [2, 4].
            waitFor { downloads(failing) == 2 && offline(manga) == listOf(2L, 4L) }
            gate.countDown()
            // Once the gate opens, the held chapter finishes at 3 and the queue empties.
            waitFor { offline(manga) == listOf(3L, 4L) && service.mutableState.value == State.EMPTY }
        } finally {
            // Opening the latch again in finally means a failed assertion never leaves a worker
            // blocked; counting down an open latch has no effect.
            gate.countDown()
        }
    }

    @Test
    fun resumedQueueSendsEachChapterOnceWhenMoreIsQueuedMeanwhile() {
        // The first two chapters start at 1 and the third at 0, so only the first two are sent
        // when the paused queue resumes.
        val manga = storeManga(db, "Silent Blade", SILENT, "https://bato.to/chapter/1001" to 1L, "https://bato.to/chapter/1002" to 1L,
            "https://bato.to/chapter/1009" to 0L)
        val gate = CountDownLatch(1)
        try {
            val service = service(hold(1, gate))
            service.onStartCommand(command(Task.TOGGLE_PAUSE), 0, 1)
            waitFor { service.mutableState.value == State.PAUSED }
            // Resuming sends the queue in turn; the one worker holds chapter 1 while chapter 2 waits to be sent.
            service.onStartCommand(command(Task.TOGGLE_PAUSE), 0, 2)
            // [2, 1, 0]: chapter 1 is held at 2, chapter 2 waits at 1, and chapter 3 has not been
            // queued yet.
            waitFor { offline(manga) == listOf(2L, 1L, 0L) }
            service.onStartCommand(command(Task.ADD_CHAPTERS).putExtra("chapters_array", longArrayOf(manga.chapters[2].id)), 0, 3)
            // Queuing chapter 3 while the queue is sending raises the notification's count to "3
            // left".
            waitFor { shadowOf(service).lastForegroundNotification?.texts() == listOf("Silent Blade", "3 left") }
            gate.countDown()
            waitFor { offline(manga) == listOf(3L, 3L, 4L) && service.mutableState.value == State.EMPTY }
            // Chapter 2 must have been downloaded once, although the new ADD_CHAPTERS arrived
            // while it was waiting to be sent.
            assertEquals(1, downloads(manga.chapters[1].id))
        } finally {
            gate.countDown()
        }
    }
}
