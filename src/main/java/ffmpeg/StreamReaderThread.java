/*
 * Reads an input stream line by line on its own thread until the stream ends, handing each line to
 * a listener, then closes the reader. A subclass becomes the listener just by implementing
 * LineListener, because the constructor checks its own type. A read error ends the loop without
 * being reported.
 */
package ffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

class StreamReaderThread extends Thread {
    public interface LineListener {
        void onLine(String line);
    }

    private BufferedReader reader = null;
    private List<String> lines = null;
    private LineListener listener = null;

    public StreamReaderThread(String streamName, InputStream stream) {
        this.reader = new BufferedReader(new InputStreamReader(stream));
        if (this instanceof StreamReaderThread.LineListener) {
            this.listener = (StreamReaderThread.LineListener)this;
        }

    }

    @Override
    public void run() {
        try {
            String line;
            while((line = this.reader.readLine()) != null) {
                if (this.lines != null) {
                    this.lines.add(line);
                }

                if (this.listener != null) {
                    this.listener.onLine(line);
                }
            }
        } catch (IOException e) {
        }

        try {
            this.reader.close();
        } catch (IOException e) {
        }

    }
}
