/*
 * Checks under Robolectric that the ConvertTask dialog, opened over a started MainActivity,
 * validates the output name before it reports a choice. The callback only appends to a list, so an
 * empty list means nothing was accepted. A blank name must leave the dialog open with an error,
 * and a valid name must close it and deliver exactly what was entered.
 */
package output;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConvertTaskTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp(null);
    }

    @Test
    public void refusesEmptyNameThenGivesPathInDefaultFolder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<OutputSettings> selected = new ArrayList<>();
        ConvertTask.show(activity.getFragmentManager(), "VideoEditor/Test", "test", "clip", "mp3", 0,
                new ConvertTask.ConvertCallback() {
                    @Override
                    public void onOutputSelected(OutputSettings settings) {
                        selected.add(settings);
                    }
                });
        // The looper is drained so that the pending dialog is showing before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.output_name);
        assertEquals("clip", name.getText().toString());

        // Two spaces rather than an empty string, so a name of only whitespace must also count as
        // empty.
        name.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog still showing proves the positive button does not dismiss it when the name
        // fails.
        assertTrue(dialog.isShowing());
        assertNotNull(name.getError());
        assertTrue(selected.isEmpty());

        name.setText("song");
        ((EditText) dialog.findViewById(R.id.output_artist)).setText("Me");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The name "song" and the "mp3" passed to show combine into song.mp3 under the default
        // folder.
        assertEquals(new File(StorageUtils.getDefaultDir(), "song.mp3").getPath(), selected.get(0).outputPath);
        assertEquals("Me", selected.get(0).artist);
    }
}
