/*
 * Lets the user browse directories and .txt files on external storage, starting at its root.
 * onCreate links the list to fileItems through FileListAdapter. It then loads the root at once if
 * storage access is held, or asks for access. The permission callbacks load currentPath when
 * access is granted and finish the activity when it is refused. loadDirectory refills fileItems in
 * place and notifies the adapter, and it changes currentPath only after confirming the directory
 * exists.
 */
package com.dornenor.novel

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import androidx.core.app.ActivityCompat
import app.bits.SortComparator
import java.io.File

class FilePickerActivity : SwipeBackActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var pathTextView: TextView
    lateinit var adapter: FileListAdapter

    companion object {
        // 把字节数格式化为 B / KB / MB / GB
        @JvmStatic
        fun formatFileSize(size: Long): String {
            // Thresholds use powers of 1024. 1536 bytes gives "1KB" by integer division, while
            // 1572864 bytes gives "1.50MB". String.format uses the default locale, so the decimal
            // separator can differ.
            if (size < 1024L) {
                return "${size}B"
            }
            if (size < 1048576L) {
                return "${size / 1024}KB"
            }
            val mb = size / 1024.0 / 1024.0
            return if (size < 1073741824L) String.format("%.2fMB", mb)
            else String.format("%.2fGB", mb / 1024.0)
        }
    }
    /**
     * Starts at the external storage root, which loadDirectory also treats as the top: no ".."
     * entry is added there.
     */
    var currentPath: String = Environment.getExternalStorageDirectory().absolutePath
    /**
     * The same instance is handed to the adapter in onCreate; loadDirectory clears and refills it
     * rather than replacing it.
     */
    val fileItems = ArrayList<FileItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyOrientation()
        applyFontScale()

        setContentView(R.layout.activity_file_picker)

        recyclerView = findViewById(R.id.file_list_recycler_view)
        pathTextView = findViewById(R.id.path_text_view)
        findViewById<View>(R.id.btn_back).setOnClickListener(ActionClickListener(0, this))

        adapter = FileListAdapter(fileItems, ActionHandler(this, 0))
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // On Android 11 (R) and later, access is judged by all-files access; earlier versions
        // check READ_EXTERNAL_STORAGE.
        val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

        if (hasPermission) {
            loadDirectory(currentPath)
        } else {
            // Android 11+ 使用管理所有文件权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The app-specific settings screen is tried first. If opening it throws, the
                // general all-files screen is tried. If that also fails, only a toast appears and
                // the list stays empty.
                try {
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:${packageName}")
                    startActivityForResult(intent, 1004)
                } catch (e: Exception) {
                    try {
                        val intent = Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                        startActivityForResult(intent, 1004)
                    } catch (e2: Exception) {
                        Toast.makeText(this, "无法打开权限设置，请手动前往系统设置授予存储权限", Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // Request code 1003 routes the answer to onRequestPermissionsResult, while 1004
                // above routes the return from settings to onActivityResult.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1003)
            }
        }
    }

    fun loadDirectory(path: String) {
        try {
            val dir = File(path)
            // A missing path or a plain file leaves currentPath, the path label and the list
            // unchanged.
            if (!dir.exists() || !dir.isDirectory) {
                Toast.makeText(this, "目录不存在", Toast.LENGTH_SHORT).show()
                return
            }

            currentPath = path
            pathTextView.text = path

            fileItems.clear()

            // 添加返回上级目录选项
            if (path != Environment.getExternalStorageDirectory().absolutePath) {
                // parentFile is null only at the filesystem root; there the ".." entry points back
                // at dir itself.
                val parentDir = dir.parentFile ?: dir
                fileItems.add(FileItem("..", true, parentDir, ""))
            }

            // 获取所有文件和目录（只显示txt文件和目录）
            val files = (dir.listFiles()?.filter { file ->
                file.isDirectory || file.name.endsWith(".txt", ignoreCase = true)
            } ?: emptyList())

            // 目录在前，文件在后，各自排序
            val directories = files.filter { it.isDirectory }
                .sortedWith(SortComparator(2))
            val textFiles = files.filter { it.isFile }
                .sortedWith(SortComparator(3))

            // The final order is the ".." entry if present, then directories, then .txt files,
            // with each group sorted by its own comparator.
            directories.forEach { dirFile ->
                fileItems.add(FileItem(dirFile.name, true, dirFile, ""))
            }
            // Only text files get a size label; directories and ".." carry an empty string.
            textFiles.forEach { file ->
                val fileSize = formatFileSize(file.length())
                fileItems.add(FileItem(file.name, false, file, fileSize))
            }

            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
            // Any exception thrown while listing or sorting ends up here and is shown in a toast.
            e.printStackTrace()
            Toast.makeText(this, "加载文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1003) {
            // An empty grantResults, as from an interrupted request, counts as a refusal and
            // closes the picker.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadDirectory(currentPath)
            } else {
                Toast.makeText(this, "需要存储权限才能选择文件", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored; access is checked again directly, and the picker closes if access
        // is still missing.
        if (requestCode == 1004) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    loadDirectory(currentPath)
                } else {
                    Toast.makeText(this, "需要存储权限才能选择文件", Toast.LENGTH_LONG).show()
                    finish()
                }
            } else {
                // Reached only if 1004 comes back below Android 11, because onCreate sends 1004
                // only on R and later.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    loadDirectory(currentPath)
                } else {
                    Toast.makeText(this, "需要存储权限才能选择文件", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }
}
