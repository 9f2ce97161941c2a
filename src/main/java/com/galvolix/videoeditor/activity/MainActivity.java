package com.galvolix.videoeditor.activity;

import android.os.Bundle;

import com.galvolix.videoeditor.R;

/**
 * The launcher: a toolbar and one button a tool, each opening the media picker for that tool.
 */
public class MainActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
