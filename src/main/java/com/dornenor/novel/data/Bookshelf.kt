package com.dornenor.novel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 书架实体类
 * 用于保存用户收藏的小说信息和阅读进度
 */
@Entity(tableName = "bookshelf")  // 指定数据库表名
data class Bookshelf(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,  // 主键，自增
    val novelName: String,  // 小说名称
    val chapterTitle: String,  // 最新章节标题
    val novelId: String?,  // 小说ID（网络小说使用，本地文件为null）
    val chapterId: Int,  // 章节ID（网络小说使用，本地文件为0）
    val readTime: Long,  // 读取时间（时间戳）
    val progress: Int = 0,  // 阅读进度（百分比）
    val coverUrl: String? = null,  // 小说封面URL（可选）
    val isLocal: Boolean = false,  // 是否为本地小说
    val localFilePath: String? = null  // 本地小说文件路径（仅本地小说使用）
)
