/*
 * Handles the confirm button of the TTS engine dialog. When a radio button is checked, it stores
 * the chosen engine under tts_engine in app_settings, refreshes the fragment's label and shows a
 * toast. The dialog is dismissed whether or not anything was chosen.
 */
package com.dornenor.novel.fragment

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.dornenor.novel.R

/**
 * TTS引擎选择监听器
 */
class TtsEngineChoiceListener(
    val radioGroup: RadioGroup,
    val view: View,
    val fragment: SettingsFragment,
    val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        val checkedId = radioGroup.checkedRadioButtonId
        if (checkedId != -1) {
            val selectedRadio = view.findViewById<RadioButton>(checkedId)
            // The default button maps to an empty string. Any other button's tag is stored as text
            // and later read by getAppLabel as a package name.
            val engine = if (selectedRadio.id == R.id.rbDefault) "" else selectedRadio.tag.toString()
            val sharedPreferences = fragment.requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            sharedPreferences.edit().putString("tts_engine", engine).apply()
            fragment.updateTtsEngineText(engine)
            Toast.makeText(fragment.requireContext(), "TTS引擎已设置为: " + selectedRadio.text, Toast.LENGTH_SHORT).show()
        }
        dialog.dismiss()
    }
}
