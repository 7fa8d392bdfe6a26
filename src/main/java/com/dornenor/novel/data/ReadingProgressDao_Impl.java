/*
 * Implements Room data access for the reading_progress table, where each row is identified by
 * novelId and chapterId. The constructor builds three reusable statements on the shared
 * RoomDatabase: an insert-or-replace adapter, an update adapter matched on both key columns, and a
 * delete-by-novel statement. Each write runs as a suspending call through CoroutinesRoom inside
 * its own transaction. Each read binds its arguments to a pooled RoomSQLiteQuery and maps at most
 * one row, the newest by lastReadTime, into a ReadingProgress, or returns null when nothing
 * matches.
 */
package com.dornenor.novel.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomDatabase;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class ReadingProgressDao_Impl implements ReadingProgressDao {
    /**
     * Every statement below is tied to this database, and every transaction here begins and ends
     * on it.
     */
    private final RoomDatabase database;
    /**
     * Writes a whole row; because of REPLACE, a row that collides on a unique key is removed and
     * the new one inserted instead of failing.
     */
    private final EntityInsertionAdapter<ReadingProgress> insertionAdapter;
    /**
     * Compiled once and handed out by acquire; each caller must release it so the next call can
     * reuse it.
     */
    private final SharedSQLiteStatement deleteStatement;
    /**
     * Rewrites an existing row found by its key; OR ABORT makes a constraint conflict fail the
     * statement instead of replacing anything.
     */
    private final EntityDeletionOrUpdateAdapter<ReadingProgress> updateAdapter;

    public ReadingProgressDao_Impl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<ReadingProgress>(roomDatabase) {
            public String createQuery() {
                // The column order here fixes bind indexes 1 to 6 below, so changing one side
                // means changing the other.
                return "INSERT OR REPLACE INTO `reading_progress` (`novelId`,`chapterId`,`currentPage`,`totalPages`,`scrollPercent`,`lastReadTime`) VALUES (?,?,?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement statement, ReadingProgress readingProgress) {
                String novelId = readingProgress.getNovelId();
                // bindString is never given null; an absent id is bound as SQL NULL instead.
                if (novelId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, novelId);
                }
                // All numeric fields bind as 64-bit integers; the reads below take them back with
                // getInt, except lastReadTime, which uses getLong.
                statement.bindLong(2, readingProgress.getChapterId());
                statement.bindLong(3, readingProgress.getCurrentPage());
                statement.bindLong(4, readingProgress.getTotalPages());
                statement.bindLong(5, readingProgress.getScrollPercent());
                statement.bindLong(6, readingProgress.getLastReadTime());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ReadingProgress>(roomDatabase) {
            public String createQuery() {
                // The first six parameters set every column, the key columns included, to the
                // entity's values; the last two pick the row to change.
                return "UPDATE OR ABORT `reading_progress` SET `novelId` = ?,`chapterId` = ?,`currentPage` = ?,`totalPages` = ?,`scrollPercent` = ?,`lastReadTime` = ? WHERE `novelId` = ? AND `chapterId` = ?";
            }

            public void bind(SupportSQLiteStatement statement, ReadingProgress readingProgress) {
                String novelId = readingProgress.getNovelId();
                if (novelId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, novelId);
                }
                statement.bindLong(2, readingProgress.getChapterId());
                statement.bindLong(3, readingProgress.getCurrentPage());
                statement.bindLong(4, readingProgress.getTotalPages());
                statement.bindLong(5, readingProgress.getScrollPercent());
                statement.bindLong(6, readingProgress.getLastReadTime());
                // Parameters 7 and 8 fill the WHERE clause (primary key)
                // A null novelId binds NULL here, and WHERE novelId = NULL never matches in SQL,
                // so no row is updated.
                if (novelId == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, novelId);
                }
                // Indexes 1 and 7, and 2 and 8, get the same values, so the key columns are set to
                // what they already hold and only the other four columns actually change.
                statement.bindLong(8, readingProgress.getChapterId());
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(roomDatabase) {
            public String createQuery() {
                // A novel may have rows for many chapters; this removes all of them in one
                // statement.
                return "DELETE FROM reading_progress WHERE novelId = ?";
            }
        };
    }

    /**
     * No type converters are needed, since every column binds as a string or an integer.
     */
    public static final List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public Object insertProgress(final ReadingProgress progress, Continuation<? super kotlin.Unit> continuation) {
        // Passing true marks the block as a transaction, so Room dispatches it to its transaction
        // context; the Object returned is the suspend result or the suspension marker.
        return CoroutinesRoom.execute(this.database, true, new Callable<kotlin.Unit>() {
            public kotlin.Unit call() {
                // setTransactionSuccessful is reached only if insert does not throw;
                // endTransaction in the finally block then commits, or rolls back when the
                // transaction was never marked.
                ReadingProgressDao_Impl.this.database.beginTransaction();
                try {
                    ReadingProgressDao_Impl.this.insertionAdapter.insert(progress);
                    ReadingProgressDao_Impl.this.database.setTransactionSuccessful();
                    return kotlin.Unit.INSTANCE;
                } finally {
                    ReadingProgressDao_Impl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    public Object updateProgress(final ReadingProgress progress, Continuation<? super kotlin.Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<kotlin.Unit>() {
            public kotlin.Unit call() {
                ReadingProgressDao_Impl.this.database.beginTransaction();
                try {
                    // handle runs the UPDATE for this entity; if no row has its key, nothing
                    // changes and no error is raised.
                    ReadingProgressDao_Impl.this.updateAdapter.handle(progress);
                    ReadingProgressDao_Impl.this.database.setTransactionSuccessful();
                    return kotlin.Unit.INSTANCE;
                } finally {
                    ReadingProgressDao_Impl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    public Object deleteProgress(final String novelId, Continuation<? super kotlin.Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<kotlin.Unit>() {
            @Override
            public kotlin.Unit call() {
                // The shared statement must be bound before it runs and released afterwards even
                // on failure, which the outer finally block ensures.
                final SupportSQLiteStatement _stmt = ReadingProgressDao_Impl.this.deleteStatement.acquire();
                // A null id binds NULL, which matches no row, so the delete then removes nothing.
                if (novelId == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, novelId);
                }
                try {
                    // The transaction opens inside the try whose finally releases the statement,
                    // so the statement returns to the pool even if the transaction fails.
                    ReadingProgressDao_Impl.this.database.beginTransaction();
                    try {
                        // The count of deleted rows is discarded; deleting a novel that has no
                        // rows is not an error.
                        _stmt.executeUpdateDelete();
                        ReadingProgressDao_Impl.this.database.setTransactionSuccessful();
                        return kotlin.Unit.INSTANCE;
                    } finally {
                        ReadingProgressDao_Impl.this.database.endTransaction();
                    }
                } finally {
                    ReadingProgressDao_Impl.this.deleteStatement.release(_stmt);
                }
            }
        }, continuation);
    }

    public Object getLatestProgress(String novelId, Continuation<? super ReadingProgress> continuation) {
        // Newest row across all chapters of the novel: with rows read at times 100 and 250, the
        // row with 250 is returned. Arguments are bound here, on the caller's thread, before the
        // work is dispatched.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM reading_progress WHERE novelId = ? ORDER BY lastReadTime DESC LIMIT 1", 1);
        if (novelId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, novelId);
        }
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Passing false opens no transaction around this read.
        return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<ReadingProgress>() {
            @Override
            public ReadingProgress call() {
                // With false, the cursor is not copied into memory; it stays backed by the
                // database and must be closed below.
                Cursor cursor = DBUtil.query(ReadingProgressDao_Impl.this.database, statement, false, null);
                try {
                    // Columns are looked up by name rather than position; if any of these six
                    // names is missing, this throws before a row is read.
                    int novelIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "novelId");
                    int chapterIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chapterId");
                    int currentPageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "currentPage");
                    int totalPagesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "totalPages");
                    int scrollPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scrollPercent");
                    int lastReadTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastReadTime");
                    // Stays null when no row matches, and that null is what the caller gets for a
                    // novel with no saved progress.
                    ReadingProgress entity = null;
                    if (cursor.moveToFirst()) {
                        entity = new ReadingProgress(cursor.isNull(novelIdIndex) ? null : cursor.getString(novelIdIndex), cursor.getInt(chapterIdIndex), cursor.getInt(currentPageIndex), cursor.getInt(totalPagesIndex), cursor.getInt(scrollPercentIndex), cursor.getLong(lastReadTimeIndex));
                    }
                    // The cursor is closed and the statement released on both the normal and the
                    // thrown path.
                    cursor.close();
                    statement.release();
                    return entity;
                } catch (Throwable th) {
                    cursor.close();
                    statement.release();
                    throw th;
                }
            }
        }, continuation);
    }

    public Object getChapterProgress(String novelId, int chapterId, Continuation<? super ReadingProgress> continuation) {
        // Same newest-first lookup as getLatestProgress, narrowed to one chapter; two bind slots
        // are reserved, one per placeholder.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM reading_progress WHERE novelId = ? AND chapterId = ? ORDER BY lastReadTime DESC LIMIT 1", 2);
        if (novelId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, novelId);
        }
        // The int chapterId is widened to long for binding.
        statement.bindLong(2, chapterId);
        CancellationSignal cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<ReadingProgress>() {
            @Override
            public ReadingProgress call() {
                Cursor cursor = DBUtil.query(ReadingProgressDao_Impl.this.database, statement, false, null);
                try {
                    int novelIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "novelId");
                    int chapterIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chapterId");
                    int currentPageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "currentPage");
                    int totalPagesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "totalPages");
                    int scrollPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scrollPercent");
                    int lastReadTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastReadTime");
                    ReadingProgress entity = null;
                    if (cursor.moveToFirst()) {
                        // Arguments follow the order novelId, chapterId, currentPage, totalPages,
                        // scrollPercent, lastReadTime; this call and the one in getLatestProgress
                        // must change together if ReadingProgress changes.
                        entity = new ReadingProgress(cursor.isNull(novelIdIndex) ? null : cursor.getString(novelIdIndex), cursor.getInt(chapterIdIndex), cursor.getInt(currentPageIndex), cursor.getInt(totalPagesIndex), cursor.getInt(scrollPercentIndex), cursor.getLong(lastReadTimeIndex));
                    }
                    cursor.close();
                    statement.release();
                    return entity;
                } catch (Throwable th) {
                    // Same cleanup as the normal path, followed by a rethrow.
                    cursor.close();
                    statement.release();
                    throw th;
                }
            }
        }, continuation);
    }
}
