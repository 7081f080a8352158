/*
 * Runs a foreground service that downloads queued manga chapters page by page into a chosen folder
 * and records each chapter's progress in the database. QueueManager watches the database for the
 * manga in the queue and for the first one's queued chapters. It sends their ids through a channel
 * read by the worker coroutines that startDownload creates, and each worker hands an id to
 * downloadItem. stopDownload cancels the workers and starts a drain loop, so pending ids can be
 * sent again later. Clients bind to observe mutableState, and commands arrive as intents carrying
 * a Task.
 */
package ua.calsalor.mangaleaf.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Okio
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.model.source.MangaSource
import ua.calsalor.mangaleaf.service.DownloadService.State.*
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity
import ua.calsalor.mangaleaf.utils.Const.DownloadLocation.Companion.EXTERNAL_STORAGE
import ua.calsalor.mangaleaf.utils.Const.DownloadLocation.Companion.LOCAL_STORAGE
import ua.calsalor.mangaleaf.utils.Utils

/**
 * A LifecycleService, so the LiveData observers registered in QueueManager are bound to this
 * service's lifecycle.
 */
class DownloadService : LifecycleService() {
    private val downloadBinder = DownloadBinder()
    private val okHttpClient = OkHttpClient()
    /**
     * Public so bound clients can observe it; it is posted from IO threads and set directly only
     * in onCreate.
     */
    val mutableState = MutableLiveData<State>()
    /**
     * Every coroutine of the service runs here on IO threads; onDestroy is the only place the
     * scope is cancelled.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Set in onCreate before QueueManager is built, since QueueManager's property initializers
     * query it.
     */
    private lateinit var database: MangaDatabase
    private lateinit var queueManager: QueueManager
    private var downloadJob: Job? = null
    private var consumeJob: Job? = null
    private lateinit var downloadFolder: File
    /**
     * Read only when createDownloadJob starts, so a changed preference applies to the next job.
     */
    private var threadsNumber: Int = 1

    companion object {
        const val TASK_KEY = "task"
        const val CHAPTERS_ARRAY_KEY = "chapters_array"
        const val MANGA_ID_KEY = "manga_id"

        /**
         * Shared by the foreground notification and every later one, so each new one replaces the
         * previous.
         */
        const val NOTIFICATION_ID = 55
    }

    enum class Task {
        ADD_CHAPTERS, TOGGLE_PAUSE, STOP, UPDATE_PREFERENCES
    }

    enum class State {
        PAUSED, DOWNLOADING, EMPTY
    }


