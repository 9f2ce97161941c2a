/*
 * Drives MediaPickActivity against a temporary media folder. setUp makes two silent one-second
 * videos, one of them in a subfolder, and two tone files, then Host.setUp indexes them all into
 * the media provider. Each test builds the picker from createIntent and waits for its loader
 * through Screens.rows. It then taps rows or the done button and reads the result or the next
 * started activity from the shadow. Storage must be granted before the picker starts; otherwise
 * the picker first launches PermissionsRequestActivity, which the last test checks.
 */
package com.galvolix.mediapicker.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.Screens;
import com.galvolix.videoeditor.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {

    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * alps and beach are kept so results can be compared with their paths; sub is passed as the
     * dir argument to narrow the listing.
     */
    private File alps, beach, sub;

    /** Two videos (alps under sub/, beach) and two songs in the MediaStore stand-in. */
    @Before
    public void setUp() throws Exception {
        File dir = folder.getRoot();
        sub = folder.newFolder("sub");
        alps = Screens.clip(sub, "alps.mp4", "64x48", 1, false);
        beach = Screens.clip(dir, "beach.mp4", "64x48", 1, false);
        // The two audio files are indexed too, so listings that show only alps and beach prove
        // that audio is left out.
        Host.clip(dir, "calm.mp3", "-f", "lavfi", "-i", "sine=d=1");
        Host.clip(dir, "dawn.wav", "-f", "lavfi", "-i", "sine=d=1");
        // This must run after the files are made: indexing recurses into sub, so alps is found,
        // and it runs ffprobe on each file for its duration.
        Host.setUp(dir);
    }

    /**
     * setup() runs the activity's create, start and resume steps, so the loader, or the permission
     * request when storage is not granted, has already begun when this returns.
     */
    private static MediaPickActivity start(int sort, Class<?> target, String search, boolean multiple, String dir) {
        Intent intent = MediaPickActivity.createIntent(RuntimeEnvironment.getApplication(), 0, sort, target, search, multiple, dir);
        return Robolectric.buildActivity(MediaPickActivity.class, intent).setup().get();
    }

    /** The listed titles, once the loader has delivered. */
    private static List<String> titles(MediaPickActivity activity) throws InterruptedException {
        // rows idles the looper until the adapter has a row, or fails after 60 s, so an empty
        // listing fails instead of giving an empty list.
        ListView list = Screens.rows(activity);
        List<String> titles = new ArrayList<String>();
        // The adapter's items are the titles as Host.index stored them, which are file names
        // without their extension.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add((String) list.getAdapter().getItem(i));
        return titles;
    }

    /**
     * Passes the position as both position and id, with no row view.
     */
    private static void tap(MediaPickActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.mpick_list)).performItemClick(null, position, position);
    }

    @Test
    public void listsOnlyVideosSortedAndFiltered() throws Exception {
        Screens.grantStorage();
        // Sort 3 lists alps before beach and sort 2 the reverse; alps shows in both even though it
        // lies in sub.
        assertEquals(Arrays.asList("alps", "beach"), titles(start(3, null, null, false, null)));
        assertEquals(Arrays.asList("beach", "alps"), titles(start(2, null, null, false, null)));
        // The search "ea" keeps only beach, the one title that contains it.
        assertEquals(Arrays.asList("beach"), titles(start(3, null, "ea", false, null)));
        // Passing sub's path as the folder leaves only alps, the one video in that folder.
        assertEquals(Arrays.asList("alps"), titles(start(3, null, null, false, sub.getPath())));
    }

    @Test
    public void tapReturnsPathOrStartsTarget() throws Exception {
        Screens.grantStorage();
        MediaPickActivity picker = start(3, null, null, false, null);
        titles(picker);
        // In single mode a tap finishes at once, returning RESULT_OK with the row's file path as
        // the result data string.
        tap(picker, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(alps.getPath(), shadowOf(picker).getResultIntent().getDataString());

        // With a target class the tap starts that activity instead, with ARG_RETURN_DATA true and
        // the path as data, and still finishes the picker.
        picker = start(3, MainActivity.class, null, false, null);
        titles(picker);
        tap(picker, 1);
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("ARG_RETURN_DATA", false));
        assertEquals(beach.getPath(), started.getDataString());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void multipleGivesMarkedPathsOnDone() throws Exception {
        Screens.grantStorage();
        // In multiple mode taps only mark rows; done returns the marked paths as the string list
        // extra "data", here alps then beach.
        MediaPickActivity picker = start(3, null, null, true, null);
        titles(picker);
        tap(picker, 0);
        tap(picker, 1);
        picker.findViewById(R.id.mpick_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(alps.getPath(), beach.getPath()),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("data"));
    }

    @Test
    public void refusedPermissionClosesWithoutResultAndGrantedLists() throws Exception {
        // No grant here, so starting the picker launches PermissionsRequestActivity with
        // storagePermissions in its "permissions" extra.
        MediaPickActivity picker = start(3, null, null, false, null);
        Intent asked = shadowOf(picker).getNextStartedActivity();
        assertEquals(PermissionsRequestActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(Arrays.asList(PermissionsRequestActivity.storagePermissions),
                Arrays.asList(asked.getStringArrayExtra("permissions")));
        // A cancelled answer closes the picker with RESULT_CANCELED and no result intent.
        shadowOf(picker).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());

        picker = start(3, null, null, false, null);
        asked = shadowOf(picker).getNextStartedActivity();
        // The user grants in the permission screen, which then answers OK.
        Screens.grantStorage();
        // After an OK answer with the permissions now held, the picker stays open and lists the
        // same two videos.
        shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, null);
        assertFalse(picker.isFinishing());
        assertEquals(Arrays.asList("alps", "beach"), titles(picker));
    }
}
