/*
 * Runs one FFmpeg command at a time in an Android service, driven by START and STOP intents built
 * by the static factory methods. handleIntent reads the command and output settings from a START
 * intent, then startProcess launches a worker thread running processRunnable and blocks on lock
 * until the runner reports the process start or fails. FFmpeg output lines flow through
 * processCallback into parseProgress, which turns the "time=" value into a percentage for the
 * foreground notification and for registered listeners. onProcessFinished or cancelProcess end a
 * run by posting the final notification, deleting or scanning the output file, notifying listeners
 * and stopping the service. The idle flag, the last start intent and the listener list are static,
 * so they are shared with other code and outlive the service instance.
 */
package com.galvolix.fmpegmediaconverter.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.galvolix.fmpegmediaconverter.AppResources;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.fmpegmediaconverter.util.IntentUtils;
import com.galvolix.fmpegmediaconverter.util.OutputHelper;

import app.log.Logger;
import ffmpeg.FFmpegCommand;
import ffmpeg.FFmpegRunner;
import ffmpeg.ProcessCallback;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConvertService extends Service {
    private final IBinder binder = new ServiceBinder();
    public class ServiceBinder extends Binder {
    }

	/**
	 * Lower-cased once so onOutput can match it against a lower-cased output line regardless of
	 * capitalisation.
	 */
	private static final String NO_SPACE_MESSAGE = "No space left on device".toLowerCase();
	/**
	 * True while no command runs. startProcess sets it false after the worker signals;
	 * onProcessFinished, cancelProcess and updateNotification for final states set it back.
	 * handleIntent ignores a START while it is false.
	 */
	private static boolean idle = true;

	/**
	 * Last accepted START intent, returned by getStartIntent; it is kept after the run ends.
	 */
	private static Intent startIntent;

	/**
	 * Copy-on-write so the worker thread can iterate listeners while register and unregister
	 * change the list from other threads; each loop sees a snapshot.
	 */
	private static List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
	private RemoteViews remoteViews;
	private NotificationManager notificationManager;
	private FFmpegRunner ffmpegRunner;
	private Thread worker;
	private Process process;
	private FFmpegCommand command;
	private int notifIconId;

	/**
	 * Expected output length in milliseconds, because parseProgress divides the parsed time in
	 * milliseconds by it; defaults to 1 when the extra is absent.
	 */
	private long outDuration;
	/**
	 * Set by cancelProcess so a concurrent onProcessFinished stops reporting; reset by
	 * startProcess for each new run.
	 */
	private boolean cancelled;
	private String processTitle;
	private String outputPath;
	private Class<?> parentClass;

	/**
	 * Monitor that startProcess waits on until the worker thread calls notifyAll, either from
	 * onStart or after the runner fails.
	 */
	private final Object lock = new Object();
	/**
	 * Whether startForeground has already been called for this run; showProgress calls it for the
	 * first update and plain notify afterwards.
	 */
	private boolean foregroundStarted;
	private NotificationCompat.Builder notificationBuilder;
	private OutputHelper outputHelper;
	/**
	 * Last percentage drawn; starting at -1 makes the first value, even 0, update the
	 * notification.
	 */
	private int lastProgress = -1;
    private boolean noSpaceError = false;

	private ProcessCallback processCallback = new ProcessCallback() {
        @Override
        public void onEnd(final int result) {
            // Any nonzero exit code counts as failure: 0 reports success, while 1 or 255 report a
            // failed run.
            onProcessFinished(result != 0);
        }

        @Override
        public void onStart(final Process process) {
            // Stored before waking startProcess so cancelProcess and onProcessFinished can destroy
            // it later.
            ConvertService.this.process = process;
            try {
                synchronized (lock) {
                    // startProcess holds lock while waiting, so this releases it to continue.
                    lock.notifyAll();
                }
            } catch (IllegalMonitorStateException e) {
                // do nothing
            }
        }

        @Override
        public void onOutput(final String out) {
            // Blank or whitespace-only lines are neither logged nor parsed.
            if (!TextUtils.isEmpty(out) && !TextUtils.isEmpty(out.trim())) {
                Logger.log("Shell::", out);
                if (out.toLowerCase().contains(NO_SPACE_MESSAGE)) {
                    noSpaceError = true;
                }
                parseProgress(out);
            }
        }
    };
	Runnable processRunnable = new Runnable() {
        @Override
        public void run() {
            // The runner is created lazily on the worker thread and reused for later runs of this
            // service instance.
            if (ffmpegRunner == null) {
                try {
                    ffmpegRunner = FFmpegRunner.getInstance(ConvertService.this);
                } catch (Throwable e) {
                    // startProcess must be woken even when the runner cannot be created, otherwise
                    // it would wait forever; the run is then reported as failed.
                    try {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    } catch (IllegalMonitorStateException ignored) {
                    }
                    onProcessFinished(true);

                    return;
                }
            }
            try {
                ffmpegRunner.run(command, processCallback);
            } catch (Throwable e) {
                // The runner may throw before onStart, so startProcess is woken here too.
                synchronized (lock) {
                    lock.notifyAll();
                }
                onProcessFinished(true);
            }
        }
    };

	/**
	 * Sent through onStartCommand, this makes handleIntent cancel the running command.
	 */
	public static Intent createStopIntent(Context context) {
		final Intent intent = new Intent(context, ConvertService.class);
		intent.setAction("com.galvolix.fmpegmediaconverter.STOP");
		return intent;
	}

	/**
	 * The bundle is read by handleIntent: ARG_COMMAND is required, ARG_OUT_PATH, ARG_OUT_DURATION,
	 * ARG_PARENT_CLASS, ARG_PROCESS_TITLE and ARG_NOTIF_ICON_ID configure the run. A null bundle
	 * yields an intent that handleIntent reports as FAIL.
	 */
	public static Intent createStartIntent(Context context, Bundle arguments) {
		final Intent intent = new Intent(context, ConvertService.class);
		intent.setAction("com.galvolix.fmpegmediaconverter.START");
		if (arguments != null) {
			intent.putExtras(arguments);
		}
		return intent;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Notifications are cleared only when no command runs, so an active progress notification
		// survives the task being removed.
		if (idle) {
			getNotificationManager().cancelAll();
		}
	}

	/**
	 * Dispatches on the action; only START and STOP are handled, other actions are ignored.
	 */
	private void handleIntent(Intent intent) {
        final String action = intent.getAction();

        if ("com.galvolix.fmpegmediaconverter.START".equals(action)) {

            // A START during a run is dropped without telling listeners.
            if (!idle) {
                return;
            }

            this.command = intent.getParcelableExtra("ARG_COMMAND");
            // Without a command, listeners get FAIL and the service stops without posting any
            // notification.
            if (command==null) {
                for (ProcessListener listener : listeners) {
                    if (listener!=null) {
                        listener.onStateChanged(ConvertState.FAIL);
                    }
                }
                stopSelf();
                return;
            }

            this.outputPath = intent.getStringExtra("ARG_OUT_PATH");
            // With the default of 1 ms, any reported time clamps to 100% in parseProgress.
            this.outDuration =  intent.getLongExtra("ARG_OUT_DURATION", 1);
            this.parentClass =  (Class<?>) intent.getSerializableExtra("ARG_PARENT_CLASS");
            this.processTitle = intent.getStringExtra("ARG_PROCESS_TITLE");
            this.notifIconId = intent.getIntExtra("ARG_NOTIF_ICON_ID", 0);

            if (TextUtils.isEmpty(processTitle)) {
                this.processTitle = getString(AppResources.StringIds.fmc_notif_ticker_processing);
            }

            startIntent = intent;

            // Per-run state is reset so a previous run's no-space flag or last percentage does not
            // carry over.
            noSpaceError = false;
            lastProgress = -1;
            // Listeners receive the title through onOutput before the process is started.
            for (ProcessListener listener : listeners) {
                if (listener!=null) {
                    listener.onOutput(processTitle);
                }
            }
            startProcess();
        } else if ("com.galvolix.fmpegmediaconverter.STOP".equals(action)) {
            cancelProcess();
        }
    }

	/**
	 * PROCESSING only redraws the progress, and only while a run is active; any other state leaves
	 * the foreground, marks the service idle and posts the final notification. It shares the
	 * monitor on this with parseProgress.
	 */
	private void updateNotification(ConvertState state, int progress) {
        synchronized (this) {
            if (remoteViews == null) {
                remoteViews = new RemoteViews(getPackageName(), AppResources.LayoutIds.fmc_notification_progress);
            }

            // Channels exist only from Android O: PROCESSING uses the progress channel, every
            // other state the finish channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String channelId;
                if (state == ConvertState.PROCESSING) {
                    channelId = "com.galvolix.fmpegmediaconverter.PROGRESS_CHANNEL_ID";
                } else {
                    channelId = "com.galvolix.fmpegmediaconverter.FINISH_CHANNEL_ID";
                }
                createChannel(channelId);
            }

            if (state == ConvertState.PROCESSING) {
                if (!idle) {
                    showProgress(progress);
                }

            } else {
                // Removing the foreground notification clears id 1 before showFinalNotification
                // posts the final one under the same id.
                stopForeground(true);
                foregroundStarted = false;
                idle = true;
                showFinalNotification(state);
            }
        }

	}

	public static void register(Object o) {
        // Objects that do not implement ProcessListener are ignored, and the identity check keeps
        // an object from being added twice.
        if (o instanceof ProcessListener && !isRegistered(o)) {
            listeners.add((ProcessListener) o);
        }
    }

	private void parseProgress(String out) {
        synchronized (this) {
            if (out != null) {
                out = out.toLowerCase().trim();
                // Only FFmpeg status lines starting with frame= or size= carry progress; all other
                // lines are ignored here.
                if (out.startsWith("frame=") || out.startsWith("size=")) {
                    // The lookbehind takes digits, colons and dots after "time=", allowing leading
                    // spaces; a line "frame= 10 fps=0.0 time=00:01:30.50 bitrate=..." yields
                    // "00:01:30.50".
                    final Pattern timePattern = Pattern.compile("(?<=time=)[ ]*[\\d:.]*");
                    final Matcher matcher = timePattern.matcher(out);
                    if (matcher.find()) {
                        final String time = matcher.group().trim();
                        double timeMillis = parseTimeToMillis(time);
                        if (timeMillis >= 0) {
                            // For time 00:01:30.50, timeMillis is 90500; with outDuration 181000
                            // this gives 50.0, shown as 50%.
                            double progress = (timeMillis / this.outDuration) * 100d;
                            String progressText = time;
                            // Times past the expected duration clamp to 100% and show the
                            // formatted total duration instead of the raw time.
                            if (progress > 100) {
                                progress = 100;
                                progressText = IntentUtils.formatTime("HH:mm:ss.SS", outDuration);
                            }

                            // timeMillis is already non-negative here, so only a negative
                            // outDuration can make progress negative; such values are dropped.
                            if (!(progress < 0)) {
                                updateNotification(ConvertState.PROCESSING, (int) progress);

                                for (ProcessListener listener : listeners) {
                                    if (listener != null) {
                                        listener.onProgress(progressText, (int) progress, outDuration);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
	}

	/**
	 * Reached from the worker thread through onEnd or the runnable's catch blocks. cancelled is
	 * re-checked after each step that can take time, so a cancel arriving during destroy or join
	 * leaves all reporting to cancelProcess.
	 */
	private void onProcessFinished(boolean failed) {

        if (cancelled) {
            return;
        }

        // On failure, the process, if one was handed over by onStart, is destroyed before cleanup.
        if (failed && process != null) {
            process.destroy();
        }
        if (cancelled) {
            return;
        }
        try {
            // Waits up to 200 ms for the worker thread to end before reporting.
            worker.join(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (cancelled) {
            return;
        }
        idle = true;
        // A failed output file is deleted, while a successful one is passed to scanFile.
        if (failed) {
            updateNotification(ConvertState.FAIL, -1);
            IntentUtils.deleteFile(outputPath);
        } else {
            updateNotification(ConvertState.SUCCESS, -1);
            IntentUtils.scanFile(this, outputPath);
        }
        // Runs for both outcomes and marks the OutputHelper output, library and list as changed
        // before saving.
        refreshOutput();
        for (ProcessListener listener : listeners) {
            if (listener!=null) {
                if (failed) {
                    // A failure whose output mentioned the no-space message is reported as
                    // NO_LEFT_SPACE_ERROR instead of FAIL.
                    listener.onStateChanged(noSpaceError ? ConvertState.NO_LEFT_SPACE_ERROR : ConvertState.FAIL);
                } else {
                    listener.onComplete(outputPath);
                }
            }
        }
        stopSelf();
    }

	public static boolean isIdle() {
	    return idle;
    }

	/**
	 * Expects H:M:S with possibly fractional seconds and returns milliseconds, or -1 when parsing
	 * fails; "01:02:03.5" gives (3600 + 120 + 3.5) * 1000 = 3723500.
	 */
	private double parseTimeToMillis(String sTime) {
        double time = -1;

        if (sTime == null) {
            sTime = "";
        }
        final String[] split = sTime.split(":");
        // Fewer than three parts, such as "12.5" or an empty string, leave the result at -1, as
        // does any unparseable number.
        if (split.length >= 3) {
            try {
                final double hh = Double.parseDouble(split[0]) * 60 * 60;
                final double mm = Double.parseDouble(split[1]) * 60;
                final double ss = Double.parseDouble(split[2]);
                time = (hh + mm + ss) * 1000d;
            } catch (NumberFormatException e){
            }
        }
        return time;
	}

	public static Intent getStartIntent() {
		return startIntent;
	}

    @Override
    public IBinder onBind(Intent intent) {
	    // Binding is not supported, so the service is driven only through start intents.
	    return null;
	}

	/**
	 * Indicates about processing state
	 */
	public enum ConvertState {
	    SUCCESS,
        FAIL,
        /**
         * Only sent to listeners; the notification for such a run shows FAIL.
         */
        NO_LEFT_SPACE_ERROR,
        CANCEL,
        PROCESSING
	}

	/**
	 * onProgress and the end-of-run callbacks from onProcessFinished arrive on the worker thread,
	 * while handleIntent and cancelProcess call listeners on the thread that delivered the intent.
	 */
	public interface ProcessListener {
        void onStateChanged(ConvertState state);
        void onProgress(String timeConverted, int progress, long outDuration);
        void onComplete(String outputPath);
        void onOutput(String out);
    }

	/**
	 * Removes the entry identical to o; register adds each object once at most.
	 */
	public static void unregister(Object o) {
		final Iterator<ProcessListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == o) {
                // The list is copied on each change, so its iterator cannot remove.
                listeners.remove(o);
                Logger.log("Unregister::", "removed");
            }
        }

        Logger.log("Unregister::", "finished: " + listeners.size());
    }

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel(final String channelId) {
        NotificationManager mNotificationManager = getNotificationManager();

        // A channel is created only when missing; an existing channel is reused as it is.
        if (mNotificationManager.getNotificationChannel(channelId) == null) {

            final boolean isProgressChannel = "com.galvolix.fmpegmediaconverter.PROGRESS_CHANNEL_ID".equals(channelId);
            String name;
            if (isProgressChannel) {
                name = getString(AppResources.StringIds.fmc_main_channel_name);
            } else {
                name = getString(AppResources.StringIds.fmc_secondary_channel_name);
            }
            final int importance = isProgressChannel ? NotificationManager.IMPORTANCE_HIGH
                    : NotificationManager.IMPORTANCE_DEFAULT;

            final NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

	public static boolean isRegistered(Object o) {
        for (ProcessListener listener : listeners) {
            if (listener == o) {
                return true;
            }
        }
        return false;
	}

	/**
	 * lock is held while the worker starts, so its notifyAll cannot run before wait releases the
	 * monitor and the signal cannot be missed. This blocks the thread that delivered the intent
	 * until the worker signals.
	 */
	private void startProcess() {
        synchronized (lock) {
	        // The output directory is created before FFmpeg runs so the output file can be
	        // written.
	        ensureOutputDir();
	        worker = new Thread(processRunnable);
	        worker.start();
	        try {
	            lock.wait();
	        } catch (InterruptedException e) {
                // do nothing
	        }

            // Resetting cancelled here also discards a STOP that arrived while the service was
            // idle.
            idle = false;
	        cancelled = false;
        }
	}

	private void ensureOutputHelper() {
        if (outputHelper == null) {
            outputHelper = new OutputHelper(this);
        }
    }

	private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    /**
     * Also run from onDestroy. cancelled is set first so onProcessFinished skips reporting; idle
     * is re-checked after each blocking step, so a run that onProcessFinished already reported is
     * not reported again as cancelled.
     */
    private void cancelProcess() {
        cancelled = true;
        if (idle) {
            return;
        }

        if (process != null) {
            process.destroy();
        }

        if (idle) {
            return;
        }

        if (worker != null) {
            // Interrupts the worker, then waits up to 200 ms for it to end.
            worker.interrupt();
            try {
                worker.join(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (idle) {
            return;
        }

        worker = null;
        process = null;
        // The partial output is deleted, then the CANCEL notification is posted and listeners are
        // told.
        IntentUtils.deleteFile(outputPath);
        updateNotification(ConvertService.ConvertState.CANCEL, -1);
        idle = true;
        for (ProcessListener listener : listeners) {
            if (listener!=null) {
                listener.onStateChanged(ConvertState.CANCEL);
            }
        }
        stopSelf();
    }

	private void refreshOutput() {
        ensureOutputHelper();
        outputHelper.setOutputChanged(true);
        outputHelper.setLibraryChanged(true);
        outputHelper.setListChanged(true);
        outputHelper.save();
        outputHelper.notifyChanged();
    }

	private void ensureOutputDir() {
        // For "/sdcard/out/a.mp4" the directory becomes "/sdcard/out", which is created with
        // mkdirs when missing.
        String outputDir = outputPath;
        final int index = outputDir.lastIndexOf("/");
        if (index != -1) {
            outputDir = outputDir.substring(0, index);
        }
        if (!TextUtils.isEmpty(outputDir) && !new File(outputDir).exists()) {
            Logger.log("Create dir::", "" + new File(outputDir).mkdirs());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent!=null) {
	        handleIntent(intent);
        }
        // The system does not recreate the service after killing it, so an interrupted conversion
        // is not resumed.
        return START_NOT_STICKY;
    }

	/**
	 * show progress
	 */
	public void showProgress(int progress) {

        // Notifications are posted only when the integer percentage changes.
        if (progress == lastProgress) {
            return;
        } else {
            lastProgress = progress;
        }

        // The first update of a run builds a new builder, and clearing foregroundStarted makes it
        // go through startForeground.
        if (!foregroundStarted || notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, "com.galvolix.fmpegmediaconverter.PROGRESS_CHANNEL_ID")
                    .setContent(remoteViews)
                    .setSmallIcon(notifIconId);

            foregroundStarted = false;
        }

		final Intent notifIntent = new Intent(this, ConverterActivity.class);
		notifIntent.putExtra("fromNotification", true);

		final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ConverterActivity.class);
        stackBuilder.addNextIntent(notifIntent);
		// Request code 1 keeps this pending intent apart from those with code 0 used by the final
		// notification.
		final PendingIntent pendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setViewVisibility(AppResources.IdResources.progress_content, View.VISIBLE);
        remoteViews.setViewVisibility(AppResources.IdResources.finishing_content, View.INVISIBLE);

		notificationBuilder
				.setContentIntent(pendingIntent)
				.setTicker(processTitle);

		remoteViews.setTextViewText(AppResources.IdResources.title, processTitle);
		remoteViews.setTextViewText(AppResources.IdResources.summary, getString(AppResources.StringIds.fmc_notif_summary_progress));
		remoteViews.setTextViewText(AppResources.IdResources.tv_convert_current, progress+ "%");
		remoteViews.setProgressBar(AppResources.IdResources.progress_bar, 100, progress, false);
		remoteViews.setTextViewText(AppResources.IdResources.tv_convert_total, 100+ "%");
		remoteViews.setTextViewText(AppResources.IdResources.process_title, processTitle);

        // Build or foreground failures are swallowed, so a display error does not stop the
        // conversion.
        Notification notification = null;
        try {
            notification = notificationBuilder.build();

            if (!foregroundStarted) {
                Logger.log("ProcessNotification::","startForeground: " + progress);
                // Id 1 is shared by the progress and final notifications, so the final one
                // replaces the progress one.
                startForeground(1, notification);
                foregroundStarted = true;
            } else {
                Logger.log("ProcessNotification::", "notify: " + progress);
                getNotificationManager().notify(1, notification);
            }
        } catch (Throwable ignored) {

        }

    }

	/**
	 * add final notification
	 */
	public void showFinalNotification(ConvertState state) {

	    // Reuses remoteViews on the finish channel. A SUCCESS tap opens a chooser for the output
	    // file, while FAIL and CANCEL taps open parentClass with its parent stack; states without
	    // a case keep the previous texts.
	    try {
            notificationBuilder = new NotificationCompat.Builder(this, "com.galvolix.fmpegmediaconverter.FINISH_CHANNEL_ID")
                    .setContent(remoteViews)
                    .setSmallIcon(notifIconId);

            Intent resultIntent = new Intent(this, parentClass);
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(parentClass);
            stackBuilder.addNextIntent(resultIntent);
            final PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final Intent openFileDirectlyIntent = IntentUtils.createViewIntent(this, outputPath);
            final Intent chooser = Intent.createChooser(openFileDirectlyIntent, getString(AppResources.StringIds.fmc_open_using));

            // FLAG_ONE_SHOT means this chooser pending intent can be sent only once.
            PendingIntent click = PendingIntent.getActivity(this, 0, chooser, PendingIntent.FLAG_ONE_SHOT);

            remoteViews.setViewVisibility(AppResources.IdResources.progress_content, View.INVISIBLE);
            remoteViews.setViewVisibility(AppResources.IdResources.finishing_content, View.VISIBLE);

            switch (state) {
                case SUCCESS:
                    notificationBuilder.setTicker(getString(AppResources.StringIds.fmc_notif_ticker_completed));
                    remoteViews.setTextViewText(AppResources.IdResources.title, getString(AppResources.StringIds.fmc_convert_process_completed));
                    remoteViews.setTextViewText(AppResources.IdResources.summary, getString(AppResources.StringIds.fmc_notif_summary_click_to_play));
                    notificationBuilder.setContentIntent(click);
                    break;
                case FAIL:
                    notificationBuilder.setTicker(getString(AppResources.StringIds.fmc_notif_ticker_failed));
                    remoteViews.setTextViewText(AppResources.IdResources.title, getString(AppResources.StringIds.fmc_notif_title_failed));
                    remoteViews.setTextViewText(AppResources.IdResources.summary, getString(AppResources.StringIds.fmc_notif_summary_click_here));
                    notificationBuilder.setContentIntent(pendingIntent);
                    break;
                case CANCEL:

                    notificationBuilder.setTicker(getString(AppResources.StringIds.fmc_notif_ticker_canceled));
                    remoteViews.setTextViewText(AppResources.IdResources.title, getString(AppResources.StringIds.fmc_notif_title_canceled));
                    remoteViews.setTextViewText(AppResources.IdResources.summary, getString(AppResources.StringIds.fmc_notif_summary_click_here));
                    notificationBuilder.setContentIntent(pendingIntent);
                    break;
            }

            // Auto-cancel removes the final notification when it is tapped.
            notificationBuilder
                    .setAutoCancel(true);

            getNotificationManager().notify(1, notificationBuilder.build());
        } catch (Throwable ignored) {

        }

    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        // When idle, cancelProcess only sets cancelled; otherwise it stops the running command.
        cancelProcess();
	}
}
