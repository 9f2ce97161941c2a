/*
 * Lets the user build an ordered list of picked video files, then reorder it, swipe items away or
 * preview them, and merge them into one MP4 with an FFmpeg command. The activity needs picked
 * paths in its launch intent. More files come from the media picker under request code 301, and
 * MediaLoader loads every path into the list adapter. On merge, canConcatWithoutReencode chooses
 * between a stream-copy concat through a list file and a re-encode that pads, scales and
 * concatenates each input in a filter graph. The forceReencode flag carries the user's quick/slow
 * choice from the options dialog through showExportOptions to buildConvertJob. The command built
 * from the chosen output settings goes to ConverterActivity, and then this screen closes.
 */
package com.galvolix.videoeditor.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audiovideoconfig.AVConfigUtils;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.adapter.MergerListAdapter;
import com.galvolix.videoeditor.dialog.VideoMergeExportOptions;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import ffmpeg.FFmpegCommand;
import ffmpeg.FileResult;
import output.ConvertTask;
import output.OutputSettings;
import media.MediaInfo;
import media.VideoItem;
import util.SafeClickListener;
import files.FileNameUtils;
import loader.MediaLoader;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.DismissableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class VideoMerger extends BaseToolbarActivity {
    private MergerListAdapter adapter;
    /**
     * Preset 16:9 sizes, largest first, labelled "WxH (Np)". showExportOptions finds a source size
     * in them by substring, so "1280x720" matches "1280x720 (720p)".
     */
    private static final List<String> landscapeResolutions = new ArrayList<>(Arrays.asList(
            "1920x1080 (1080p)",
            "1280x720 (720p)", "1152x648 (648p)", "1024x576 (576p)", "896x504 (504p)", "853x480 (480p)", "720x405 (405p)",
            "640x360 (360p)", "512x288 (288p)", "480x270 (270p)", "320x180 (180p)", "256x144 (144p)"));
    /**
     * Same presets as the landscape list with width and height swapped. They are used when the
     * source with the widest aspect ratio is portrait.
     */
    private static final List<String> portraitResolutions = new ArrayList<>(Arrays.asList(
            "1080x1920 (1080p)",
            "720x1280 (720p)", "648x1152 (648p)", "576x1024 (576p)", "504x896 (504p)", "480x853 (480p)", "405x720 (405p)",
            "360x640 (360p)", "288x512 (288p)", "270x480 (270p)", "180x320 (180p)", "144x256 (144p)"));
    /**
     * The quick/slow dialog sets this flag. showExportOptions and buildConvertJob both read it, so
     * a slow merge re-encodes even when stream copy would be possible.
     */
    private boolean forceReencode = false;

    @BindView(R.id.d_list)
    DynamicListView mDList;
    @BindView(R.id.btn_merge)
    LinearLayout mMerge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_merger);

        ButterKnife.bind(this);
        // The merge button gets the SafeClickListener declared below instead of a ButterKnife
        // click binding.
        findViewById(R.id.btn_merge).setOnClickListener(mergeClickListener);

        setupList();
        // The screen only works with files passed in at launch. Without ARG_RETURN_DATA it closes
        // at once, and the picked paths come from the intent's "data" string list.
        boolean returnData = getIntent().getBooleanExtra("ARG_RETURN_DATA", false);
        if (returnData)
            loadPickedFiles(extractPickedPaths(getIntent()));
        else finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 301 is the one pickMedia uses, so only results from the picker add files.
        // Anything else goes to the superclass.
        if (resultCode == RESULT_OK && requestCode == 301 && data != null) {
            loadPickedFiles(extractPickedPaths(data));
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Files may be deleted while the screen is in the background, so the list is pruned each
        // time it returns. The null check covers the case where setupList has not run.
        if (adapter != null) adapter.removeMissingFiles();
    }

    private View.OnClickListener mergeClickListener = new SafeClickListener() {

        @Override
        public void onSafeClick(View v) {
            // Files are pruned again just before counting, so files that vanished since onResume
            // don't count toward the two-file minimum.
            adapter.removeMissingFiles();
            if (adapter.getCount() < 2) {
                Toast.makeText(getApplicationContext(), R.string.choose_files_to_merge, Toast.LENGTH_LONG).show();
            } else startMerge();
        }
    };


    private void setupList() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer holds the "add" button that opens the picker. Because it sits after the
        // adapter rows, its position is equal to or greater than adapter.getCount().
        View footerView = inflater.inflate( R.layout.d_list_footer, null );
        footerView.findViewById(R.id.add_item).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                pickMedia();
            }
        });

        mDList.addFooterView(footerView);

        adapter = new MergerListAdapter(this);
        mDList.setAdapter(adapter);

        mDList.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(ViewGroup view, int[] reverseSortedPositions) {
                // Positions come highest first, so removing each one in turn leaves the lower
                // positions still valid.
                for (int position : reverseSortedPositions) {
                    adapter.removeItem(position);
                }
            }
        });
        mDList.setDismissableManager(new DismissableManager() {
            @Override
            public boolean isDismissable(long stableId, int position) {
                // Only adapter rows can be swiped away. The footer's position is
                // adapter.getCount() or more, so it is never dismissable.
                return position < adapter.getCount();
            }
        });
        mDList.enableDragAndDrop();
        mDList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // A long press starts a drag instead of the default long-click handling, which
                // lets the user reorder the merge sequence by hand.
                mDList.startDragging(position);
                return true;
            }
        });
        mDList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MediaInfo item = adapter.getItem(position);
                // A tap can land on a row the adapter has no item for, such as the footer, so a
                // null item is ignored instead of playing.
                if (item == null) return;
                String file = item.getPath();

                VideoPlayer.play(VideoMerger.this, file, item.getName());
            }
        });
    }

    private void pickMedia() {
        // Opens the picker for multiple selection. The result comes back to onActivityResult under
        // the same request code, 301.
        Intent intent = MediaPickActivity.createIntent(this, 0, 0,
                null, null, true,
                null);
        startActivityForResult(intent, 301);
    }

    private String[] extractPickedPaths(Intent data) {
        List<String> pickedPaths = data.getStringArrayListExtra("data");
        // A missing "data" extra gives null instead of an empty array, and that null is passed
        // straight on to MediaLoader.load.
        return pickedPaths != null ? pickedPaths.toArray(new String[pickedPaths.size()]) : null;
    }

    private void loadPickedFiles(String[] paths) {
        MediaLoader.load(this, new MediaLoader.MediaLoaderCallback() {
            @Override
            public void onLoaded(FileResult... results) {
                List<VideoItem> videoItems = new ArrayList<VideoItem>();
                for (FileResult result : results) {
                    // Null or invalid results are skipped one by one. An error appears only when
                    // none of the results is usable, so a partly bad pick still adds the good
                    // files.
                    if (result == null || !result.isValid()) continue;
                    videoItems.add(VideoItem.create(VideoMerger.this, result));
                }
                if (!videoItems.isEmpty()) adapter.addItems(videoItems);
                else showErrorDialog(getString(R.string.read_file_failed));
            }

            @Override
            public void onFailed() {
                showErrorDialog(getString(R.string.read_file_failed));
            }
        }, paths);
    }

    private void showErrorDialog(final String message) {
        // Loader callbacks may arrive off the main thread, so the dialog is built and shown inside
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = new AlertDialog.Builder(VideoMerger.this)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                // The dialog is not shown when the activity is already finishing, because there
                // would be no live window to attach it to.
                if (!isFinishing()) dialog.show();
            }
        });
    }




    private void startMerge() {
        // When every file can be stream-copied, the user picks quick or slow. forceReencode is
        // reset first so a choice from an earlier merge doesn't carry over. Otherwise re-encoding
        // is the only option and the export settings open directly.
        if (canConcatWithoutReencode()) {
            forceReencode = false;
            showMergeOptionsDialog();
        } else showExportOptions();
    }

    private void showMergeOptionsDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.merge_slow_quick_options_dialog, null);
        LinearLayout toggle = (LinearLayout) dialogView.findViewById(R.id.toggle);
        final CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checkbox);
        final TextView desc = (TextView) dialogView.findViewById(R.id.merge_desc);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box means quick merge (stream copy) and an unchecked box means slow
                // merge (re-encode). The description text follows the box state.
                desc.setText(isChecked ? R.string.quick_merge_description : R.string.slow_merge_description);
            }
        });

        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkbox.toggle();
            }
        });

        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.merge_options_title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox state turns into the flag that showExportOptions and
                        // buildConvertJob read later.
                        forceReencode = !checkbox.isChecked();
                        showExportOptions();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        if (!isFinishing()) dialog.show();
    }

    private void showExportOptions() {
        // On the copy path there is nothing to choose, so export starts with null size, quality -1
        // and null rate. buildConvertJob checks the same condition again and never builds filters
        // for this case.
        boolean copyStreams = !forceReencode && canConcatWithoutReencode();
        if (copyStreams) {
            startExport(null, -1, null);
            return;
        }

        // noScaleItem holds the short side of the current default custom size. It starts at 720,
        // so a source size becomes the default only if its short side is under 720.
        int noScaleItem = 720;
        int defaultItem = -1;
        ArrayList<String> results = new ArrayList<>();
        MediaInfo.Orientation maxRatioOrientation = null;
        double maxRatio = -1;

        // choose orientation with max ratio
        for (int i = 0; i < adapter.getCount(); i++) {
            MediaInfo it = adapter.getItem(i);
            Point resolution = AVConfigUtils.parseSize(it.getResolution());
            if (resolution == null) continue;
            // Long side over short side. For example, 1920x1080 gives 1.778 and 1440x1080 gives
            // 1.333. The orientation of the widest source picks the preset list.
            double ratio = Math.max(resolution.x, resolution.y) / (double) Math.min(resolution.x, resolution.y);
            if (ratio > maxRatio) {
                maxRatio = ratio;
                maxRatioOrientation = it.getOrientation();
            }
        }

        // first - use selected orientation resolutions
        List<String> ratioResolutions = maxRatioOrientation == MediaInfo.Orientation.PORTRAIT ? new ArrayList<>(portraitResolutions) :
                new ArrayList<>(landscapeResolutions);

        for (int i = 0; i < adapter.getCount(); i++) {
            MediaInfo it = adapter.getItem(i);
            if (it == null) continue;

            Point resolution = AVConfigUtils.parseSize(it.getResolution());
            if (resolution == null) continue;

            // This is the short side in the chosen orientation (x for portrait, y for landscape).
            // It is taken before odd sizes are rounded down.
            int width = maxRatioOrientation == MediaInfo.Orientation.PORTRAIT ? resolution.x : resolution.y;
            // Odd dimensions are rounded down to even, for example 641 becomes 640, because the
            // re-encode works with even frame sizes.
            if (resolution.x % 2 != 0) resolution.x = (resolution.x / 2) * 2;
            if (resolution.y % 2 != 0) resolution.y = (resolution.y / 2) * 2;

            String itemResolution = String.format(Locale.US, "%dx%d", resolution.x, resolution.y);
            double ratio = Math.max(resolution.x, resolution.y) / (double) Math.min(resolution.x, resolution.y);

            boolean isExactResolution = false;
            for (String s : ratioResolutions) {
                if (s.contains(itemResolution)) {
                    isExactResolution = true;
                    break;
                }
            }
            // A source size that is not a preset and not already listed becomes a custom entry. It
            // becomes the default if its short side is smaller than the current default's and its
            // ratio is at least maxRatio. For example, 960x540 (ratio 1.778, short side 540)
            // becomes the default when 1.778 is the widest ratio.
            if (!isExactResolution && !results.contains(itemResolution)) {
                if ((noScaleItem == -1 || width < noScaleItem) && ratio >= maxRatio) {
                    noScaleItem = width;
                    defaultItem = results.size();
                }
                results.add(itemResolution);
            }
        }

        // If no custom size qualified, the default points past the custom entries to the second
        // preset, "1280x720 (720p)" or "720x1280 (720p)". That is index 1 of the presets added on
        // the next line.
        if (defaultItem == -1) defaultItem = results.size() + 1;
        results.addAll(ratioResolutions);

        // The choices are 25, 30 and 60 fps plus each distinct positive source rate not already
        // among them. Every rate appears once.
        List<Float> allowedRates = new ArrayList<>(Arrays.asList(25.f, 30.f, 60.f));
        List<Float> canConvertRates = new ArrayList<>();

        for (VideoItem it : adapter.getItems()) {
            if (TextUtils.isEmpty(it.getFrameRate())) continue;

            float frameRate = parseLeadingFloat(it.getFrameRate());
            if (frameRate <= 0) continue;

            boolean add = true;
            for (Float r : canConvertRates) {
                if (r == frameRate) {
                    add = false;
                    break;
                }
            }

            for (Float r : allowedRates) {
                if (frameRate == r) {
                    add = false;
                    break;
                }
            }

            if (add) canConvertRates.add(frameRate);
        }
        canConvertRates.addAll(0, allowedRates);
        // The list is sorted highest first, so with a 29.97 fps source it becomes [60, 30, 29.97,
        // 25].
        Collections.sort(canConvertRates, new Comparator<Float>() {
            @Override
            public int compare(Float lhs, Float rhs) {
            if (lhs < rhs) return 1;
            if (lhs > rhs) return -1;
            return 0;
            }
        });

        // 30 always has a neighbour on each side, because 60 sorts above it and 25 below it. With
        // the list [60, 30, 29.97, 25], 30 is at index 1, next is 29.97, and |30-29.97|=0.03 <
        // 0.5, so the default moves to index 2.
        int canConvertDefaultItem = canConvertRates.indexOf(30.f);
        float next = canConvertRates.get(canConvertDefaultItem + 1);
        float prev = canConvertRates.get(canConvertDefaultItem - 1);

        // prefer a neighbouring source rate within 0.5 fps of 30
        if (Math.abs(30.f - next) < 0.5f) canConvertDefaultItem++;
        else if (Math.abs(30.f - prev) < 0.5f) canConvertDefaultItem--;


        ArrayList<String> frameRateItems = new ArrayList<>();
        for (Float rate : canConvertRates) {
            // Whole rates drop the decimal, so 30.0 shows as "30 fps" while 29.97 stays "29.97
            // fps". addFilterArgs reads the number back with parseLeadingFloat.
            String label = rate == (int)(float)rate ? ((int)(float)rate) + "" : rate + "";
            frameRateItems.add(label + " fps");
        }

        // Size options come with the default computed above. The quality options preselect index
        // 1, which addFilterArgs maps to MEDIUM. The listener passes the chosen strings and
        // quality index on to startExport.
        VideoMergeExportOptions.show(this, results, defaultItem,
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.videoQualityOptions))), 1,
                frameRateItems, canConvertDefaultItem, true,
                new VideoMergeExportOptions.ExportListener() {
                    @Override
                    public void onOptionsSelected(ArrayList<String> sizes, int selectedSize, ArrayList<String> qualityOptions, int selectedQuality,
                                                  ArrayList<String> frameRateOptions, int selectedFrameRate) {
                        startExport(sizes.get(selectedSize), selectedQuality, frameRateOptions.get(selectedFrameRate));
                    }
                });
    }

    private void startExport(final String size, final int selectedQuality, final String frameRate) {
        // The default output name comes from the current time in milliseconds, so consecutive
        // merges get different names.
        String name = "VID-" + System.currentTimeMillis();
        ConvertTask.show(getFragmentManager(), "VideoEditor/Video Merger", "merger", name,
                "mp4", 0,
                new ConvertTask.ConvertCallback() {
            @Override
            public void onOutputSelected(final OutputSettings settings) {
                // The size, quality and rate captured from the options dialog are combined here
                // with the output settings the user picked.
                startConversion(settings, size, selectedQuality, frameRate);
            }
        });
    }

    private float parseLeadingFloat(String value) {
        if (TextUtils.isEmpty(value)) return 0f;
        try {
            // Only the first space-separated token is read, so "29.97 fps" gives 29.97. Empty or
            // unparsable text gives 0, which callers treat as "no rate".
            return Float.parseFloat(value.trim().split(" ")[0].trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Every adjacent pair must match, so all items share format, codec, pixel format, size,
     * rotation, rate and audio (or all have none). Zero or one item passes. The last item's format
     * is only compared with the one before it.
     */
    private boolean canConcatWithoutReencode() {
        List<VideoItem> items = adapter.getItems();
        // The loop stops one short of the end because each step compares item i with item i+1. A
        // list of zero or one item never enters it.
        for (int i = 0; i < items.size() - 1; i++) {
            if (TextUtils.isEmpty(items.get(i).getFormatName()))
                return false;

            if (!isSameStream(items.get(i), items.get(i + 1)))
                return false;
        }
        return true;
    }

    private boolean isSameStream(MediaInfo firstItem, MediaInfo item) {
        // Appending "" turns a null format name into the text "null", so the comparison below does
        // not dereference null.
        String firstFormat = firstItem.getFormatName() + "";
        String firstVideoCodec = firstItem.getVideoCodec().toLowerCase();
        String firstPixelFormat = firstItem.getPixelFormat();
        String firstResolution = firstItem.getResolution();
        // Rotations are taken modulo 360, so 360 and 0 count as equal.
        int firstRotation = firstItem.getRotation() % 360;

        int rotation = item.getRotation() % 360;
        float frameRate = parseLeadingFloat(item.getFrameRate());
        float firstFrameRate = parseLeadingFloat(firstItem.getFrameRate());

        // Only the first item's codec is checked for h264 or mpeg4. The second item must then
        // match it exactly, ignoring case.
        boolean isSupportedCodec =
                firstVideoCodec.contains("h264") ||
                        firstVideoCodec.contains("mpeg4");

        if (!isSupportedCodec) return false;

        if (!firstFormat.equalsIgnoreCase(item.getFormatName())) return false;
        if (!firstVideoCodec.equalsIgnoreCase(item.getVideoCodec())) return false;
        if (!firstPixelFormat.equalsIgnoreCase(item.getPixelFormat())) return false;
        if (!firstResolution.equalsIgnoreCase(item.getResolution())) return false;
        if (firstRotation != rotation) return false;
        // Rates within 0.05 fps count as equal. For example, 29.97 against 30 differs by 0.03 and
        // passes, while 29.97 against 25 fails.
        if (Math.abs(frameRate - firstFrameRate) > 0.05) return false;
        // Stream copy keeps each file's audio as it is, so the audio must match as well.
        if (!TextUtils.equals(firstItem.getAudioCodec(), item.getAudioCodec())) return false;
        if (!TextUtils.equals(firstItem.getSampleRate(), item.getSampleRate())) return false;
        if (!TextUtils.equals(firstItem.getChannels(), item.getChannels())) return false;

        return true;
    }

    private void startConversion(OutputSettings settings, String size, int selectedQuality, String frameRate) {
        // The total of all item durations goes to ConverterActivity along with the command, the
        // output path and a title made from the output file's base name.
        long totalDuration = totalDurationMs();
        String title = FileNameUtils.getBaseName(settings.outputPath);
        final FFmpegCommand job = buildConvertJob(size, selectedQuality, frameRate, settings);
        Intent intent = ConverterActivity.createIntent(this, MainActivity.class, job, settings.outputPath,
                totalDuration, title, R.drawable.video_editor_notification, null);
        startActivity(intent);
        // The conversion continues in ConverterActivity; this screen closes.
        finish();
    }

    private long totalDurationMs() {
        long total = 0;
        for (VideoItem it : adapter.getItems()) {
            if (it != null) {
                // Null entries are skipped, and the rest are summed in whatever unit getDuration
                // returns.
                total += it.getDuration();
            }
        }
        return total;
    }

    private String writeConcatListFile(List<String> inputPaths) {
        File listFile = null;

        // Write file list for concat demuxer
        Writer writer = null;
        try {
            // The list goes in the app's private "tmpvidmerglist" directory under a fixed name. If
            // an old copy can't be deleted, a uniquely named temp file in the same directory is
            // used instead.
            listFile = new File(getDir("tmpvidmerglist", Context.MODE_PRIVATE), "ffmpeg-vid-merge-list.txt");
            if (listFile.exists() && !listFile.delete()) {
                listFile = File.createTempFile("ffmpeg-vid-merge-list", ".txt", getDir("tmpvidmerglist", Context.MODE_PRIVATE));
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));

            for (String inputPath : inputPaths) {
                // single quotes inside a quoted concat entry are written as '\''
                writer.write("file '" + inputPath.replace("'", "'\\''") + "'\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure gives null instead of a path. The finally block still flushes and
            // closes whatever writer was opened.
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return listFile.getAbsolutePath();
    }
    private FFmpegCommand buildConvertJob(String videoSize, int quality, String customFrameRate, OutputSettings settings) {
        // This checks the same condition showExportOptions used. Copy mode needs no size, quality
        // or rate, while re-encode mode reads all three.
        boolean copyStreams = !forceReencode && canConcatWithoutReencode();
        FFmpegCommand.Builder builder = new FFmpegCommand.Builder();
        // Thread options come first. The inputs and filter options follow, then the metadata, and
        // the output path is added last.
        builder.addThreads();

        if (copyStreams) {
            addConcatInputs(builder);
        } else {
            addFilterArgs(builder, videoSize, quality, customFrameRate);
        }

        builder.metadata(settings.title, settings.artist, settings.album);
        builder.addInput(settings.outputPath, true);

        return builder.build();
    }

    private void addConcatInputs(FFmpegCommand.Builder builder) {
        List<VideoItem> items = adapter.getItems();
        ArrayList<String> inputPaths = new ArrayList<>();
        for (MediaInfo item : items) {
            inputPaths.add(item.getPath());
        }

        String listFile = writeConcatListFile(inputPaths);
        builder.addOption("-f", "concat");
        // "-safe 0" lets the concat demuxer accept the absolute paths written into the list file.
        builder.addOption("-safe", "0");
        builder.addOption("-i", listFile);
        // "-c copy" copies every stream unchanged. This is why isSameStream requires matching
        // codec, size, rate and audio.
        builder.addOption("-c", "copy");
    }

    private void addFilterArgs(FFmpegCommand.Builder builder, String videoSize, int quality, String customFrameRate) {
        List<VideoItem> items = adapter.getItems();


        float frameRate = parseLeadingFloat(customFrameRate);

        String vPadFilter = "";
        String aPadFilter = "";
        String mapFilter = "";

        // videoSize is the option string the user picked, either a custom "WxH" or a preset label.
        // Its parsed size is the final output frame size for every input.
        Point resolution = AVConfigUtils.parseSize(videoSize);

        int newWidth = resolution.x;
        int newHeight = resolution.y;

        double videoAspectRatio = (double)newWidth / (double)newHeight;
        double videoReverseAspectRatio = (double)newHeight / (double)newWidth;

        int inputIndex = 0;
        for (VideoItem item : items) {
            int scaleW, scaleH, padWidth, padHeight;
            // Inputs are added in list order, so the N-th "-i" is FFmpeg input index N. That index
            // appears in the [N:v] and [N:a] labels below.
            builder.addOption("-i", item.getPath());
            Point size = AVConfigUtils.parseSize(item.getResolution());

            if (size != null) {
                int originalWidth = size.x;
                int originalHeight = size.y;
                double sourceAspectRatio = originalWidth / (double) originalHeight;
                // A source wider than the target keeps its width and gets a taller height. A
                // narrower source keeps its height and gets a wider width. Either way the box
                // matches the target aspect.
                if (sourceAspectRatio > videoAspectRatio) {
                    scaleH = (int) (originalWidth * videoReverseAspectRatio);
                    scaleW = originalWidth;
                }
                else {
                    scaleW = (int) (originalHeight * videoAspectRatio);
                    scaleH = originalHeight;
                }

                // pad takes width:height. Example: target 1280x720 and a 640x480 source give
                // scaleW=(int)(480*1.7778)=853 and scaleH=480, so padWidth=853 and padHeight=480.
                padHeight = (scaleH >= originalHeight)? scaleH : originalHeight;
                padWidth = (scaleW >= originalWidth)? scaleW : originalWidth;

                // Odd pad sizes are rounded up to the next even number, for example 481 becomes
                // 482.
                if (padHeight % 2 != 0) padHeight = (padHeight / 2) * 2 + 2;
                if (padWidth % 2 != 0) padWidth = (padWidth / 2) * 2 + 2;

                // Each input is padded to the target aspect with the picture centred, scaled to
                // the exact output size, and given a square-pixel flag. The result is labelled
                // [vN].
                vPadFilter+= "[" + inputIndex + ":v]pad=" + padWidth
                        + ":" + padHeight + ":(ow-iw)/2:(oh-ih)/2," +
                        "scale=" + newWidth + ":" + newHeight + ",setdar=dar=" + videoAspectRatio + ",setsar=sar=1/1[v" + inputIndex + "];";
            }
            else vPadFilter +=
                    "[" + inputIndex + ":v]pad='if(gt(a," + videoAspectRatio +
                    "),iw,ih*" + videoAspectRatio + ")':'if(gt(a," + videoAspectRatio + "),iw*" + videoReverseAspectRatio + ",ih)':" +
                    "(ow-iw)/2:(oh-ih)/2," + "scale=" + newWidth + ":" + newHeight + ",setdar=dar=" + videoAspectRatio + ",setsar=sar=1/1" +
                    "[v" + inputIndex + "];";

            mapFilter+="[v" + inputIndex + "]";
            // concat needs one video and one audio pad per segment, in order. An input without
            // audio gets a one-second silent [aN] stream made by anullsrc and trimmed by atrim.
            if (item.hasAudio()) mapFilter+="[" + inputIndex + ":a]";
            else {
                aPadFilter +="anullsrc,atrim=duration=1[a" + inputIndex +"];";
                mapFilter+="[a" + inputIndex + "]";
            }

            inputIndex++;
        }

        // The graph puts the silent sources first, then the per-input video chains, then the
        // interleaved [v0][a0][v1][a1]… list. concat joins these into the single [v] and [a]
        // outputs mapped below.
        builder.addOption("-filter_complex",  aPadFilter +
                vPadFilter + mapFilter + "concat=n=" + items.size() + ":v=1:a=1[v][a]");


        builder.addOption("-map", "[v]");
        builder.addOption("-map", "[a]");
        // Quality index 2 maps to HIGH, index 1 to MEDIUM, and any other value to LOW. The parsed
        // output size is passed in for the video options.
        builder.addOptions(AVConfigUtils.buildVideoOptions(this, "mp4", resolution, quality == 2? AVConfigUtils.Quality.HIGH.toString() :
                quality == 1? AVConfigUtils.Quality.MEDIUM.toString() : AVConfigUtils.Quality.LOW.toString()));

        builder.addOption("-acodec", "aac");
        // The chosen rate wins when it is positive. Otherwise each quality level has its own
        // fallback rate (30000/1001, 25 or 30) and its own AAC bitrate.
        switch (quality) {
            case 0:
                builder.addOption("-r", frameRate <= 0? "30000/1001" : String.valueOf(frameRate));
                builder.addOption("-b:a", "96k");
                break;
            case 1:
                builder.addOption("-r", frameRate <= 0? "25" : String.valueOf(frameRate));
                builder.addOption("-b:a", "128k");
                break;
            case 2:
                builder.addOption("-r", frameRate <= 0? "30" : String.valueOf(frameRate));
                builder.addOption("-b:a", "192k");
                break;
        }

        // All audio, including the silent filler, is encoded as 44.1 kHz stereo so the segments
        // share one audio format.
        builder.addOption("-ac", "2");
        builder.addOption("-ar", "44100");
    }
}
