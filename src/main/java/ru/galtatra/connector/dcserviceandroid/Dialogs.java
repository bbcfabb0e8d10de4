/*
 * Builds and shows an alert dialog with the download-dialog title and a positive button, plus a
 * negative button when two actions are given. A button click stores 0 or 1 in the static
 * dialogResult and opens a ConditionVariable. The two short overloads forward to the array form
 * with no actions or with two actions.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import ru.galtatra.util.Utils;

public class Dialogs {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    public static int downloadDialog(Context context, String message) {
        return downloadDialog(context, message, null);
    }

    public static int downloadDialog(Context context, String message, String actionTrue, String actionFalse) {
        return downloadDialog(context, message, new String[]{actionTrue, actionFalse});
    }

    static int dialogResult;

    public static int downloadDialog(Context context, String message, String[] actions){
        final ConditionVariable cv = new ConditionVariable();
        // -1 marks that no button has been pressed; the method returns whatever dialogResult holds
        // once show() returns.
        dialogResult = -1;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(R.string.string_downloadDialogTitle));
        dialog.setMessage(message);
        dialog.setCancelable(true);
        // Calls with no actions or with a single action also log the message at info level.
        if (actions == null || actions.length == 1)
            Log.i(LOG_TAG,message);
        // A null or empty first action falls back to the platform OK label; the positive button
        // stores 0.
        dialog.setPositiveButton(actions == null || Utils.isNullOrEmpty(actions[0]) ? context.getString(android.R.string.ok) : actions[0], (d, id) -> {dialogResult = 0; cv.open(); });

        // The negative button is added only for two or more actions and falls back to the platform
        // Cancel label when empty; it stores 1.
        if (actions != null && actions.length > 1)
            dialog.setNegativeButton(Utils.isNullOrEmpty(actions[1]) ? context.getString(android.R.string.cancel) : actions[1], (d, id) -> {dialogResult = 1; cv.open();});
        dialog.show();
        return dialogResult;
    }
}
