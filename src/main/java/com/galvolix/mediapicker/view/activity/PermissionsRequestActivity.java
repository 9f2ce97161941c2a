package com.galvolix.mediapicker.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.res.values.Strings;

/**
 * Transparent activity that asks for the permissions in the "permissions" extra. It finishes with
 * RESULT_OK only when all of them are granted, otherwise with RESULT_CANCELED. The "messages"
 * extra needs the rationale text first and the settings text second.
 */
public class PermissionsRequestActivity extends AppCompatActivity {

    // region STATIC VARIABLES

    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    // endregion

    /**
     * Records in the shared preferences that the given permission was denied.
     */
    @SuppressLint("ApplySharedPref")
    private void markPermissionDenied(String permission) {
        // commit() writes synchronously, so the record is stored before the activity finishes. The
        // "denied_" prefix must stay the same in mark, clear and isPermissionDenied.
        getSharedPreferences(getPackageName(), MODE_PRIVATE)
                .edit()
                .putBoolean("denied_" + permission, true)
                .commit();
    }

    /**
     * Removes the denied record of the given permission from the shared preferences.
     */
    @SuppressLint("ApplySharedPref")
    private void clearPermissionDenied(String permission) {
        getSharedPreferences(getPackageName(), MODE_PRIVATE)
                .edit()
                .remove("denied_" + permission)
                .commit();
    }

    /**
     * Returns true in the case that any of the provided permissions was
     * previously recorded as denied.
     */
    private boolean anyPermissionDenied(String[] permissions) {
        // An empty list returns false.
        for (String permission : permissions) {
            if (isPermissionDenied(permission)) return true;
        }
        return false;
    }

