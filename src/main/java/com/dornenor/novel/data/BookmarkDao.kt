package com.dornenor.novel.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * 书签数据访问对象（Dao）
 * 定义对书签表的增删改查操作
 */
@Dao
interface BookmarkDao {
    
    /**
     * 插入一个书签
     * @return 插入的书签ID
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookmark(bookmark: Bookmark): Long
    
    /**
     * 删除一个书签
     * @return 删除的行数
     */
    @Delete
    suspend fun deleteBookmark(bookmark: Bookmark): Int
    
    /**
     * 根据书签ID删除书签
     * @return 删除的行数
     */
    @Query("DELETE FROM bookmarks WHERE id = :id")
    suspend fun deleteBookmarkById(id: Long): Int
    
    /**
     * 获取指定小说的所有书签（按创建时间降序）
     * @param novelId 网络小说ID（如果是网络小说）
     * @param localFilePath 本地小说文件路径（如果是本地小说）
     * @return 书签列表
     */
    @Query("SELECT * FROM bookmarks WHERE (novelId = :novelId AND :novelId IS NOT NULL) OR (localFilePath = :localFilePath AND :localFilePath IS NOT NULL) ORDER BY createTime DESC")
    suspend fun getBookmarksByNovel(novelId: String?, localFilePath: String?): List<Bookmark>
    
    /**
     * 获取所有书签（按创建时间降序）
     */
    @Query("SELECT * FROM bookmarks ORDER BY createTime DESC")
    suspend fun getAllBookmarks(): List<Bookmark>
    
    /**
     * 根据书签ID获取书签
     */
    @Query("SELECT * FROM bookmarks WHERE id = :id")
    suspend fun getBookmarkById(id: Long): Bookmark?
}
