/*
 * Launches the player activity under Robolectric with a launcher-style intent, then prints its
 * title and each list row's text once the list has rows.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player screen Audioplayer_1622153162_118badeda6 as the launcher does, under
 * Robolectric, and prints the tracks its list shows. Run by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {

    @Test
    public void start() {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audioplayer_1622153162_118badeda6.class.getName());
        // setup() moves the activity through create, start and resume, so its views exist before
        // findViewById.
        Audioplayer_1622153162_118badeda6 screen = Robolectric.buildActivity(
                Audioplayer_1622153162_118badeda6.class, launcher).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // Hands host a check for at least one list child before rows are read.
        host.await(() -> list.getChildCount() > 0);
        System.out.println(screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's root view must be a TextView, or the cast throws ClassCastException.
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
