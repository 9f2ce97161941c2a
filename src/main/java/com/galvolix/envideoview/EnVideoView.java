/*
 * A FrameLayout that plays one video inside a trim window [startPosition, endPosition], in
 * milliseconds of the media, with fading top and bottom control bars, a seek bar, time labels and
 * an optional trim button. Media player error and prepared callbacks are fanned out to listener
 * lists; the internal prepared listener sets up the trim window from the media duration, and the
 * internal error listener drops the VideoView and disables the seek bar. While playing,
 * ProgressHandler polls the position every 10 ms through message 2, and updateProgress pauses once
 * the end is reached. hideControlsRunnable fades the controls out two seconds after playback or
 * interaction, rewindOnNextStart decides whether the next start jumps back to startPosition, and
 * onMeasure forces the configured aspect ratio.
 */
package com.galvolix.envideoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import compat.ResourceLoader;

import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class EnVideoView extends FrameLayout {

    /**
     * Keeps the seek bar and time labels in sync with the playback position while playing.
     */
    private static class ProgressHandler extends Handler {

        /**
         * Held weakly so a queued delayed message does not keep the view reachable.
         */
        private final WeakReference<EnVideoView> ownerRef;


        ProgressHandler(EnVideoView owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        /**
         * Pushes the current position through updateProgress and requeues itself 10 ms later only
         * while playing; once updateProgress pauses at endPosition, isPlaying is false and the
         * polling stops.
         */
        public void handleMessage(Message message) {
            EnVideoView owner = this.ownerRef.get();
            if (owner != null && owner.videoView != null) {
                owner.updateProgress(owner.videoView.getCurrentPosition());
                if (owner.videoView.isPlaying()) {
                    this.sendEmptyMessageDelayed(2, 10L);
                }

            }
        }
    }

    TextView currentTimeView;
    private Uri videoUri;
    /**
     * Absolute trim end; the seek bar runs from 0 to endPosition - startPosition, so its progress
     * is relative to startPosition.
     */
    private int endPosition;
    /**
     * Upper bound for trim positions, set from the media duration by initTrim.
     */
    private int maxDuration;
    private ObjectAnimator topFadeAnimator;
    /**
     * Until initTrim runs with a positive duration, setTrimPositions and reapplyTrim do nothing.
     */
    private boolean trimInitialized;
    ImageView trimButton;
    /**
     * Message what 2 is the progress-poll message that every send and remove in this class uses.
     */
    private final ProgressHandler progressHandler = new ProgressHandler(this);
    private int startPosition;
    LinearLayout topControls;
    ImageView playPauseButton;
    private int totalDuration;
    VideoView videoView;
    SeekBar seekBar;

    LinearLayout bottomControls;
    TextView  totalTimeText;
    /**
     * Used only to post and cancel hideControlsRunnable.
     */
    private Handler handler = new Handler();
    private ObjectAnimator bottomFadeAnimator;

    /**
     * Default ratio of about 16:9; zero disables the forcing in onMeasure.
     */
    private double aspectRatio = 1.7777777910232544;
    /**
     * Set by the prepared callback and reset by setVideoURI; seekTo and getCurrentPosition do
     * nothing or return 0 while it is false.
     */
    private boolean isPrepared = false;
    private int minPosition;

    private boolean rewindOnNextStart = true;

    /**
     * Only the two-argument constructor is defined, the one layout inflation calls.
     */
    public EnVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    /**
     * Current time is the relative seek progress and total is the trim length, e.g. start 5000 and
     * end 65000 show a total of "01:00".
     */
    private void updateTimeLabels(){
        currentTimeView.setText(formatTime(seekBar.getProgress()));
        totalTimeText.setText(formatTime(endPosition - startPosition));
    }

    private boolean isControlsVisible(){
        return controlsVisible;
    }

    /**
     * Clears rewindOnNextStart before seekTo, so only this first start after a reset rewinds.
     * Later resumes continue from where playback paused.
     */
    private void startPlayback(){
        if (videoView != null) {
            if (rewindOnNextStart) {
                rewindOnNextStart = false;
                seekTo(startPosition);
            }
            // Starts progress polling and schedules the auto-hide two seconds out.
            progressHandler.sendEmptyMessage(2);
            handler.postDelayed(hideControlsRunnable, 2000);
            videoView.start();
            playPauseButton.setBackgroundDrawable(ResourceLoader.getDrawable(getContext(), Drawables.ic_pause));
        }
    }

    /**
     * Fades only while playing; when paused it instead makes sure hidden controls come back at
     * once, so a paused video keeps its controls shown.
     */
    private void fadeOutControls(int duration) {
        // Drops any pending auto-hide so it cannot fire again after this fade.
        handler.removeCallbacks(hideControlsRunnable);


        if (videoView != null && videoView.isPlaying()) {
            if (!isControlsVisible()) {
                return;
            }
            // Cancels running fades so two animators do not drive the same alpha.
            if (topFadeAnimator != null) {
                topFadeAnimator.cancel();
            }

            if (bottomFadeAnimator != null) {
                bottomFadeAnimator.cancel();
            }
            controlsVisible = false;
            topFadeAnimator = ObjectAnimator.ofFloat(topControls, "alpha", 1.0F, 0.0F).setDuration(duration);
            // Hides only if still playing; fadeInControls cancels these animators before setting
            // VISIBLE, so its visibility change wins.
            topFadeAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationCancel(Animator animator) {
                    if (videoView != null && videoView.isPlaying()) {
                        topControls.setVisibility(View.INVISIBLE);
                    }

                }

                public void onAnimationEnd(Animator animator) {
                    if (videoView != null && videoView.isPlaying()) {
                        topControls.setVisibility(View.INVISIBLE);
                    }

                }
            });
            bottomFadeAnimator = ObjectAnimator.ofFloat(bottomControls, "alpha", 1.0F, 0.0F).setDuration(duration);
            bottomFadeAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationCancel(Animator animator) {
                    if (videoView != null && videoView.isPlaying()) {
                        bottomControls.setVisibility(View.INVISIBLE);
                    }

                }

                public void onAnimationEnd(Animator animator) {
                    if (videoView != null && videoView.isPlaying()) {
                        bottomControls.setVisibility(View.INVISIBLE);
                    }

                }
            });
            topFadeAnimator.start();
            bottomFadeAnimator.start();
        } else if (!isControlsVisible()) {
            fadeInControls(0);
        }

    }

    private void togglePlayPause() {
        // A null VideoView means the internal error listener dropped it, so a notice is shown
        // instead of playing.
        if (videoView == null) {
            Context ctx = getContext();
            try {
                // A context that is not an Activity throws ClassCastException here and falls back
                // to the toast below.
                Activity act = (Activity) ctx;


                Dialog dialog = (new AlertDialog.Builder(act,  android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)).setTitle(Strings.video_unavailable_title).setMessage(Strings.video_unavailable_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).setCancelable(true).create();
                // Showing a dialog on a finishing activity would fail, so it is skipped.
                if(!act.isFinishing()) {
                    dialog.show();
                }

            } catch (Exception ex) {
                Toast toast = Toast.makeText(ctx.getApplicationContext(), Strings.video_unavailable, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        } else {
            if (videoView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    }

    private void handlePrepared(MediaPlayer player) {
        // The prepared callback has set isPrepared before it notifies this listener.
        if (isPrepared && videoView != null) {
            // The first prepare sets the window to the whole media; later ones reapply the
            // existing window, which clamps and seeks.
            if (!trimInitialized) {
                initTrim(player.getDuration(), 0, player.getDuration());
            }

            setTrimPositions(startPosition, endPosition);
            updateTimeLabels();
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View view = inflater.inflate(Layouts.en_video_view, this);
        this.bottomControls = view.findViewById(Ids.bottom_controls);
        this.playPauseButton = view.findViewById(Ids.play_pause_button);
        this.trimButton = view.findViewById(Ids.trim_button);
        this.topControls = view.findViewById(Ids.top_controls);
        this.currentTimeView = view.findViewById(Ids.current_time);
        this.seekBar = view.findViewById(Ids.seek_bar);
        this.totalTimeText = view.findViewById(Ids.total_time);
        // Runs before the listeners below, which expect videoView to be set.
        this.setupVideoView();
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                onSeekProgressChanged(progress, fromUser);
            }

            public void onStartTrackingTouch(SeekBar bar) {
                handler.removeCallbacks(hideControlsRunnable);
            }

            // Polling was stopped by onSeekProgressChanged during the drag, so it restarts here
            // together with the auto-hide.
            public void onStopTrackingTouch(SeekBar bar) {
                if (videoView != null && videoView.isPlaying()) {
                    progressHandler.sendEmptyMessage(2);
                    handler.postDelayed(hideControlsRunnable, 2000);
                }

            }
        });
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent event) {
                onVideoTapped();
                return true;
            }
        });
        // Consumes every touch and feeds the gesture detector, so only a single tap toggles the
        // controls.
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View touchedView, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        this.playPauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View clickedView) {
                togglePlayPause();
            }
        });
        // Stays hidden until setOnTrimClickListener supplies a listener.
        this.trimButton.setVisibility(View.GONE);

    }

    private void onVideoTapped() {
        if (isControlsVisible()) {
            fadeOutControls(500);
        } else {
            fadeInControls(500);
        }

    }

    /**
     * Converts relative progress to an absolute position, e.g. start 5000 and progress 3000 seek
     * to 8000, clamped to the window.
     */
    private void onSeekProgressChanged(int progress, boolean fromUser) {
        if (isPrepared && fromUser) {
            int position = startPosition + progress;
            // Stops polling so player updates do not move the bar against the drag.
            progressHandler.removeMessages(2);
            if (position <= this.startPosition) {
                this.updateProgress(startPosition);
                position = this.startPosition;
                rewindOnNextStart = false;
            } else if (position >= this.endPosition) {
                // updateProgress at the end pauses and flags a rewind, so dragging to the end acts
                // like reaching it.
                this.updateProgress(this.endPosition);
                position = this.endPosition;
            }
            else{
                rewindOnNextStart = false;
                updateTimeLabels();
            }

            this.seekTo(position);
        }

    }

    /**
     * Tracks the intended state and changes when a fade starts, not when it ends.
     */
    private boolean controlsVisible = true;
    /**
     * Posted two seconds after a start, a fade-in while playing, or the end of a drag; both fade
     * methods remove it.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        public void run() {
            fadeOutControls(1000);
        }
    };

    private void pausePlayback(){
        if (videoView != null && videoView.isPlaying()) {
            progressHandler.removeMessages(2);
            // Runs before pause, so fadeInControls still sees playback and picks the pause icon;
            // the next line then sets the play icon.
            fadeInControls(0);
            videoView.pause();
            playPauseButton.setBackgroundDrawable(ResourceLoader.getDrawable(getContext(), Drawables.ic_play));
        }
    }

    /**
     * Refreshes the play/pause icon from the player state, re-arms the auto-hide while playing,
     * and animates alpha 0 to 1 only when the controls are hidden.
     */
    private void fadeInControls(int duration) {
        handler.removeCallbacks(hideControlsRunnable);
        Context context;

        if (videoView != null && videoView.isPlaying()) {
            handler.postDelayed(hideControlsRunnable, 2000L);
            context = getContext();
            playPauseButton.setBackgroundDrawable(ResourceLoader.getDrawable(context, Drawables.ic_pause));
        } else {
            context = getContext();
            playPauseButton.setBackgroundDrawable(ResourceLoader.getDrawable(context, Drawables.ic_play));
        }

        if (!isControlsVisible()) {

            if (topFadeAnimator != null) {
                topFadeAnimator.cancel();
            }

            if (bottomFadeAnimator != null) {
                bottomFadeAnimator.cancel();
            }

            controlsVisible = true;
            // Made visible before the fade so the rising alpha shows.
            topControls.setVisibility(View.VISIBLE);
            topFadeAnimator = ObjectAnimator.ofFloat(topControls, "alpha", 0.0F, 1.0F).setDuration(duration);
            topFadeAnimator.start();
            bottomControls.setVisibility(View.VISIBLE);
            bottomFadeAnimator = ObjectAnimator.ofFloat(bottomControls, "alpha", 0.0F, 1.0F).setDuration(duration);
            bottomFadeAnimator.start();
        }

    }

    private void onPlaybackCompleted() {
        fadeInControls(500);
        // The next start rewinds to startPosition instead of resuming at the end.
        rewindOnNextStart = true;
    }

    private void setVideoURI(Uri uri) {
        if (uri != null) {
            // Reset so the prepared callback runs the listeners again for this URI.
            isPrepared = false;
            seekBar.setEnabled(true);
            this.setupVideoView();
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(uri);
            videoUri = uri;
            if (videoView != null) {
                // Calls VideoView.seekTo directly, bypassing the window and isPrepared checks in
                // this class's seekTo.
                videoView.seekTo(200);
                videoView.requestFocus();
            }
        }
    }

    private void setupVideoView() {
        // A fresh VideoView starts at the trim start on its first play.
        rewindOnNextStart = true;
        videoView = findViewById(Ids.video_view);
        // Remove-then-add keeps one copy of the internal listener; on a repeat call it moves to
        // the end, after listeners added since.
        errorListeners.remove(internalErrorListener);
        errorListeners.add(internalErrorListener);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer player, int what, int extra) {
                Iterator iterator = EnVideoView.this.errorListeners.iterator();

                while (iterator.hasNext()) {
                    MediaPlayer.OnErrorListener listener = (MediaPlayer.OnErrorListener) iterator.next();
                    if (listener != null) {
                        listener.onError(player, what, extra);
                    }
                }

                // Reports the error as handled whatever the listeners return.
                return true;
            }
        });
        preparedListeners.remove(internalPreparedListener);
        preparedListeners.add(internalPreparedListener);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer player) {
                Log.i("TotalDuration::",""+player.getDuration());
              // Repeat prepared callbacks are ignored until setVideoURI resets the flag, so the
              // listeners run once per URI and handlePrepared sees isPrepared already true.
              if(isPrepared)
                  return;

                isPrepared = true;
                Iterator iterator = EnVideoView.this.preparedListeners.iterator();

                while (iterator.hasNext()) {
                    MediaPlayer.OnPreparedListener listener = (MediaPlayer.OnPreparedListener) iterator.next();
                    if (listener != null) {
                        listener.onPrepared(player);
                    }
                }

            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                EnVideoView.this.onPlaybackCompleted();
            }
        });
    }


    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener(){
        public boolean onError(MediaPlayer player, int what, int extra) {
            if(videoView != null)
            videoView.setVisibility(View.INVISIBLE);
            // A null videoView is what togglePlayPause and reapplyTrim test to detect the failed
            // state.
            videoView = null;
            progressHandler.removeMessages(2);
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateTimeLabels();
            fadeInControls(0);
            return true;
        }
    };

    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener(){
        public void onPrepared(MediaPlayer player) {
            EnVideoView.this.handlePrepared(player);
        }
    };

    /**
     * Takes an absolute position; at or past endPosition it pauses, flags a rewind and clamps,
     * e.g. end 65000 and position 65010 leave the bar at its max.
     */
    private void updateProgress(int position) {
        if (position >= endPosition) {
            pausePlayback();
           rewindOnNextStart = true;
           position = endPosition;
        }

        // The bar is left alone while disabled after an error.
        if (seekBar.isEnabled()) {
            seekBar.setProgress(position - startPosition);
        }

        updateTimeLabels();
    }

    /**
     * Truncates to whole seconds and adds an hours field only from one hour up: 65000 gives
     * "01:05", 3725000 gives "1:02:05".
     */
    private String formatTime(int time) {
        int totalSeconds = (time / 1000);
        int seconds = (totalSeconds % 60);
        int minutes = ((totalSeconds / 60) % 60);
        int hours = (totalSeconds / 3600);
        Formatter formatter = new Formatter();

        String formatted;
        if (hours > 0) {
            // A fixed locale keeps ASCII digits whatever the device locale.
            formatted = formatter.format(Locale.US, "%d:%02d:%02d", new Object[]{hours, minutes, seconds}).toString();
        } else {
            formatted = formatter.format(Locale.US, "%02d:%02d", new Object[]{minutes, seconds}).toString();
        }

        return formatted;
    }

    /**
     * Applies a new window; if the media was prepared but the VideoView was dropped by an error,
     * it rebuilds the view and reloads the saved URI, which resets isPrepared.
     */
    public void reapplyTrim(int start, int end) {
        if (trimInitialized) {
            this.setTrimPositions(start, end);
            if (isPrepared && videoView == null) {
                seekBar.setEnabled(true);
                this.setupVideoView();
                videoView.setVisibility(View.VISIBLE);
                setVideoURI(videoUri);
            }

        }
    }

    /**
     * A span longer than the duration resets to the whole media: duration 10000 with 2000..15000
     * becomes 0..10000, while 2000..11000 passes here and has its end clamped to 10000 by
     * setTrimPositions.
     */
    public void initTrim(int duration, int start, int end) {
        if (duration > 0) {
            if (end - start > duration) {
                end = duration;
                start = 0;
            }

            this.minPosition = 0;
            this.totalDuration = maxDuration = duration;
            this.trimInitialized = true;
            this.setTrimPositions(start, end);
        }
    }

    /**
     * Clamps out-of-range values: with max 10000, -100..5000 becomes 0..5000, and 6000..4000 keeps
     * start 6000 but sets end to 10000.
     */
    public void setTrimPositions(int start, int end) {
        if (trimInitialized) {

            if (start < minPosition || start > maxDuration || start > end || end > maxDuration) {
                if (start < 0 || start > maxDuration) {
                    start = 0;
                }

                if (start > end || end > maxDuration) {
                    end = maxDuration;
                }
            }

            // End is set first so the seekTo below checks against the new window.
            this.endPosition = end;
            if (startPosition != start) {
                startPosition = start;
                seekTo(start);
            }

            seekBar.setMax(endPosition - startPosition);
            // Resets the bar to 0 and refreshes the labels; if start equals end this pauses
            // playback and flags a rewind.
            updateProgress(startPosition);
        }

    }

    /**
     * Absolute media position, or 0 before preparation or after an error.
     */
    public int getCurrentPosition() {
        if (videoView != null && isPrepared) {
            return videoView.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public int getDuration() {
        // -1 once an error has dropped the VideoView.
        return videoView != null ? videoView.getDuration() : -1;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public int getStartPosition() {
        return startPosition;
    }

    /**
     * Media length recorded by initTrim; 0 until it runs.
     */
    public int getTotalDuration() {
        return totalDuration;
    }

    public int getTrimDuration() {
        return endPosition - startPosition;
    }

    public void pause() {
       pausePlayback();
    }

    public void stopPlayback() {
        if (videoView != null)
        videoView.stopPlayback();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Shrinks one side so the content box matches aspectRatio: 1080x1920 with no padding has
        // view ratio 0.5625, so height becomes (int)(1080 / 1.7778) = 607; 2000x500 has ratio 4,
        // so width becomes 888.
        if (aspectRatio > 0.0D) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Keeps the ratio division away from a zero height.
            if (height <= 0) {
                height = 1;
            }

            int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
            int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
            width -= horizontalPadding;
            height -= verticalPadding;
            double viewRatio = (double) width / (double) height;
            boolean widthChanged = false;
            boolean heightChanged  = false;
            // Within 1% of the target the parent's specs are passed through unchanged.
            if (!(Math.abs(this.aspectRatio / viewRatio - 1.0D) < 0.01D)) {
                if (this.aspectRatio / viewRatio - 1.0D > 0.0D) {
                    widthChanged = true;
                    heightChanged = true;
                    height = (int) ((double) width / this.aspectRatio);
                } else {
                    widthChanged = true;
                    heightChanged = true;
                    width = (int) ((double) height * this.aspectRatio);
                }

                height = height + verticalPadding;
            }

            if (widthChanged) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
            }

            if (heightChanged) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Called when the visibility of the window containing this view changes.
     *
     * @param visibility - value of visiblity as in {@link View} , one of {@link View#VISIBLE}, {@link View#INVISIBLE}, {@link View#GONE}.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Both lists are walked in order by the wrappers in setupVideoView, skipping nulls; the add
     * methods reject null and duplicates.
     */
    private List<MediaPlayer.OnErrorListener> errorListeners = new ArrayList<>();
    private List<MediaPlayer.OnPreparedListener> preparedListeners = new ArrayList<>();

    /**
     * Add a {@link MediaPlayer.OnPreparedListener} that is notified when the video is prepared.
     *
     * @param listener the {@link android.media.MediaPlayer.OnPreparedListener OnPreparedListener}
     *             to add
     */
    public void addOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if (listener != null && !preparedListeners.contains(listener)) {
            preparedListeners.add(listener);
        }
    }

    /**
     * Force an aspect ratio for this view, so the video is not stretched when the video ratio and
     * the view ratio do not match.
     *
     * @param ratio - to force; must not be negative.
     */
    public void setAspectRatio(double ratio) {
        if (ratio < 0.0D) {
            throw new IllegalArgumentException();
        }
        // Relayout only when the ratio actually changes, since onMeasure is where it takes effect.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    public void setOnTrimClickListener(OnClickListener listener) {
        trimButton.setOnClickListener(listener);
        // A null listener hides the button again.
        trimButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    public void setVideoPath(String path) {
        if (path != null) {
            // A null path is ignored; otherwise the file is loaded through setVideoURI.
            Uri uri = Uri.fromFile(new File(path));
            this.setVideoURI(uri);
        }
    }

    public void addOnErrorListener(MediaPlayer.OnErrorListener listener) {
        if (listener != null && !errorListeners.contains(listener)) {
            errorListeners.add(listener);
        }

    }

    public void seekTo(int position) {
        // Positions outside the trim window, or any call before preparation, are silently dropped.
        if (position >= startPosition && position <= endPosition) {
            if (videoView != null && isPrepared) {
                videoView.seekTo(position);
            }
        }
    }

    public void performTrimClick() {
        // Runs the trim listener directly, even while the button is hidden.
        trimButton.callOnClick();
    }
}
