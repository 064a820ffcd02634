/*
 * Builds almost every error dialog through one private helper, showDialog. Before that, each
 * public method checks isGone and picks a string resource or takes the caller's text. Overloads
 * differ in whether closing the dialog finishes the activity and hands back a BuildScenario.
 * showLoginExpired builds its own dialog, which drops the session and restarts at the login
 * screen. setStyle is also used by the screens' progress dialogs, and errorText reads a response
 * body without consuming it.
 */
package com.selnevia.coderednext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.selnevia.coderednext.objects.BuildScenario;

import java.io.IOException;

import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * The app's error dialogs: an attention title, the message and one close button. Every method
 * does nothing when the activity is null, finishing or destroyed, since failures of cancelled
 * calls arrive while screens close.
 * The "finish" variants close the screen when the dialog is closed and hand the BuildScenario back
 * with result 1 under "BuildScenario"; without a BuildScenario they finish with no result.
 */
public final class ErrorManager {

    /**
     * Private, so the class is used only through its static methods.
     */
    private ErrorManager() {
    }

    /**
     * Tints the buttons of an AlertDialog (either flavour) with the app colour. Other dialogs and
     * missing buttons are left alone; the dialog is not shown and its listeners are kept.
     */
    public static void setStyle(Dialog dialog, Context context) {
        if (dialog == null || context == null) return;
        int color = ContextCompat.getColor(context, R.color.blue);
        // Each flavour needs its own branch because the two AlertDialog classes are unrelated
        // types with separate getButton methods.
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            tint(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), color);
            tint(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE), color);
            tint(alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL), color);
        } else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) dialog;
            tint(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), color);
            tint(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE), color);
            tint(alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL), color);
        }
    }

    private static void tint(Button button, int color) {
        if (button != null) {
            button.setTextColor(color);
        }
    }

    public static void gotoControlCenter(Activity activity) {
        if (isGone(activity)) return;
        Intent intent = new Intent(activity, ControlCenter.class);
        // CLEAR_TOP closes every screen above an existing ControlCenter in the task, so no second
        // home screen is stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.finish();
        activity.startActivity(intent);
    }

    /**
     * Used by the review screen for every menu item, the Up arrow included: back to the home
     * screen, the same way as gotoControlCenter.
     */
    public static void gotoControlCenterBack(Activity activity) {
        gotoControlCenter(activity);
    }

    public static void show500Error(Activity activity) {
        // Defaults: the generic message, the screen stays open, and no result is set.
        show500Error(activity, false, false, null);
    }

    /**
     * constraint: the server refused the data as a constraint violation.
     */
    public static void show500Error(Activity activity, boolean constraint) {
        show500Error(activity, constraint, false, null);
    }

    /**
     * Example: show500Error(a, true, true, s) shows the constraint text and, on close, finishes a
     * with result 1 carrying s.
     */
    public static void show500Error(Activity activity, boolean constraint, boolean finish, BuildScenario buildScenario) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(constraint ? R.string.error_constraint : R.string.error_message), finish, buildScenario);
    }

    public static void show400Error(Activity activity) {
        show400Error(activity, false, null);
    }

    public static void show400Error(Activity activity, boolean finish, BuildScenario buildScenario) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_bad_request), finish, buildScenario);
    }

    public static void showTimeoutError(Activity activity) {
        showTimeoutError(activity, false, null);
    }

    public static void showTimeoutError(Activity activity, boolean finish, BuildScenario buildScenario) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_timeout), finish, buildScenario);
    }

    public static void showInternetError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.wifi_error), false, null);
    }

    /**
     * Unlike the one-argument form, this one always finishes the screen on close; with a null
     * BuildScenario, no result is set.
     */
    public static void showInternetError(Activity activity, BuildScenario buildScenario) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.wifi_error), true, buildScenario);
    }

    public static void showInternetErrorMap(Activity activity, BuildScenario buildScenario) {
        if (isGone(activity)) return;
        // Same finishing behaviour as showInternetError with a BuildScenario, but with the
        // map-specific connection text.
        showDialog(activity, activity.getString(R.string.error_internet_map), true, buildScenario);
    }

    public static void showAccessDenied(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.no_access), false, null);
    }

    public static void showAccessDenied(Activity activity, BuildScenario buildScenario) {
        if (isGone(activity)) return;
        // Always finishes on close, like the BuildScenario form of showInternetError.
        showDialog(activity, activity.getString(R.string.no_access), true, buildScenario);
    }

    /**
     * On close the session is dropped and the login screen opens as a new task, so no screen of
     * the old session stays behind it.
     */
    public static void showLoginExpired(final Activity activity) {
        if (isGone(activity)) return;
        // Built apart from showDialog because closing it must clear the session and start a new
        // task, not just finish the screen.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.attention));
        alertDialogBuilder.setMessage(activity.getString(R.string.error_login_expired));
        // Not cancelable, so back cannot dismiss it and leave the expired session in place.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.action_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With the client cleared, the next okClientExist check in ControlCenter finds no
                // session.
                CodeNext.getInstance().setOkClient(null);
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });
        AlertDialog alert = alertDialogBuilder.show();
        setStyle(alert, activity);
    }

    /**
     * Shows the caller's text as it is.
     */
    public static void showCustomError(Activity activity, boolean finish, String message) {
        if (isGone(activity)) return;
        // No BuildScenario is passed, so with finish true the screen closes without setting a
        // result.
        showDialog(activity, message, finish, null);
    }

    /**
     * A list with nothing saved: shows the caller's text, then closes the list screen.
     */
    public static void showNoSavedError(Activity activity, BuildScenario buildScenario, String message) {
        if (isGone(activity)) return;
        showDialog(activity, message, true, buildScenario);
    }

    public static void showLaunchError(Activity activity, String message) {
        if (isGone(activity)) return;
        showDialog(activity, message, false, null);
    }

    public static void showLaunchTimeoutError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_launch_timeout), false, null);
    }

    public static void showExistingScenarioTimeoutError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_existing_scenario_timeout), false, null);
    }

    public static void showRecapTimeoutError(Activity activity, boolean finish, BuildScenario buildScenario) {
        if (isGone(activity)) return;
        // As in the full show500Error, the caller chooses whether to finish and which
        // BuildScenario goes back.
        showDialog(activity, activity.getString(R.string.error_recap_timeout), finish, buildScenario);
    }

    public static void showNoCounts(Activity activity, boolean finish, BuildScenario buildScenario) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_no_counts), finish, buildScenario);
    }

    /**
     * This method and the ones after it never finish the screen: the user closes the dialog and
     * stays where they were.
     */
    public static void showNoMessageComponents(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_no_message_components), false, null);
    }

    public static void showNoLaunchesError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_no_launches), false, null);
    }

    public static void showAudioPlayError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_audio_play), false, null);
    }

    public static void showAudioRecordError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_audio_record), false, null);
    }

    public static void showNoMicrophoneError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_no_microphone), false, null);
    }

    public static void showErrorDeletingGeometry(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_deleting_geometry), false, null);
    }

    public static void showMustSelectPointError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_must_select_point), false, null);
    }

    public static void showLocationNotFoundError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_location_not_found), false, null);
    }

    public static void showLocationServicesNeededError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_location_services), false, null);
    }

    public static void showNoContactGroupSelectedError(Activity activity) {
        if (isGone(activity)) return;
        showDialog(activity, activity.getString(R.string.error_no_contact_group_selected), false, null);
    }

    private static boolean isGone(Activity activity) {
        // Showing a dialog on a finishing or destroyed activity can throw because its window is
        // gone.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    private static void showDialog(final Activity activity, String message, final boolean finish, final BuildScenario buildScenario) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.attention));
        alertDialogBuilder.setMessage(message);
        // Not cancelable: the close button is the only way out, so the finish and the result are
        // never skipped.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.action_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finish) {
                    if (buildScenario != null) {
                        Intent resultIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("BuildScenario", buildScenario);
                        resultIntent.putExtras(bundle);
                        // Result code 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0); it is
                        // sent with the BuildScenario under that key.
                        activity.setResult(1, resultIntent);
                    }
                    // The screen finishes with or without a BuildScenario; without one, the
                    // activity keeps its default result.
                    activity.finish();
                }
            }
        });
        AlertDialog alert = alertDialogBuilder.show();
        // Tinted after show, once the close button exists.
        setStyle(alert, activity);
    }

    /**
     * The text of an error body, read without using it up, so it can be asked for more than once;
     * null when it can't be read.
     */
    public static String errorText(ResponseBody errorBody) {
        // errorBody must not be null; a failed read or a closed body gives null.
        try {
            BufferedSource source = errorBody.source();
            // request(Long.MAX_VALUE) pulls the whole body into the source's buffer and returns
            // false at the end of the stream rather than throwing.
            source.request(Long.MAX_VALUE);
            // Reading a clone leaves the buffer full, so a later string() or errorText call still
            // sees the whole body. Example: a 40-byte body is still 40 bytes buffered afterwards.
            return source.buffer().clone().readUtf8();
        } catch (IOException | IllegalStateException e) {
            return null;
        }
    }
}
