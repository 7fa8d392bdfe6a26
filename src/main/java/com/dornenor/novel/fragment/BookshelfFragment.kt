package com.dornenor.novel.fragment

import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dornenor.novel.adapter.BookshelfAdapter
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.utils.ImportedBook
import importer.DialogHolder
import importer.TextFileReader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookshelfFragment : Fragment() {
    private val books = ArrayList<Bookshelf>()
    private lateinit var adapter: BookshelfAdapter
    private val bookMap = LinkedHashMap<String, Pair<Int, Int>>()
    private lateinit var recyclerView: RecyclerView

    private suspend fun deleteAllBooksInBackground() {
        try {
            val db = AppDatabase.getInstance(requireContext())
            // Files are found from the in-memory list, so only books already loaded here have
            // their files removed.
            books.forEach { book ->
                if (book.isLocal && !book.localFilePath.isNullOrEmpty()) {
                    val file = File(book.localFilePath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
            db.bookshelfDao().clearAllBooks()
            withContext(Dispatchers.Main) {
                clearBooksOnMain()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun clearBooksOnMain() {
        books.clear()
        adapter.notifyDataSetChanged()
        updateEmptyState()
    }

    private suspend fun deleteSingleBook(book: Bookshelf, position: Int) {
        try {
            val db = AppDatabase.getInstance(requireContext())
            db.bookshelfDao().deleteBookById(book.id)
            // Local books key their reading progress by the hash of the file path
            if (book.isLocal && !book.localFilePath.isNullOrEmpty()) {
                db.readingProgressDao().deleteProgress(book.localFilePath.hashCode().toString())
            } else {
                book.novelId?.let { db.readingProgressDao().deleteProgress(it.toString()) }
            }
            if (book.isLocal && !book.localFilePath.isNullOrEmpty()) {
                val file = File(book.localFilePath)
                if (file.exists()) {
                    file.delete()
                }
            }
            withContext(Dispatchers.Main) {
                removeBookItemOnMain(position)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                showDeleteError(e)
            }
        }
    }

    private fun removeBookItemOnMain(position: Int) {
        // requireContext throws once detached, so every main-thread callback returns early in that
        // case.
        if (!isAdded) return
        try {
            // The position must still index into books. Rebinding the following range refreshes
            // the shifted positions that the long-click listener receives.
            books.removeAt(position)
            adapter.notifyItemRemoved(position)
            adapter.notifyItemRangeChanged(position, books.size)
            updateEmptyState()
            Toast.makeText(requireContext(), "书籍已删除", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    private fun showDeleteError(e: Exception) {
        if (!isAdded) return
        try {
            Toast.makeText(requireContext(), "删除失败：${e.message}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    private suspend fun importBookFromUri(uri: Uri) {
        try {
            val importedBook = TextFileReader.importFile(requireContext(), uri)
            // A null result means the reader could not import the file; nothing is inserted.
            if (importedBook == null) {
                withContext(Dispatchers.Main) {
                    showImportFailure()
                }
                return
            }
            // coverUrl holds the first chapter title, or "全书" when the file yielded no chapters.
            val coverUrl = if (importedBook.chapterIndexes.isNotEmpty()) importedBook.chapterIndexes[0].title else "全书"
            val bookshelf = Bookshelf(
                title = importedBook.bookName,
                coverUrl = coverUrl,
                localFilePath = importedBook.filePath,
                isLocal = true,
                addTime = System.currentTimeMillis()
            )
            AppDatabase.getInstance(requireContext()).bookshelfDao().insertBook(bookshelf)
            withContext(Dispatchers.Main) {
                showImportSuccess(importedBook)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                showImportError(e)
            }
        }
    }

    private fun showImportSuccess(importedBook: ImportedBook) {
        try {
            // The dialog is dismissed before the isAdded check, so it closes even if the fragment
            // has detached.
            DialogHolder.dialogRef?.get()?.let { dialog ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Cleared in finally so a failed dismiss never leaves the old dialog reference for the
            // next import.
            DialogHolder.dialogRef = null
        }

        if (!isAdded) return

        try {
            Toast.makeText(
                requireContext(),
                "导入成功：${importedBook.bookName}（共${importedBook.chapterIndexes.size}章）",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
        }

        // Reloads from the database so the new row appears in addTime order.
        loadBooks()
    }

    private fun showImportFailure() {
        try {
            DialogHolder.dialogRef?.get()?.let { dialog ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }

        if (!isAdded) return

        try {
            Toast.makeText(requireContext(), "导入失败", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    private fun showImportError(e: Exception) {
        try {
            DialogHolder.dialogRef?.get()?.let { dialog ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }

        if (!isAdded) return

        try {
            Toast.makeText(requireContext(), "导入出错：${e.message}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    private suspend fun loadBooksInBackground() {
        try {
            val db = AppDatabase.getInstance(requireContext())
            val newBooks = db.bookshelfDao().getAllBooks()
            // Built off the main thread and swapped in on Main in one step, so the adapter never
            // sees a half-filled map.
            val newProgressMap = LinkedHashMap<String, Pair<Int, Int>>()

            newBooks.forEach { book ->
                val bookId = if (book.isLocal && !book.localFilePath.isNullOrEmpty()) {
                    book.localFilePath.hashCode().toString()
                } else {
                    book.novelId
                }
                // A remote book with no novelId gets no progress entry.
                if (!bookId.isNullOrEmpty()) {
                    db.readingProgressDao().getLatestProgress(bookId)?.let { progress ->
                        newProgressMap[bookId] = Pair(progress.currentPage, progress.totalPages)
                    }
                }
            }

            withContext(Dispatchers.Main) {
                applyLoadedBooks(newBooks, newProgressMap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applyLoadedBooks(
        newBooks: List<Bookshelf>,
        newProgressMap: Map<String, Pair<Int, Int>>
    ) {
        books.clear()
        // Newest addTime first.
        books.addAll(newBooks.sortedWith(compareByDescending { it.addTime }))

        bookMap.clear()
        bookMap.putAll(newProgressMap)

        // A new adapter is built on every load, and it receives the same books list and bookMap
        // instances that are cleared and refilled above.
        adapter = BookshelfAdapter(
            books,
            onItemClick = { book -> openBook(book) },
            bookMap
        )
        adapter.onLongClickListener = { position, book ->
            showBookOptions(position, book)
            true
        }

        recyclerView.adapter = adapter
        updateEmptyState()
    }

    private suspend fun rebuildIndex(book: Bookshelf) {
        try {
            val file = File(book.localFilePath)
            if (!file.exists()) {
                withContext(Dispatchers.Main) {
                    showFileMissing()
                }
                return
            }

            // The index cache is keyed on the hash of the absolute path plus ".chidx", while
            // reading progress below is keyed on the hash of the stored path.
            val cacheKey = file.absolutePath.hashCode().toString() + ".chidx"
            val indexFile = File(requireContext().cacheDir, cacheKey)
            if (indexFile.exists()) {
                indexFile.delete()
                indexFile.absolutePath
            }

            val db = AppDatabase.getInstance(requireContext())
            // Progress is cleared along with the index, so the book reopens from the start.
            db.readingProgressDao().deleteProgress(book.localFilePath.hashCode().toString())

            withContext(Dispatchers.Main) {
                showIndexRebuilt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                showIndexRebuildError(e)
            }
        }
    }

    private fun showIndexRebuilt() {
        if (!isAdded) return

        try {
            Toast.makeText(requireContext(), "本地小说索引已重建", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    private fun showFileMissing() {
        if (!isAdded) return

        try {
            Toast.makeText(requireContext(), "文件不存在", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    private fun showIndexRebuildError(e: Exception) {
        if (!isAdded) return

        try {
            Toast.makeText(requireContext(), "索引重建出错：${e.message}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }
}
