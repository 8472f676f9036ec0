/*
 * Turns a PackageInstaller status broadcast into a JSON receipt and stores it under "receipt" in
 * the private "peer-upgrades" preferences. Every receipt carries the broadcast's session id,
 * status and message. It also gains sha256 and version_code, but only when the stored "expected"
 * entry names the same session. After saving, it posts a TimeoutTask built from the intent and
 * status to the main looper. When the installer asks for user action, it launches the confirmation
 * activity the broadcast carries.
 */
package ir.prisario.pakar.pakarcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TimeoutTask;

public final class AppUpdateResultReceiver extends BroadcastReceiver {
    public static final int RESERVED = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            final int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            JSONObject receipt = new JSONObject()
                    .put("session_id", intent.getIntExtra("session_id", -1))
                    .put("status", status)
                    .put("message", message == null ? "" : message);
            SharedPreferences preferences =
                    context.getSharedPreferences("peer-upgrades", Context.MODE_PRIVATE);
            JSONObject expected = null;
            try {
                // A missing or unparseable entry leaves expected null, so the receipt is saved
                // without hash or version.
                expected = new JSONObject(preferences.getString("expected", ""));
            } catch (Exception ignored) {
            }
            if (expected != null
                    && expected.optInt("session_id", -2)
                            == intent.getIntExtra("session_id", -1)) {
                receipt.put("sha256", expected.optString("sha256"));
                receipt.put("version_code", expected.optLong("version_code"));
            }
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            preferences.edit().putString("receipt", receipt.toString()).apply();
            new Handler(Looper.getMainLooper()).post(new TimeoutTask(intent, status, 0));
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmation != null) {
                    try {
                        // A receiver context has no activity task, so NEW_TASK is required to
                        // start the installer's confirmation screen from here.
                        Intent activityIntent = confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (activityIntent != null) {
                            context.startActivity(activityIntent);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (JSONException exception) {
            // The throw in front of the call ends this path for the compiler. A JSONException here
            // can only come from the put calls, because the parse has its own catch.
            throw rethrow(exception);
        }
    }

    // Rethrows the checked exception unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
