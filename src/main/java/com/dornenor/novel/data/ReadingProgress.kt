package com.dornenor.novel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 阅读进度实体类
 * 用于保存用户当前的阅读位置，包括哪本小说、哪一章、滚动位置等信息
 */
@Entity(tableName = "reading_progress")  // 指定数据库表名
data class ReadingProgress(
    @PrimaryKey  // 设置主键
    val novelId: String,  // 小说ID
    val chapterId: Int,  // 当前章节ID
    val currentPage: Int = 0,  // 当前页码（用于分页，从0开始）
    val totalPages: Int = 0,  // 总页数（用于显示进度）
    val scrollPercent: Int,  // 当前滚动百分比 (0-100)
    val lastReadTime: Long  // 最后阅读时间（时间戳）
)
