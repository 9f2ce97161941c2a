/*
 * Base for the app's screens. Its only behaviour is making a given toolbar the support action bar,
 * which subclasses call from onCreate.
 */
package base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The activity every screen of the app extends.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Makes the toolbar this screen's action bar.
     */
    protected void configureToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
