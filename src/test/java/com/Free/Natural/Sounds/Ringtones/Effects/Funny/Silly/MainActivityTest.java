/*
 * Robolectric tests of the app's main screen. They check that starting MainActivity lays its
 * content out with the column grid and starts the expected cache, playlist and loader services,
 * that the grid's span count reacts to width only on large screens, and that the checkbox
 * preference lets its title wrap.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStarts() throws Exception {
        Host.start();
        // Builds the cache service directly and registers its binder, so the activity's
        // bindService connects to this instance without the framework starting one.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Host.app(), AudioCacheService.class), service.onBind(null));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(((RecyclerView) content.getChildAt(0)).getLayoutManager() instanceof ColumnGridLayoutManager);
        List<String> started = new ArrayList<>();
        // Drains every startService intent and keeps it as a URI string, because Intent has no
        // value equality; toUri(0) encodes the action, component and extras.
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            started.add(intent.toUri(0));
        }
        // Each of the three expected start requests must be present; their order is not checked.
        assertTrue(started.contains(new Intent(AudioCacheService.ACTION_START, null, activity, AudioCacheService.class).toUri(0)));
        assertTrue(started.contains(PlaylistManager.createLoadIntent(activity, MainActivity.PLAYLIST_FILENAME).toUri(0)));
        assertTrue(started.contains(new Intent(activity, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, MainActivity.CACHE_FILENAME).toUri(0)));
    }

    /**
     * Lays out a grid that is the given number of display widths wide, starting from a requested
     * span count of 3, and returns the span count after layout.
     */
    private static int spanCountAtScreenWidths(int screens) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // For example, on a 320 px wide display, 2 screens gives a 640 px wide grid.
        frame.addView(grid, new FrameLayout.LayoutParams(
                screens * activity.getResources().getDisplayMetrics().widthPixels, 100));
        activity.setContentView(frame);
        // Idling lets the pending layout pass run, so the layout manager sees its width.
        Host.idle();
        return layoutManager.getSpanCount();
    }

    @Test
    public void gridKeepsItsSpanCountOnNormalScreen() {
        // On a normal-size screen the requested 3 columns stay even at twice the display width.
        assertEquals(3, spanCountAtScreenWidths(2));
    }

    @Test
    @Config(qualifiers = "large")
    public void gridFitsItsColumnsToLargeScreen() {
        assertEquals(3, spanCountAtScreenWidths(1));
        // On a large screen the span count scales with width: one display width keeps 3 columns
        // and two widths give 6.
        assertEquals(6, spanCountAtScreenWidths(2));
    }

    @Test
    public void checkboxTitleRunsOntoSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(Host.app());
        preference.setTitle("A title long enough to need a second line");
        LinearLayout layout = new LinearLayout(Host.app());
        TextView title = new TextView(Host.app());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        layout.addView(title);
        // Binding must lift the single-line limit, which leaves getMaxLines at Integer.MAX_VALUE.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        LinearLayout untitled = new LinearLayout(Host.app());
        // A holder with no title view must bind without failing and without adding views.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(untitled));
        assertEquals(0, untitled.getChildCount());
    }
}
