package com.dornenor.novel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 书签实体类
 * 用于保存用户在阅读时标记的书签信息
 */
@Entity(tableName = "bookmarks")
data class Bookmark(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,                           // 书签ID（自增主键）
    val novelId: String?,                       // 小说ID（网络小说为字符串，本地小说为null）
    val localFilePath: String?,                 // 本地小说文件路径（网络小说为null）
    val novelName: String,                      // 小说名称（冗余存储，便于显示）
    val chapterIndex: Int,                      // 章节索引
    val chapterTitle: String,                   // 章节标题（冗余存储，便于显示）
    val pageIndex: Int,                         // 页码（本地小说使用，网络小说为0）
    val note: String?,                          // 书签备注（用户自定义）
    val createTime: Long = System.currentTimeMillis()  // 创建时间
)
