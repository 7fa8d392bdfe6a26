/*
 * Dialog click listener whose onClick reads OnboardingActivity.INITIAL_FLAG and returns, leaving
 * the dialog untouched.
 */
package com.dornenor.novel;

import android.content.DialogInterface;

public final class OnboardingDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final int initialFlag = OnboardingActivity.INITIAL_FLAG;
    }
}
