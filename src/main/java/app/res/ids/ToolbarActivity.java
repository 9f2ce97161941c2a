/*
 * After each content view is set, finds the toolbar by ViewIds.doViewId, titles it from
 * StringIds.abstractStringId and hands it to configureToolbar.
 */
package app.res.ids;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

/**
 * A {@link BaseActivity} that sets up a toolbar once its content view is set.
 */
public class ToolbarActivity extends BaseActivity {

    Toolbar toolbar;
    private Menu menu;

    private void setupToolbar() {
        String title = getString(StringIds.abstractStringId);
        toolbar.setTitle(title);
        toolbar.setContentInsetStartWithNavigation(0);
        configureToolbar(toolbar);
    }

    /**
     * Subclasses add menu items here; the default false tells the framework not to show a menu.
     */
    public boolean prepareMenu(Menu menu) {
        return false;
    }

    public void setToolbarTitle(String string) {
        if (toolbar != null) {
            toolbar.setTitle(string);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean prepared = prepareMenu(menu);
        this.menu = menu;
        return prepared;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout must be inflated first, and it must contain the toolbar view, because
        // setupToolbar uses toolbar without a null check.
        super.setContentView(layoutResID);
        toolbar = findViewById(ViewIds.doViewId);
        setupToolbar();
    }
}
