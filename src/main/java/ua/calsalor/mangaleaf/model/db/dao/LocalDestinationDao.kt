/*
 * Keeps LocalDestination rows, which are added and removed one at a time and read back in full,
 * once through getAll or as LiveData through subscribe.
 */
package ua.calsalor.mangaleaf.model.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import ua.calsalor.mangaleaf.model.db.entity.LocalDestination

@Dao
interface LocalDestinationDao {

    @Insert
    fun insert(localDestination: LocalDestination)

    @Delete
    fun delete(localDestination: LocalDestination)

    @Query("SELECT * FROM LocalDestination")
    fun getAll(): List<LocalDestination>

    @Query("SELECT * FROM LocalDestination")
    fun subscribe(): LiveData<List<LocalDestination>>
}
