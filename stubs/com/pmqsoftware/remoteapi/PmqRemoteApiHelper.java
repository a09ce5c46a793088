/*
 * Stand-in for the licence server client. There is no licence server here, so it always refuses:
 * no update and no promo message is found, its licence dialog says the licence can't be verified,
 * and it never calls onLicenseValidationSuccess.
 */
package com.pmqsoftware.remoteapi;

import android.app.Activity;
import android.app.AlertDialog;

public class PmqRemoteApiHelper {
    private final Activity mActivity;
    private final int mIconRes;

    public PmqRemoteApiHelper(Activity activity, String appId, int iconRes, PmqRemoteApiListener listener) {
        mActivity = activity;
        mIconRes = iconRes;
    }

    /** @return whether an update was offered: never, as no server answers */
    public boolean checkForUpdates() {
        return false;
    }

    public void checkForPromoMessage() {
    }

    public void showLicenseDialog() {
        new AlertDialog.Builder(mActivity)
                .setIcon(mIconRes)
                .setTitle("License")
                .setMessage("The license can't be verified.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
