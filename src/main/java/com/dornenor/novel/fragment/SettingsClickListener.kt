/*
 * Maps clicks on settings rows to actions by id. It flips the stored reading orientation and
 * toggles the fragment's switches, whose own check listeners persist the change. It also builds
 * three dialogs. The crown-threshold dialog links a CrownRotationListener and a
 * DialogClickListener through shared Ref holders. The TTS dialog lists installed TTS services as
 * radio buttons. The offline activation dialog shows the device code and sends input to
 * DialogClickListener.
 */
package com.dornenor.novel.fragment

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dornenor.novel.R
import com.dornenor.novel.adapter.ItemClickListener

import kotlin.jvm.internal.Ref

import com.dornenor.novel.DialogButtonListener
import util.CharFilter
import util.CharFilter.getDeviceCode

class SettingsClickListener(val fragment: SettingsFragment, val id: Int) : View.OnClickListener {

    // The text views are not used; this form always opens the offline activation dialog
    constructor(fragment: SettingsFragment, firstView: TextView, secondView: TextView) : this(fragment, 9)

    override fun onClick(v: View) {
        when (id) {
            0 -> { // Reading Orientation
                val prefs = fragment.requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
                // Default false means portrait, so the first click on a fresh install switches to
                // landscape.
                val currentIsLandscape = prefs.getBoolean("default_reading_orientation", false)
                val newIsLandscape = !currentIsLandscape
                
                fragment.requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE).edit().putBoolean("default_reading_orientation", newIsLandscape).apply()
                
                fragment.defaultOrientationText.text = if (newIsLandscape) "横向" else "竖向"
                
                val activity = fragment.activity
                // Orientation is applied at once only when the host is a SwipeBackActivity;
                // otherwise only the pref and label change.
                if (activity is com.dornenor.novel.SwipeBackActivity) {
                    activity.applyOrientation()
                }
                
                android.widget.Toast.makeText(
                    fragment.requireContext(), 
                    if (newIsLandscape) "已设置为横向" else "已设置为竖向", 
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            // toggle() flips the checked state and fires the switch's check listener, which does
            // the saving and any VIP check.
            1 -> fragment.roundScreenSwitch.toggle()
            2 -> fragment.watchSwipeBackSwitch.toggle()
            3 -> fragment.crownPageTurnSwitch.toggle()
            4 -> { // Crown threshold
                val dialogView = fragment.layoutInflater.inflate(R.layout.dialog_crown_threshold, null)
                val tvRotationAngle = dialogView.findViewById<TextView>(R.id.tvRotationAngle)
                val rotationProgress = dialogView.findViewById<ProgressBar>(R.id.rotation_progress)
                val tvProgress = dialogView.findViewById<TextView>(R.id.tv_progress)
                val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
                val btnSave = dialogView.findViewById<Button>(R.id.btn_save)
                val currentThreshold = Ref.FloatRef()
                // Falls back to 100 when no threshold has been saved yet.
                currentThreshold.element = fragment.requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE).getFloat("crown_page_turn_threshold", 100f)
                // Initial display shows the saved threshold with zero progress.
                SettingsFragment.showThresholdValues(tvRotationAngle, rotationProgress, tvProgress, currentThreshold.element, 0f, false)

                // Fresh holders for each dialog, so a new dialog starts at a total of 0 and not
                // rotating.
                val rotationTotalScroll = Ref.FloatRef()
                val isRotating = Ref.BooleanRef()
                val dialog = Dialog(fragment.requireContext())
                dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                dialog.setContentView(dialogView)
                dialog.setCancelable(true)
                dialog.window?.setLayout(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
                
                // Crown scroll events have no pointer position and are delivered to the focused
                // view, so the dialog root must be able to take focus and request it.
                dialogView.isFocusable = true
                dialogView.isFocusableInTouchMode = true
                dialogView.requestFocus()
                // The same currentThreshold ref is passed here and to the Save listener below, so
                // Save stores the value as the crown raised it.
                dialogView.setOnGenericMotionListener(CrownRotationListener(fragment, rotationTotalScroll, isRotating, tvRotationAngle, rotationProgress, tvProgress, currentThreshold))
                btnCancel.setOnClickListener(BookshelfClickListener(dialog, 2))
                // Id 0 selects the threshold-saving branch of DialogClickListener.
                btnSave.setOnClickListener(DialogClickListener(fragment, currentThreshold, dialog, 0))
                dialog.show()
            }
            5 -> { // TTS Engine choice
                val dialogView = fragment.layoutInflater.inflate(R.layout.dialog_tts_engine, null)
                val radioGroup = dialogView.findViewById<android.widget.RadioGroup>(R.id.rgEngines)
                val btnConfirm = dialogView.findViewById<Button>(R.id.btn_confirm)
                val dialogRoot = dialogView.findViewById<LinearLayout>(R.id.dialog_root)
                // Engines are found by querying services for the TTS_SERVICE intent. Any exception
                // yields an empty list, leaving only the default option.
                val ttsEngines = try {
                    val engines = mutableListOf<android.speech.tts.TextToSpeech.EngineInfo>()
                    val packageManager = fragment.requireContext().packageManager
                    val resolveInfos = packageManager.queryIntentServices(android.content.Intent("android.intent.action.TTS_SERVICE"), 0)
                    for (resolveInfo in resolveInfos) {
                        resolveInfo.serviceInfo?.let { serviceInfo ->
                            if (serviceInfo.packageName != "com.svox.pico") {
                                val engineInfo = android.speech.tts.TextToSpeech.EngineInfo().apply {
                                    this.name = serviceInfo.packageName
                                    this.label = serviceInfo.loadLabel(packageManager).toString()
                                }
                                engines.add(engineInfo)
                            }
                        }
                    }
                    engines
                } catch (e: Exception) {
                    e.printStackTrace()
                    emptyList<android.speech.tts.TextToSpeech.EngineInfo>()
                }

                // An empty stored name means the default engine, which checks rbDefault.
                val currentEngine = fragment.requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE).getString("tts_engine", "") ?: ""
                val rbDefault = dialogView.findViewById<RadioButton>(R.id.rbDefault)
                rbDefault.isChecked = currentEngine.isEmpty()

                // Buttons get ids counting up from 1000, one per engine, e.g. 1000 and 1001 for
                // two engines.
                var radioButtonId = 1000
                for (engine in ttsEngines) {
                    val rb = RadioButton(fragment.requireContext()).apply {
                        id = radioButtonId++
                        text = fragment.getAppLabel(engine.name)
                        // The tag holds the engine's package name, which is what gets compared
                        // with the stored tts_engine value.
                        tag = engine.name
                        setTextColor(ContextCompat.getColor(fragment.requireContext(), android.R.color.white))
                        setPadding(36, 12, 12, 12)
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            // Tinting uses the API 21+ buttonTintList, so older devices keep the
                            // default button color.
                            buttonTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(fragment.requireContext(), R.color.colorPrimary))
                        }
                    }
                    // If the stored engine is no longer installed, no button is checked, not even
                    // the default, since the stored name is not empty.
                    if (engine.name == currentEngine) rb.isChecked = true
                    radioGroup.addView(rb)
                }

                val dialog = Dialog(fragment.requireContext())
                dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                dialog.setContentView(dialogView)
                dialog.setCancelable(true)
                dialog.window?.setLayout(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
                
                dialogRoot.setOnClickListener(ItemClickListener(2, fragment, dialog))
                // Confirming is handled by TtsEngineChoiceListener with the group, view, fragment
                // and dialog.
                btnConfirm.setOnClickListener(TtsEngineChoiceListener(radioGroup, dialogView, fragment, dialog))
                dialog.show()
            }
            6 -> fragment.autoJumpLocalSwitch.toggle()
            7 -> fragment.volumeKeyPageTurnSwitch.toggle()
            8 -> fragment.audiobookSwitch.toggle()
            else -> { // activation item
                val context = fragment.requireContext()
                // When already activated, only a toast is shown and no dialog is built.
                if (CharFilter.isVipActivated(context)) {
                    android.widget.Toast.makeText(context, "\u60a8\u5df2\u6fc0\u6d3b\u9ad8\u7ea7\u7248", android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    try {
                        // The dialog uses a full-screen, no-title theme with a transparent window
                        // background.
                        val dialog = android.app.Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                        val dialogView = android.view.LayoutInflater.from(context).inflate(com.dornenor.novel.R.layout.dialog_offline_vip, null, false)
                        
                        val deviceCodeText = dialogView.findViewById<android.widget.TextView>(com.dornenor.novel.R.id.device_code_text)
                        val qrCodeImage = dialogView.findViewById<android.widget.ImageView>(com.dornenor.novel.R.id.qr_code_image)
                        val activationInput = dialogView.findViewById<android.widget.EditText>(com.dornenor.novel.R.id.activation_code_input)
                        val confirmButton = dialogView.findViewById<android.widget.Button>(com.dornenor.novel.R.id.confirm_button)
                        val closeButton = dialogView.findViewById<android.widget.ImageButton>(com.dornenor.novel.R.id.close_button)
                        
                        // The same device code is shown to the user and handed to
                        // DialogClickListener, which checks the entered code against it.
                        val deviceCode = getDeviceCode(context)
                        deviceCodeText.text = deviceCode
                        // Glide loads the drawable into the image view, with the same drawable as
                        // its placeholder.
                        com.bumptech.glide.Glide.get(context).requestManagerRetriever.get(context).asDrawable().load(R.drawable.vip_wechat_man).placeholder(R.drawable.vip_wechat_man).into(qrCodeImage)
                        
                        // Id 1 selects the activation branch of DialogClickListener, with the
                        // input field, device code and context in that order.
                        confirmButton.setOnClickListener(DialogClickListener(activationInput, deviceCode, context, 1))
                        closeButton.setOnClickListener(DialogButtonListener(dialog, 3))
                        
                        dialog.setContentView(dialogView)
                        dialog.setCancelable(true)
                        dialog.show()
                    } catch (e: Exception) {
                        // Any failure while building the dialog is logged, and no dialog is shown.
                        android.util.Log.e("VipUtils", "Error showing offline dialog", e)
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
