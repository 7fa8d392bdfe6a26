package com.dornenor.novel.data

import B.d_2
import X.e_2
import Y.a_2
import Y.b
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.x_2
import androidx.room.y_2
import androidx.sqlite.db.framework.g_2

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first use and then reused. Kotlin's default lazy is synchronized, so
   * concurrent first calls still get a single instance.
   */
  private val _bookshelfDao: Lazy<BookshelfDao> = lazy {
    BookshelfDao_Impl(this)
  }

  private val _readingProgressDao: Lazy<ReadingProgressDao> = lazy {
    ReadingProgressDao_Impl(this)
  }

  private val _audiobookProgressDao: Lazy<AudiobookProgressDao> = lazy {
    AudiobookProgressDao_Impl(this)
  }

  private val _bookmarkDao: Lazy<BookmarkDao> = lazy {
    BookmarkDao_Impl(this)
  }

  public override fun createOpenHelper(config: DatabaseConfiguration): b {
    val _openCallback: d_2 = d_2(config, object : x_2(5) {
      public override fun createAllTables(db: a_2): Unit {
        db.v("CREATE TABLE IF NOT EXISTS `bookshelf` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `novelName` TEXT NOT NULL, `chapterTitle` TEXT NOT NULL, `novelId` TEXT, `chapterId` INTEGER NOT NULL, `readTime` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `coverUrl` TEXT, `isLocal` INTEGER NOT NULL, `localFilePath` TEXT)")
        // The composite key allows one progress row per chapter of each novel. Writing the same
        // pair again collides on this key.
        db.v("CREATE TABLE IF NOT EXISTS `reading_progress` (`novelId` TEXT NOT NULL, `chapterId` INTEGER NOT NULL, `currentPage` INTEGER NOT NULL, `totalPages` INTEGER NOT NULL, `scrollPercent` INTEGER NOT NULL, `lastReadTime` INTEGER NOT NULL, PRIMARY KEY(`novelId`, `chapterId`))")
        // This table has only an auto id and no unique key on (novelId, chapterId), so one chapter
        // can hold several rows. The DAO queries must cope with duplicates.
        db.v("CREATE TABLE IF NOT EXISTS `audiobook_progress` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `novelId` TEXT NOT NULL, `chapterId` INTEGER NOT NULL, `currentPage` INTEGER NOT NULL, `totalPages` INTEGER NOT NULL, `lastListenTime` INTEGER NOT NULL, `playbackSpeed` REAL NOT NULL, `pitch` REAL NOT NULL)")
        db.v("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `novelId` TEXT, `localFilePath` TEXT, `novelName` TEXT NOT NULL, `chapterIndex` INTEGER NOT NULL, `chapterTitle` TEXT NOT NULL, `pageIndex` INTEGER NOT NULL, `note` TEXT, `createTime` INTEGER NOT NULL)")
        db.v("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The row with id 42 stores the identity hash for this exact schema. It must change
        // whenever any CREATE TABLE statement above changes, or the stored schema and the expected
        // schema stop matching.
        db.v("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1e39ffb9ffff2f8ce69a12e4c30b8208')")
      }

      // Tables are dropped before the destructive-migration callbacks run, so those callbacks see
      // an empty schema.
      public override fun dropAllTables(db: a_2): Unit {
        db.v("DROP TABLE IF EXISTS `bookshelf`")
        db.v("DROP TABLE IF EXISTS `reading_progress`")
        db.v("DROP TABLE IF EXISTS `audiobook_progress`")
        db.v("DROP TABLE IF EXISTS `bookmarks`")
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      public override fun onCreate(db: a_2): Unit {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      public override fun onOpen(db: a_2): Unit {
        // The database is stored before the invalidation tracker and the callbacks run, because
        // both may use it.
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      // Trigger names are collected and the cursor closed before any DROP runs, so sqlite_master
      // is not changed while it is being read. Only triggers starting with room_fts_content_sync_
      // are dropped; all others are kept.
      public override fun onPreMigrate(db: a_2): Unit {
        // Drop the FTS content sync triggers before migrating
        val _triggerNames = buildList {
          db.i0("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { cursor ->
            while (cursor.moveToNext()) {
              add(cursor.getString(0))
            }
          }
        }
        for (triggerName in _triggerNames) {
          if (triggerName.startsWith("room_fts_content_sync_")) {
            db.v("DROP TRIGGER IF EXISTS ".plus(triggerName))
          }
        }
      }

      public override fun onPostMigrate(db: a_2): Unit {
      }

      public override fun onValidateSchema(db: a_2): y_2 {
        // The capacity of 10 equals the column count. The nullable flags must mirror the CREATE
        // TABLE above: novelId, coverUrl and localFilePath are the only nullable columns.
        val _columnsBookshelf: HashMap<String, X.a_2> = HashMap<String, X.a_2>(10)
        _columnsBookshelf.put("id", X.a_2("id", "INTEGER", true, 1, null, 1))
        _columnsBookshelf.put("novelName", X.a_2("novelName", "TEXT", true, 0, null, 1))
        _columnsBookshelf.put("chapterTitle", X.a_2("chapterTitle", "TEXT", true, 0, null, 1))
        _columnsBookshelf.put("novelId", X.a_2("novelId", "TEXT", false, 0, null, 1))
        _columnsBookshelf.put("chapterId", X.a_2("chapterId", "INTEGER", true, 0, null, 1))
        _columnsBookshelf.put("readTime", X.a_2("readTime", "INTEGER", true, 0, null, 1))
        _columnsBookshelf.put("progress", X.a_2("progress", "INTEGER", true, 0, null, 1))
        _columnsBookshelf.put("coverUrl", X.a_2("coverUrl", "TEXT", false, 0, null, 1))
        _columnsBookshelf.put("isLocal", X.a_2("isLocal", "INTEGER", true, 0, null, 1))
        _columnsBookshelf.put("localFilePath", X.a_2("localFilePath", "TEXT", false, 0, null, 1))
        val _foreignKeysBookshelf: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesBookshelf: HashSet<Nothing> = HashSet<Nothing>(0)
        val _infoBookshelf: e_2 = e_2("bookshelf", _columnsBookshelf, _foreignKeysBookshelf,
            _indicesBookshelf)
        val _existingBookshelf: e_2 = e_2.a(db, "bookshelf")
        // The first table that differs ends the check with a report of the expected and found
        // layouts. Tables after it are not compared.
        if (!_infoBookshelf.equals(_existingBookshelf)) {
          return y_2("""
              |bookshelf(com.dornenor.novel.data.Bookshelf).
              | Expected:
              |""".trimMargin() + _infoBookshelf + """
              |
              | Found:
              |""".trimMargin() + _existingBookshelf,
              false)
        }
        val _columnsReadingProgress: HashMap<String, X.a_2> = HashMap<String, X.a_2>(6)
        // Primary-key positions 1 and 2 follow the column order in PRIMARY KEY(novelId,
        // chapterId). Swapping them would make this check fail.
        _columnsReadingProgress.put("novelId", X.a_2("novelId", "TEXT", true, 1, null, 1))
        _columnsReadingProgress.put("chapterId", X.a_2("chapterId", "INTEGER", true, 2, null, 1))
        _columnsReadingProgress.put("currentPage", X.a_2("currentPage", "INTEGER", true, 0, null, 1))
        _columnsReadingProgress.put("totalPages", X.a_2("totalPages", "INTEGER", true, 0, null, 1))
        _columnsReadingProgress.put("scrollPercent", X.a_2("scrollPercent", "INTEGER", true, 0, null,
            1))
        _columnsReadingProgress.put("lastReadTime", X.a_2("lastReadTime", "INTEGER", true, 0, null, 1))
        val _foreignKeysReadingProgress: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesReadingProgress: HashSet<Nothing> = HashSet<Nothing>(0)
        val _infoReadingProgress: e_2 = e_2("reading_progress", _columnsReadingProgress,
            _foreignKeysReadingProgress, _indicesReadingProgress)
        val _existingReadingProgress: e_2 = e_2.a(db, "reading_progress")
        if (!_infoReadingProgress.equals(_existingReadingProgress)) {
          return y_2("""
              |reading_progress(com.dornenor.novel.data.ReadingProgress).
              | Expected:
              |""".trimMargin() + _infoReadingProgress + """
              |
              | Found:
              |""".trimMargin() + _existingReadingProgress,
              false)
        }
        val _columnsAudiobookProgress: HashMap<String, X.a_2> = HashMap<String, X.a_2>(8)
        _columnsAudiobookProgress.put("id", X.a_2("id", "INTEGER", true, 1, null, 1))
        _columnsAudiobookProgress.put("novelId", X.a_2("novelId", "TEXT", true, 0, null, 1))
        _columnsAudiobookProgress.put("chapterId", X.a_2("chapterId", "INTEGER", true, 0, null, 1))
        _columnsAudiobookProgress.put("currentPage", X.a_2("currentPage", "INTEGER", true, 0, null, 1))
        _columnsAudiobookProgress.put("totalPages", X.a_2("totalPages", "INTEGER", true, 0, null, 1))
        _columnsAudiobookProgress.put("lastListenTime", X.a_2("lastListenTime", "INTEGER", true, 0,
            null, 1))
        _columnsAudiobookProgress.put("playbackSpeed", X.a_2("playbackSpeed", "REAL", true, 0, null,
            1))
        _columnsAudiobookProgress.put("pitch", X.a_2("pitch", "REAL", true, 0, null, 1))
        val _foreignKeysAudiobookProgress: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesAudiobookProgress: HashSet<Nothing> =
            HashSet<Nothing>(0)
        val _infoAudiobookProgress: e_2 = e_2("audiobook_progress", _columnsAudiobookProgress,
            _foreignKeysAudiobookProgress, _indicesAudiobookProgress)
        val _existingAudiobookProgress: e_2 = e_2.a(db, "audiobook_progress")
        if (!_infoAudiobookProgress.equals(_existingAudiobookProgress)) {
          return y_2("""
              |audiobook_progress(com.dornenor.novel.data.AudiobookProgress).
              | Expected:
              |""".trimMargin() + _infoAudiobookProgress + """
              |
              | Found:
              |""".trimMargin() + _existingAudiobookProgress,
              false)
        }
        val _columnsBookmarks: HashMap<String, X.a_2> = HashMap<String, X.a_2>(9)
        _columnsBookmarks.put("id", X.a_2("id", "INTEGER", true, 1, null, 1))
        _columnsBookmarks.put("novelId", X.a_2("novelId", "TEXT", false, 0, null, 1))
        _columnsBookmarks.put("localFilePath", X.a_2("localFilePath", "TEXT", false, 0, null, 1))
        _columnsBookmarks.put("novelName", X.a_2("novelName", "TEXT", true, 0, null, 1))
        _columnsBookmarks.put("chapterIndex", X.a_2("chapterIndex", "INTEGER", true, 0, null, 1))
        _columnsBookmarks.put("chapterTitle", X.a_2("chapterTitle", "TEXT", true, 0, null, 1))
        _columnsBookmarks.put("pageIndex", X.a_2("pageIndex", "INTEGER", true, 0, null, 1))
        _columnsBookmarks.put("note", X.a_2("note", "TEXT", false, 0, null, 1))
        _columnsBookmarks.put("createTime", X.a_2("createTime", "INTEGER", true, 0, null, 1))
        val _foreignKeysBookmarks: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesBookmarks: HashSet<Nothing> = HashSet<Nothing>(0)
        val _infoBookmarks: e_2 = e_2("bookmarks", _columnsBookmarks, _foreignKeysBookmarks,
            _indicesBookmarks)
        val _existingBookmarks: e_2 = e_2.a(db, "bookmarks")
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return y_2("""
              |bookmarks(com.dornenor.novel.data.Bookmark).
              | Expected:
              |""".trimMargin() + _infoBookmarks + """
              |
              | Found:
              |""".trimMargin() + _existingBookmarks,
              false)
        }
        // Reached only when all four tables match their expected layout.
        return y_2(null, true)
      }
    })
    val _helper: b = g_2(config.context, config.name, _openCallback)
    return _helper
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, MutableSet<String>> = HashMap<String, MutableSet<String>>(0)
    // Only these four tables are watched for changes. A new entity table must also be added here.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "bookshelf", "reading_progress",
        "audiobook_progress", "bookmarks")
  }

  public override fun clearAllTables(): Unit {
    // Calling this on the main thread is rejected.
    super.assertNotMainThread()
    val _db: a_2 = super.openHelper.c0()
    try {
      // All four DELETEs share one transaction, so either every table is emptied or none is.
      super.beginTransaction()
      _db.v("DELETE FROM `bookshelf`")
      _db.v("DELETE FROM `reading_progress`")
      _db.v("DELETE FROM `audiobook_progress`")
      _db.v("DELETE FROM `bookmarks`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // VACUUM runs only after endTransaction because SQLite refuses VACUUM inside an open
      // transaction. The FULL checkpoint first copies WAL pages into the main file, so the vacuum
      // can reclaim the space freed by the deletes.
      _db.i0("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.k0()) _db.v("VACUUM")
    }
  }

  public override fun getRequiredTypeConverters(): Map<Class<out Any>, List<Class<out Any>>> {
    val _typeConvertersMap: HashMap<Class<out Any>, List<Class<out Any>>> =
        HashMap<Class<out Any>, List<Class<out Any>>>()
    _typeConvertersMap.put(BookshelfDao::class.java, BookshelfDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReadingProgressDao::class.java,
        ReadingProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AudiobookProgressDao::class.java,
        AudiobookProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BookmarkDao::class.java, BookmarkDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty because no auto-migrations exist. Schema changes rely on the destructive
   * fallback set in AppDatabase.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> =
        HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf<Migration>()
    return _autoMigrations
  }

  public override fun bookshelfDao(): BookshelfDao = _bookshelfDao.value

  public override fun readingProgressDao(): ReadingProgressDao = _readingProgressDao.value

  public override fun audiobookProgressDao(): AudiobookProgressDao = _audiobookProgressDao.value

  public override fun bookmarkDao(): BookmarkDao = _bookmarkDao.value
}
