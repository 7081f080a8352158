/*
 * Deletes downloaded chapter pages from a foreground service. A DELETE start command adds each new
 * chapter id to a shared set, queues it on an unbounded channel and then makes sure a delete job
 * is running. That job runs two workers. Each worker takes ids from the channel, clears the
 * chapter's offline status, deletes the page files, nulls their paths in the database, drops the
 * id from the set and refreshes the notification. The set's size drives the notification text, and
 * an empty set switches the notification to its finished form and leaves foreground. A STOP
 * command cancels the job and stops the service.
 */
package ua.calsalor.mangaleaf.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import java.io.File
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.ui.activity.main.MainActivity
import ua.calsalor.mangaleaf.utils.Utils

class DeleteService : LifecycleService() {

    private val scope = CoroutineScope(Dispatchers.IO)
    private lateinit var database: MangaDatabase

    // Start commands and both workers use it, each on its own IO thread.
    private val chaptersToRemove = Collections.synchronizedSet(HashSet<Long>())
    /**
     * Unlimited capacity, so send in a start command never suspends while it waits for the
     * workers.
     */
    private val deleteChannel = Channel<Long>(Channel.UNLIMITED)

    /**
     * startDelete reads this to avoid launching a second pair of workers while one is active.
     */
    private var deleteJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        database = MangaDatabase.getInstance(applicationContext)
        Utils.createNotificationChannel(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A sticky restart brings no intent, and so no task.
        val task = intent?.getSerializableExtra(TASK_KEY)
        if (task == Task.DELETE) {
            scope.launch {
                // add returns false for an id that is already pending. For example, the array [3,
                // 3, 4] queues 3 and 4 once each, and a later [4] sent while 4 is still pending
                // queues nothing.
                intent.extras?.getLongArray(CHAPTERS_TO_DELETE_ARRAY_KEY)?.forEach { chapterId ->
                    if (chaptersToRemove.add(chapterId)) {
                        deleteChannel.send(chapterId)
                    }
                }

                // This is called even when nothing new was queued, so an active job just gets a
                // refreshed count.
                startDelete()
            }
        } else if (task == Task.STOP) {
            stopDelete()
        }

        // The system may restart the service after killing it.
        return START_STICKY
    }

    // Start commands call this from their own IO coroutines, so the check and the new job go together.
    @Synchronized
    private fun startDelete() {
        if (deleteJob?.isActive == true) {
            updateNotification()
            return
        }

        // Foreground before the workers start, so the one that empties the set takes it out again.
        startForeground(NOTIFICATION_ID, createNotification())
        deleteJob = createDeleteJob()
    }

    private fun stopDelete() {
        // The workers were launched inside this job, so cancelling it cancels both.
        // stopForeground(false) leaves the last notification visible.
        deleteJob?.cancel()

        updateNotification()
        stopForeground(false)
        stopSelf()
    }

    @ObsoleteCoroutinesApi
    private fun createDeleteJob(): Job {
        return scope.launch {
            Log.d("MangaReader", "Creating new delete job")
            // Number of workers taking chapter ids from the channel concurrently.
            val count = 2

            val deletingJobs = ArrayList<Job>()
            for (i in 0 until count) {
                deletingJobs.add(launch {
                    val id = UUID.randomUUID()
                    Log.d("MangaReader", "Created coroutine for deleting with id = $id")

                    // receiveOrNull returns null only once the channel is closed. Until then, an
                    // idle worker suspends here waiting for ids.
                    while (true) {
                        val chapterId = deleteChannel.receiveOrNull()
                        chapterId ?: break

                        database.chapterDao().resetOfflineStatus(chapterId)
                        // Every page's path is cleared, including pages whose file failed to
                        // delete, and all pages are written back with one updateAll.
                        val pages = database.chapterPageDao().selectByChapterId(chapterId)
                        pages.forEach { page ->
                            if (page.file != null) {
                                try {
                                    File(page.file!!).delete()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            page.file = null
                        }
                        database.chapterPageDao().updateAll(pages)

                        // The id is removed only after the database writes, so the count shows
                        // chapters not yet fully processed.
                        chaptersToRemove.remove(chapterId)
                        updateNotification()
                    }
                })
            }
        }
    }

    private fun createNotification(): Notification {
        // Read once so the title and the foreground exit below use the same answer, even if a
        // worker changes the set meanwhile.
        val isFinished = chaptersToRemove.isEmpty()

        val builder = NotificationCompat.Builder(applicationContext, Utils.NOTIFICATION_CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_cloud_download_white_24dp)
            priority = NotificationCompat.PRIORITY_DEFAULT

            setContentIntent(PendingIntent.getActivity(applicationContext, 0, Intent(applicationContext, MainActivity::class.java), 0))

            if (isFinished) {
                setContentTitle("Delete finished")
            } else {
                setContentTitle("Deleting chapters")
                setContentText("${chaptersToRemove.size} Left")
                addAction(
                    R.drawable.ic_pause_white_24dp,
                    "Stop",
                    PendingIntent.getService(applicationContext, 0, Intent(applicationContext, DeleteService::class.java).apply { putExtra(TASK_KEY, Task.STOP) }, 0)
                )
            }
        }

        if (isFinished) {
            // Building the finished notification is what takes the service out of foreground. The
            // false argument keeps the notification on screen.
            stopForeground(false)
        }

        return builder.build()
    }

    private fun updateNotification() {
        with(NotificationManagerCompat.from(applicationContext)) {
            // The same NOTIFICATION_ID replaces the foreground notification instead of posting a
            // second one.
            notify(NOTIFICATION_ID, createNotification())
        }
    }


    /**
     * Sent as a Serializable extra under TASK_KEY and compared in onStartCommand.
     */
    enum class Task {
        STOP,
        DELETE;
    }

    companion object {
        const val NOTIFICATION_ID = 56

        /**
         * Callers put a long array of chapter ids under this key, along with Task.DELETE under
         * TASK_KEY.
         */
        const val CHAPTERS_TO_DELETE_ARRAY_KEY = "delete_chapters"
        const val TASK_KEY = "task"
    }
}
