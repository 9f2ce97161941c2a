/*
 * Shows a dialog where the user picks a frame size, a quality and a frame rate for a merged export
 * from option lists the caller supplies. show rejects empty lists, packs the lists and default
 * indexes into the arguments, attaches the listener and displays the dialog only when asked.
 * onCreate reads the arguments back and resets any out-of-range index to 0. onActivityCreated
 * fills the three spinners from them. Continue reports the lists with the selected positions to
 * the listener and dismisses; Cancel only dismisses.
 */
package com.galvolix.videoeditor.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.videoeditor.R;

import java.util.ArrayList;

public class VideoMergeExportOptions extends DialogFragment {

    private static final String TAG = VideoMergeExportOptions.class.getSimpleName();

    @BindView(R.id.frame_size_spinner)
    Spinner mFrameSizeSpinner;
    @BindView(R.id.video_frame_rate_spinner)
    Spinner mFrameRateSpinner;
    @BindView(R.id.video_quality_spinner)
    Spinner mVideoQualitySpinner;
    @BindView(R.id.cancel_action)
    TextView mCancel;
    @BindView(R.id.continue_action)
    TextView mDone;

    private static final String ARG_FRAME_SIZE_OPTIONS = "ARG_FRAME_SIZE_OPTIONS";
    private static final String ARG_VIDEO_QUALITY_OPTIONS = "ARG_VIDEO_QUALITY_OPTIONS";
    private static final String ARG_DEFAULT_VIDEO_QUALITY = "ARG_DEFAULT_VIDEO_QUALITY";
    private static final String ARG_VIDEO_FRAME_RATE_OPTIONS = "ARG_VIDEO_FRAME_RATE_OPTIONS";
    private static final String ARG_DEFAULT_VIDEO_FRAME_RATE = "ARG_DEFAULT_VIDEO_FRAME_RATE";
    private static final String ARG_DEFAULT_FRAME_SIZE = "ARG_DEFAULT_FRAME_SIZE";

    private int qualityIndex;
    private int frameRateIndex;
    private int frameSizeIndex;
    private ArrayList<String> frameSizeOptions;
    private ArrayList<String> frameRateOptions;
    private ArrayList<String> qualityOptions;

    /**
     * Not saved in the arguments, so it is set only by createInstance; while it is null, Continue
     * does nothing.
     */
    ExportListener listener;

    private void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public static VideoMergeExportOptions show(Activity activity, ArrayList<String> framesSizeOptions, int defaultFrameSizeIndex,
            ArrayList<String> qualityOptions, int defaultQualityIndex,
            ArrayList<String> frameRateOptions, int defaultFrameRateIndex,
            boolean showDialog, ExportListener listener) {
        // Each list must hold at least one entry so the index clamping in onCreate always has a
        // valid 0 to fall back on.
        if (framesSizeOptions.isEmpty()) {
            throw new IllegalArgumentException("Should provide valid frame size options");
        }

        if (qualityOptions.isEmpty()) {
            throw new IllegalArgumentException("Should provide valid video quality options");
        }

        if (frameRateOptions.isEmpty()) {
            throw new IllegalArgumentException("Should provide valid video frame rate options");
        }

        VideoMergeExportOptions options = createInstance(framesSizeOptions, defaultFrameSizeIndex, qualityOptions, defaultQualityIndex, frameRateOptions, defaultFrameRateIndex, listener);
        // With showDialog false the configured fragment is returned without being attached to any
        // FragmentManager.
        if (!showDialog) {
            return options;
        }

        android.app.FragmentManager manager = activity.getFragmentManager();
        android.app.FragmentTransaction ft = manager.beginTransaction();
        // The earlier instance with this tag is removed and committed before a separate
        // transaction shows the new one.
        if (manager.findFragmentByTag(TAG) != null) {
            ft.remove(manager.findFragmentByTag(TAG));
            ft.commit();
        }

        ft = manager.beginTransaction();
        options.show(ft, TAG);
        return options;
    }

