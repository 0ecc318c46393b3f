/*
 * Robolectric checks of app-wide setup. One checks that Glide, when built from the application,
 * ends up with the ARGB_8888 decode format. The other checks that CustomCheckboxPreference's title
 * may take more than one line once it is bound.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {

    @Test
    public void glideFindsGlideConfigurationThroughTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field of Glide that is read by reflection, so this test
        // depends on that field name.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void customCheckboxPreferenceLetsItsTitleWrap() {
        // AppTheme is applied so the preference views inflate with the app's theme attributes.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        // Binding position 0 runs the preference's own view binding before the title's line limit
        // is read.
        adapter.onBindViewHolder(holder, 0);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }
}
