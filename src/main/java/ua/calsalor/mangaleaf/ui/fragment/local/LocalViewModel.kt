/*
 * Gives the local screen its list of saved destinations as LiveData, read from the database's
 * local-destination DAO. Adding and removing each start a new background thread, so the database
 * work stays off the main thread. Neither method returns a result; observers of
 * mutableDestinationsList see the change.
 */
package ua.calsalor.mangaleaf.ui.fragment.local

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import java.io.File
import ua.calsalor.mangaleaf.model.db.MangaDatabase
import ua.calsalor.mangaleaf.model.db.entity.LocalDestination

class LocalViewModel(application: Application) : AndroidViewModel(application) {

    private val database: MangaDatabase = MangaDatabase.getInstance(application)
    val mutableDestinationsList: LiveData<List<LocalDestination>> = database.localDestinationDao().subscribe()

    fun removeLocalDestination(localDestination: LocalDestination) {
        Thread(Runnable {
            database.localDestinationDao().delete(localDestination)
        }).start()
    }

    fun addNewLocalDestination(file: File) {
        Thread(Runnable {
            val dest = LocalDestination()
            // Stores the absolute path, which the adapter later turns back into a File for the
            // top-level rows.
            dest.path = file.absolutePath

            database.localDestinationDao().insert(dest)
        }).start()
    }
}
