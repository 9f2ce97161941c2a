/*
 * Exercises PermissionsRequestActivity by setting the shadow package manager's rationale flag and
 * feeding denials into onRequestPermissionsResult. On start the activity asks the system with
 * request code 1. After a denial it shows the first message when a rationale is allowed. Once a
 * refusal has been recorded, a later start shows a dialog without asking the system: the first
 * message when a rationale is allowed, and the second, which leads to settings through code 2,
 * when it is not. refuseOnce leaves such a record behind, and the second and third tests rely on a
 * later start in the same test seeing it.
 */
package com.galvolix.mediapicker.view.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videoeditor.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRequestActivityTest {

    private static final String[] PERMISSIONS = PermissionsRequestActivity.storagePermissions;
    /**
     * Must be as long as PERMISSIONS, since results pair with permissions index by index.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Before
    public void setUp() throws Exception {
        // With null nothing is indexed; only the native directory, the provider and the media
        // player hook are set.
        Host.setUp(null);
    }

    private static PermissionsRequestActivity start() {
        // The first message is the one the tests expect with a rationale, the second the one that
        // leads to settings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsRequestActivity.class)
                .putExtra("permissions", PERMISSIONS)
                .putExtra("messages", new String[]{"why", "settings"});
        return Robolectric.buildActivity(PermissionsRequestActivity.class, intent).setup().get();
    }

    private static void rationaleAllowed(boolean allowed) {
        // Sets the flag for every permission, so shouldShowRequestPermissionRationale gives the
        // same answer for all of them.
        for (String permission : PERMISSIONS) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, allowed);
        }
    }

    /** The shown dialog, after checking its message. */
    private static AlertDialog dialog(String message) {
        // The latest dialog made in this test; the cast expects an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted to the main looper, so its result can be checked
        // straight after.
        ShadowLooper.idleMainLooper();
    }

    /** A first refusal with no rationale allowed records the refusal and ends cancelled. */
    private static void refuseOnce() {
        // With no rationale and no earlier record, the first denial finishes at once and leaves
        // the record behind.
        rationaleAllowed(false);
        PermissionsRequestActivity activity = start();
        activity.onRequestPermissionsResult(1, PERMISSIONS, DENIED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRefusalExplainsThenAsksAgainAndSecondRefusalCancels() {
        rationaleAllowed(true);
        PermissionsRequestActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // With a rationale allowed, the first denial shows "why" instead of finishing; its
        // positive button sends a new request, so the last request is no longer the same object.
        activity.onRequestPermissionsResult(1, PERMISSIONS, DENIED);
        assertFalse(activity.isFinishing());
        click(dialog("why"), DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // A second denial ends the activity as cancelled instead of explaining again.
        activity.onRequestPermissionsResult(1, PERMISSIONS, DENIED);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void deniedBeforeWithRationaleShowsItAndCancelCloses() {
        refuseOnce();
        rationaleAllowed(true);
        // The earlier refusal makes this start show "why" directly; its negative button closes the
        // activity as cancelled.
        PermissionsRequestActivity activity = start();
        click(dialog("why"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void deniedForGoodOpensSettingsAndGrantThereGivesOk() {
        refuseOnce();
        // The rationale flag is still false from refuseOnce, so the recorded refusal leads to the
        // "settings" dialog; its positive button starts an activity for result with code 2.
        PermissionsRequestActivity activity = start();
        click(dialog("settings"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, settings.requestCode);

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The settings screen answers RESULT_CANCELED, yet the activity ends with RESULT_OK, so it
        // goes by whether the permissions are now held, not by the code returned.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The records are cleared: a later request asks the system again instead of showing a dialog.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // The new start asks the system with code 1 instead of showing a dialog, which shows the
        // refusal record was cleared.
        assertEquals(1, shadowOf(start()).getLastRequestedPermission().requestCode);
    }
}
