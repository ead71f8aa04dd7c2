package com.bratavio.bluzone.Utils;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.bratavio.bluzone.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a message at the bottom of the activity, green for a success and red for an error.
 */
public class SnackbarHelper {

    public static Snackbar showMessage(Activity activity, boolean success, String message) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message,
                Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity,
                success ? R.color.success : R.color.danger));
        snackbar.show();
        return snackbar;
    }
}