    inner class QueueManager {
        /**
         * Created with no capacity, so each send suspends until a worker or the drain loop of
         * consumeQueue receives it.
         */
        val downloadChannel = Channel<Long>()
        private val queuedMangaList = database.mangaDao().subscribeOnMangaInQueueIds()
        private val queuedChapters = MediatorLiveData<List<Long>>()
        private var queuedChaptersSource: LiveData<List<Long>>? = null
        /**
         * Size of the latest chapter list, shown in the notification as "N left".
         */
        private var chaptersInQueue = 0
        private var currentManga: Manga? = null
        /**
         * -1 until a manga has been seen, so an empty manga list at startup does not call
         * stopDownload.
         */
        private var currentMangaId: Long = -1

        /**
         * Holds the ids sent to the channel, so that repeated LiveData emissions don't send a
         * chapter twice. consumeQueue takes out the ids it drains, and ADD_CHAPTERS those it
         * queues again. They and the senders each use it from an IO thread of their own.
         */
        val sentToChannelChapters: MutableSet<Long> = Collections.synchronizedSet(HashSet<Long>())

        init {
            queuedMangaList.observe(this@DownloadService, Observer { list ->
                list ?: return@Observer

                // Once the last manga has left the queue, the download is stopped and the state
                // becomes EMPTY.
                if (list.isEmpty()) {
                    if (currentMangaId != -1L)
                        stopDownload()
                    return@Observer
                }
                // Only the first manga in the queue supplies chapters. Later ones are picked up
                // once it leaves the queue, and the source of the one before is removed.
                list.firstOrNull()?.let {
                    currentMangaId = it
                    queuedChaptersSource?.let { old -> queuedChapters.removeSource(old) }
                    queuedChaptersSource = database.chapterDao().subscribeOnQueuedChapters(currentMangaId)
                    queuedChapters.addSource(queuedChaptersSource!!) {
                        queuedChapters.value = it
                    }
                }

            })
            // Each emission of the current manga's queued chapters lands here. While the job runs,
            // only ids not already in sentToChannelChapters are sent, so a re-emitted list of 5
            // ids with 3 still in flight sends 2. When no job runs, a non-empty list only marks
            // the state PAUSED.
            queuedChapters.observe(this@DownloadService, Observer { chaptersList ->
                chaptersList ?: return@Observer
                chaptersInQueue = chaptersList.size
                if (downloadJob?.isActive == true && chaptersList.isNotEmpty()) {
                    addNewChaptersToQueue(chaptersList)
                    showNotificationWithCurrentQueue(true)
                    return@Observer
                }
                if (chaptersList.isNotEmpty()) mutableState.postValue(PAUSED)
            })
        }

        /**
         * Each send waits for a receiver, so this coroutine stays suspended until the workers take
         * every id, or until the drain loop takes the rest after a stop.
         */
        fun fillChannel() = scope.launch {
            queuedChapters.value?.forEach {
                sentToChannelChapters.add(it)
                downloadChannel.send(it)
            }
        }

        /**
         * Takes ids that senders are still holding after the workers were cancelled, and removes
         * each from the set so it can be sent again. Loops until the channel is closed or this job
         * is cancelled.
         */
        fun consumeQueue() = scope.launch {
            var chapterId: Long? = downloadChannel.receiveOrNull()
            while (chapterId != null) {
                sentToChannelChapters.remove(chapterId)
                chapterId = downloadChannel.receiveOrNull()
            }
        }


        /**
         * The set's add returns false for an id already sent, which keeps a chapter from reaching
         * two workers.
         */
        private fun addNewChaptersToQueue(chaptersList: List<Long>) = scope.launch {

            chaptersList.forEach {
                if (sentToChannelChapters.add(it)) {
                    downloadChannel.send(it)
                }
            }

        }

        /**
         * Runs on IO because it may read the manga; the cached manga is reloaded only when the
         * current id has changed. With true the service is promoted to the foreground, otherwise
         * the notification is posted under the same id. Nothing is shown if no manga has that id.
         */
        fun showNotificationWithCurrentQueue(isServiceStart: Boolean) = scope.launch {
            if (currentManga == null || currentManga?.id != currentMangaId)
                currentManga = database.mangaDao().getById(currentMangaId)
            currentManga?.let {
                NotificationHelper(applicationContext).apply {
                    setTitle(it.title ?: "Unknown")
                    setSubtitle("$chaptersInQueue left")
                    setProgress(0, 0, true)
                    addServiceStopButton()
                    if (isServiceStart) {
                        startForeground(NOTIFICATION_ID, buildNotification())
                    } else {
                        buildAndDisplay()
                    }
                }
            }
        }

        /**
         * A list not yet emitted (null) counts as not empty, so stopDownload reports PAUSED then.
         */
        fun isQueueEmpty() = queuedMangaList.value?.isEmpty() == true
    }

    inner class DownloadBinder : Binder() {
        fun getService() = this@DownloadService
    }


    /**
     * Called from the main thread for TOGGLE_PAUSE and from IO coroutines for ADD_CHAPTERS; the
     * lock keeps two calls from both passing the active check and creating two jobs.
     */
    @Synchronized
    private fun startDownload() {
        // A running job needs nothing here; the chapter observer sends newly queued ids itself.
        if (downloadJob?.isActive == true) return
        mutableState.postValue(DOWNLOADING)
        downloadJob?.cancel()
        // Stops a drain loop, so it cannot take the ids fillChannel is about to send.
        consumeJob?.cancel()

        queueManager.fillChannel()
        queueManager.showNotificationWithCurrentQueue(true)
        // fillChannel was launched first, but its sends wait until these workers start receiving.
        downloadJob = createDownloadJob(queueManager.downloadChannel, scope)
    }

    /**
     * Reached for STOP, for TOGGLE_PAUSE while downloading, and when the manga queue empties;
     * whether any manga is still queued picks the state and title.
     */
    internal fun stopDownload() {
        if (queueManager.isQueueEmpty()) {
            mutableState.postValue(EMPTY)
            NotificationHelper(applicationContext).setTitle("Download Finished")
                .buildAndDisplay()
        } else {
            mutableState.postValue(PAUSED)
            NotificationHelper(applicationContext).setTitle("Download stopped")
                .buildAndDisplay()
        }
        downloadJob?.cancel()
        // A consumer left from an earlier stop would go on taking ids from the next job.
        consumeJob?.cancel()
        consumeJob = queueManager.consumeQueue()
        // Passing false keeps the notification just posted; stopSelf does not end the service
        // while clients are still bound.
        stopForeground(false)
        stopSelf()
    }

