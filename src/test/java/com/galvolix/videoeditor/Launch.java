/*
 * Launches MainActivity as a test and prints the visible, non-empty texts of its view tree to
 * standard output, indented by depth; the media system property names the folder to index.
 */
package com.galvolix.videoeditor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvolix.videoeditor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app: {@code mvn -q test -Dtest=Launch -Dmedia=<folder of videos and songs>}. It sets the
 * host up, starts MainActivity as the launcher would and prints the texts on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Defaults to empty, so without -Dmedia setUp gets null and nothing is indexed.
        String media = System.getProperty("media", "");
        Host.setUp(media.isEmpty() ? null : new File(media));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped with its whole subtree, even children that are
        // visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only texts with at least one character print, with two more spaces of indent per level.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
