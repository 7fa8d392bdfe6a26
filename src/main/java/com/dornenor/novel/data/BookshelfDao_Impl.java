/*
 * Implements the bookshelf data operations against a `bookshelf` SQLite table through Room: one
 * insert, one full-row update, four deletes and three reads. Each write wraps its statement in its
 * own transaction inside a Callable. That Callable goes to CoroutinesRoom.execute with the
 * transaction flag set, so the caller suspends until the work finishes. The constructor builds the
 * insert adapter, the update adapter and four reusable delete statements once, all tied to the
 * same RoomDatabase, and each write method borrows one of them. Reads acquire a RoomSQLiteQuery
 * and bind its arguments before the Callable runs, then map cursor rows to Bookshelf objects by
 * column name.
 */
package com.dornenor.novel.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.CoroutinesRoom;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Holds one RoomDatabase plus prebuilt statement objects that every call shares; each statement is
 * borrowed and handed back around a single use.
 */
@SuppressWarnings("unchecked")
public final class BookshelfDao_Impl implements BookshelfDao {
  /**
   * Every adapter and shared statement below is built against this same database, and every method
   * begins and ends its transactions on it.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR ABORT, so an insert that breaks a table constraint fails and rolls back instead
   * of replacing the existing row.
   */
  private final EntityInsertionAdapter<Bookshelf> __insertionAdapterOfBookshelf;

  /**
   * Writes all ten columns of a Bookshelf and finds the target row by its id.
   */
  private final EntityDeletionOrUpdateAdapter<Bookshelf> __updateAdapterOfBookshelf;

