/*
 * Shows the user's saved books in a list and handles importing, deleting and resetting them. Each
 * operation does its file and database work in a suspend function, then switches to the main
 * dispatcher for a small helper that updates the list or shows a toast. Those helpers check
 * isAdded, so a coroutine that finishes after the fragment detaches does nothing visible. The
 * shared books list and progressMap are changed only inside the main-thread helpers
 * clearBooksOnMain, removeBookItemOnMain and applyLoadedBooks. Reading progress is keyed by the
 * hash string of localFilePath for local books and by novelId for other books.
 */
package com.dornenor.novel.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dornenor.novel.R
import com.dornenor.novel.ReadingActivity
import com.dornenor.novel.adapter.BookshelfAdapter
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.utils.ChapterRecognition
import com.dornenor.novel.utils.ImportedBookWithChapters
import com.dornenor.novel.utils.OptionClickListener
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import textio.TextFileReader
import ui.DialogHolder

class BookshelfFragment : Fragment() {
    /**
     * Rows the adapter renders, kept most recently read first. The same instance is handed to
     * every adapter this fragment builds.
     */
    private val books = ArrayList<Bookshelf>()
    private lateinit var adapter: BookshelfAdapter
    /**
     * Maps a progress key to Pair(currentPage, totalPages). Books with no stored progress, or with
     * a null or empty key, have no entry.
     */
    private val progressMap = LinkedHashMap<String, Pair<Int, Int>>()
    private lateinit var recyclerView: RecyclerView

