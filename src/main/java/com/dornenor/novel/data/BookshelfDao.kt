package com.dornenor.novel.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * 书架数据访问对象（Dao）
 * 定义对书架表的增删改查操作
 */
@Dao
interface BookshelfDao {

    // 插入一本书
    @Insert(onConflict = OnConflictStrategy.REPLACE)  // 如果已存在则替换
    suspend fun insertBook(book: Bookshelf)

    // 更新书架信息
    @Update
    suspend fun updateBook(book: Bookshelf)

    // 获取所有收藏的书，按读取时间降序排列
    @Query("SELECT * FROM bookshelf ORDER BY readTime DESC")
    suspend fun getAllBooks(): List<Bookshelf>

    // 根据ID删除收藏
    @Query("DELETE FROM bookshelf WHERE id = :bookId")
    suspend fun deleteBookById(bookId: Long)

    // 根据novelId删除收藏（用于网络小说）
    @Query("DELETE FROM bookshelf WHERE novelId = :novelId")
    suspend fun deleteBookByNovelId(novelId: String)

    // 根据novelId查询收藏（用于检查是否已收藏）
    @Query("SELECT * FROM bookshelf WHERE novelId = :novelId LIMIT 1")
    suspend fun getBookByNovelId(novelId: String): Bookshelf?

    // 根据localFilePath删除收藏（用于本地小说）
    @Query("DELETE FROM bookshelf WHERE localFilePath = :filePath")
    suspend fun deleteBookByFilePath(filePath: String)

    // 根据localFilePath查询收藏（用于检查是否已收藏）
    @Query("SELECT * FROM bookshelf WHERE localFilePath = :filePath LIMIT 1")
    suspend fun getBookByFilePath(filePath: String): Bookshelf?

    // 清空所有数据
    @Query("DELETE FROM bookshelf")
    suspend fun clearAllBooks()
}
