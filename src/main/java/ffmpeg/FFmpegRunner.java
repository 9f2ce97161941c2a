/*
 * Locates the ffmpeg executable shipped as libffmpeg.so, runs ffmpeg command lines as a child
 * process, and can parse ffmpeg's log into a FileResult. Building a runner finds the binary, marks
 * it executable and saves its path under NATIVE_PATH in shared preferences. run reads that saved
 * path, puts it first in the argument list along with -y, and runProcess starts the process,
 * streams stderr lines to a ProcessCallback on an OutputReader thread and waits for the exit code.
 * probe runs "ffmpeg -i path" with an InfoParser that fills FileResult fields from those lines.
 */
package ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import app.log.Logger;

import com.galvolix.fmpegmediaconverter.ffmpeg.archextractor.NativeLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegRunner {
    /**
     * Tried in order by prefix, so "armeabi-v7a" is checked before "arm64".
     */
    private static final List<String> supportedAbis = Arrays.asList("armeabi-v7a", "arm64");
    private SharedPreferences prefs;
    private String binaryPath;
    private static FFmpegRunner instance;

    private void initBinary(Context context){
        binaryPath = prepareBinary(context);
    }

    private FFmpegRunner(Context context) {
        context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        initBinary(context);
    }

    /**
     * A new runner is built on first use and whenever the cached binary path is empty or the file
     * no longer exists, which reruns the search and the chmod.
     */
    public static FFmpegRunner getInstance(Context context){
        if(FFmpegRunner.instance == null || TextUtils.isEmpty(FFmpegRunner.instance.getBinaryPath()) || !new File(FFmpegRunner.instance.getBinaryPath()).exists()){
            FFmpegRunner.instance = new FFmpegRunner(context);
        }

        return FFmpegRunner.instance;
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns "arm64" or "armeabi-v7a"; unknown ABIs and arm64 devices before Lollipop fall back
     * to "armeabi-v7a".
     */
    private static String selectAbi() {

        String abi = NativeLoader.getCPUABI();

        if (abi == null) {
            abi = "";
        }

        for (String s : supportedAbis) {

            // Prefix match: "arm64-v8a" matches "arm64", but the pre-Lollipop downgrade below
            // fires only when the string is exactly "arm64".
            if (abi.trim().startsWith(s)) {
                if ("arm64".equals(abi)) {
                    if (!isLollipopOrLater()) {
                        return "armeabi-v7a";
                    }
                }
                return s;
            }

        }

        // Reached only when NativeLoader's value matches neither prefix; Build.CPU_ABI is the
        // platform's primary ABI field.
        if (Build.CPU_ABI != null) {
            if (Build.CPU_ABI.toLowerCase().equals("arm64-v8a")) {
                return !isLollipopOrLater() ? "armeabi-v7a" : "arm64";
            } else if (Build.CPU_ABI.toLowerCase().contains("armeabi")) {
               return "armeabi-v7a";
            }
        }

        return "armeabi-v7a";
    }


    /**
     * Returns the first existing libffmpeg.so among several candidate folders, or from Android M
     * on an in-APK path returned without an existence check; null when nothing is found.
     */
    public static File findBinary(Context context){
        context = context.getApplicationContext();
        ApplicationInfo appInfo = context.getApplicationInfo();


        String app_dir_path = appInfo.nativeLibraryDir;
        String data_dir_path = appInfo.dataDir;
        String source_dir_path = appInfo.sourceDir;


        // The usual location of libraries extracted from the APK at install time.
        if (!TextUtils.isEmpty(app_dir_path)) {
            File nativeLib = new File(app_dir_path, "libffmpeg.so");
            if (nativeLib.exists()) {
                return nativeLib;
            }
        }

        try {
            // nativeLibraryRootDir is a hidden field read by reflection; if it is missing or
            // inaccessible the exception is swallowed and the search goes on.
            String nativeLibraryRootDir = (String) ApplicationInfo.class.getField("nativeLibraryRootDir").get(appInfo);
            File hw_dir_64 = new File(nativeLibraryRootDir, "arm64");
            File hw_dir_32 = new File(nativeLibraryRootDir, "arm");


            File hw_64 = new File(hw_dir_64, "libffmpeg.so");
            if (hw_64.exists()) {
                return hw_64;
            }

            File hw_32 = new File(hw_dir_32, "libffmpeg.so");
            if (hw_32.exists()) {
                return hw_32;
            }
        } catch (IllegalAccessException | NoSuchFieldException | NullPointerException e) {
        }


        // Falls back to <dataDir>/lib/libffmpeg.so.
        if (!TextUtils.isEmpty(data_dir_path)) {
            File data = new File(data_dir_path, "lib/" + "libffmpeg.so");

            if (data.exists()) {
                return data;
            }
        }



        // Checks <parent of files dir>/lib/libffmpeg.so as a second route to the data folder's lib
        // directory.
        File file = context.getFilesDir();
        if(file != null){
            file = file.getParentFile();
            if (file != null) {
                file = new File(file, "lib/" + "libffmpeg.so");
                if (file.exists()) {
                    return file;
                }
            }
        }

        // The "apk!/lib/<abi>/libffmpeg.so" form names an entry inside the APK, which
        // File.exists() cannot see, so this path is returned unchecked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty(source_dir_path)) {

            if (source_dir_path.endsWith("/")) {
                source_dir_path = source_dir_path.substring(0, source_dir_path.length() - 1);
            }

            // selectAbi's "arm64" maps to the APK folder name "arm64-v8a".
            File lib = new File(source_dir_path + "!",
                    "lib/" + ("armeabi-v7a".equals(selectAbi()) ? "armeabi-v7a" : "arm64-v8a")
                            + "/" + "libffmpeg.so");
            return lib;
        }

        return null;
    }

    /**
     * Uses the previously saved NATIVE_PATH only when the search finds nothing; whatever file is
     * used then overwrites the saved path.
     */
    private String prepareBinary(Context context){

        SharedPreferences.Editor editor = prefs.edit();
        String nativePath = prefs.getString("NATIVE_PATH", "");

        File file = findBinary(context);
        if(file == null && nativePath.endsWith("libffmpeg.so")){
            file = new File(nativePath);
        }

        if(file == null){
            return null;
        }

        try {
            // Makes the file readable and executable for all users so ProcessBuilder can start it;
            // waitFor lets the mode change finish before the path is saved, and failures are
            // ignored.
            Runtime.getRuntime().exec("chmod 555 " + file.toString()).waitFor();
        } catch (InterruptedException|IOException e) {
        }

        nativePath = file.getAbsolutePath();
        // commit() writes synchronously, so run() can read the new path right after construction.
        editor.putString("NATIVE_PATH", nativePath).commit();
        return nativePath;
    }

    private int execute(List<String> cmdList, ProcessCallback shellCallback) {
        return runProcess(cmdList, shellCallback);
    }

    /**
     * Returns the process exit code, or 1 when the wait is interrupted, because result keeps its
     * starting value.
     */
    private int runProcess(List<String> cmds, ProcessCallback shellCallback) {
        if (cmds == null || cmds.isEmpty()){
            throw new IllegalArgumentException("cmds list is empty");
        }

        String tag = "Shell::";
        String[] cmd = new String[cmds.size()];
        int result = 1;
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < cmds.size(); i++){
            cmd[i] = String.format(Locale.US, "%s",cmds.get(i));
            builder.append(cmd[i]);
            builder.append(' ');
        }


        // Upper-cased copy passed to OutputReader as the stream name.
        String cmdString = builder.toString().toUpperCase(Locale.ENGLISH);

        ProcessBuilder processBuilder = new ProcessBuilder(cmd);

        Process process;

        // The callback first receives the whole command line as an output line, before the process
        // starts.
        if (shellCallback != null) {
            shellCallback.onOutput(builder.toString());
        }

        try {
            process = processBuilder.start();
        } catch (IOException e) {
            // A failed start reaches callers of run() as the original IOException even though no
            // method declares it; onStart and onEnd are then never called.
            throw FFmpegRunner.<RuntimeException>sneakyThrow(e);
        }

        if (shellCallback != null) {
            shellCallback.onStart(process);
        }


        // Only stderr is read, since ffmpeg writes its log and stream details there; stdout is not
        // consumed.
        Thread shellObserver = new OutputReader(cmdString + "*", process.getErrorStream(),
                shellCallback);


        shellObserver.start();

        try {
            Logger.log(tag, "Wait for Process");
            // Blocks the calling thread until ffmpeg exits.
            result = process.waitFor();
            Logger.log(tag, "Process finished");
        } catch (InterruptedException e) {
            // An interrupted wait, such as a cancel, also ends the ffmpeg process.
            process.destroy();
            try {
                shellObserver.interrupt();
            } catch (Throwable s) {
                //ignore
            }
            Logger.log(tag, "Processed Interrupted: " + e.getMessage());
        }

        try {
            long started = System.currentTimeMillis();
            Logger.log(tag, "Wait for shellObserver: " + started);
            // Gives the reader thread up to 200 ms to deliver trailing lines before onEnd; lines
            // still unread after that arrive after onEnd.
            shellObserver.join(150 + 50);
            Logger.log(tag, "shellObserver is Dead: " + System.currentTimeMillis() + ":" + (started + 200));
        } catch (InterruptedException e1) {
            Logger.log(tag, "Failed Wait for shellObserver");
        }

        Logger.log(tag,  "Result code: " + result);

        // onEnd gets the exit code, or 1 after an interrupted wait.
        if (shellCallback != null) {
            shellCallback.onEnd(result);
        }

        return result;
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public String getBinaryPath(){
        return binaryPath;
    }

    /**
     * Forwards each stderr line to the callback; the base class picks it up as its listener
     * because it implements LineListener.
     */
    private class OutputReader extends StreamReaderThread implements StreamReaderThread.LineListener {
        private ProcessCallback callback;

        OutputReader(String streamName, InputStream stream, ProcessCallback callback) {
            super(streamName, stream);
            this.callback = callback;
        }

        @Override
        public void onLine(String line) {

            if (callback != null) {
                callback.onOutput(line);
            }

        }
    }

    /**
     * Turns ffmpeg's stream-info log lines into fields of the FileResult it was given, one line at
     * a time as onOutput delivers them. A field is overwritten whenever a later line matches, so
     * with several streams of one kind the last one wins.
     */
    private class InfoParser extends ProcessCallback {
        private FileResult mediaInfo;

        public InfoParser(FileResult mediaInfo){
            this.mediaInfo = mediaInfo;
        }

        /**
         * Converts "hh:mm:ss.xx" to milliseconds, e.g. "00:01:30.50" gives (0 + 60 + 30.5) * 1000
         * = 90500; fewer than three parts or a non-numeric part give -1.
         */
        private double parseDuration(String timeString) {

            if (timeString == null) {
                timeString = "";
            }

            String[] times = timeString.split(":");



            //invalid time string
            if (times.length < 3) {
                return -1;
            }

            try {
                double h, m , s;
                h = Double.parseDouble(times[0]) * 60 * 60;
                m = Double.parseDouble(times[1]) * 60;
                s = Double.parseDouble(times[2]);

                return (h + m + s) * 1000;

            } catch (NumberFormatException ignore) {
                return -1;
            }

        }

        /**
         * Returns "codec,resolution,bitrate,fps", with the text "null" for any part that was not
         * found.
         */
        private String parseVideoInfo(String videoInfoString) {

            if (TextUtils.isEmpty(videoInfoString)) {
                return null;
            }

            if (!videoInfoString.contains("video:") || videoInfoString.length() < 6) {
                return null;
            }


            String informationString = videoInfoString.substring(videoInfoString.indexOf("video:") + "video:".length());
            informationString = informationString.trim();


            //videoInformation
            String videoCodec, resolution, bitrate, fps;

            // The codec is the first word of the first comma field, e.g. "h264 (high)" gives
            // "h264".
            videoCodec = informationString.split(",")[0].trim();

            videoCodec = videoCodec.split(" ")[0];
            videoCodec = videoCodec.trim();

            //parsing resolution
            Pattern resolution_pattern = Pattern.compile("(\\b[^0]\\d+x[^0]\\d+\\b)", Pattern.MULTILINE);
            Matcher res_matcher = resolution_pattern.matcher(informationString);

            resolution = null;
            if (res_matcher.find()) {
                resolution = res_matcher.group(0);
                resolution = resolution.trim();
            }

            //parse bitrate
            Pattern bitrate_pattern = Pattern.compile("[ ]*[\\d.]*[ ]*(kb\\/s)", Pattern.MULTILINE);
            Matcher vb_matcher = bitrate_pattern.matcher(informationString);

            bitrate = null;
            if (vb_matcher.find()) {
                bitrate = vb_matcher.group(0);
                bitrate = bitrate.toLowerCase();
                bitrate = bitrate.trim();
            }

            //fps
            Pattern fps_pattern = Pattern.compile("([ ]*[\\d.]*[ ]*)(fps)", Pattern.MULTILINE);
            Matcher fps_matcher = fps_pattern.matcher(informationString);

            fps = null;
            if (fps_matcher.find()) {
                fps = fps_matcher.group(0);
                fps = fps.toLowerCase();
                fps = fps.trim();

            }


            // None of the four parts can contain a comma, so onOutput's split yields exactly four
            // items.
            return  videoCodec + "," + resolution + "," + bitrate + "," + fps;
        }

        private String parseAudioInfo(String audioInfoString) {

            if (TextUtils.isEmpty(audioInfoString)) {
                return null;
            }

            if (!audioInfoString.contains("audio:") || audioInfoString.length() < 6) {
                return null;
            }


            audioInfoString = audioInfoString.trim();
            String informationString = audioInfoString.substring(audioInfoString.indexOf("audio:") + "audio:".length());
            informationString = informationString.trim();


            //audioInformation
            String audioCodec, sampleRate, bitrate, channels;

            // Same first-word rule as the video codec, e.g. "aac (lc)" gives "aac".
            audioCodec = informationString.split(",")[0].trim();
            audioCodec = audioCodec.split(" ")[0];
            audioCodec = audioCodec.trim();

            //parsing sample rate
            Pattern sample_rate_pattern = Pattern.compile("([ ]*[\\d.]*[ ]*)(hz)", Pattern.MULTILINE);
            Matcher sr_matcher = sample_rate_pattern.matcher(informationString);

            sampleRate = null;
            if (sr_matcher.find()) {
                sampleRate = sr_matcher.group(0);
                sampleRate = sampleRate.trim();
            }

            //parse bitrate
            Pattern bitrate_pattern = Pattern.compile("([ ]*[\\d.]*[ ]*)(kb\\/s)", Pattern.MULTILINE);
            Matcher vb_matcher = bitrate_pattern.matcher(informationString);

            bitrate = null;
            if (vb_matcher.find()) {
                bitrate = vb_matcher.group(0);
                bitrate = bitrate.toLowerCase();
                bitrate = bitrate.trim();
            }

            //channels, the layout after the sample rate: "mono", "stereo", "5.1(side)"...
            Pattern channels_pattern = Pattern.compile("hz,([^,]*)", Pattern.MULTILINE);
            Matcher ch_matcher = channels_pattern.matcher(informationString);
            // With no "hz," in the text the channel layout is reported as "mono".
            channels = ch_matcher.find() ? ch_matcher.group(1).trim() : "mono";


            // The order here is codec, sample rate, channels, bitrate, unlike the video string,
            // and onOutput reads it back in this order.
            return  audioCodec + "," + sampleRate + "," + channels + "," + bitrate;
        }

        /**
         * Returns the digits, colons and dots after "duration:", e.g. "duration: 00:01:30.50,
         * start: 0" gives "00:01:30.50"; for "duration: n/a" the match is blank, giving an empty
         * string that parseDuration turns into -1.
         */
        private String extractDuration(String line){

            String duration = null;

            line = line.toLowerCase().trim();

            if (!TextUtils.isEmpty(line) && line.contains("duration:")) {
                Pattern patternDuration = Pattern.compile("(?<=duration:)[ ]*[\\d:.]*", Pattern.MULTILINE);

                Matcher matcher = patternDuration.matcher(line);
                if(matcher.find()){
                    duration = matcher.group(0);
                    duration = duration.replace("duration:", "");
                    duration = duration.trim();
                }
            }
            return duration;
        }

        /**
         * Called on the OutputReader thread for each stderr line, and once on the caller's thread
         * with the command line itself.
         */
        @Override
        public void onOutput(String line) {

            Logger.log("Shell::ClipInfo::", line);

            if (line== null) {
                line = "";
            }
            line = line.toLowerCase().trim();



            //getting container format, e.g. "input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'a.mp4':"
            if (line.startsWith("input #") && line.contains(", from ")) {
                // Keeps the text between the first comma and the last ", from ", e.g. "input #0,
                // mov,mp4,m4a, from 'a.mp4':" gives "mov,mp4,m4a".
                mediaInfo.formatName = line.substring(line.indexOf(",") + 1, line.lastIndexOf(", from ")).trim();
            }

            //getting duration
            if(line.contains("duration:")){

                String duration = extractDuration(line);

                mediaInfo.duration = duration;
                mediaInfo.durationMs = (long)parseDuration(duration);
                Logger.log("Shell::VideoInfo::duration: ", duration + ", " + mediaInfo.durationMs);

            } else if (line.contains(": video:")) {  //getting video information
                String videoInformation = parseVideoInfo(line);
                Logger.log("Shell::VideoInfo: ", videoInformation);


                if (videoInformation != null) {
                    String vi[] = videoInformation.split(",");

                    mediaInfo.videoCodec = vi[0];
                    mediaInfo.resolution = vi[1];
                    mediaInfo.videoBitrate = vi[2];
                    mediaInfo.fps = vi[3];
                }
                // The second item is the pixel format, e.g. "yuv420p(progressive)" gives "yuv420p".
                String[] items = line.substring(line.indexOf(": video:") + ": video:".length()).split(",");
                if (items.length > 1) {
                    mediaInfo.pixelFormat = items[1].split("\\(")[0].trim();
                }
            } else if (line.contains(": audio:")) { //getting audio informations
                String audioInformation = parseAudioInfo(line);
                Logger.log("Shell::AudioInfo: ", audioInformation);

                if (audioInformation != null) {
                    String ai[] = audioInformation.split(",");

                    mediaInfo.audioCodec = ai[0];
                    mediaInfo.sampleRate = ai[1];
                    mediaInfo.channels = ai[2];
                    mediaInfo.audioBitrate = ai[3];
                }
            }

            // Picks up rotation metadata lines, e.g. "rotate          : 90" gives "90"; a sign as
            // in "-90" is kept.
            Pattern rotatePattern = Pattern.compile("rotate[ ]*:[ ]*[\\d+-]*", Pattern.MULTILINE);
            Matcher mRotateMatcher = rotatePattern.matcher(line);
            if(mRotateMatcher.find()){
                String rawToken[] = mRotateMatcher.group(0).replaceAll(" ", "").trim().split(":");
                if (rawToken.length >= 2) {
                    mediaInfo.rotation = rawToken[1].trim();
                    Logger.log("Shell::VideoInfo::rotate: ", mediaInfo.rotation);
                }
            }
        }

        @Override
        public void onStart(Process process) {
            super.onStart(process);
        }

        /**
         * Nothing to do at the end; probe reads mediaInfo after run returns.
         */
        @Override
        public void onEnd(int result) {

        }
    }

    /**
     * Runs "ffmpeg -y -i <absolute path>" with no output file; the exit code is not checked and
     * the FileResult is filled from the log lines alone.
     */
    public FileResult probe(FileResult mediaInfo) {
        FFmpegCommand.Builder cmd = new FFmpegCommand.Builder();

        cmd.addOption("-i", new File(mediaInfo.path).getAbsolutePath());

        InfoParser parser = new InfoParser(mediaInfo);
        run(cmd.build(), parser);

        return mediaInfo;
    }

    /**
     * Returns the exit code, or -1 when no binary path has been saved. Edits the command's own
     * list: a leading "./ffmpeg" is dropped, the saved path goes first unless already there, and
     * "-y" goes second unless present anywhere, e.g. ["-i","a.mp4"] becomes
     * [binary,"-y","-i","a.mp4"]; running the same command again adds nothing.
     */
    public int run(FFmpegCommand commandChain, ProcessCallback shellCallback) {

        if (commandChain == null) {
            throw new IllegalArgumentException("command is null");
        }

        List<String> cmds = commandChain.getArgs();

        if (cmds == null || cmds.isEmpty()) {
            throw new IllegalArgumentException("commandChain is null");
        }

        // Reads the path from preferences rather than binaryPath, so the value saved by
        // prepareBinary is used.
        String binary = prefs.getString("NATIVE_PATH", "");

        String executable = cmds.get(0);
        if(executable.equals("./ffmpeg")){
            cmds.remove(0);
        }

        if(TextUtils.isEmpty(binary)){
            return -1;
        }

        if(!binary.equals(cmds.get(0))){
            cmds.add(0, binary);
        }

        if(!cmds.contains("-y")){
            cmds.add(1, "-y");
        }

        return execute(cmds, shellCallback);
    }
}