    // Workers are launched as children of the returned job, so cancelling it stops them all.
    @ObsoleteCoroutinesApi
    private fun createDownloadJob(
        channel: Channel<Long>, scope: CoroutineScope
    ) = scope.launch {
        Log.d("MangaReader", "Creating new download job")
        // The number of workers is fixed here; with threadsNumber 3, three coroutines share the
        // one channel.
        repeat(threadsNumber) {
            launch {
                val uuid = UUID.randomUUID()
                Log.d("MangaReader", "Created coroutine with id = $uuid")
                // receiveOrNull returns null only once the channel is closed; until then each
                // worker waits here or is cancelled with the job.
                var chapterId: Long? = channel.receiveOrNull()
                while (chapterId != null) {
                    Log.d("MangaReader", "Downloading item $chapterId by coroutine with uuid $uuid")
                    downloadItem(chapterId)
                    chapterId = channel.receiveOrNull()
                }
            }
        }
    }

    /**
     * Blocks on database and network calls, so it runs only on worker threads. The chapter's
     * offline field is set to 2 while it works, 3 once every page file is saved and 4 if any step
     * throws. A chapter already at 3 is skipped, and an unknown id does nothing.
     */
    internal fun downloadItem(chapterId: Long) {
        Log.d("MangaReader", "Downloading item with id = $chapterId")
        val chapter = database.chapterDao().getById(chapterId)

        chapter?.let {
            if (it.offline == 3L) return
            it.offline = 2
            database.chapterDao().update(it)


            try {

                // Files from an earlier pass are removed first, and a failed delete is ignored, so
                // it cannot fail the chapter.
                database.chapterPageDao().selectByChapterId(chapterId).forEach {
                    it.file?.let {
                        if (it.isNotEmpty())
                            try {
                                File(it).delete()
                            } catch (e: Exception) {
                            }
                    }
                }

                // Old rows go before the fetch, so after a failure only the rows inserted in this
                // pass remain.
                database.chapterPageDao().deleteAllByChapterId(chapter.id)
                val source = database.chapterDao().getSource(chapterId)
                val chapterFromSource = MangaSource.Builder.build(source).getChapter(chapter.detailLink)

                val pages = chapterFromSource.chapterPages

                pages.forEach { chapterPage ->
                    chapterPage.chapterId = chapterId
                }

                // insertAll returns the new row ids in the order of pages; they are copied back so
                // each file name and update uses the page's own id.
                val newPages = database.chapterPageDao().insertAll(pages)

                pages.forEachIndexed { index, chapterPage ->
                    chapterPage.id = newPages[index]
                }

                pages.forEach { page ->
                    val request = Request.Builder().url(page.image).get().build()
                    val response = okHttpClient.newCall(request).execute()
                    // Named by the page's row id, so two pages never share a file in one folder.
                    val file = File(downloadFolder, page.id.toString())
                    // Closed also when a page fails; an error status fails the chapter too.
                    response.use {
                        if (!response.isSuccessful) throw IOException("${page.image} answered ${response.code()}")
                        Okio.buffer(Okio.sink(file)).use { fileSink -> fileSink.writeAll(response.body()!!.source()) }
                    }
                    page.file = file.absolutePath
                    database.chapterPageDao().update(page)
                }
                it.offline = 3
            } catch (e: Exception) {
                e.printStackTrace()
                it.offline = 4
            }
            // One write of the final state, whether the pages succeeded or failed.
            database.chapterDao().update(it)
        }
    }

    /**
     * Wraps one NotificationCompat.Builder; its setters return this for chaining, and each build
     * uses what was set so far. Tapping the notification opens MainActivity with
     * DOWNLOAD_STARTUP_KEY set.
     */
    class NotificationHelper(private val context: Context) {

