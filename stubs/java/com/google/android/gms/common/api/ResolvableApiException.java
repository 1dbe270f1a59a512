/* Stand-in for Google Play services (location, tasks), which needs the Play services app: only the members this app calls. */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

/** A failed check that the user can put right: here, by turning location on in the settings. */
public class ResolvableApiException extends Exception {
    public ResolvableApiException(String message) {
        super(message);
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
