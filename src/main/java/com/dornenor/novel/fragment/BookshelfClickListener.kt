/*
 * Turns a tap into one of three actions chosen by kind: kind 0 opens FilePickerActivity for a
 * result under the fragment's filePickRequestCode, kind 1 opens WebServerImportActivity, and any
 * other kind dismisses a dialog.
 */
package com.dornenor.novel.fragment

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.dornenor.novel.FilePickerActivity
import com.dornenor.novel.WebServerImportActivity

// kind 0: pick a local file, 1: import through the web server, otherwise: close the dialog
class BookshelfClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {
    /**
     * The target is cast according to kind, so kinds 0 and 1 need a BookshelfFragment and every
     * other kind needs a Dialog.
     */
    override fun onClick(v: View?): Unit = when (kind) {
        0 -> {
            val f = target as BookshelfFragment
            f.startActivityForResult(Intent(f.requireContext(), FilePickerActivity::class.java), f.filePickRequestCode)
        }
        1 -> {
            val f = target as BookshelfFragment
            f.startActivity(Intent(f.requireContext(), WebServerImportActivity::class.java))
        }
        else -> (target as Dialog).dismiss()
    }
}
