/*
 * Serves as a shared callback where action picks the behaviour: action 0 treats the argument as a
 * picked FileItem, and any other value treats it as a page position and scrolls the reading pager
 * there with animation. Argument and target are cast unchecked, so a mismatch throws
 * ClassCastException, and the result is always Unit.
 */
package com.dornenor.novel

import android.app.Activity
import android.widget.Toast

/**
 * 回调接口的统一实现类，通过 action 参数区分不同 Activity 内嵌 lambda 的处理逻辑。
 */
class ActionHandler(
    private val target: SwipeBackActivity,
    private val action: Int
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        when (action) {
            0 -> {
                val selectedItem = p1 as FileItem
                val selfActivity = target as FilePickerActivity
                // Directories are opened in place; only names ending in .txt (any case) are
                // returned, and other files just get a toast.
                if (selectedItem.isDirectory) {
                    selfActivity.loadDirectory(selectedItem.file.absolutePath)
                } else {
                    if (selectedItem.file.name.endsWith(".txt", ignoreCase = true)) {
                        // Reuses the activity's own launch intent as the result and adds the
                        // absolute path under selected_file.
                        val result = selfActivity.intent.apply {
                            putExtra("selected_file", selectedItem.file.absolutePath)
                        }
                        selfActivity.setResult(Activity.RESULT_OK, result)
                        selfActivity.finish()
                    } else {
                        Toast.makeText(selfActivity, "请选择txt文件", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> {
                val position = p1 as Int
                val selfActivity = target as ReadingActivity
                selfActivity.viewPager.setCurrentItem(position, true)
            }
        }
        return Unit
    }
}
