/*
 * Dismisses a showing managed dialog before Robolectric's removeDialog drops it.
 */
package com.solritro.stubs;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Android's Activity.removeDialog: Android dismisses a managed dialog that is showing before it drops
 * it, Robolectric's ShadowActivity only drops it (the tunnel menu stays open over the edit page).
 * Registered with shadows= in src/test/resources/robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowDialogActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) dialog.dismiss();
        super.removeDialog(id);
    }
}
