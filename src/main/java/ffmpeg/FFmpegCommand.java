/*
 * Holds an ffmpeg argument list that can travel between Android components as a Parcelable,
 * assembled through the nested Builder. The Builder appends tokens in call order to one list, and
 * build() hands that same list to the command, so Builder calls made after build() still change
 * the built command. Option and flag keys get a leading dash when they lack one. clone() copies
 * the list so callers can keep an untouched copy, since FFmpegRunner.run edits the list it
 * receives.
 */
package ffmpeg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FFmpegCommand implements Parcelable, Cloneable {
    /**
     * Parcelable factory that rebuilds a command from the string list written by writeToParcel.
     */
    public static final Creator<FFmpegCommand> CREATOR = new Creator<FFmpegCommand>() {
        @Override
        public FFmpegCommand createFromParcel(Parcel in) {
            return new FFmpegCommand(in);
        }

        @Override
        public FFmpegCommand[] newArray(int size) {
            return new FFmpegCommand[size];
        }
    };

    private List<String> args;

    protected FFmpegCommand(Parcel in) {
        this.args = in.createStringArrayList();
    }

    private FFmpegCommand(List<String> args) {
        this.args = args;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list, not a copy; FFmpegRunner.run inserts the binary path and -y into it.
     */
    public List<String> getArgs() {
        return args;
    }

    @Override
    public FFmpegCommand clone() {
        // A new ArrayList, so edits to the clone's arguments leave this command's list unchanged.
        return new FFmpegCommand(new ArrayList<String>(this.args));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.args);
    }

    public static class Builder {
        private List<String> args = new ArrayList<>();

        /**
         * Adds three -metadata pairs, e.g. title "Song" gives the tokens "-metadata" and
         * "title=Song".
         */
        public Builder metadata(String title, String artist, String album) {
            addOption("-metadata", "title=" + title);
            addOption("-metadata", "artist=" + artist);
            addOption("-metadata", "album=" + album);
            return this;
        }

        public FFmpegCommand build() {
            return new FFmpegCommand(args);
        }

        /**
         * Appends the input as a bare token, preceded by "-strict experimental" when
         * relaxFormatChecking is set.
         */
        public Builder addInput(String input, boolean relaxFormatChecking) {
            if (relaxFormatChecking) {
                addOption("-strict", "experimental");
            }
            addValue(input);
            return this;
        }

        public Builder addOptions(Map<String, String> options) {
            if (options != null && !options.isEmpty()) {
                for (Map.Entry<String, String> entry : options.entrySet()) {
                    addOption(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        /**
         * Adds -y as well as -threads N, N being the processor count, e.g. 8 cores gives
         * "-threads" "8".
         */
        public Builder addThreads() {
            int cores = Runtime.getRuntime().availableProcessors();
            addFlag("-y");
            addOption("-threads", "" + cores);
            return this;
        }

        public Builder addFlag(String key) {
            if (key != null) {
                if (!key.startsWith("-")) {
                    key = "-" + key;
                }
                args.add(key.trim());
            }
            return this;
        }

        public Builder addValue(String value) {
            if (value != null) {
                value = value.trim();
                args.add(value);
            }
            return this;
        }

        /**
         * Appends key then value as two tokens; a null key skips both, while a null value is still
         * appended as a null element.
         */
        public Builder addOption(String key, String value) {
            if (key != null) {
                if (!key.startsWith("-")) {
                    key = "-" + key;
                }
                key = key.trim();
                value = (value == null ? null : value.trim());

                args.add(key);
                args.add(value);
            }
            return this;
        }
    }

}
