/*
 * Sets up the Room database over the Manga, Chapter, ChapterPage and LocalDestination tables and
 * hands out one shared instance through getInstance. The first call builds the file and registers
 * migrations that bring older files up to version 3 by adding columns. Later calls return the
 * cached object. Room's generated subclass implements the abstract DAO getters, so callers take
 * their DAOs from that instance.
 */
package ua.calsalor.mangaleaf.model.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import ua.calsalor.mangaleaf.model.db.dao.ChapterDao
import ua.calsalor.mangaleaf.model.db.dao.ChapterPageDao
import ua.calsalor.mangaleaf.model.db.dao.LocalDestinationDao
import ua.calsalor.mangaleaf.model.db.dao.MangaDao
import ua.calsalor.mangaleaf.model.db.entity.Chapter
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.db.entity.LocalDestination
import ua.calsalor.mangaleaf.model.db.entity.Manga

/**
 * The version must match the end of the migration chain, because Room refuses to open an older
 * file that has no path up to version 3.
 */
@Database(
    entities = [
        Manga::class,
        Chapter::class,
        ChapterPage::class,
        LocalDestination::class],
    version = 3
)
abstract class MangaDatabase : RoomDatabase() {

    companion object {
        private var instance: MangaDatabase? = null

        /**
         * Locking on the companion keeps two threads from building two databases at once. Using
         * applicationContext keeps the singleton from holding an Activity.
         */
        fun getInstance(context: Context): MangaDatabase = synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                MangaDatabase::class.java,
                "database")
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3)
                .build()
                .also { instance = it }
        }
    }

    abstract fun mangaDao(): MangaDao
    abstract fun chapterDao(): ChapterDao
    abstract fun chapterPageDao(): ChapterPageDao
    abstract fun localDestinationDao(): LocalDestinationDao

}

private val MIGRATION_1_2 = object: Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite only allows ALTER TABLE to add a NOT NULL column when it has a default, and that
        // default fills the rows already stored.
        database.execSQL("ALTER TABLE Manga ADD COLUMN tags TEXT NOT NULL DEFAULT \"\"")
        database.execSQL("ALTER TABLE Manga ADD COLUMN is_adult INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE Manga ADD COLUMN update_time INTEGER NOT NULL DEFAULT 0")
    }
}

private val MIGRATION_2_3 = object: Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE Chapter ADD COLUMN queued_timestamp INTEGER NOT NULL DEFAULT 0")
    }
}