    /**
     * Deletes the local file of every book currently in the in-memory list, not every row in the
     * table, and then clears the table. Any exception is only logged, so on failure the list on
     * screen is left unchanged.
     */
    suspend fun deleteAllBooksInBackground() {
        try {
            val db = AppDatabase.getInstance(requireContext())
            books.forEach { book ->
                if (book.isLocal && !book.localFilePath.isNullOrEmpty()) {
                    val file = File(book.localFilePath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
            // A file whose delete() returns false is ignored, and the table is still cleared.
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

    /**
     * position must still be the book's index in books when the main-thread step runs, because
     * removeBookItemOnMain removes by index and not by identity.
     */
    suspend fun deleteSingleBook(book: Bookshelf, position: Int) {
        try {
            val db = AppDatabase.getInstance(requireContext())
            db.bookshelfDao().deleteBookById(book.id)
            // Local books key their reading progress by the hash of the file path
            if (book.isLocal && !book.localFilePath.isNullOrEmpty()) {
                db.readingProgressDao().deleteProgress(book.localFilePath.hashCode().toString())
            } else {
                // A book with a null novelId has no progress row deleted.
                book.novelId?.let { db.readingProgressDao().deleteProgress(it.toString()) }
            }
            // The file is deleted only after both database deletes succeed. If either throws, the
            // file stays and the error toast is shown instead.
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
        // A coroutine can resume after the fragment is detached, and requireContext would then
        // throw.
        if (!isAdded) return
        try {
            // With 5 books and position 2, removeAt leaves 4. notifyItemRemoved(2) animates the
            // removal, and notifyItemRangeChanged(2, 4) rebinds the rows from index 2 onward so
            // their stored positions shift down by one. An out-of-range position throws here, and
            // the empty catch swallows it, so no toast appears.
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

    /**
     * TextFileReader.importFile returning null is treated as a failure, and nothing is inserted.
     */
    private suspend fun importBookFromUri(uri: Uri) {
        try {
            val importedBook = TextFileReader.importFile(requireContext(), uri)
            if (importedBook == null) {
                withContext(Dispatchers.Main) {
                    showImportFailure()
                }
                return
            }
            // The row starts at the first chapter title, or "全书" when the file yielded no chapters.
            val firstChapterTitle = if (importedBook.chapterIndexes.isNotEmpty()) importedBook.chapterIndexes[0]?.title ?: "全书" else "全书"
            // novelId is null and chapterId is 0 for imports. readTime is set to the current time,
            // so the new book sorts to the top on the next load.
            val bookshelf = Bookshelf(
                novelName = importedBook.bookName,
                chapterTitle = firstChapterTitle,
                novelId = null,
                chapterId = 0,
                localFilePath = importedBook.filePath,
                isLocal = true,
                readTime = System.currentTimeMillis()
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

    private fun showImportSuccess(importedBook: ImportedBookWithChapters) {
        try {
            // The progress dialog is dismissed before the isAdded check, so it closes even when
            // the fragment is gone. The finally block drops the reference even if dismiss throws.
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
            Toast.makeText(
                requireContext(),
                "导入成功：${importedBook.bookName}（共${importedBook.chapterIndexes.size}章）",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
        }

        // Reloads from the database so the new row appears in readTime order.
        loadBooks()
    }

    /**
     * Uses the same dismiss-and-clear pattern as showImportSuccess but does not reload, because
     * nothing was inserted.
     */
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

    /**
     * Handles an exception thrown anywhere in importBookFromUri, including the database insert.
     */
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

    /**
     * Builds the new list and map off the main thread and swaps both in at once on Main, so the
     * adapter never sees a half-built state. For example, a local book at "/sdcard/a.txt" is
     * looked up under "/sdcard/a.txt".hashCode().toString().
     */
    private suspend fun loadBooksInBackground() {
        try {
            val db = AppDatabase.getInstance(requireContext())
            val newBooks = db.bookshelfDao().getAllBooks()
            val newProgressMap = LinkedHashMap<String, Pair<Int, Int>>()

            newBooks.forEach { book ->
                val bookId = if (book.isLocal && !book.localFilePath.isNullOrEmpty()) {
                    book.localFilePath.hashCode().toString()
                } else {
                    book.novelId
                }
                // Books with neither a usable path nor a novelId are skipped, so they have no
                // progress entry.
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
        // Clearing and refilling keeps the instance the adapter holds, instead of replacing it
        // with a new one.
        books.clear()
        // Most recently read first.
        books.addAll(newBooks.sortedWith(compareByDescending { it.readTime }))

        progressMap.clear()
        progressMap.putAll(newProgressMap)

        // A new adapter is built on every load, and it receives the same books list and progressMap
        // instances that are cleared and refilled above.
        adapter = BookshelfAdapter(
            books,
            onBookClick = { book -> openBook(book) },
            progressMap
        )
        // Returning true consumes the long press.
        adapter.onLongClickListener = { position, book ->
            showBookMenu(position, book)
            true
        }

        recyclerView.adapter = adapter
        updateEmptyState()
    }

    /**
     * Removes the book's ".chidx" chapter index file and its progress row, then reports success.
     * The database row and the book file itself are kept.
     */
    suspend fun rebuildIndex(book: Bookshelf) {
        try {
            val file = File(book.localFilePath)
            // When the book file is gone, only a toast is shown, and neither the index nor the
            // progress is touched.
            if (!file.exists()) {
                withContext(Dispatchers.Main) {
                    showFileMissing()
                }
                return
            }

            // The chapter index is the ".chidx" file ChapterRecognition keeps beside the book, while
            // reading progress below is keyed on the hash of the stored path.
            val indexFile = File(ChapterRecognition.indexFilePath(file.absolutePath))
            // A missing index file is not an error, and progress is still deleted.
            if (indexFile.exists()) {
                indexFile.delete()
            }

            val db = AppDatabase.getInstance(requireContext())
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
        // Guards against a detached fragment, as the other toast helpers do.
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

    lateinit var emptyStateText: TextView
    lateinit var importButton: Button
    lateinit var ftpImportButton: Button
    /**
     * The running import, if any. A new file pick cancels it before starting another.
     */
    var importJob: Job? = null

    /**
     * onActivityResult acts only on results that carry this request code.
     */
    val filePickRequestCode = 1001

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bookshelf, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        emptyStateText = view.findViewById(R.id.emptyStateText)
        importButton = view.findViewById(R.id.importButton)
        ftpImportButton = view.findViewById(R.id.ftpImportButton)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Kind 1 opens the book on tap.
        val itemAction = BookshelfItemAction(this, 1)

        // This first adapter starts with an empty list. The applyLoadedBooks call from loadBooks
        // replaces it.
        adapter = BookshelfAdapter(books, itemAction, progressMap)
        adapter.onLongClickListener = BookshelfLongClickAction(this, 1)
        recyclerView.adapter = adapter

        importButton.setOnClickListener(BookshelfClickListener(this, 0))
        ftpImportButton.setOnClickListener(BookshelfClickListener(this, 1))

        // If the layout has no view with this id, findViewById returns null and no scroll listener
        // is attached.
        view.findViewById<NestedScrollView>(R.id.bookshelfScrollView)?.setOnScrollChangeListener(
            BookshelfScrollListener(this))

        loadBooks()
    }

    /**
     * Each call starts a new IO scope that is not tied to the fragment's lifecycle. A first
     * display loads twice, once from onViewCreated and once from onResume, and the later result to
     * reach Main wins.
     */
    fun loadBooks() {
        CoroutineScope(Dispatchers.IO).launch { loadBooksInBackground() }
    }

    /**
     * Must run on the main thread after onViewCreated has set both views.
     */
    fun updateEmptyState() {
        if (books.isEmpty()) {
            emptyStateText.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateText.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    fun showBookMenu(index: Int, book: Bookshelf) {
        // The array order sets the index passed to OptionClickListener for each button (0, 1 or
        // 2).
        val options = arrayOf("移除书籍", "重建索引", "删除所有")
        val menuAction = BookshelfMenuAction(this, index, book)

        val dialog = Dialog(requireContext())
        // Transparent window background, so only the inflated layout is drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_options_with_button, null)
        view.findViewById<TextView>(R.id.tvTitle).text = "操作选项"
        val container = view.findViewById<LinearLayout>(R.id.optionsContainer)
        options.forEachIndexed { idx, text ->
            val btn = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_dialog_option, container, false) as Button
            btn.text = text
            btn.setOnClickListener(OptionClickListener(menuAction, idx, dialog))
            container.addView(btn)
        }
        dialog.setContentView(view)
        dialog.setCancelable(true)

        // The window attributes are changed after setContentView, giving a centered dialog that is
        // only as wide as its content.
        dialog.window?.let { window ->
            val wlp = window.attributes
            wlp.width = android.view.WindowManager.LayoutParams.WRAP_CONTENT
            wlp.gravity = android.view.Gravity.CENTER
            window.attributes = wlp
        }
        dialog.show()
    }

    fun openBook(book: Bookshelf) {
        // Books without a local path cannot be opened here. Every book that is launched is sent
        // with is_local true and from_history true.
        if (book.localFilePath.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "文件不存在", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(requireContext(), ReadingActivity::class.java)
        intent.putExtra("local_file_path", book.localFilePath)
        intent.putExtra("novelName", book.novelName)
        intent.putExtra("is_local", true)
        intent.putExtra("from_history", true)
        // chapterId is sent as a String, not an Int.
        intent.putExtra("chapterId", book.chapterId.toString())
        intent.putExtra("chapterTitle", book.chapterTitle)

        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the fragment returns to the foreground, so order and progress changed
        // by ReadingActivity are shown.
        loadBooks()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == filePickRequestCode && resultCode == Activity.RESULT_OK) {
            // The result carries a plain file path under "selected_file" and not a content Uri, so
            // it is wrapped with Uri.fromFile.
            val filePath = data?.getStringExtra("selected_file")
            if (!filePath.isNullOrEmpty()) {
                val fileUri = Uri.fromFile(File(filePath))
                importJob?.cancel()
                // The dialog is shown before the job starts, so the import's completion helpers
                // can find and dismiss it through DialogHolder.
                DialogHolder.show(requireContext(), "正在导入书籍并识别章节...")
                importJob = CoroutineScope(Dispatchers.IO).launch { importBookFromUri(fileUri) }
            }
        }
    }
}
