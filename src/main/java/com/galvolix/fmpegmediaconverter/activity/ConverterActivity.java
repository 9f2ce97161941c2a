/*
 * Shows the progress and result of a media conversion that ConvertService runs, and lets the user
 * cancel it, leave it running in the background, or play or share the output. createIntent packs
 * the ffmpeg command and display options into extras. handleIntent either attaches to a run
 * already in progress or starts the service with those extras, after registering this screen as
 * its ProcessListener. The service's callbacks then drive the progress views and the switch to the
 * success or failure layout. Leaving the screen returns to the parent class stored in the
 * service's start intent, or to the app's launcher.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.galvolix.fmpegmediaconverter.AppResources;
import com.galvolix.fmpegmediaconverter.AppResources.IdResources;
import com.galvolix.fmpegmediaconverter.AppResources.LayoutIds;
import com.galvolix.fmpegmediaconverter.AppResources.StyleResources;
import com.galvolix.fmpegmediaconverter.service.ConvertService;
import com.galvolix.fmpegmediaconverter.util.AdUtils;
import com.galvolix.fmpegmediaconverter.util.IntentUtils;
import com.galvolix.musicplayerdialog.MusicPlayerLauncher;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import app.log.Logger;
import base.BaseActivity;
import ffmpeg.FFmpegCommand;
import mime.MimeUtils;

import java.io.File;
import java.util.Locale;

/**
 * This class will display {@link ConvertService} progression
 */
public class ConverterActivity extends BaseActivity implements View.OnClickListener, ConvertService.ProcessListener {

    /**
     * Extra keys for the launch arguments. The service's stored start intent is read with the same
     * keys (title, ad unit, parent class), because startConvertService forwards this activity's
     * extras bundle unchanged.
     */
    private final static String ARG_COMMAND = "ARG_COMMAND";
    private final static String ARG_OUT_PATH = "ARG_OUT_PATH";
    private final static String ARG_OUT_DURATION = "ARG_OUT_DURATION";
    private final static String ARG_PARENT_CLASS = "ARG_PARENT_CLASS";
    protected final static String ARG_PROCESS_TITLE = "ARG_PROCESS_TITLE";
    public final static String ARG_NATIVE_ID = "ARG_NATIVE_ID";
    protected final static String ARG_NOTIF_ICON_ID = "ARG_NOTIF_ICON_ID";
    /**
     * Output path received in onComplete. playFile and shareFile read it, and their buttons only
     * become visible once the success layout is shown.
     */
    private String mediaPath;
    /**
     * Tracks whether FLAG_KEEP_SCREEN_ON is set, so keepScreenOn and allowScreenOff touch the
     * window flag only when the state actually changes.
     */
    private boolean keepScreenOn;
    /**
     * The single dialog held by showDialog; each new call dismisses the previous one before
     * building another.
     */
    private AlertDialog dialog;

    private Button btnCancel, btnRunBg, btnClose;
    private Button btnPlay, btnShare;
    private LinearLayout convertOptions, successOptions;
    private ProgressBar progressBar;
    private TextView tvCurrent, tvTimeConverted, tvProcessTitle;
    private LinearLayout progressLayout;
    /**
     * Home-screen intent rebuilt by initHomeIntent. resetViews uses it to decide whether the
     * run-in-background button can be offered.
     */
    private Intent homeIntent;


    // Ads
    private NativeExpressAdView adView;

    private boolean adLoaded = false;


    /**
     * Create launch intent for this {@code Activity}.
     *
     * @param context         - the parent process context
     * @param parentClass     - the parent {@code Activity} which starts this process
     * @param command         - the ffmpeg command
     * @param outPath         - the output path parameter
     * @param outDuration     - the newly created media duration
     * @param processTitle    - the process title
     * @param notifIconId     - the notification icon resource id
     * @param nativeAdUnitId  - the native ad unit id
     * @return the launch Intent.
     */
    public static Intent createIntent(Context context,
                                      @Nullable Class<?> parentClass,
                                      FFmpegCommand command,
                                      String outPath,
                                      long outDuration,
                                      String processTitle,
                                      int notifIconId,
                                      String nativeAdUnitId) {
        // The parent class is stored as a Serializable, and exitToParent reads it back with
        // getSerializableExtra. A null parentClass is allowed and makes exitToParent fall back to
        // the app's launch intent.
        Intent convertIntent = new Intent(context, ConverterActivity.class);
        convertIntent.putExtra(ConverterActivity.ARG_COMMAND, command);
        convertIntent.putExtra(ConverterActivity.ARG_OUT_PATH, outPath);
        convertIntent.putExtra(ConverterActivity.ARG_OUT_DURATION, outDuration);
        convertIntent.putExtra(ConverterActivity.ARG_PARENT_CLASS, parentClass);
        convertIntent.putExtra(ConverterActivity.ARG_PROCESS_TITLE, processTitle);
        convertIntent.putExtra(ConverterActivity.ARG_NOTIF_ICON_ID, notifIconId);
        convertIntent.putExtra(ARG_NATIVE_ID, nativeAdUnitId);
        return convertIntent;
    }

