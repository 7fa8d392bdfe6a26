/*
 * A single-slot holder for the current loading dialog. show dismisses any predecessor that is
 * still visible, builds a non-cancelable dialog from dialog_loading with the given message, and
 * records it.
 */
package ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.dornenor.novel.R
import java.lang.ref.WeakReference

/**
 * The loading dialog of a long load. The code that ends the load dismisses it and clears dialogRef;
 * a new loading dialog replaces one that is still showing.
 */
object DialogHolder {
    /**
     * The reference is weak, so keeping it here does not keep the dialog or its context alive.
     */
    var dialogRef: WeakReference<Dialog>? = null

    fun show(context: Context, message: String): Dialog {
        dialogRef?.get()?.let { if (it.isShowing) it.dismiss() }
        val dialog = Dialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        view.findViewById<TextView>(R.id.tv_loading_message).text = message
        dialog.setContentView(view)
        // The dialog is not cancelable, so the back key cannot hide it; only an explicit dismiss
        // ends it.
        dialog.setCancelable(false)
        dialog.show()
        dialogRef = WeakReference(dialog)
        return dialog
    }
}
