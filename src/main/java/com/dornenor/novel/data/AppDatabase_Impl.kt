/*
 * Implements AppDatabase on top of Room's open helper. createOpenHelper supplies a delegate that
 * creates, drops and validates the four tables, and Room calls its hooks as the SQLite file is
 * created, opened or migrated. The same identity string is written into room_master_table on
 * creation and passed to RoomOpenHelper, so an existing file can be checked against this schema.
 * DAO implementations are built lazily, once per database object. The table list appears again in
 * the invalidation tracker, in clearAllTables and in the converter lookup, so adding an entity
 * means changing each of those places.
 */
package com.dornenor.novel.data

import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is created on first access and then reused. Kotlin's default synchronized lazy mode
   * means concurrent first calls still share one instance.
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

  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback: RoomOpenHelper = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(5) {
      // Runs for a brand-new file, or after dropAllTables. IF NOT EXISTS keeps each statement
      // harmless if the table is already present, and INSERT OR REPLACE keeps a single identity
      // row for that id.
      public override fun createAllTables(db: SupportSQLiteDatabase): Unit {
        // bookshelf keys on an autoincrement id, so the schema does not stop two rows from sharing
        // a novelId. novelId, coverUrl and localFilePath are nullable.
        db.execSQL("CREATE TABLE IF NOT EXISTS `bookshelf` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `novelName` TEXT NOT NULL, `chapterTitle` TEXT NOT NULL, `novelId` TEXT, `chapterId` INTEGER NOT NULL, `readTime` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `coverUrl` TEXT, `isLocal` INTEGER NOT NULL, `localFilePath` TEXT)")
        // reading_progress has the composite key (novelId, chapterId), so there is at most one row
        // per chapter of a novel. Inserting an existing pair is a conflict.
        db.execSQL("CREATE TABLE IF NOT EXISTS `reading_progress` (`novelId` TEXT NOT NULL, `chapterId` INTEGER NOT NULL, `currentPage` INTEGER NOT NULL, `totalPages` INTEGER NOT NULL, `scrollPercent` INTEGER NOT NULL, `lastReadTime` INTEGER NOT NULL, PRIMARY KEY(`novelId`, `chapterId`))")
        // Unlike reading_progress, this table keys on an autoincrement id, so several rows may
        // share the same novelId and chapterId.
        db.execSQL("CREATE TABLE IF NOT EXISTS `audiobook_progress` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `novelId` TEXT NOT NULL, `chapterId` INTEGER NOT NULL, `currentPage` INTEGER NOT NULL, `totalPages` INTEGER NOT NULL, `lastListenTime` INTEGER NOT NULL, `playbackSpeed` REAL NOT NULL, `pitch` REAL NOT NULL)")
        // novelId and localFilePath are both nullable, and the schema requires neither of them to
        // be set.
        db.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `novelId` TEXT, `localFilePath` TEXT, `novelName` TEXT NOT NULL, `chapterIndex` INTEGER NOT NULL, `chapterTitle` TEXT NOT NULL, `pageIndex` INTEGER NOT NULL, `note` TEXT, `createTime` INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1e39ffb9ffff2f8ce69a12e4c30b8208')")
      }

      // Room calls this on a destructive fallback. It drops the four entity tables, but not
      // room_master_table, and then notifies any registered callbacks before createAllTables
      // rebuilds the tables.
      public override fun dropAllTables(db: SupportSQLiteDatabase): Unit {
        db.execSQL("DROP TABLE IF EXISTS `bookshelf`")
        db.execSQL("DROP TABLE IF EXISTS `reading_progress`")
        db.execSQL("DROP TABLE IF EXISTS `audiobook_progress`")
        db.execSQL("DROP TABLE IF EXISTS `bookmarks`")
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Forwards the first-creation event to callbacks added on the builder.
      // AppDatabase.getInstance adds none, so mCallbacks stays null and nothing runs.
      public override fun onCreate(db: SupportSQLiteDatabase): Unit {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      // mDatabase is assigned before the invalidation tracker is initialised. This lets the
      // tracker attach to this open connection before any user callback can query or observe
      // changes.
      public override fun onOpen(db: SupportSQLiteDatabase): Unit {
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      // All trigger names are collected first and dropped in a second pass, so the cursor is
      // closed before any DROP runs. Triggers without the room_fts_content_sync_ prefix are left
      // in place.
      public override fun onPreMigrate(db: SupportSQLiteDatabase): Unit {
        // Drop the FTS content sync triggers before migrating
        val _triggerNames = buildList {
          db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { cursor ->
            while (cursor.moveToNext()) {
              add(cursor.getString(0))
            }
          }
        }
        for (triggerName in _triggerNames) {
          if (triggerName.startsWith("room_fts_content_sync_")) {
            db.execSQL("DROP TRIGGER IF EXISTS ".plus(triggerName))
          }
        }
      }

      // Left empty because this schema recreates no triggers after a migration.
      public override fun onPostMigrate(db: SupportSQLiteDatabase): Unit {
      }

      // Reads each live table with TableInfo.read and compares it with the expected layout, one
      // table at a time. On the first mismatch it returns a message holding both descriptions.
      // Only when all four tables match does it report a valid schema; otherwise Room fails the
      // open with that message.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val _columnsBookshelf: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(10)
        // The Column arguments are name, SQL type, notNull, primary-key position (0 means not part
        // of the key), default value and an origin flag. Here id is the only key column, at
        // position 1.
        _columnsBookshelf.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsBookshelf.put("novelName", TableInfo.Column("novelName", "TEXT", true, 0, null, 1))
        _columnsBookshelf.put("chapterTitle", TableInfo.Column("chapterTitle", "TEXT", true, 0, null, 1))
        // notNull=false must agree with the nullable novelId in the CREATE statement, or
        // validation fails on every open.
        _columnsBookshelf.put("novelId", TableInfo.Column("novelId", "TEXT", false, 0, null, 1))
        _columnsBookshelf.put("chapterId", TableInfo.Column("chapterId", "INTEGER", true, 0, null, 1))
        _columnsBookshelf.put("readTime", TableInfo.Column("readTime", "INTEGER", true, 0, null, 1))
        _columnsBookshelf.put("progress", TableInfo.Column("progress", "INTEGER", true, 0, null, 1))
        _columnsBookshelf.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, null, 1))
        _columnsBookshelf.put("isLocal", TableInfo.Column("isLocal", "INTEGER", true, 0, null, 1))
        _columnsBookshelf.put("localFilePath", TableInfo.Column("localFilePath", "TEXT", false, 0, null, 1))
        val _foreignKeysBookshelf: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesBookshelf: HashSet<Nothing> = HashSet<Nothing>(0)
        val _infoBookshelf: TableInfo = TableInfo("bookshelf", _columnsBookshelf, _foreignKeysBookshelf,
            _indicesBookshelf)
        val _existingBookshelf: TableInfo = TableInfo.read(db, "bookshelf")
        // TableInfo equality covers columns, foreign keys and indices, so an index added to this
        // table by any other means also fails the check.
        if (!_infoBookshelf.equals(_existingBookshelf)) {
          return RoomOpenHelper.ValidationResult(false, """
              |bookshelf(com.dornenor.novel.data.Bookshelf).
              | Expected:
              |""".trimMargin() + _infoBookshelf + """
              |
              | Found:
              |""".trimMargin() + _existingBookshelf)
        }
        val _columnsReadingProgress: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(6)
        // Key positions 1 and 2 record the order of PRIMARY KEY(novelId, chapterId). Swapping them
        // would no longer match the created table.
        _columnsReadingProgress.put("novelId", TableInfo.Column("novelId", "TEXT", true, 1, null, 1))
        _columnsReadingProgress.put("chapterId", TableInfo.Column("chapterId", "INTEGER", true, 2, null, 1))
        _columnsReadingProgress.put("currentPage", TableInfo.Column("currentPage", "INTEGER", true, 0, null, 1))
        _columnsReadingProgress.put("totalPages", TableInfo.Column("totalPages", "INTEGER", true, 0, null, 1))
        _columnsReadingProgress.put("scrollPercent", TableInfo.Column("scrollPercent", "INTEGER", true, 0, null,
            1))
        _columnsReadingProgress.put("lastReadTime", TableInfo.Column("lastReadTime", "INTEGER", true, 0, null, 1))
        val _foreignKeysReadingProgress: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesReadingProgress: HashSet<Nothing> = HashSet<Nothing>(0)
        val _infoReadingProgress: TableInfo = TableInfo("reading_progress", _columnsReadingProgress,
            _foreignKeysReadingProgress, _indicesReadingProgress)
        val _existingReadingProgress: TableInfo = TableInfo.read(db, "reading_progress")
        if (!_infoReadingProgress.equals(_existingReadingProgress)) {
          return RoomOpenHelper.ValidationResult(false, """
              |reading_progress(com.dornenor.novel.data.ReadingProgress).
              | Expected:
              |""".trimMargin() + _infoReadingProgress + """
              |
              | Found:
              |""".trimMargin() + _existingReadingProgress)
        }
        val _columnsAudiobookProgress: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(8)
        _columnsAudiobookProgress.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsAudiobookProgress.put("novelId", TableInfo.Column("novelId", "TEXT", true, 0, null, 1))
        _columnsAudiobookProgress.put("chapterId", TableInfo.Column("chapterId", "INTEGER", true, 0, null, 1))
        _columnsAudiobookProgress.put("currentPage", TableInfo.Column("currentPage", "INTEGER", true, 0, null, 1))
        _columnsAudiobookProgress.put("totalPages", TableInfo.Column("totalPages", "INTEGER", true, 0, null, 1))
        _columnsAudiobookProgress.put("lastListenTime", TableInfo.Column("lastListenTime", "INTEGER", true, 0,
            null, 1))
        // The REAL columns hold the Float playbackSpeed and pitch fields of AudiobookProgress.
        _columnsAudiobookProgress.put("playbackSpeed", TableInfo.Column("playbackSpeed", "REAL", true, 0, null,
            1))
        _columnsAudiobookProgress.put("pitch", TableInfo.Column("pitch", "REAL", true, 0, null, 1))
        val _foreignKeysAudiobookProgress: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesAudiobookProgress: HashSet<Nothing> =
            HashSet<Nothing>(0)
        val _infoAudiobookProgress: TableInfo = TableInfo("audiobook_progress", _columnsAudiobookProgress,
            _foreignKeysAudiobookProgress, _indicesAudiobookProgress)
        val _existingAudiobookProgress: TableInfo = TableInfo.read(db, "audiobook_progress")
        if (!_infoAudiobookProgress.equals(_existingAudiobookProgress)) {
          return RoomOpenHelper.ValidationResult(false, """
              |audiobook_progress(com.dornenor.novel.data.AudiobookProgress).
              | Expected:
              |""".trimMargin() + _infoAudiobookProgress + """
              |
              | Found:
              |""".trimMargin() + _existingAudiobookProgress)
        }
        val _columnsBookmarks: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(9)
        _columnsBookmarks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        // Both link columns are nullable, matching the bookmarks CREATE statement.
        _columnsBookmarks.put("novelId", TableInfo.Column("novelId", "TEXT", false, 0, null, 1))
        _columnsBookmarks.put("localFilePath", TableInfo.Column("localFilePath", "TEXT", false, 0, null, 1))
        _columnsBookmarks.put("novelName", TableInfo.Column("novelName", "TEXT", true, 0, null, 1))
        _columnsBookmarks.put("chapterIndex", TableInfo.Column("chapterIndex", "INTEGER", true, 0, null, 1))
        _columnsBookmarks.put("chapterTitle", TableInfo.Column("chapterTitle", "TEXT", true, 0, null, 1))
        _columnsBookmarks.put("pageIndex", TableInfo.Column("pageIndex", "INTEGER", true, 0, null, 1))
        _columnsBookmarks.put("note", TableInfo.Column("note", "TEXT", false, 0, null, 1))
        _columnsBookmarks.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0, null, 1))
        val _foreignKeysBookmarks: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesBookmarks: HashSet<Nothing> = HashSet<Nothing>(0)
        val _infoBookmarks: TableInfo = TableInfo("bookmarks", _columnsBookmarks, _foreignKeysBookmarks,
            _indicesBookmarks)
        val _existingBookmarks: TableInfo = TableInfo.read(db, "bookmarks")
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return RoomOpenHelper.ValidationResult(false, """
              |bookmarks(com.dornenor.novel.data.Bookmark).
              | Expected:
              |""".trimMargin() + _infoBookmarks + """
              |
              | Found:
              |""".trimMargin() + _existingBookmarks)
        }
        // Reached only after all four tables have matched.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "1e39ffb9ffff2f8ce69a12e4c30b8208", "1e39ffb9ffff2f8ce69a12e4c30b8208")
    // Wraps the Room callback in a helper from the configured factory, using the context and file
    // name from the builder configuration.
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration(config.context, config.name, _openCallback))
    return _helper
  }

  /**
   * Lists the tables whose writes notify observers. There are no FTS shadow tables or views, so
   * both maps are empty.
   */
  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, MutableSet<String>> = HashMap<String, MutableSet<String>>(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "bookshelf", "reading_progress",
        "audiobook_progress", "bookmarks")
  }

  /**
   * Must be called off the main thread. All four DELETEs run in one transaction, so either every
   * table is emptied or none is. room_master_table is not touched, so the schema identity
   * survives.
   */
  public override fun clearAllTables(): Unit {
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `bookshelf`")
      _db.execSQL("DELETE FROM `reading_progress`")
      _db.execSQL("DELETE FROM `audiobook_progress`")
      _db.execSQL("DELETE FROM `bookmarks`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // These steps run even if the deletes threw. A full WAL checkpoint followed by VACUUM
      // compacts the file. VACUUM is skipped while an outer transaction is still open, because
      // SQLite rejects it inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) _db.execSQL("VACUUM")
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares. Room checks
   * these against the converters supplied to the builder.
   */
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
   * No auto-migrations are declared, so this set and the list below are both empty. Version
   * changes are left to the destructive fallback set in AppDatabase.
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

  /**
   * Each DAO accessor returns the lazily built instance, so repeated calls on one database object
   * give the same DAO.
   */
  public override fun bookshelfDao(): BookshelfDao = _bookshelfDao.value

  public override fun readingProgressDao(): ReadingProgressDao = _readingProgressDao.value

  public override fun audiobookProgressDao(): AudiobookProgressDao = _audiobookProgressDao.value

  public override fun bookmarkDao(): BookmarkDao = _bookmarkDao.value
}
