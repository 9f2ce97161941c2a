/*
 * Plain holder that ConvertTask fills from its dialog and passes to its callback.
 */
package output;

/**
 * Where a job writes its output and the tags it gives it.
 */
public class OutputSettings {
    public String outputPath;
    public String title;
    public String artist;
    public String album;
}
