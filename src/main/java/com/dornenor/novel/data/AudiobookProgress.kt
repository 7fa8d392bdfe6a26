package com.dornenor.novel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 听书播放进度实体类
 * 记录每部听书的播放位置和设置
 */
@Entity(tableName = "audiobook_progress")
data class AudiobookProgress(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val novelId: String,            // 小说ID
    val chapterId: Int,             // 当前章节ID
    val currentPage: Int = 0,       // 当前页码
    val totalPages: Int = 0,        // 总页数
    val lastListenTime: Long,       // 最后监听时间
    val playbackSpeed: Float = 1.0f, // 播放速度
    val pitch: Float = 1.0f         // 音调
)