    private static VideoMergeExportOptions createInstance(ArrayList<String> framesSizeOptions, final int defaultFrameSizeIndex,
            ArrayList<String> qualityOptions, final int defaultQualityIndex,
            ArrayList<String> frameRateOptions, final int defaultFrameRateIndex, ExportListener listener) {
        VideoMergeExportOptions options = new VideoMergeExportOptions();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_FRAME_SIZE_OPTIONS, framesSizeOptions);
        args.putInt(ARG_DEFAULT_FRAME_SIZE, defaultFrameSizeIndex);

        args.putStringArrayList(ARG_VIDEO_QUALITY_OPTIONS, qualityOptions);
        args.putStringArrayList(ARG_VIDEO_FRAME_RATE_OPTIONS, frameRateOptions);
        args.putInt(ARG_DEFAULT_VIDEO_QUALITY, defaultQualityIndex);
        args.putInt(ARG_DEFAULT_VIDEO_FRAME_RATE, defaultFrameRateIndex);
        options.setArguments(args);
        options.setListener(listener);
        // No title bar, styled by the app's export theme.
        options.setStyle(STYLE_NO_TITLE, R.style.VideoMergeExportTheme);
        return options;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each spinner shows its list through the spinner_item layout, with text1 as the text
        // view, and starts at the index clamped in onCreate.
        mFrameSizeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, android.R.id.text1, frameSizeOptions));
        mFrameSizeSpinner.setSelection(frameSizeIndex);
        mFrameRateSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, android.R.id.text1, frameRateOptions));
        mFrameRateSpinner.setSelection(frameRateIndex);
        mVideoQualitySpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, android.R.id.text1, qualityOptions));
        mVideoQualitySpinner.setSelection(qualityIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are assumed present, since createInstance always sets them.
        Bundle args = getArguments();
        frameSizeOptions = args.getStringArrayList(ARG_FRAME_SIZE_OPTIONS);
        frameSizeIndex = args.getInt(ARG_DEFAULT_FRAME_SIZE, 0);
        qualityOptions = args.getStringArrayList(ARG_VIDEO_QUALITY_OPTIONS);
        qualityIndex = args.getInt(ARG_DEFAULT_VIDEO_QUALITY, 0);
        frameRateOptions = args.getStringArrayList(ARG_VIDEO_FRAME_RATE_OPTIONS);
        frameRateIndex = args.getInt(ARG_DEFAULT_VIDEO_FRAME_RATE, 0);

        // An index outside its list falls back to 0; for example, 5 with three options or -1 both
        // become 0.
        if (frameSizeIndex < 0 || frameSizeIndex >= frameSizeOptions.size()) {
            frameSizeIndex = 0;
        }

        if (qualityIndex < 0 || qualityIndex >= qualityOptions.size()) {
            qualityIndex = 0;
        }
        if (frameRateIndex < 0 || frameRateIndex >= frameRateOptions.size()) {
            frameRateIndex = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container without attaching, then bound so the click handlers below
        // can reach the views.
        View view = inflater.inflate(R.layout.export_video_merge_options, container, false);
        ButterKnife.bind(this, view);

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinners' current positions are reported, not the stored index fields. The
                // dialog is dismissed only when a listener exists.
                if (listener != null) {
                    listener.onOptionsSelected(frameSizeOptions, mFrameSizeSpinner.getSelectedItemPosition(),
                            qualityOptions, mVideoQualitySpinner.getSelectedItemPosition(),
                            frameRateOptions, mFrameRateSpinner.getSelectedItemPosition());
                    dismiss();
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is used on the assumption that the fragment was shown as a dialog, which show
        // does.
        Window window = getDialog().getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Receives the user's choices. Each index refers to the list passed just before it.
     */
    public interface ExportListener {

        void onOptionsSelected(ArrayList<String> framesSizeOptions, int frameIndex,
                ArrayList<String> qualityOptions, int qualityIndex,
                ArrayList<String> frameRateOptions, int frameRateIndex);
    }

}
