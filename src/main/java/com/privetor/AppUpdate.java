/*
 * Asks the Play in-app update service, through an AppUpdateManager, for this install's update
 * state. Only when an update is available and the immediate type is allowed does it hand the
 * activity to the full-screen update flow. check_auto_update only starts the check:
 * getAppUpdateInfo returns a task at once, and the outcome arrives later in one of its two
 * listeners, so code after the call cannot count on the flow having begun.
 */
package com.privetor;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Asks Google Play whether a newer version exists and starts the immediate update when it is allowed.
 */
public class AppUpdate {

    private static final String TAG = "AppUpdate";
    /**
     * The flow's result comes back to the given activity's onActivityResult under this request
     * code.
     */
    private static final int UPDATE_REQUEST_CODE = 500;

    public static void check_auto_update(final Activity activity) {
        // A new manager for each call; the activity is captured so the later success callback can
        // launch the flow from it.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Both tests must pass: an update that is available but allowed only as a flexible
                // one starts nothing.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        // Throws SendIntentException when the pending intent can no longer be
                        // sent; the failure is only logged and the app keeps running its current
                        // version.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, activity,
                                AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        Log.d(TAG, "Update flow failed: " + e);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // No Play Store, or no answer from it: the app runs on without an update.
                Log.d(TAG, "Update check failed: " + e);
            }
        });
    }
}
