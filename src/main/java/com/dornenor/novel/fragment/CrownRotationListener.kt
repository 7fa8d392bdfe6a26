/*
 * Handles scroll events from the watch crown while the crown-threshold dialog is open. Each scroll
 * event adds its scaled size to a running total and redraws the dialog's threshold display. The
 * first other generic motion event that follows ends the rotation. If the total reached the
 * current threshold, the threshold is raised by 10 and the total is reset. All state lives in Ref
 * holders owned by the dialog, so the save button sees the same threshold value.
 */
package com.dornenor.novel.fragment

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.ViewConfigurationCompat

import kotlin.jvm.internal.Ref
import kotlin.math.min

/**
 * The three Ref parameters are shared with the dialog that creates this listener; currentThreshold
 * is also read by that dialog's save button.
 */
class CrownRotationListener(val fragment: SettingsFragment, val rotationTotalScroll: Ref.FloatRef, val isRotating: Ref.BooleanRef, val tvRotationAngle: TextView, val rotationProgress: ProgressBar, val tvProgress: TextView, val currentThreshold: Ref.FloatRef) : View.OnGenericMotionListener {
    override fun onGenericMotion(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_SCROLL) {
            val verticalScroll = event.getAxisValue(MotionEvent.AXIS_SCROLL)
            val viewConfig = ViewConfiguration.get(fragment.requireContext())
            val verticalScrollFactor = ViewConfigurationCompat.getScaledVerticalScrollFactor(viewConfig, fragment.requireContext())
            // Direction is dropped by the abs on the next line, so turning either way grows the
            // total; e.g. an axis value of -1.0 with a factor of 64 adds 64.
            val scrollAmount = -verticalScroll * verticalScrollFactor
            rotationTotalScroll.element += kotlin.math.abs(scrollAmount)
            isRotating.element = true
            // The display shows progress of the running total against the current threshold while
            // rotating is true.
            SettingsFragment.showThresholdValues(tvRotationAngle, rotationProgress, tvProgress, currentThreshold.element, rotationTotalScroll.element, true)
            // Consuming the scroll event keeps it from being handled as a normal list scroll.
            return true
        } else {
            // Any non-scroll generic event ends the rotation, but only if scrolling actually
            // happened since the last reset.
            if (isRotating.element && rotationTotalScroll.element > 0f) {
                if (rotationTotalScroll.element >= currentThreshold.element) {
                    // The threshold only rises, capped at 200; e.g. a total of 210 against a
                    // threshold of 195 gives min(200, 205) = 200.
                    currentThreshold.element = min(200f, currentThreshold.element + 10)
                }
                rotationTotalScroll.element = 0f
                isRotating.element = false
                // Redraws with zero progress and rotating off after the reset.
                SettingsFragment.showThresholdValues(tvRotationAngle, rotationProgress, tvProgress, currentThreshold.element, 0f, false)
            }
            return false
        }
    }
}
