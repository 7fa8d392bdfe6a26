/*
 * Reads, saves and clears the one saved reading position per novel; novelId is the table's only
 * primary key, so insertProgress overwrites any earlier row for that novel.
 */
package com.dornenor.novel.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * 阅读进度数据访问对象（Dao）
 * 定义对阅读进度表的增删改查操作
 */
@Dao
interface ReadingProgressDao {
    @Query("SELECT * FROM reading_progress WHERE novelId = :novelId ORDER BY lastReadTime DESC LIMIT 1")
    suspend fun getLatestProgress(novelId: String): ReadingProgress?

    @Query("SELECT * FROM reading_progress WHERE novelId = :novelId AND chapterId = :chapterId")
    suspend fun getChapterProgress(novelId: String, chapterId: Int): ReadingProgress?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProgress(progress: ReadingProgress)

    /**
     * Rows are matched by novelId, and nothing is written when no row exists, so a first save must
     * go through insertProgress.
     */
    @Update
    suspend fun updateProgress(progress: ReadingProgress)

    @Query("DELETE FROM reading_progress WHERE novelId = :novelId")
    suspend fun deleteProgress(novelId: String)
}
