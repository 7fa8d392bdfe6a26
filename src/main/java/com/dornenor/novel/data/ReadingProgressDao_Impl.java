package com.dornenor.novel.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.B_2;
import androidx.room.RoomDatabase;
import androidx.room.g_2;
import androidx.room.j_2;
import androidx.room.k_2;
import androidx.room.z_2;

import com.bumptech.glide.d_2;
import com.bumptech.glide.e_2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import sqlite.SqlStatement;

/**
 * Room-style DAO for reading_progress. Each write runs inside its own transaction. Reads return
 * null when no row matches.
 */
public final class ReadingProgressDao_Impl implements ReadingProgressDao {
    private final RoomDatabase database;
    private final k_2<ReadingProgress> insertionAdapter;
    private final B_2 deleteStatement;
    private final j_2<ReadingProgress> updateAdapter;

    public ReadingProgressDao_Impl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        // With INSERT OR REPLACE, a row that conflicts on a unique key is replaced instead of
        // raising an error.
        this.insertionAdapter = new k_2<ReadingProgress>(roomDatabase) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `reading_progress` (`novelId`,`chapterId`,`currentPage`,`totalPages`,`scrollPercent`,`lastReadTime`) VALUES (?,?,?,?,?,?)";
            }

            public void bind(SqlStatement statement, ReadingProgress readingProgress) {
                String novelId = readingProgress.getNovelId();
                // A null novelId is written as SQL NULL rather than rejected here.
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
            }
        };
        // UPDATE OR ABORT changes only rows whose novelId and chapterId match the entity. If none
        // match, nothing is written and no row is added.
        this.updateAdapter = new j_2<ReadingProgress>(roomDatabase) {
            public String createQuery() {
                return "UPDATE OR ABORT `reading_progress` SET `novelId` = ?,`chapterId` = ?,`currentPage` = ?,`totalPages` = ?,`scrollPercent` = ?,`lastReadTime` = ? WHERE `novelId` = ? AND `chapterId` = ?";
            }

            public void bind(SqlStatement statement, ReadingProgress readingProgress) {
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
                String novelId2 = readingProgress.getNovelId();
                // A null novelId binds NULL here, and WHERE novelId = NULL never matches in SQL,
                // so no row is updated.
                if (novelId2 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, novelId2);
                }
                statement.bindLong(8, readingProgress.getChapterId());
            }
        };
        // Removes progress for every chapter of the novel, not for a single chapter.
        this.deleteStatement = new B_2(roomDatabase) {
            public String createQuery() {
                return "DELETE FROM reading_progress WHERE novelId = ?";
            }
        };
    }

    /**
     * No type converters are needed because every column maps to a string, int or long.
     */
    public static final List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public Object insertProgress(final ReadingProgress progress, Continuation<? super kotlin.p_2> continuation) {
        return g_2.b(this.database, new Callable<kotlin.p_2>() {
            public kotlin.p_2 call() {
                // setTransactionSuccessful is reached only if the insert does not throw. Otherwise
                // endTransaction ends the transaction without committing it.
                ReadingProgressDao_Impl.this.database.beginTransaction();
                try {
                    ReadingProgressDao_Impl.this.insertionAdapter.insert(progress);
                    ReadingProgressDao_Impl.this.database.setTransactionSuccessful();
                    return kotlin.p_2.a;
                } finally {
                    ReadingProgressDao_Impl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    public Object updateProgress(final ReadingProgress progress, Continuation<? super kotlin.p_2> continuation) {
        return g_2.b(this.database, new Callable<kotlin.p_2>() {
            public kotlin.p_2 call() {
                ReadingProgressDao_Impl.this.database.beginTransaction();
                try {
                    ReadingProgressDao_Impl.this.updateAdapter.handle(progress);
                    ReadingProgressDao_Impl.this.database.setTransactionSuccessful();
                    return kotlin.p_2.a;
                } finally {
                    ReadingProgressDao_Impl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    public Object deleteProgress(final String novelId, Continuation<? super kotlin.p_2> continuation) {
        return g_2.b(this.database, new Callable<kotlin.p_2>() {
            @Override
            public kotlin.p_2 call() {
                // The statement is acquired and bound before the transaction begins. The outer
                // finally releases it even if execution or the transaction fails.
                final SqlStatement acquire = ReadingProgressDao_Impl.this.deleteStatement.acquire();
                String str = novelId;
                // With a null novelId, WHERE novelId = NULL matches no row, so nothing is deleted.
                if (str == null) {
                    acquire.bindNull(1);
                } else {
                    acquire.bindString(1, str);
                }
                try {
                    ReadingProgressDao_Impl.this.database.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        ReadingProgressDao_Impl.this.database.setTransactionSuccessful();
                        return kotlin.p_2.a;
                    } finally {
                        ReadingProgressDao_Impl.this.database.endTransaction();
                    }
                } finally {
                    ReadingProgressDao_Impl.this.deleteStatement.release(acquire);
                }
            }
        }, continuation);
    }

    public Object getLatestProgress(String novelId, Continuation<? super ReadingProgress> continuation) {
        // Picks the most recently read row across all chapters of the novel. When lastReadTime
        // values are equal, SQLite may return any of the tied rows.
        final z_2 statement = z_2.r0(1, "SELECT * FROM reading_progress WHERE novelId = ? ORDER BY lastReadTime DESC LIMIT 1");
        if (novelId == null) {
            statement.R(1);
        } else {
            statement.x(1, novelId);
        }
        CancellationSignal cancellationSignal = new CancellationSignal();
        return g_2.a(this.database, cancellationSignal, new Callable<ReadingProgress>() {
            @Override
            public ReadingProgress call() {
                Cursor cursor = e_2.A(ReadingProgressDao_Impl.this.database, statement);
                try {
                    int novelIdIndex = d_2.l(cursor, "novelId");
                    int chapterIdIndex = d_2.l(cursor, "chapterId");
                    int currentPageIndex = d_2.l(cursor, "currentPage");
                    int totalPagesIndex = d_2.l(cursor, "totalPages");
                    int scrollPercentIndex = d_2.l(cursor, "scrollPercent");
                    int lastReadTimeIndex = d_2.l(cursor, "lastReadTime");
                    ReadingProgress entity = null;
                    // With no matching row, entity stays null and null is the result.
                    if (cursor.moveToFirst()) {
                        // chapterId, the page counts and scrollPercent are read back as int
                        // although they were bound with bindLong. lastReadTime stays long.
                        entity = new ReadingProgress(cursor.isNull(novelIdIndex) ? null : cursor.getString(novelIdIndex), cursor.getInt(chapterIdIndex), cursor.getInt(currentPageIndex), cursor.getInt(totalPagesIndex), cursor.getInt(scrollPercentIndex), cursor.getLong(lastReadTimeIndex));
                    }
                    // The cursor is closed and s0 is called on both the normal and the thrown
                    // path.
                    cursor.close();
                    statement.s0();
                    return entity;
                } catch (Throwable th) {
                    cursor.close();
                    statement.s0();
                    throw th;
                }
            }
        }, continuation);
    }

    public Object getChapterProgress(String novelId, int chapterId, Continuation<? super ReadingProgress> continuation) {
        // Same lookup as getLatestProgress, narrowed to one chapter. A null novelId binds NULL and
        // so finds nothing.
        final z_2 statement = z_2.r0(2, "SELECT * FROM reading_progress WHERE novelId = ? AND chapterId = ? ORDER BY lastReadTime DESC LIMIT 1");
        if (novelId == null) {
            statement.R(1);
        } else {
            statement.x(1, novelId);
        }
        statement.A(2, chapterId);
        CancellationSignal cancellationSignal = new CancellationSignal();
        return g_2.a(this.database, cancellationSignal, new Callable<ReadingProgress>() {
            @Override
            public ReadingProgress call() {
                Cursor cursor = e_2.A(ReadingProgressDao_Impl.this.database, statement);
                try {
                    int novelIdIndex = d_2.l(cursor, "novelId");
                    int chapterIdIndex = d_2.l(cursor, "chapterId");
                    int currentPageIndex = d_2.l(cursor, "currentPage");
                    int totalPagesIndex = d_2.l(cursor, "totalPages");
                    int scrollPercentIndex = d_2.l(cursor, "scrollPercent");
                    int lastReadTimeIndex = d_2.l(cursor, "lastReadTime");
                    ReadingProgress entity = null;
                    if (cursor.moveToFirst()) {
                        entity = new ReadingProgress(cursor.isNull(novelIdIndex) ? null : cursor.getString(novelIdIndex), cursor.getInt(chapterIdIndex), cursor.getInt(currentPageIndex), cursor.getInt(totalPagesIndex), cursor.getInt(scrollPercentIndex), cursor.getLong(lastReadTimeIndex));
                    }
                    cursor.close();
                    statement.s0();
                    return entity;
                } catch (Throwable th) {
                    cursor.close();
                    statement.s0();
                    throw th;
                }
            }
        }, continuation);
    }
}
