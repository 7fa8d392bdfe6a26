/*
 * Shows two text-to-speech engine entries with fixed labels and gives each row a
 * CopyLinkClickListener with its own index, 0 or 1. openInstallPage tries two app-store packages
 * in order and launches the first one that is installed and has a launch intent. Otherwise it
 * opens the given URL with any app that can view it, and if none resolves or the attempt throws,
 * it shows a toast asking the user to copy the link into a browser.
 */
package com.dornenor.novel

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class TTSEngineInstallActivity : AppCompatActivity() {

    companion object {
        const val FLAG_NONE = 0
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_tts_engine_install)
        val xfLink: LinearLayout = findViewById(R.id.xunfei_tts)
        val xfLinkTitle: TextView = findViewById(R.id.xunfei_tts_title)
        val xfLinkText: TextView = findViewById(R.id.xunfei_tts_text)
        val xfLinkCopy: TextView = findViewById(R.id.xunfei_tts_copy)
        val mutiLink: LinearLayout = findViewById(R.id.muti_tts)
        val mutiLinkTitle: TextView = findViewById(R.id.muti_tts_title)
        val mutiLinkText: TextView = findViewById(R.id.muti_tts_text)
        val mutiLinkCopy: TextView = findViewById(R.id.muti_tts_copy)
        xfLinkTitle.text = "讯飞TTS"
        xfLinkText.text = "内存占用小，高版本设备可能闪退"
        xfLinkCopy.text = "安装"
        mutiLinkTitle.text = "Muti-TTS"
        mutiLinkText.text = "内存占用较多"
        mutiLinkCopy.text = "安装"
        xfLink.setOnClickListener(CopyLinkClickListener(this, 0))
        mutiLink.setOnClickListener(CopyLinkClickListener(this, 1))
    }

    fun openInstallPage(url: String) {
        val pm = packageManager
        try {
            // getPackageInfo throws when the package is absent; the empty catch moves on to the
            // next option.
            pm.getPackageInfo("com.qx.wysappmarket", 0)
            // A null launch intent also falls through to the next option instead of returning.
            pm.getLaunchIntentForPackage("com.qx.wysappmarket")?.let {
                startActivity(it)
                return
            }
        } catch (e: Exception) {}
        try {
            pm.getPackageInfo("com.wys.appmarket", 0)
            pm.getLaunchIntentForPackage("com.wys.appmarket")?.let {
                startActivity(it)
                return
            }
        } catch (e: Exception) {}
        try {
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // A null resolveActivity means no installed app handles the URL.
            if (webIntent.resolveActivity(pm) != null) {
                startActivity(webIntent)
                return
            } else {
                Toast.makeText(this, "请复制链接到浏览器打开下载", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Any failure while building or starting the intent gives the same copy-the-link
            // toast.
            Toast.makeText(this, "请复制链接到浏览器打开下载", Toast.LENGTH_LONG).show()
        }
    }
}
