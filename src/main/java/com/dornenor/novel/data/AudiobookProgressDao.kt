/*
 * Reads and writes audiobook_progress rows through Room suspend functions, so each call must run
 * inside a coroutine. Rows are fetched by novel and chapter, or as the newest lastListenTime for a
 * novel, and are deleted per novel.
 */
package com.dornenor.novel.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * The table keys on an autoincrement id, so the insert method adds a new row each time. The update
 * method matches rows by id, so an object read from a query must keep its id in order to overwrite
 * that row.
 */
@Dao
interface AudiobookProgressDao {
    /**
     * 获取指定小说和章节的听书进度
     */
    @Query("SELECT * FROM audiobook_progress WHERE novelId = :novelId AND chapterId = :chapterId")
    suspend fun getAudiobookProgress(novelId: String, chapterId: Int): AudiobookProgress?

    /**
     * 获取最新的听书进度（按最后监听时间排序）
     */
    @Query("SELECT * FROM audiobook_progress WHERE novelId = :novelId ORDER BY lastListenTime DESC LIMIT 1")
    suspend fun getLatestAudiobookProgress(novelId: String): AudiobookProgress?

    /**
     * 插入听书进度记录
     */
    @Insert
    suspend fun insertAudiobookProgress(progress: AudiobookProgress)

    /**
     * 更新听书进度记录
     */
    @Update
    suspend fun updateAudiobookProgress(progress: AudiobookProgress)

    /**
     * 删除指定小说的所有听书进度
     */
    @Query("DELETE FROM audiobook_progress WHERE novelId = :novelId")
    suspend fun deleteAudiobookProgress(novelId: String)
}
