package app.widget.seek;

/**
 * ProgressListener<br/>
 * <p>A listener for progress.</p>
 */
public interface ProgressListener {

    /**
     * Single abstract method, so a lambda can implement it.
     */
    void onProgress(int progress, int total, float fraction);
}