    /**
     * This method will update the end state if it is
     * SUCCESS or FAIL.
     */
    private void showResult(final ConvertService.ConvertState state) {
        // View changes are posted to the UI thread because this method is called from the
        // service's listener callbacks.
        runOnUiThread(new Runnable() {
            public void run() {
                // NO_LEFT_SPACE_ERROR gets the same failed layout as FAIL, leaving only Close
                // visible, and then adds an explanatory dialog.
                if (state == ConvertService.ConvertState.FAIL || state == ConvertService.ConvertState.NO_LEFT_SPACE_ERROR) {
                    tvProcessTitle.setText(getString(AppResources.StringIds.fmc_convert_process_failed));
                    progressLayout.setVisibility(View.GONE);
                    convertOptions.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    successOptions.setVisibility(View.GONE);
                    if (state == ConvertService.ConvertState.NO_LEFT_SPACE_ERROR) {
                        // Passing -1 for the negative button and null for the listeners means
                        // showDialog's >0 checks add only the OK button.
                        showDialog(ConverterActivity.this,
                                AppResources.StringIds.fmc_no_left_space_title,
                                AppResources.StringIds.fmc_no_left_space_error_msg,
                                android.R.string.ok, null, -1, null, null);
                    }
                } else if (state == ConvertService.ConvertState.SUCCESS) {
                    tvProcessTitle.setText(getString(AppResources.StringIds.fmc_convert_process_completed));
                    progressLayout.setVisibility(View.GONE);
                    convertOptions.setVisibility(View.GONE);
                    btnClose.setVisibility(View.GONE);
                    successOptions.setVisibility(View.VISIBLE);

                } else if (state == ConvertService.ConvertState.CANCEL) {
                    // Cancel leaves the screen instead of showing a result. Any state not matched
                    // here is ignored.
                    exitToParent();
                }
            }
        });
    }

    /**
     * This method will update the progress bar
     *
     * @param value - progress 0 to 100
     */
    private void updateProgress(final String timeCurrent, final int value, final long outDuration) {

        runOnUiThread(new Runnable() {
            public void run() {
                // Negative percents are dropped, so the views keep their last values. For value 42
                // the label reads "42%" and Cancel stays enabled; at 100 Cancel is disabled.
                if (value >= 0) {
                    progressBar.setProgress(value);
                    tvCurrent.setText(String.format(Locale.ENGLISH, "%d%%", value));
                    btnCancel.setEnabled(value < 100);

                    String durationText = IntentUtils.formatTime("HH:mm:ss.SS", outDuration);
                    // Shows the current converted time followed by the formatted total, as
                    // "current / total".
                    tvTimeConverted.setText(String.format(Locale.ENGLISH, "%s / %s", timeCurrent, durationText));
                }
            }
        });
    }