    /**
     * Returns true if a rationale should be shown for any of the provided permissions.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
        }
        return false;
    }

    /**
     * Checks all storage permissions to ensure that we have them all.
     */
    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        );
    }

    /**
     * Checks a series of permissions to ensure that we have them all.
     *
     * @param context     The context to use when checking the permissions
     * @param permissions The set of permissions that we wish to verify
     * @return True if the user has all of the provided permissions
     * Note: a runtime exception raised while checking counts as not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty list returns true, so onCreate finishes with RESULT_OK without prompting.
        for (String permission : permissions) {
            try {
                int permissionState = ContextCompat.checkSelfPermission(context, permission);
                if (permissionState != PackageManager.PERMISSION_GRANTED) return false;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    // region HELPER METHODS

    /**
     * Returns true in the case that the provided permission was previously
     * recorded as denied.
     */
    private boolean isPermissionDenied(String permission) {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE)
                .getBoolean("denied_" + permission, false);
    }

    private void clearDeniedPermissions(String[] permissions) {
        for (String permission : permissions) clearPermissionDenied(permission);
    }

    /**
     * Displays a dialog telling the user that they need to enable permissions
     * manually from within the settings menu on their device.
     */
    private void showSettingsDialog(String message) {
        // Avoid attaching a dialog to an activity that is already going away.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setPositiveButton(Strings.mpick_request_permission_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        builder.setNegativeButton(Strings.mpick_request_permission_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Attempts to open the app settings menu within an android device so that the
     * user can manually approve permissions.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Request code 2 must match the check in onActivityResult.
            startActivityForResult(intent, 2);
        } else {
            // Could not locate the app settings menu- so just show the generic settings.
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 2);
        }
    }

    /**
     * Displays an informative dialog explaining to the user why the permissions
     * are needed. Pressing grant results in a permissions request prompt being
     * displayed.
     */
    private void showRationaleDialog(String message) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setPositiveButton(Strings.mpick_request_permission_grant, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] permissions = getIntent().getStringArrayExtra("permissions");
                // The result is still RESULT_CANCELED, as set in onCreate.
                if (permissions == null) finish();
                else requestPermissions(permissions);
            }
        });
        builder.setNegativeButton(Strings.mpick_request_permission_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Displays a permission request prompt to the user requesting that the
     * specified permissions be approved.
     */
    private void requestPermissions(String[] permissions) {
        // Request code 1 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this,
                permissions,
                1
        );
    }

    // endregion

    // region OVERRIDE METHODS

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent window, so only the dialogs and the system prompt appear over the calling
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set our initial result type. We'll overwrite it with "OK" later if
        // required.
        setResult(Activity.RESULT_CANCELED);
        // Fetch values passed to the intent to determine which permissions
        // should be requested.
        Intent intent = getIntent();
        String[] permissions = intent.getStringArrayExtra("permissions");
        if (permissions == null) {
            // if no permissions specified- nothing to do.
            finish();
            return;
        }
        // if we've already got the permissions that are being requested- no need.
        if (hasPermissions(this, permissions)) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        // Fetch all messages. The first is the rationale message, the second
        // points the user to the settings menu.
        String[] messages = intent.getStringArrayExtra("messages");
        if ((messages == null) || (messages.length < 2)) {
            // if no messages were provided, or we were not provided with
            // enough messages to correctly handle all situations- we can't
            // do anything.
            finish();
            return;
        }
        // Determine if it's ok to show the rationale version of the permission
        // request (we use this as a cue to say whether or not we can show
        // the dialog to the user)
        boolean shouldShowRationale = shouldShowRationale(this, permissions);
        // The system's rationale flag is false both before the first request and after a permanent
        // refusal. The stored denied record tells those two cases apart.
        if (anyPermissionDenied(permissions)) {
            if (shouldShowRationale) {
                // Permissions are declined, but we should show a rationale
                // message. So we use the provided rationale message.
                showRationaleDialog(messages[0]);
            } else {
                // Permissions are declined and we can't re-request. In this
                // case we'll show a dialog pointing to the android system
                // settings menu.
                showSettingsDialog(messages[1]);
            }
        } else {
            // If no permissions are denied- then it's ok for us to show a
            // regular permissions request prompt.
            requestPermissions(permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            String[] requestedPermissions = getIntent().getStringArrayExtra("permissions");
            if (hasPermissions(this, requestedPermissions)) {
                // Clearing the records makes a later refusal count as a first refusal again, so
                // the rationale can be shown.
                clearDeniedPermissions(requestedPermissions);
                setResult(Activity.RESULT_OK);
            } else {
                // Computed before the loop below rewrites the denied records, so it is true only
                // when none of these permissions had been denied before, i.e. on the first
                // refusal. Moving it after the loop would always make it false.
                boolean firstRefusal = !anyPermissionDenied(requestedPermissions);
                // Clear the permissions when they're granted. Mark
                // them when they're denied.
                for (String permission : requestedPermissions) {
                    if (hasPermissions(this, permission)) {
                        clearPermissionDenied(permission);
                    } else {
                        markPermissionDenied(permission);
                    }
                }
                // On a first refusal where the system still allows a rationale, explain and let
                // the user grant again. The return skips finish() so the activity stays open for
                // the dialog.
                if (firstRefusal && shouldShowRationale(this, requestedPermissions)) {
                    // First denial and a rationale may be shown- explain and
                    // let the user grant again.
                    String[] messages = getIntent().getStringArrayExtra("messages");
                    // Request code 1 is only sent after onCreate checked that at least two
                    // messages exist, so index 0 is present here.
                    showRationaleDialog(messages[0]);
                    return;
                }
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        } else {
            // Not our request code- let the base class handle it.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may already have called finish(). onResume also runs again when the user comes
        // back from the settings screen.
        if (isFinishing()) return;
        String[] permissions = getIntent().getStringArrayExtra("permissions");
        if (permissions != null) {
            // Keep waiting for the user while permissions are still missing.
            if (!hasPermissions(this, permissions)) return;
            // Granted while the activity was in the background, for example from the settings
            // screen.
            clearDeniedPermissions(permissions);
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            String[] permissions = getIntent().getStringArrayExtra("permissions");
            // The user may have changed permissions in settings, so state is re-read instead of
            // relying on stored records.
            if (hasPermissions(this, permissions)) {
                clearDeniedPermissions(permissions);
                setResult(Activity.RESULT_OK);
            } else {
                // The user hasn't granted the permissions in the settings menu.
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }

    // endregion

    // region CREATE METHOD

    /**
     * Creates an intent which can be used to launch the PermissionsRequestActivity
     * to request permissions.
     */
    public static Intent createIntent(Activity activity, String[] permissions, String[] messages) {
        // The extra keys must match the ones read in onCreate. Pass at least two messages, or the
        // activity finishes as cancelled without asking.
        return new Intent(activity, PermissionsRequestActivity.class)
                .putExtra("permissions", permissions)
                .putExtra("messages", messages);
    }

    // endregion
}
