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
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.utils.OptionClickListener
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import loading.DialogHolder

class BookshelfFragment : Fragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: BookshelfAdapter
    lateinit var emptyStateText: TextView
    lateinit var importButton: Button
    lateinit var ftpImportButton: Button
    var importJob: Job? = null
    /**
     * The adapter receives these same list and map instances in onViewCreated, so they are changed
     * in place and never replaced.
     */
    val books = mutableListOf<Bookshelf>()
    val bookMap = mutableMapOf<String, Bookshelf>()

    /**
     * This is matched in onActivityResult against the file picker started by
     * BookshelfClickListener kind 0.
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
        // Kind 1 opens the book on tap, while kind 0 would route to loadBooksRowClick.
        val itemAction = BookshelfItemAction(this, 1)

        adapter = BookshelfAdapter(books, itemAction, bookMap)
        adapter.onLongClickListener = BookshelfLongClickAction(this, 1)
        recyclerView.adapter = adapter

        importButton.setOnClickListener(BookshelfClickListener(this, 0))
        ftpImportButton.setOnClickListener(BookshelfClickListener(this, 1))

        view.findViewById<NestedScrollView>(R.id.bookshelfScrollView)?.setOnScrollChangeListener(
            BookshelfScrollListener(this))

        loadBooks()
    }

    fun loadBooks() {
        CoroutineScope(Dispatchers.IO).launch { loadBooksData(this@BookshelfFragment) }
    }

    /**
     * This touches views, so it must run on the main thread; callers inside IO coroutines have to
     * switch first.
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
        // Order matters because each label's index is the option number BookshelfMenuAction acts
        // on.
        val options = arrayOf("移除书籍", "重建索引", "删除所有")
        val menuAction = BookshelfMenuAction(this, index, book)

        val dialog = Dialog(requireContext())
        // A transparent window background lets the inflated layout's own background show.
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

        // The changed attributes must be assigned back to the window to take effect.
        dialog.window?.let { window ->
            val wlp = window.attributes
            wlp.width = android.view.WindowManager.LayoutParams.WRAP_CONTENT
            wlp.gravity = android.view.Gravity.CENTER
            window.attributes = wlp
        }
        dialog.show()
    }

    fun openBook(book: Bookshelf) {
        // Without a path there is nothing to hand ReadingActivity, so a toast is shown instead.
        if (book.localFilePath.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "文件不存在", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(requireContext(), ReadingActivity::class.java)
        intent.putExtra("local_file_path", book.localFilePath)
        intent.putExtra("novelName", book.novelName)
        intent.putExtra("is_local", true)
        intent.putExtra("from_history", true)
        // chapterId is sent as a String, so the receiver must read it with getStringExtra.
        intent.putExtra("chapterId", book.chapterId.toString())
        intent.putExtra("chapterTitle", book.chapterTitle)

        val prefs = requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
        if (prefs.getBoolean("auto_jump_local", false)) {
            book.progress
        }

        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // This reloads every time the fragment returns to the foreground, so changes made while
        // another screen was on top appear.
        loadBooks()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode == filePickRequestCode && resultCode == Activity.RESULT_OK) {
            val filePath = data?.getStringExtra("selected_file")
            if (!filePath.isNullOrEmpty()) {
                // The picker returns a plain path, which is wrapped as a file Uri for
                // importBookFromUri.
                val fileUri = Uri.fromFile(File(filePath))
                // Only one import runs at a time: a new pick cancels the previous job before
                // starting its own.
                importJob?.cancel()
                DialogHolder.showMessage(requireContext(), "正在导入书籍并识别章节...")
                importJob = CoroutineScope(Dispatchers.IO).launch { importBookFromUri(this@BookshelfFragment, fileUri) }
            }
        }
    }
}