    /**
     * This method will handle the intent.
     */
    private void handleIntent(Intent intent) {
        // Views are reset first, so an intent handled again after a permission grant starts from
        // the 0% layout.
        resetViews();
        if (intent == null)
            intent = new Intent();
        // While a run is going on (isIdle() false), this screen attaches to it instead of
        // starting one. The title and ad unit come from the service's stored start intent.
        if (!ConvertService.isIdle()) {
            // Registers this screen as the listener of the running job and enables Cancel.
            bindConvertService();
            Intent startIntent = ConvertService.getStartIntent();
            String title;
            if (startIntent != null) {
                title = startIntent.getStringExtra(ARG_PROCESS_TITLE);
                tvProcessTitle.setText(title);
            } else
                tvProcessTitle.setText(getString(AppResources.StringIds.fmc_converting));
            // The one-file-at-a-time toast is skipped when the intent carries the
            // "fromNotification" flag.
            if (!intent.getBooleanExtra("fromNotification", false)) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(AppResources.StringIds.fmc_process_one_file), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }

            // The ad unit comes from the running job's start intent, not from the intent that
            // opened this screen.
            loadNativeAd(ConvertService.getStartIntent());
        } else {
            // Stored so that startConvertService forwards these extras and isLaunchedFromHistory
            // reads these flags.
            setIntent(intent);
            FFmpegCommand command = intent.getParcelableExtra(ARG_COMMAND);
            // A missing command, or a relaunch from the recents list carrying earlier extras,
            // leaves without converting. The invalid-command toast is skipped when this activity
            // is the task root.
            if (command == null || isLaunchedFromHistory()) {
                if (!isTaskRoot())
                    Toast.makeText(getApplicationContext(), getString(AppResources.StringIds.fmc_invalid_command), Toast.LENGTH_LONG).show();
                exitToParent();
            } else {
                loadNativeAd(intent);
                startConvertService();
            }
        }
    }

    private void loadNativeAd(Intent intent) {
        if (intent != null) {

            String unitId = intent.getStringExtra(ARG_NATIVE_ID);
            // An ad is built only for a non-empty unit id while a network is connected; otherwise
            // the container is left as it was.
            if (!TextUtils.isEmpty(unitId) && isNetworkConnected()) {


                // An earlier intent's ad is released before it is replaced.
                if (adView != null)
                    adView.destroy();
                adView = new NativeExpressAdView(this);
                adView.setAdUnitId(unitId);
                // Full-width ad that is 300 dp high.
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 300));

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                FrameLayout layout = (FrameLayout) findViewById(AppResources.IdResources.native_parant);
                // The container is emptied so that it holds only the new ad view.
                layout.removeAllViews();
                layout.addView(adView, params);
                loadAd();

            }
        }
    }

    private void resetViews() {
        initHomeIntent();
        // The button is shown only when some activity resolves the home intent, since
        // runInBackground starts that intent.
        if (homeIntent.resolveActivity(getPackageManager()) != null)
            btnRunBg.setVisibility(View.VISIBLE);
        else
            btnRunBg.setVisibility(View.GONE);
        tvProcessTitle.setText("");
        progressLayout.setVisibility(View.VISIBLE);
        convertOptions.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);
        successOptions.setVisibility(View.GONE);
        btnCancel.setEnabled(false);
        progressBar.setProgress(0);
        tvCurrent.setText(String.format(Locale.ENGLISH, "%d%%", 0));
        // Placeholders until the first progress callback fills in real values.
        tvTimeConverted.setText(String.format(Locale.ENGLISH, "%s / %s", "---", "---"));
    }

    private void initHomeIntent() {
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    }

    private void loadAd() {
        // Requests an ad for the current adView, which loadNativeAd must already have created and
        // attached.
        AdUtils.loadAd(adView, null);
    }


    private boolean isLaunchedFromHistory() {
        // Bit test that is true when the system relaunched this activity from the recents list.
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    private void keepScreenOn() {
        if (!keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            keepScreenOn = true;
        }
    }

    private void allowScreenOff() {
        if (keepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            keepScreenOn = false;
        }
    }


    private void runInBackground() {
        initHomeIntent();

        // Goes to the home screen and finishes. The resulting onDestroy unregisters the listener;
        // the service is not sent a stop request.
        startActivity(homeIntent);
        finish();
    }

    private void shareFile() {
        Intent shareIntent = IntentUtils.createShareIntent(this, mediaPath);
        // A toast is shown when no share intent could be built or no installed app can receive it.
        if (shareIntent == null || shareIntent.resolveActivity(getPackageManager()) == null) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(AppResources.StringIds.fmc_unable_share), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } else {
            startActivity(Intent.createChooser(shareIntent, getString(AppResources.StringIds.fmc_share_using)));
        }
    }

    private void playFile() {
        Logger.log("MimeType", MimeUtils.getMimeType(new File(mediaPath)));
        switch (MimeUtils.getMediaType(mediaPath)) {
            case 2: // audio
                MusicPlayerLauncher.show(this, mediaPath);
                break;
            case 3: // video
                VideoPlayer.play(this, mediaPath, mediaPath);
                break;
            // Media types other than the two handled above open through a generic view intent.
            default:
                startActivity(IntentUtils.createViewIntent(this, mediaPath));
                break;
        }
    }

    private void openApp() {
        // Restarts this app's own launcher activity with CLEAR_TOP; nothing happens if the package
        // has no launch intent.
        Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (openIntent != null && openIntent.resolveActivity(getPackageManager()) != null) {
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(openIntent);
        }
    }

    private void startConvertService() {
        // The listener is registered before startService, so callbacks from the start of the run
        // can reach this screen.
        bindConvertService();
        // Forwards the launch extras as given: command, output path, duration, title, icon, ad
        // unit and parent class.
        startService(ConvertService.createStartIntent(this, getIntent().getExtras()));
    }

    private void bindConvertService() {
        ConvertService.register(this);
        btnCancel.setEnabled(true);
    }

    private void unbindConvertService() {
        ConvertService.unregister(this);
        if (btnCancel != null)
            btnCancel.setEnabled(false);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void showDialog(final Activity activity,
                           @StringRes final int titleResId,
                           @StringRes final int messageResId,
                           @StringRes final int positiveBtnResId,
                           @Nullable final DialogInterface.OnClickListener positiveBtnListener,
                           @StringRes final int negativeBtnResId,
                           @Nullable final DialogInterface.OnClickListener negativeBtnListener,
                           @Nullable final DialogInterface.OnDismissListener onDismissListener) {
        // Nothing is shown for a null or finishing activity or a message id of zero or less. A
        // title or button id of zero or less only omits that part of the dialog.
        if (activity != null && !activity.isFinishing() && messageResId > 0) {
            if (dialog != null)
                dialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    StyleResources.Theme_AppCompat_Light_Dialog_MinWidth)
                    .setMessage(messageResId);
            if (titleResId > 0)
                builder.setTitle(titleResId);
            if (positiveBtnResId > 0)
                builder.setPositiveButton(positiveBtnResId, positiveBtnListener);
            if (negativeBtnResId > 0)
                builder.setNegativeButton(negativeBtnResId, negativeBtnListener);

            dialog = builder.create();

            dialog.setOnDismissListener(onDismissListener);

            // The finishing state is checked again immediately before show.
            if (!ConverterActivity.this.isFinishing())
                dialog.show();
        }
    }

    @Override
    public void onStateChanged(ConvertService.ConvertState state) {
        showResult(state);
    }

    @Override
    public void onOutput(String ffmpegOutput) {
        tvProcessTitle.setText(ffmpegOutput);
    }

    @Override
    public void onProgress(String timeConverted, int percent, long outDuration) {
        updateProgress(timeConverted, percent, outDuration);
    }

    @Override
    public void onComplete(String outPath) {
        // The path is stored before the success layout appears, so Play and Share have a file to
        // act on.
        this.mediaPath = outPath;
        showResult(ConvertService.ConvertState.SUCCESS);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same exit route as the Close button.
        exitToParent();
    }

    public void exitToParent() {
        // The parent class is read from the service's start intent, not this activity's, so it
        // stays null when the service has no start intent.
        Intent startIntent = ConvertService.getStartIntent();
        Class<?> parentClass = null;
        if (startIntent != null)
            parentClass = (Class<?>) startIntent.getSerializableExtra(ARG_PARENT_CLASS);
        // Another screen is started only when this activity is the task root; otherwise finish
        // returns to the activity below it.
        if (isTaskRoot()) {
            // There is no back stack
            if (parentClass != null) {
                try {
                    Intent intent = new Intent(ConverterActivity.this, parentClass);
                    // CLEAR_TOP brings back an existing instance of the parent in the task,
                    // clearing the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Falls back to the app's launcher when the parent activity cannot be started.
                    openApp();
                }
            } else {
                openApp();
            }
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Play is tested on its own; its id matches none of the following branches, so only
        // playFile runs.
        if (viewId == IdResources.btn_play) {
            playFile();
        }
        if (viewId == IdResources.btn_share) {
            shareFile();
        } else if (viewId == IdResources.btn_close) {
            exitToParent();
        } else if (viewId == IdResources.btn_cancel) {
            // Cancel is disabled at once so repeated taps send no further stop intents; the CANCEL
            // state reported later leaves the screen.
            btnCancel.setEnabled(false);
            startService(ConvertService.createStopIntent(this));
        } else if (viewId == IdResources.btn_run_in_background) {
            runInBackground();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.fmc_activity_converter);

        progressBar = (ProgressBar) findViewById(IdResources.progress_bar);
        tvCurrent = (TextView) findViewById(IdResources.tv_convert_current);
        tvTimeConverted = (TextView) findViewById(IdResources.time_converted);
        tvProcessTitle = (TextView) findViewById(IdResources.process_title);
        progressLayout = (LinearLayout) findViewById(IdResources.progress_content);
        btnCancel = (Button) findViewById(IdResources.btn_cancel);
        btnRunBg = (Button) findViewById(IdResources.btn_run_in_background);
        btnClose = (Button) findViewById(IdResources.btn_close);
        btnPlay = (Button) findViewById(IdResources.btn_play);
        btnShare = (Button) findViewById(IdResources.btn_share);
        convertOptions = (LinearLayout) findViewById(IdResources.convert_options);
        successOptions = (LinearLayout) findViewById(IdResources.success_options);

        btnClose.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnShare.setOnClickListener(this);

        btnCancel.setOnClickListener(this);
        btnRunBg.setOnClickListener(this);

        // The views must be bound before handleIntent, which resets and updates them.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
        // Unregisters so the service stops calling back into this screen once it is destroyed.
        unbindConvertService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is only stored, not handled. handleIntent reads it later through
        // getIntent, for example after a permission result.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // The screen may turn off while this activity is paused; onResume sets the flag again.
        allowScreenOff();

        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On grant, the current intent is handled again from the start; on denial, or an
        // interrupted request with no results, the screen leaves.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            handleIntent(getIntent());
        else {
            exitToParent();
        }

    }

    @Override
    protected void onResume() {
        // The screen is kept on while this activity is in the foreground, so the progress stays
        // visible.
        keepScreenOn();

        if (adView != null)
            adView.resume();

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
