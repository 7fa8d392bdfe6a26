/*
 * Saves, deletes and looks up reader bookmarks in the bookmarks table of a Room database, each
 * method suspending through CoroutinesRoom and delivering its result to the given Continuation.
 * The constructor builds an insert adapter that returns the new row id, a delete adapter keyed on
 * a Bookmark's id, and a reusable delete-by-id statement. The write methods wrap these in a
 * transaction and return a row id or a deleted-row count. The three reads bind arguments before
 * running and map each cursor row into a Bookmark, with null for NULL text cells. They return a
 * newest-first list, or one bookmark or null.
 */
package com.dornenor.novel.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookmarkDao_Impl implements BookmarkDao {
  // Every adapter, statement and query here runs against this database, and it owns the
  // transactions the write methods open.
  private final RoomDatabase __db;

  // Insert adapter used by insertBookmark. On a conflict it aborts instead of replacing.
  private final EntityInsertionAdapter<Bookmark> __insertionAdapterOfBookmark;

  // Deletes by id alone, so the other fields of the passed Bookmark play no part.
  private final EntityDeletionOrUpdateAdapter<Bookmark> __deletionAdapterOfBookmark;

  // One compiled delete-by-id statement is shared across calls to deleteBookmarkById.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBookmarkById;

  public BookmarkDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBookmark = new EntityInsertionAdapter<Bookmark>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets a bookmark with id 0 get a fresh id from SQLite. A nonzero id that
        // conflicts with an existing row makes OR ABORT throw rather than overwrite it.
        return "INSERT OR ABORT INTO `bookmarks` (`id`,`novelId`,`localFilePath`,`novelName`,`chapterIndex`,`chapterTitle`,`pageIndex`,`note`,`createTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Bookmark value) {
        // Nine placeholders are bound in column order: id, novelId, localFilePath, novelName,
        // chapterIndex, chapterTitle, pageIndex, note, createTime. Renumber them all if a column
        // moves.
        statement.bindLong(1, value.getId());
        // Each text field goes in as SQL NULL when its getter returns null, so bindString is never
        // handed null.
        if (value.getNovelId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getNovelId());
        }
        if (value.getLocalFilePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getLocalFilePath());
        }
        if (value.getNovelName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getNovelName());
        }
        statement.bindLong(5, value.getChapterIndex());
        if (value.getChapterTitle() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getChapterTitle());
        }
        statement.bindLong(7, value.getPageIndex());
        if (value.getNote() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getNote());
        }
        statement.bindLong(9, value.getCreateTime());
      }
    };
    this.__deletionAdapterOfBookmark = new EntityDeletionOrUpdateAdapter<Bookmark>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `bookmarks` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Bookmark value) {
        // Only the id is bound, matching the single placeholder of the WHERE clause.
        statement.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteBookmarkById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses the same SQL as the delete adapter but takes a raw id, so callers need no Bookmark
        // object.
        final String _query = "DELETE FROM bookmarks WHERE id = ?";
        return _query;
      }
    };
  }

  // Returns an empty list because no column here needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insertBookmark(final Bookmark bookmark, final Continuation<? super Long> $completion) {
    // The insert runs in a transaction that commits only once insertAndReturnId returns. On a
    // conflict it throws, and the finally ends the transaction without committing.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId yields the row id of the new bookmark, which callers can pass to
          // getBookmarkById or deleteBookmarkById.
          final Long _result = __insertionAdapterOfBookmark.insertAndReturnId(bookmark);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBookmark(final Bookmark bookmark, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns how many rows the DELETE removed, which is 0 when no row has the
          // bookmark's id.
          final int _total = __deletionAdapterOfBookmark.handle(bookmark);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBookmarkById(final long id, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The shared statement is acquired before binding and released in the outer finally. It
        // goes back even when the delete or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBookmarkById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete gives the affected-row count, boxed to Integer for the
            // Continuation. A result of 0 means no bookmark had that id.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteBookmarkById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getBookmarksByNovel(final String novelId, final String localFilePath,
      final Continuation<? super List<Bookmark>> $completion) {
    // OR matches a row by either key, so bookmarks stored under the novelId and those stored for
    // the local file both come back in one list. The list runs from newest createTime to oldest.
    final String _sql = "SELECT * FROM bookmarks WHERE novelId = ? OR localFilePath = ? ORDER BY createTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null argument binds NULL, and column = NULL is never true, so only the other key decides.
    // novelId "n1" with a null path returns only rows whose novelId is "n1", and two nulls return
    // an empty list.
    if (novelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, novelId);
    }
    _argIndex = 2;
    if (localFilePath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localFilePath);
    }
    // The signal lets coroutine cancellation abort the running query, and false marks this read as
    // non-transactional.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Bookmark>>() {
      @Override
      public List<Bookmark> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up once before the loop. getColumnIndexOrThrow throws if the
          // result lacks any of them.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNovelId = CursorUtil.getColumnIndexOrThrow(_cursor, "novelId");
          final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localFilePath");
          final int _cursorIndexOfNovelName = CursorUtil.getColumnIndexOrThrow(_cursor, "novelName");
          final int _cursorIndexOfChapterIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterIndex");
          final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterTitle");
          final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          // The list is presized to the row count so adding every row needs no regrowth. An empty
          // cursor gives an empty list, never null.
          final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once in query
          // order.
          while (_cursor.moveToNext()) {
            final Bookmark _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNovelId;
            // Each nullable text column is tested with isNull first, so a NULL cell maps to a Java
            // null.
            if (_cursor.isNull(_cursorIndexOfNovelId)) {
              _tmpNovelId = null;
            } else {
              _tmpNovelId = _cursor.getString(_cursorIndexOfNovelId);
            }
            final String _tmpLocalFilePath;
            if (_cursor.isNull(_cursorIndexOfLocalFilePath)) {
              _tmpLocalFilePath = null;
            } else {
              _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
            }
            final String _tmpNovelName;
            if (_cursor.isNull(_cursorIndexOfNovelName)) {
              _tmpNovelName = null;
            } else {
              _tmpNovelName = _cursor.getString(_cursorIndexOfNovelName);
            }
            final int _tmpChapterIndex;
            _tmpChapterIndex = _cursor.getInt(_cursorIndexOfChapterIndex);
            final String _tmpChapterTitle;
            if (_cursor.isNull(_cursorIndexOfChapterTitle)) {
              _tmpChapterTitle = null;
            } else {
              _tmpChapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
            }
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            // Constructor arguments follow the table's column order, with id first and createTime
            // last.
            _item = new Bookmark(_tmpId,_tmpNovelId,_tmpLocalFilePath,_tmpNovelName,_tmpChapterIndex,_tmpChapterTitle,_tmpPageIndex,_tmpNote,_tmpCreateTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor closes and the pooled query is released on every path, including a failed
          // mapping.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllBookmarks(final Continuation<? super List<Bookmark>> $completion) {
    // Has no filter, so every bookmark is returned, newest createTime first. Zero is passed to
    // acquire because the SQL has no placeholders.
    final String _sql = "SELECT * FROM bookmarks ORDER BY createTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Bookmark>>() {
      @Override
      public List<Bookmark> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNovelId = CursorUtil.getColumnIndexOrThrow(_cursor, "novelId");
          final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localFilePath");
          final int _cursorIndexOfNovelName = CursorUtil.getColumnIndexOrThrow(_cursor, "novelName");
          final int _cursorIndexOfChapterIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterIndex");
          final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterTitle");
          final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          // An empty table gives an empty list rather than null.
          final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Bookmark _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNovelId;
            if (_cursor.isNull(_cursorIndexOfNovelId)) {
              _tmpNovelId = null;
            } else {
              _tmpNovelId = _cursor.getString(_cursorIndexOfNovelId);
            }
            final String _tmpLocalFilePath;
            if (_cursor.isNull(_cursorIndexOfLocalFilePath)) {
              _tmpLocalFilePath = null;
            } else {
              _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
            }
            final String _tmpNovelName;
            if (_cursor.isNull(_cursorIndexOfNovelName)) {
              _tmpNovelName = null;
            } else {
              _tmpNovelName = _cursor.getString(_cursorIndexOfNovelName);
            }
            final int _tmpChapterIndex;
            _tmpChapterIndex = _cursor.getInt(_cursorIndexOfChapterIndex);
            final String _tmpChapterTitle;
            if (_cursor.isNull(_cursorIndexOfChapterTitle)) {
              _tmpChapterTitle = null;
            } else {
              _tmpChapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
            }
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item = new Bookmark(_tmpId,_tmpNovelId,_tmpLocalFilePath,_tmpNovelName,_tmpChapterIndex,_tmpChapterTitle,_tmpPageIndex,_tmpNote,_tmpCreateTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getBookmarkById(final long id, final Continuation<? super Bookmark> $completion) {
    // Looks up one bookmark by the id that insertBookmark returned.
    final String _sql = "SELECT * FROM bookmarks WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before the callable runs, and the query is released in its finally.
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Bookmark>() {
      @Override
      public Bookmark call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNovelId = CursorUtil.getColumnIndexOrThrow(_cursor, "novelId");
          final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localFilePath");
          final int _cursorIndexOfNovelName = CursorUtil.getColumnIndexOrThrow(_cursor, "novelName");
          final int _cursorIndexOfChapterIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterIndex");
          final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterTitle");
          final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final Bookmark _result;
          // Null when no bookmark has this id. Otherwise only the first row is read.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNovelId;
            if (_cursor.isNull(_cursorIndexOfNovelId)) {
              _tmpNovelId = null;
            } else {
              _tmpNovelId = _cursor.getString(_cursorIndexOfNovelId);
            }
            final String _tmpLocalFilePath;
            if (_cursor.isNull(_cursorIndexOfLocalFilePath)) {
              _tmpLocalFilePath = null;
            } else {
              _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
            }
            final String _tmpNovelName;
            if (_cursor.isNull(_cursorIndexOfNovelName)) {
              _tmpNovelName = null;
            } else {
              _tmpNovelName = _cursor.getString(_cursorIndexOfNovelName);
            }
            final int _tmpChapterIndex;
            _tmpChapterIndex = _cursor.getInt(_cursorIndexOfChapterIndex);
            final String _tmpChapterTitle;
            if (_cursor.isNull(_cursorIndexOfChapterTitle)) {
              _tmpChapterTitle = null;
            } else {
              _tmpChapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
            }
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _result = new Bookmark(_tmpId,_tmpNovelId,_tmpLocalFilePath,_tmpNovelName,_tmpChapterIndex,_tmpChapterTitle,_tmpPageIndex,_tmpNote,_tmpCreateTime);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the statement returns to the pool, whether mapping
          // succeeded or threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }
}
