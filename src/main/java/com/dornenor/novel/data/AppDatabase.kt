/*
 * Declares the Room database over four entity tables at schema version 5 and hands out one shared
 * instance per process, built under a lock on the companion object. Callers obtain DAOs from that
 * instance instead of building their own.
 */
package com.dornenor.novel.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Bookshelf::class, ReadingProgress::class, AudiobookProgress::class, Bookmark::class],
    version = 5
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bookshelfDao(): BookshelfDao
    abstract fun readingProgressDao(): ReadingProgressDao
    abstract fun audiobookProgressDao(): AudiobookProgressDao
    abstract fun bookmarkDao(): BookmarkDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The volatile read lets later callers skip locking entirely. The application context
            // is passed so the singleton never holds on to an Activity.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "weidu_novel_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }

        /**
         * This only clears the cached reference; the next getInstance call builds a fresh database
         * object.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