        private val builder = NotificationCompat.Builder(context, Utils.NOTIFICATION_CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_cloud_download_white_24dp)
            priority = NotificationCompat.PRIORITY_DEFAULT
            setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java).putExtra(
                        MainActivity.DOWNLOAD_STARTUP_KEY, true
                    ),
                    0
                )
            )
        }

        fun setProgress(max: Int, progress: Int, indeterminate: Boolean): NotificationHelper {
            builder.setProgress(max, progress, indeterminate)
            return this
        }

        fun setTitle(title: String): NotificationHelper {
            builder.setContentTitle(title)
            return this
        }

        fun setSubtitle(subtitle: String): NotificationHelper {
            builder.setContentText(subtitle)
            return this
        }

        /**
         * The button sends Task.STOP back to onStartCommand, which calls stopDownload.
         */
        fun addServiceStopButton(): NotificationHelper {
            builder.addAction(
                R.drawable.ic_pause_white_24dp, context.getString(R.string.stop), PendingIntent.getService(
                    context, 0, Intent(context, DownloadService::class.java).apply {
                        putExtra(TASK_KEY, Task.STOP)
                    }, 0
                )
            )
            return this
        }

        fun buildNotification(): Notification {
            return builder.build()
        }

        fun buildAndDisplay() {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
        }

    }

    /**
     * Both settings are stored as strings and parsed with toInt, so a non-numeric value throws.
     * The folder takes effect at the next saved page and the thread count at the next job.
     */
    private fun updatePreferences() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        val locationKey =
            preferences.getString(getString(R.string.download_location_key), LOCAL_STORAGE.toString())?.toInt()
                ?: LOCAL_STORAGE
        // LOCAL_STORAGE uses the primary external files dir. EXTERNAL_STORAGE uses the second one
        // (removable storage) and falls back to the first with a toast.
        when (locationKey) {
            LOCAL_STORAGE -> {
                downloadFolder = ContextCompat.getExternalFilesDirs(this, null).first()
            }
            EXTERNAL_STORAGE -> {
                val folders = ContextCompat.getExternalFilesDirs(this, null)
                val externalSDFolder: File? = folders.getOrNull(1)
                downloadFolder = externalSDFolder ?: folders.first().also {
                    Toast.makeText(
                        this,
                        getString(R.string.external_location_not_found),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        val threadNumString =
            preferences.getString(getString(R.string.download_threads_key), "1")
        // With "3" stored, the next job starts three workers; with nothing stored the default "1"
        // gives one.
        threadsNumber = threadNumString!!.toInt()
    }

    /**
     * The database must be set before QueueManager, whose initializers use it. updatePreferences
     * runs before any download, so downloadFolder is set by the time a page is saved.
     */
    override fun onCreate() {
        super.onCreate()
        database = MangaDatabase.getInstance(applicationContext)
        queueManager = QueueManager()
        updatePreferences()
        Utils.createNotificationChannel(applicationContext)
        // A direct set rather than a post, since onCreate runs on the main thread and the value
        // must be there at once.
        mutableState.value = EMPTY

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.d("MangaReader", "command ${intent?.getSerializableExtra(TASK_KEY)}")
        // A sticky restart brings no intent, and so no task; the queue's observer shows what is left.
        when (intent?.getSerializableExtra(TASK_KEY)) {
            Task.ADD_CHAPTERS -> {
                // The database work runs on IO. startDownload comes after the update; chapters
                // missing from the observer's current list are sent by the observer once their
                // rows change, because the job is then active.
                scope.launch {
                    intent.extras?.getLongArray(CHAPTERS_ARRAY_KEY)?.let {
                        // Queued again, so sent again: a chapter that failed or was deleted keeps its id
                        // in the set from its earlier pass.
                        queueManager.sentToChannelChapters.removeAll(it.asList())
                        val chapters = database.chapterDao().getByIds(*it)
                        val timestamp = System.currentTimeMillis()
                        chapters.forEach { chapter ->
                            chapter.offline = 1
                            // Every chapter in one command gets the same timestamp.
                            chapter.queued_timestamp = timestamp
                        }
                        database.chapterDao().update(chapters)
                    }
                    startDownload()
                }
            }
            Task.TOGGLE_PAUSE -> {
                // Reads the last value delivered on the main thread; in EMPTY there is nothing to
                // resume or stop.
                mutableState.value?.let {
                    when (it) {
                        PAUSED -> startDownload()
                        DOWNLOADING -> stopDownload()
                        EMPTY -> return@let
                    }
                }
            }
            Task.STOP -> stopDownload()
            Task.UPDATE_PREFERENCES -> {
                updatePreferences()
            }
        }
        // After the system kills the service, it is recreated with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // The workers and the consumer end with the service.
        scope.cancel()
    }

    /**
     * The binder's getService gives clients this instance, so they can observe mutableState.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return downloadBinder
    }

}
