package com.dornenor.novel

import android.app.Dialog
import android.view.View

/** Click listener for dialog buttons; action 0 goes to the bookmark list handler, every other action closes the dialog. */
class DialogButtonListener(val dialog: Dialog, val action: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when(action){
            // The clicked view may be null and is passed on unchanged, along with the dialog.
            0 -> BookmarkListDialogLoader.onDialogCloseClick(dialog, v)
            1 -> {dialog.dismiss()}
            2 -> {dialog.dismiss()}
            3 -> {dialog.dismiss()}
            else -> dialog.dismiss()
        }
    }

}
