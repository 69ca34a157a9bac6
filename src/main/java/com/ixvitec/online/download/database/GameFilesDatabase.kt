/*
 * Room database holding the file_hashes table, exposed as one shared instance through getDatabase,
 * which callers use to reach FileHashDao.
 */
package com.ixvitec.online.download.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ixvitec.online.download.database.dao.FileHashDao
import com.ixvitec.online.download.database.entities.FileHashEntity

@Database(entities = [FileHashEntity::class], version = 1, exportSchema = false)
abstract class GameFilesDatabase : RoomDatabase() {

    abstract fun fileHashDao(): FileHashDao

    companion object {
        /**
         * Volatile so a thread reading outside the lock sees a fully assigned instance.
         */
        @Volatile
        private var INSTANCE: GameFilesDatabase? = null

        fun getDatabase(context: Context): GameFilesDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so two first callers build one database.
                INSTANCE?.let { return it }
                // The application context is used so the shared instance does not hold on to an
                // activity or other short-lived context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    GameFilesDatabase::class.java,
                    "game_files_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
