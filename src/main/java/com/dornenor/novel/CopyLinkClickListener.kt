/*
 * Handles clicks on the install screen's download entries. It picks one of two fixed search
 * addresses by kind, puts that address on the system clipboard as plain text, and then asks the
 * activity to open the same address.
 */
package com.dornenor.novel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View

/**
 * kind 0: 讯飞TTS, otherwise Muti-TTS. The entry's download link is put on the clipboard, so it can
 * be pasted into a browser when nothing opens it, and then the install page is opened.
 */
class CopyLinkClickListener(private val activity: TTSEngineInstallActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val url = if (kind == 0) XUNFEI_TTS_URL else MUTI_TTS_URL
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This replaces the current clipboard contents, and "url" is only the clip's label, not
        // its text.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", url))
        activity.openInstallPage(url)
    }

    companion object {
        // Download pages: a web search for each engine's installer.
        const val XUNFEI_TTS_URL = "https://www.baidu.com/s?wd=讯飞TTS%20apk"
        const val MUTI_TTS_URL = "https://www.baidu.com/s?wd=MultiTTS%20apk"
    }
}
