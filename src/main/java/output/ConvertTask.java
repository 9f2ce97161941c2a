/*
 * Shows an output dialog and turns its fields into an OutputSettings handed to the caller's
 * callback. show packs the caller's values into the fragment's arguments and keeps the callback in
 * a field. onCreateDialog reads the arguments back, fills the name and folder views, and replaces
 * the OK button's handler once the dialog is shown, so the name check runs before the dialog
 * closes. Confirming logs the event, dismisses the dialog, then calls the callback.
 */
package output;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videoeditor.R;

import java.io.File;

import app.log.Logger;
import util.StorageUtils;

/**
 * Asks for the output's file name and tags before a job runs. The file goes into the app's
 * default folder with the given format as its extension; an empty name is refused.
 */
public class ConvertTask extends DialogFragment {
    private static final String ARG_EVENT = "ARG_EVENT";
    private static final String ARG_TAG = "ARG_TAG";
    private static final String ARG_FILE_NAME = "ARG_FILE_NAME";
    private static final String ARG_FORMAT = "ARG_FORMAT";
    private static final String ARG_TITLE_RES = "ARG_TITLE_RES";

    /**
     * Set by show rather than carried in the arguments; onClick checks it for null before use.
     */
    private ConvertCallback callback;

    public interface ConvertCallback {
        void onOutputSelected(OutputSettings settings);
    }

    /**
     * titleRes 0 gives the default title; event and tag are logged when the user confirms.
     */
    public static void show(FragmentManager fragmentManager, String event, String tag, String fileName,
                            String format, int titleRes, ConvertCallback callback) {
        Bundle args = new Bundle();
        args.putString(ARG_EVENT, event);
        args.putString(ARG_TAG, tag);
        args.putString(ARG_FILE_NAME, fileName);
        args.putString(ARG_FORMAT, format);
        args.putInt(ARG_TITLE_RES, titleRes);
        ConvertTask task = new ConvertTask();
        task.setArguments(args);
        task.callback = callback;
        task.show(fragmentManager, "ConvertTask");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Inflated with a null parent because the AlertDialog, not a view group, hosts the layout.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.output_dialog, null);
        final EditText nameView = view.findViewById(R.id.output_name);
        // Read once, so the folder shown in the dialog and the folder used in outputPath are the
        // same string.
        final String folder = StorageUtils.getDefaultDir();
        nameView.setText(args.getString(ARG_FILE_NAME));
        ((TextView) view.findViewById(R.id.output_folder)).setText(folder);
        int titleRes = args.getInt(ARG_TITLE_RES);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(titleRes == 0 ? R.string.output_dialog_title : titleRes)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Set once shown, so that OK can keep the dialog open on an empty name.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        // Trimmed first, so a name of only spaces is refused like an empty one,
                        // and " clip " becomes "clip".
                        String name = nameView.getText().toString().trim();
                        if (name.isEmpty()) {
                            nameView.setError(getString(R.string.output_name_empty));
                            return;
                        }
                        OutputSettings settings = new OutputSettings();
                        // The folder, the trimmed name, a dot and the format make the path: folder
                        // "/out", name "clip" and format "mp4" give "/out/clip.mp4".
                        settings.outputPath = new File(folder, name + "." + args.getString(ARG_FORMAT)).getPath();
                        // Tags are trimmed text and become empty strings, not null, when the
                        // fields are left blank.
                        settings.title = text(view, R.id.output_title);
                        settings.artist = text(view, R.id.output_artist);
                        settings.album = text(view, R.id.output_album);
                        Logger.log(args.getString(ARG_EVENT), args.getString(ARG_TAG));
                        // Dismissed before the callback is called, so the dialog is already
                        // closing when the callback runs.
                        dismiss();
                        if (callback != null) {
                            callback.onOutputSelected(settings);
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Shared by the three tag fields; each id must name a TextView in the inflated layout.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }
}
