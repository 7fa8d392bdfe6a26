/*
 * Stores and reads per-chapter listening progress in the audiobook_progress table of a Room
 * database, with each method suspending through CoroutinesRoom and handing its result to the given
 * Continuation. The constructor builds three reusable statements: an insert-or-replace, an update
 * keyed on id, and a delete by novelId. Each write method runs one of these inside its own
 * transaction. The two reads bind their arguments first, run a cancellable query, and map at most
 * one row back into an AudiobookProgress, or return null when nothing matches.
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AudiobookProgressDao_Impl implements AudiobookProgressDao {
  // Every adapter, statement and query in this class runs against this database, and it owns the
  // transactions the write methods open.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AudiobookProgress> __insertionAdapterOfAudiobookProgress;

  private final EntityDeletionOrUpdateAdapter<AudiobookProgress> __updateAdapterOfAudiobookProgress;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAudiobookProgress;

  public AudiobookProgressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter used only by insertAudiobookProgress. It binds all eight columns of one
    // AudiobookProgress per call.
    this.__insertionAdapterOfAudiobookProgress = new EntityInsertionAdapter<AudiobookProgress>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh row id. A progress
        // with id 0 inserts a new row, while one with id 12 replaces any existing row 12 because
        // of OR REPLACE.
        return "INSERT OR REPLACE INTO `audiobook_progress` (`id`,`novelId`,`chapterId`,`currentPage`,`totalPages`,`lastListenTime`,`playbackSpeed`,`pitch`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AudiobookProgress value) {
        // Placeholder numbers follow the column list above, from 1 for id through 8 for pitch.
        // Reordering the columns means renumbering every bind.
        statement.bindLong(1, value.getId());
        // A null novelId is written as SQL NULL rather than passed to bindString.
        if (value.getNovelId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getNovelId());
        }
        statement.bindLong(3, value.getChapterId());
        statement.bindLong(4, value.getCurrentPage());
        statement.bindLong(5, value.getTotalPages());
        statement.bindLong(6, value.getLastListenTime());
        // Speed and pitch are floats widened to double for binding, and they are read back with
        // getFloat.
        statement.bindDouble(7, value.getPlaybackSpeed());
        statement.bindDouble(8, value.getPitch());
      }
    };
    this.__updateAdapterOfAudiobookProgress = new EntityDeletionOrUpdateAdapter<AudiobookProgress>(__db) {
      @Override
      public String createQuery() {
        // If no row has the given id, the UPDATE changes nothing and raises no error. OR ABORT
        // only governs constraint conflicts, which undo this statement and throw.
        return "UPDATE OR ABORT `audiobook_progress` SET `id` = ?,`novelId` = ?,`chapterId` = ?,`currentPage` = ?,`totalPages` = ?,`lastListenTime` = ?,`playbackSpeed` = ?,`pitch` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AudiobookProgress value) {
        // The id is bound twice: at 1 as the new value of the id column, and at 9 in the WHERE
        // clause. The matched row therefore keeps its own id.
        statement.bindLong(1, value.getId());
        if (value.getNovelId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getNovelId());
        }
        statement.bindLong(3, value.getChapterId());
        statement.bindLong(4, value.getCurrentPage());
        statement.bindLong(5, value.getTotalPages());
        statement.bindLong(6, value.getLastListenTime());
        statement.bindDouble(7, value.getPlaybackSpeed());
        statement.bindDouble(8, value.getPitch());
        statement.bindLong(9, value.getId());
      }
    };
    // One compiled delete is shared across calls. deleteAudiobookProgress acquires it and releases
    // it when done.
    this.__preparedStmtOfDeleteAudiobookProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the progress rows for every chapter of the novel, not just one chapter.
        final String _query = "DELETE FROM audiobook_progress WHERE novelId = ?";
        return _query;
      }
    };
  }

  // Returns an empty list because no column here needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insertAudiobookProgress(final AudiobookProgress progress,
      final Continuation<? super Unit> $completion) {
    // The true argument marks the work as transactional. The explicit begin, mark-successful and
    // end around the insert commit it only if insert returns without throwing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAudiobookProgress.insert(progress);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateAudiobookProgress(final AudiobookProgress progress,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the UPDATE for this one entity and its affected-row count is dropped. An
          // update that matched no row therefore finishes the same way as one that did.
          __updateAdapterOfAudiobookProgress.handle(progress);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAudiobookProgress(final String novelId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired before binding and released in the outer finally. That
        // way it goes back even when the delete or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAudiobookProgress.acquire();
        int _argIndex = 1;
        // Binding NULL makes the test novelId = NULL, which is never true in SQL. A null novelId
        // therefore deletes nothing.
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
          __preparedStmtOfDeleteAudiobookProgress.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAudiobookProgress(final String novelId, final int chapterId,
      final Continuation<? super AudiobookProgress> $completion) {
    // The newest row wins. With two rows for the same novel and chapter at lastListenTime 100 and
    // 250, the DESC order with LIMIT 1 yields the row at 250.
    final String _sql = "SELECT * FROM audiobook_progress WHERE novelId = ? AND chapterId = ? ORDER BY lastListenTime DESC LIMIT 1";
    // The pooled query is acquired and bound here, before the callable runs. It is released in the
    // callable's finally once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (novelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, novelId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, chapterId);
    // The signal lets coroutine cancellation abort the running query, and false marks this read as
    // non-transactional.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AudiobookProgress>() {
      @Override
      public AudiobookProgress call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow throws if the result lacks the column, instead of reading from a
          // missing index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNovelId = CursorUtil.getColumnIndexOrThrow(_cursor, "novelId");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfCurrentPage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPage");
          final int _cursorIndexOfTotalPages = CursorUtil.getColumnIndexOrThrow(_cursor, "totalPages");
          final int _cursorIndexOfLastListenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastListenTime");
          final int _cursorIndexOfPlaybackSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackSpeed");
          final int _cursorIndexOfPitch = CursorUtil.getColumnIndexOrThrow(_cursor, "pitch");
          final AudiobookProgress _result;
          // moveToFirst is false for an empty result, so the method yields null rather than an
          // object.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            // The id is read with getInt here, although the write adapters bind it with bindLong.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpNovelId;
            if (_cursor.isNull(_cursorIndexOfNovelId)) {
              _tmpNovelId = null;
            } else {
              _tmpNovelId = _cursor.getString(_cursorIndexOfNovelId);
            }
            final int _tmpChapterId;
            _tmpChapterId = _cursor.getInt(_cursorIndexOfChapterId);
            final int _tmpCurrentPage;
            _tmpCurrentPage = _cursor.getInt(_cursorIndexOfCurrentPage);
            final int _tmpTotalPages;
            _tmpTotalPages = _cursor.getInt(_cursorIndexOfTotalPages);
            final long _tmpLastListenTime;
            _tmpLastListenTime = _cursor.getLong(_cursorIndexOfLastListenTime);
            final float _tmpPlaybackSpeed;
            _tmpPlaybackSpeed = _cursor.getFloat(_cursorIndexOfPlaybackSpeed);
            final float _tmpPitch;
            _tmpPitch = _cursor.getFloat(_cursorIndexOfPitch);
            _result = new AudiobookProgress(_tmpId,_tmpNovelId,_tmpChapterId,_tmpCurrentPage,_tmpTotalPages,_tmpLastListenTime,_tmpPlaybackSpeed,_tmpPitch);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor closes before the statement returns to the pool, on success or failure.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getLatestAudiobookProgress(final String novelId,
      final Continuation<? super AudiobookProgress> $completion) {
    // Uses the same mapping as getAudiobookProgress but spans all chapters of the novel. It
    // returns the row of the most recently listened chapter.
    final String _sql = "SELECT * FROM audiobook_progress WHERE novelId = ? ORDER BY lastListenTime DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null novelId never satisfies novelId = NULL, so the result is null.
    if (novelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, novelId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AudiobookProgress>() {
      @Override
      public AudiobookProgress call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNovelId = CursorUtil.getColumnIndexOrThrow(_cursor, "novelId");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfCurrentPage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPage");
          final int _cursorIndexOfTotalPages = CursorUtil.getColumnIndexOrThrow(_cursor, "totalPages");
          final int _cursorIndexOfLastListenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastListenTime");
          final int _cursorIndexOfPlaybackSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackSpeed");
          final int _cursorIndexOfPitch = CursorUtil.getColumnIndexOrThrow(_cursor, "pitch");
          final AudiobookProgress _result;
          // Null when the novel has no progress rows at all.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpNovelId;
            if (_cursor.isNull(_cursorIndexOfNovelId)) {
              _tmpNovelId = null;
            } else {
              _tmpNovelId = _cursor.getString(_cursorIndexOfNovelId);
            }
            final int _tmpChapterId;
            _tmpChapterId = _cursor.getInt(_cursorIndexOfChapterId);
            final int _tmpCurrentPage;
            _tmpCurrentPage = _cursor.getInt(_cursorIndexOfCurrentPage);
            final int _tmpTotalPages;
            _tmpTotalPages = _cursor.getInt(_cursorIndexOfTotalPages);
            final long _tmpLastListenTime;
            _tmpLastListenTime = _cursor.getLong(_cursorIndexOfLastListenTime);
            final float _tmpPlaybackSpeed;
            _tmpPlaybackSpeed = _cursor.getFloat(_cursorIndexOfPlaybackSpeed);
            final float _tmpPitch;
            _tmpPitch = _cursor.getFloat(_cursorIndexOfPitch);
            _result = new AudiobookProgress(_tmpId,_tmpNovelId,_tmpChapterId,_tmpCurrentPage,_tmpTotalPages,_tmpLastListenTime,_tmpPlaybackSpeed,_tmpPitch);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }
}
