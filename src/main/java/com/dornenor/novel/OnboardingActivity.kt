/*
 * Loads the saved font size, UI scale and round-screen choice from app_settings, connects the
 * controls to SettingsClickListener, and draws the values through the two update methods. Those
 * methods read only the public fields, so any caller that changes fontSizeValue or uiScaleValue
 * must call the matching method to refresh the label and the preview.
 */
package com.dornenor.novel

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

/**
 * First launch: font size, UI scale and round screen, saved as they change; the confirm button's
 * dialog finishes onboarding.
 */
class OnboardingActivity : AppCompatActivity() {
    /**
     * These defaults equal the getInt defaults below, so a fresh install holds the same values
     * before and after onCreate.
     */
    var fontSizeValue = 16
    var uiScaleValue = 100
    lateinit var roundScreenSwitch: SwitchCompat
    private lateinit var fontSizeText: TextView
    private lateinit var uiScaleText: TextView
    private lateinit var previewText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        fontSizeValue = prefs.getInt("font_size", 16)
        uiScaleValue = prefs.getInt("ui_scale", 100)
        fontSizeText = findViewById(R.id.fontSizeValue)
        uiScaleText = findViewById(R.id.uiScaleValue)
        previewText = findViewById(R.id.previewText)
        roundScreenSwitch = findViewById(R.id.roundScreenSwitch)
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire RoundScreenSwitchListener.
        roundScreenSwitch.isChecked = prefs.getBoolean("is_round_screen", false)
        roundScreenSwitch.setOnCheckedChangeListener(RoundScreenSwitchListener(this))
        // Each row uses a safe call, so a layout without one of these views leaves that control
        // unconnected instead of failing.
        findViewById<View>(R.id.btnFontSizeDecrease)?.setOnClickListener(SettingsClickListener(this, 0))
        findViewById<View>(R.id.btnFontSizeIncrease)?.setOnClickListener(SettingsClickListener(this, 1))
        findViewById<View>(R.id.btnUiScaleDecrease)?.setOnClickListener(SettingsClickListener(this, 2))
        findViewById<View>(R.id.btnUiScaleIncrease)?.setOnClickListener(SettingsClickListener(this, 3))
        findViewById<View>(R.id.roundScreenRow)?.setOnClickListener(SettingsClickListener(this, 4))
        findViewById<View>(R.id.btnConfirm)?.setOnClickListener(SettingsClickListener(this, 5))
        // Both previews run once here, because the labels and preview text show none of the loaded
        // values until then.
        updateFontSizePreview()
        updateUiScalePreview()
    }

    fun updateFontSizePreview() {
        fontSizeText.text = fontSizeValue.toString()
        // TextView.setTextSize with a float is in scaled pixels, so a value of 16 means 16sp.
        previewText.textSize = fontSizeValue.toFloat()
    }

    fun updateUiScalePreview() {
        uiScaleText.text = "$uiScaleValue%"
        // The scale is a percentage: 125 gives 1.25 on both axes.
        previewText.scaleX = uiScaleValue / 100f
        previewText.scaleY = uiScaleValue / 100f
    }

    companion object {
        const val INITIAL_FLAG = 0
    }
}
