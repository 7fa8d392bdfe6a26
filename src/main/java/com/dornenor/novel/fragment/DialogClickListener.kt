/*
 * Handles the two dialog buttons that save something, selected by id. Id 0 writes the crown
 * threshold held in a shared FloatRef to app_settings, shows a toast and dismisses the dialog. Any
 * other id checks the typed activation code against the device code. A match stores the activation
 * flag and code in weidu_novel_prefs. The three untyped fields are cast according to the id.
 */
package com.dornenor.novel.fragment

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast

import java.io.Serializable

import kotlin.jvm.internal.Ref

import util.CharFilter.isValidActivationCode

/**
 * target, value and host must match the id, a SettingsFragment, FloatRef and Dialog for 0, or an
 * EditText, String and Context otherwise; any other mix throws ClassCastException on click.
 */
class DialogClickListener(val target: Any, val value: Serializable, val host: Any, val id: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (id) {
            0 -> { // crown page turn
                val fragment = target as SettingsFragment
                val currentThreshold = value as Ref.FloatRef
                val dialog = host as Dialog
                fragment.requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit().putFloat("crown_page_turn_threshold", currentThreshold.element).apply()
                Toast.makeText(fragment.requireContext(), "表冠翻页阈值已设置为: ${currentThreshold.element.toInt()}", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            else -> { // offline activation
                val activationInput = target as EditText
                val deviceCode = value as String
                val context = host as Context
                // Trimming means input of only spaces counts as empty and gets the "请输入激活码"
                // prompt.
                val enteredCode = activationInput.text.toString().trim()
                val message = if (enteredCode.isNotEmpty()) {
                    // The entered code is checked against this device's code
                    if (isValidActivationCode(deviceCode, enteredCode)) {
                        // Mode 0 is Context.MODE_PRIVATE; the flag and the code are written in two
                        // separate edits, each applied on its own.
                        context.getSharedPreferences("weidu_novel_prefs", 0).edit().putBoolean("offline_vip_activated", true).apply()
                        context.getSharedPreferences("weidu_novel_prefs", 0).edit().putString("offline_vip_activation_code", enteredCode).apply()
                        "离线VIP激活成功！"
                    } else {
                        "激活码无效，请重试"
                    }
                } else {
                    "请输入激活码"
                }
                // This branch only shows a toast with the result; it does not dismiss any dialog.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
