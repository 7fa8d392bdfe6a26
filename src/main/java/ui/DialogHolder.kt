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
    var dialogRef: WeakReference<Dialog>? = null

    // The same dialog, as some loaders name it.
    var loadingDialog: WeakReference<Dialog>?
        get() = dialogRef
        set(value) {
            dialogRef = value
        }

    fun show(context: Context, message: String): Dialog {
        dialogRef?.get()?.let { if (it.isShowing) it.dismiss() }
        val dialog = Dialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        view.findViewById<TextView>(R.id.tv_loading_message).text = message
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.show()
        dialogRef = WeakReference(dialog)
        return dialog
    }

    fun showLoading(context: Context, message: String) = show(context, message)

    fun showMessage(context: Context, message: String) = show(context, message)

    fun showMessageDialog(context: Context, message: String) = show(context, message)
}