  /**
   * A SharedSQLiteStatement hands out one compiled statement at a time; every acquire here is
   * matched by a release in a finally block so the statement can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAllBooks;

  /**
   * Deletes the row whose id equals the single bound argument.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBookById;

  /**
   * Deletes rows whose localFilePath equals the bound string; several rows can match.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBookByFilePath;

  /**
   * Deletes rows whose novelId equals the bound string; several rows can match.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBookByNovelId;

  public BookshelfDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBookshelf = new EntityInsertionAdapter<Bookshelf>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL in the id column when the entity's id is 0, and any other id is
        // written as given; for example id 0 goes in as NULL while id 7 goes in as 7.
        return "INSERT OR ABORT INTO `bookshelf` (`id`,`novelName`,`chapterTitle`,`novelId`,`chapterId`,`readTime`,`progress`,`coverUrl`,`isLocal`,`localFilePath`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Bookshelf entity) {
        // Bind positions follow the column order in createQuery, so a change to the column list
        // must be mirrored here.
        statement.bindLong(1, entity.getId());
        // Each nullable String field is checked first, so a null field is written as SQL NULL
        // through bindNull instead of being passed to bindString.
        if (entity.getNovelName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNovelName());
        }
        if (entity.getChapterTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getChapterTitle());
        }
        if (entity.getNovelId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getNovelId());
        }
        statement.bindLong(5, entity.getChapterId());
        statement.bindLong(6, entity.getReadTime());
        statement.bindLong(7, entity.getProgress());
        if (entity.getCoverUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCoverUrl());
        }
        // SQLite has no boolean type, so isLocal is stored as 1 or 0; the read methods turn any
        // nonzero value back into true.
        final int _tmp = entity.isLocal() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getLocalFilePath() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getLocalFilePath());
        }
      }
    };
    this.__updateAdapterOfBookshelf = new EntityDeletionOrUpdateAdapter<Bookshelf>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched, so the row keeps its id; an entity whose id matches no
        // row changes nothing and raises no error.
        return "UPDATE OR ABORT `bookshelf` SET `id` = ?,`novelName` = ?,`chapterTitle` = ?,`novelId` = ?,`chapterId` = ?,`readTime` = ?,`progress` = ?,`coverUrl` = ?,`isLocal` = ?,`localFilePath` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Bookshelf entity) {
        // Positions 1 to 10 bind exactly as the insert adapter does; position 11 is the id in the
        // WHERE clause.
        statement.bindLong(1, entity.getId());
        if (entity.getNovelName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNovelName());
        }
        if (entity.getChapterTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getChapterTitle());
        }
        if (entity.getNovelId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getNovelId());
        }
        statement.bindLong(5, entity.getChapterId());
        statement.bindLong(6, entity.getReadTime());
        statement.bindLong(7, entity.getProgress());
        if (entity.getCoverUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCoverUrl());
        }
        final int _tmp = entity.isLocal() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getLocalFilePath() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getLocalFilePath());
        }
        // Binds the same id a second time for the WHERE clause, keeping the SET and the match on
        // one value.
        statement.bindLong(11, entity.getId());
      }
    };
    this.__preparedStmtOfClearAllBooks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no condition, so every row in the table is removed.
        final String _query = "DELETE FROM bookshelf";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBookById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM bookshelf WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBookByFilePath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM bookshelf WHERE localFilePath = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBookByNovelId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM bookshelf WHERE novelId = ?";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list because each column maps directly to a long, int, String or boolean and
   * needs no type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insertBook(final Bookshelf book, final Continuation<? super Unit> $completion) {
    // The true flag marks the Callable as a transaction; the Unit result is delivered through
    // $completion when the insert commits.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the insert back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfBookshelf.insert(book);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateBook(final Bookshelf book, final Continuation<? super Unit> $completion) {
    // Runs as a transaction like insertBook, so a failing update is rolled back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          // handle runs the UPDATE for this one entity; the number of changed rows is not returned
          // to the caller.
          __updateAdapterOfBookshelf.handle(book);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAllBooks(final Continuation<? super Unit> $completion) {
    // Runs the unconditional delete inside its own transaction on the database.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // The statement is acquired before the transaction and released in the outer finally, so
        // it goes back for reuse even when beginning, running or committing the transaction
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllBooks.acquire();
        try {
          __db.beginTransaction();
          try {
            // The deleted row count is discarded; clearing an already empty table completes
            // normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAllBooks.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBookById(final long bookId, final Continuation<? super Unit> $completion) {
    // Deletes at most the single row with this id inside its own transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBookById.acquire();
        int _argIndex = 1;
        // Binds the only placeholder; a bookId with no matching row deletes nothing and still
        // completes normally.
        _stmt.bindLong(_argIndex, bookId);
        try {
          __db.beginTransaction();
          try {
            // Executes inside the transaction so that a failure leaves the table unchanged.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteBookById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBookByFilePath(final String filePath, final Continuation<? super Unit> $completion) {
    // Deletes every row whose localFilePath matches, inside a single transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBookByFilePath.acquire();
        int _argIndex = 1;
        // A null filePath binds SQL NULL, and `localFilePath = NULL` is never true in SQL, so a
        // null path deletes no rows, not even rows whose path is NULL.
        if (filePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, filePath);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteBookByFilePath.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBookByNovelId(final String novelId,
      final Continuation<? super Unit> $completion) {
    // Deletes every row with this novelId inside a single transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBookByNovelId.acquire();
        int _argIndex = 1;
        // As with file paths, a null novelId binds NULL and matches no rows, so nothing is
        // deleted.
        if (novelId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, novelId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteBookByNovelId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllBooks(final Continuation<? super List<Bookshelf>> $completion) {
    // Sorts by readTime from largest to smallest; for example rows with readTime 100, 300 and 200
    // come back as 300, 200, 100.
    final String _sql = "SELECT * FROM bookshelf ORDER BY readTime DESC";
    // The 0 is the number of bind arguments, since this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal is passed to CoroutinesRoom.execute so the read can be cancelled
    // along with the calling coroutine.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // The false flag runs the read outside a transaction; the finished list is returned through
    // $completion.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Bookshelf>>() {
      @Override
      public List<Bookshelf> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once before the loop, so the mapping does not
          // depend on the column order of SELECT *; a missing column throws instead of filling the
          // wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNovelName = CursorUtil.getColumnIndexOrThrow(_cursor, "novelName");
          final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterTitle");
          final int _cursorIndexOfNovelId = CursorUtil.getColumnIndexOrThrow(_cursor, "novelId");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "readTime");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocal");
          final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localFilePath");
          // Sized to the row count up front; an empty table gives an empty list, never null.
          final List<Bookshelf> _result = new ArrayList<Bookshelf>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Bookshelf _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNovelName;
            // Each String column is checked with isNull so SQL NULL becomes a Java null field on
            // the entity.
            if (_cursor.isNull(_cursorIndexOfNovelName)) {
              _tmpNovelName = null;
            } else {
              _tmpNovelName = _cursor.getString(_cursorIndexOfNovelName);
            }
            final String _tmpChapterTitle;
            if (_cursor.isNull(_cursorIndexOfChapterTitle)) {
              _tmpChapterTitle = null;
            } else {
              _tmpChapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
            }
            final String _tmpNovelId;
            if (_cursor.isNull(_cursorIndexOfNovelId)) {
              _tmpNovelId = null;
            } else {
              _tmpNovelId = _cursor.getString(_cursorIndexOfNovelId);
            }
            final int _tmpChapterId;
            // The numeric columns are read without an isNull check, unlike the String columns; id
            // and readTime are read as long, while chapterId and progress are read as int.
            _tmpChapterId = _cursor.getInt(_cursorIndexOfChapterId);
            final long _tmpReadTime;
            _tmpReadTime = _cursor.getLong(_cursorIndexOfReadTime);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final String _tmpCoverUrl;
            if (_cursor.isNull(_cursorIndexOfCoverUrl)) {
              _tmpCoverUrl = null;
            } else {
              _tmpCoverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
            }
            final boolean _tmpIsLocal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
            // Any nonzero stored value counts as true, so 1 and 2 both map to true and only 0 maps
            // to false.
            _tmpIsLocal = _tmp != 0;
            final String _tmpLocalFilePath;
            if (_cursor.isNull(_cursorIndexOfLocalFilePath)) {
              _tmpLocalFilePath = null;
            } else {
              _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
            }
            // Arguments are passed in the order of the constructor's parameters, which matches the
            // column order of the table.
            _item = new Bookshelf(_tmpId,_tmpNovelName,_tmpChapterTitle,_tmpNovelId,_tmpChapterId,_tmpReadTime,_tmpProgress,_tmpCoverUrl,_tmpIsLocal,_tmpLocalFilePath);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally returns the RoomSQLiteQuery for
          // reuse even if mapping throws; _statement must not be touched after release.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getBookByNovelId(final String novelId,
      final Continuation<? super Bookshelf> $completion) {
    // LIMIT 1 returns at most one row; with no ORDER BY, the query itself does not decide which
    // row is returned when several rows share a novelId.
    final String _sql = "SELECT * FROM bookshelf WHERE novelId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The argument is bound before the Callable is built; a null novelId binds NULL, matches
    // nothing, and so yields a null result.
    if (novelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, novelId);
    }
    // Lets the lookup be cancelled together with the calling coroutine.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Bookshelf>() {
      @Override
      public Bookshelf call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNovelName = CursorUtil.getColumnIndexOrThrow(_cursor, "novelName");
          final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterTitle");
          final int _cursorIndexOfNovelId = CursorUtil.getColumnIndexOrThrow(_cursor, "novelId");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "readTime");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocal");
          final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localFilePath");
          final Bookshelf _result;
          // moveToFirst returns false when no row matched, and the method then resolves to null
          // instead of throwing.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNovelName;
            if (_cursor.isNull(_cursorIndexOfNovelName)) {
              _tmpNovelName = null;
            } else {
              _tmpNovelName = _cursor.getString(_cursorIndexOfNovelName);
            }
            final String _tmpChapterTitle;
            if (_cursor.isNull(_cursorIndexOfChapterTitle)) {
              _tmpChapterTitle = null;
            } else {
              _tmpChapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
            }
            final String _tmpNovelId;
            if (_cursor.isNull(_cursorIndexOfNovelId)) {
              _tmpNovelId = null;
            } else {
              _tmpNovelId = _cursor.getString(_cursorIndexOfNovelId);
            }
            final int _tmpChapterId;
            _tmpChapterId = _cursor.getInt(_cursorIndexOfChapterId);
            final long _tmpReadTime;
            _tmpReadTime = _cursor.getLong(_cursorIndexOfReadTime);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final String _tmpCoverUrl;
            if (_cursor.isNull(_cursorIndexOfCoverUrl)) {
              _tmpCoverUrl = null;
            } else {
              _tmpCoverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
            }
            final boolean _tmpIsLocal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsLocal = _tmp != 0;
            final String _tmpLocalFilePath;
            if (_cursor.isNull(_cursorIndexOfLocalFilePath)) {
              _tmpLocalFilePath = null;
            } else {
              _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
            }
            // Built from the first row only; any further rows are already excluded by the LIMIT.
            _result = new Bookshelf(_tmpId,_tmpNovelName,_tmpChapterTitle,_tmpNovelId,_tmpChapterId,_tmpReadTime,_tmpProgress,_tmpCoverUrl,_tmpIsLocal,_tmpLocalFilePath);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Runs on both the found and the not-found path, so the cursor and query are always
          // cleaned up.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getBookByFilePath(final String filePath,
      final Continuation<? super Bookshelf> $completion) {
    // Same single-row lookup as getBookByNovelId, but matched on localFilePath.
    final String _sql = "SELECT * FROM bookshelf WHERE localFilePath = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null filePath binds NULL, which the equality test never matches, so the result is null.
    if (filePath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filePath);
    }
    // Lets the lookup be cancelled together with the calling coroutine.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Bookshelf>() {
      @Override
      public Bookshelf call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNovelName = CursorUtil.getColumnIndexOrThrow(_cursor, "novelName");
          final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterTitle");
          final int _cursorIndexOfNovelId = CursorUtil.getColumnIndexOrThrow(_cursor, "novelId");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "readTime");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocal");
          final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localFilePath");
          final Bookshelf _result;
          // No matching row gives a null result; a match is mapped the same way as in the other
          // reads.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNovelName;
            if (_cursor.isNull(_cursorIndexOfNovelName)) {
              _tmpNovelName = null;
            } else {
              _tmpNovelName = _cursor.getString(_cursorIndexOfNovelName);
            }
            final String _tmpChapterTitle;
            if (_cursor.isNull(_cursorIndexOfChapterTitle)) {
              _tmpChapterTitle = null;
            } else {
              _tmpChapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
            }
            final String _tmpNovelId;
            if (_cursor.isNull(_cursorIndexOfNovelId)) {
              _tmpNovelId = null;
            } else {
              _tmpNovelId = _cursor.getString(_cursorIndexOfNovelId);
            }
            final int _tmpChapterId;
            _tmpChapterId = _cursor.getInt(_cursorIndexOfChapterId);
            final long _tmpReadTime;
            _tmpReadTime = _cursor.getLong(_cursorIndexOfReadTime);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final String _tmpCoverUrl;
            if (_cursor.isNull(_cursorIndexOfCoverUrl)) {
              _tmpCoverUrl = null;
            } else {
              _tmpCoverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
            }
            final boolean _tmpIsLocal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsLocal = _tmp != 0;
            final String _tmpLocalFilePath;
            if (_cursor.isNull(_cursorIndexOfLocalFilePath)) {
              _tmpLocalFilePath = null;
            } else {
              _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
            }
            // Creates the entity from the single row; the isLocal flag was already converted from
            // its stored integer above.
            _result = new Bookshelf(_tmpId,_tmpNovelName,_tmpChapterTitle,_tmpNovelId,_tmpChapterId,_tmpReadTime,_tmpProgress,_tmpCoverUrl,_tmpIsLocal,_tmpLocalFilePath);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closes the cursor and releases the pooled query whether the lookup found a row, found
          // none, or threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }
}
