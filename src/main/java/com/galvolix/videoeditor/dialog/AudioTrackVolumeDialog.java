/*
 * Shows a dialog with two seek bars that set a main and an added audio volume as percentages from
 * 0 to 100. newInstance puts the starting values into the arguments and shows the fragment at
 * once, first removing any earlier instance with the same tag. onCreateDialog inflates and binds
 * the views, and onActivityCreated, which runs afterwards, sets their range and starting
 * positions. A shared listener writes each seek bar's progress straight into mainVolume or
 * addedVolume, which callers read through the getters. Cancel restores the argument values; OK
 * keeps what was chosen.
 */
package com.galvolix.videoeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.videoeditor.R;

import java.util.Locale;

public class AudioTrackVolumeDialog extends DialogFragment {
    /**
     * Used as the fragment tag, so at most one instance is left attached by newInstance.
     */
    private static final String TAG = AudioTrackVolumeDialog.class.getSimpleName();

    @BindView(R.id.main_audio_volume_seek)
    SeekBar mMainAudioVolumeSeek;
    @BindView(R.id.added_audio_volume_seek)
    SeekBar mAddedAudioVolumeSeek;
    @BindView(R.id.main_audio_volume_progress_txt)
    TextView mMainAudioVolumePercent;
    @BindView(R.id.added_audio_volume_progress_txt)
    TextView mAddedAudioVolumePercent;

    private static final String ARG_MAIN_AUDIO_VOLUME = "ARG_MAIN_AUDIO_VOLUME";
    private static final String ARG_ADDED_AUDIO_VOLUME = "ARG_ADDED_AUDIO_VOLUME";

    private int mainVolume;
    private int addedVolume;

    /**
     * One listener serves both seek bars and dispatches on the view id. fromUser is ignored, so
     * progress set from code also updates the fields and labels.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.added_audio_volume_seek:
                    addedVolume = progress;
                    mAddedAudioVolumePercent.setText(String.format(Locale.US, "%d%%", progress));
                    break;
                case R.id.main_audio_volume_seek:
                    mainVolume = progress;
                    mMainAudioVolumePercent.setText(String.format(Locale.US, "%d%%", progress));
                    break;
                default:
                // do nothing
            }
        }
    };

    public static AudioTrackVolumeDialog newInstance(Activity activity, int mainAudioVolume, int addedAudioVolume) {
        Bundle args = new Bundle();
        args.putInt(ARG_MAIN_AUDIO_VOLUME, mainAudioVolume);
        args.putInt(ARG_ADDED_AUDIO_VOLUME, addedAudioVolume);
        AudioTrackVolumeDialog fragment = new AudioTrackVolumeDialog();
        fragment.setArguments(args);
        android.app.FragmentManager manager = activity.getFragmentManager();
        android.app.FragmentTransaction ft = manager.beginTransaction();
        // The old instance is removed in its own committed transaction before a fresh transaction
        // is opened to show the new one.
        if (manager.findFragmentByTag(TAG) != null) {
            ft.remove(manager.findFragmentByTag(TAG));
            ft.commit();
        }
        ft = manager.beginTransaction();
        fragment.show(ft, TAG);
        return fragment;
    }

    public int getAddedVolume() {
        return addedVolume;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A maximum of 100 makes progress read directly as a percentage.
        mAddedAudioVolumeSeek.setMax(100);
        mMainAudioVolumeSeek.setMax(100);
        // Defaults of 100 apply when there are no arguments, and also when a key is missing from
        // them.
        mainVolume = 100;
        addedVolume = 100;
        Bundle args = getArguments();
        if (args != null) {
            mainVolume = args.getInt(ARG_MAIN_AUDIO_VOLUME, 100);
            addedVolume = args.getInt(ARG_ADDED_AUDIO_VOLUME, 100);
        }
        // The listener is attached before setProgress so the moves below reach the fields.
        // setProgress notifies only when the value changes, so the labels are also set directly
        // afterwards.
        mAddedAudioVolumeSeek.setOnSeekBarChangeListener(seekListener);
        mMainAudioVolumeSeek.setOnSeekBarChangeListener(seekListener);
        mMainAudioVolumeSeek.setProgress(mainVolume);
        mAddedAudioVolumeSeek.setProgress(addedVolume);
        mMainAudioVolumePercent.setText(String.format(Locale.US, "%d%%", mainVolume));
        mAddedAudioVolumePercent.setText(String.format(Locale.US, "%d%%", addedVolume));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Bound here, before the dialog is built, so the fields are ready when onActivityCreated
        // runs.
        View controlView = LayoutInflater.from(getActivity()).inflate(R.layout.audio_volume_control, null, false);
        ButterKnife.bind(this, controlView);
        return new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
                .setView(controlView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK does nothing because the fields already hold the last seek bar values.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reverts the fields to the values passed in; the seek bars are not
                        // touched.
                        Bundle args = getArguments();
                        if (args != null) {
                            mainVolume = args.getInt(ARG_MAIN_AUDIO_VOLUME, 100);
                            addedVolume = args.getInt(ARG_ADDED_AUDIO_VOLUME, 100);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public int getMainVolume() {
        return mainVolume;
    }

    /**
     * Resets both fields to 100. The seek bars move only once the views are bound, and their
     * listener then refreshes the labels if the value changed.
     */
    public void resetVolumes() {
        mainVolume = 100;
        addedVolume = 100;

        if (mMainAudioVolumeSeek != null && mAddedAudioVolumeSeek != null) {
            mMainAudioVolumeSeek.setProgress(100);
            mAddedAudioVolumeSeek.setProgress(addedVolume);
        }
    }

}
