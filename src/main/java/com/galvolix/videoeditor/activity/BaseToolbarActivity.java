/*
 * Gives activities a toolbar: setContentView finds R.id.toolbar in each layout, titles it with the
 * app name, removes its navigation inset and hands it to configureToolbar.
 */
package com.galvolix.videoeditor.activity;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.galvolix.videoeditor.R;

import base.BaseActivity;

public abstract class BaseToolbarActivity extends BaseActivity {

    Toolbar toolbar;
    private Menu optionsMenu;

    private void initToolbar() {
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setContentInsetStartWithNavigation(0);
        configureToolbar(toolbar);
    }

    public boolean createOptionsMenu(Menu menu) {
        return false;
    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);

        }
    }

    /**
     * Final so subclasses add menu items through createOptionsMenu, whose default false means no
     * menu is shown; the menu is stored either way.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean created = this.createOptionsMenu(menu);
        this.optionsMenu = menu;
        return created;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();
    }
}
