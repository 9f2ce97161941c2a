/*
 * No-op base callback; subclasses override only the runner events they need.
 */
package ffmpeg;

public class ProcessCallback {
    public void onOutput(String output) {
    }

    public void onStart(Process process) {
    }

    public void onEnd(int result) {
    }
}
