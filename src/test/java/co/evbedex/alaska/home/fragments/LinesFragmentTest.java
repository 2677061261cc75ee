/*
 * Opens the Den's line slider through the tune_scene button and checks which dimming levels reach
 * the cloud's line record as the slider moves. slider() sets the line field and stored() reads it,
 * so slider() must run first in each test. The second test checks that the first level of a drag
 * is sent at once, while later levels within a quarter second are held and only the last of them
 * is sent.
 */
package co.evbedex.alaska.home.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.LinkedHashSet;
import java.util.Set;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.HomeScreen;

public class LinesFragmentTest extends HomeScreen {

    /**
     * Guid of the room's first line; slider() must set it before stored() is called.
     */
    private String line;

    /** The room's lines shown on the home screen (the tune button), returning the line's slider. */
    private SeekBar slider() throws Exception {
        newHome();
        JsonObject room = room("Den", "Bright");
        line = guid(cloud.find(guid(room)).getAsJsonArray("lines").get(0).getAsJsonObject());
        Activity screen = openRoom(signIn(), "Den");
        screen.findViewById(R.id.tune_scene).performClick();
        // The slider belongs to a view shown only after tune_scene is tapped, so it may not exist
        // yet.
        assertTrue(waitFor(() -> screen.findViewById(R.id.line_level_slider) != null));
        return (SeekBar) screen.findViewById(R.id.line_level_slider);
    }

    private long stored() {
        // Reads the level the cloud stored, not the slider's own progress.
        return cloud.find(line).get("dimmingLevel").getAsLong();
    }

    @Test
    public void dimmingALineSendsItsLevel() throws Exception {
        SeekBar slider = slider();

        slider.setProgress(50);

        // slider [4, 96] maps onto levels [1, 100]: 50 → 50
        assertTrue(waitFor(() -> stored() == 50));
    }

    @Test
    public void aDragSendsTheFirstLevelAtOnceAndOnlyTheLastOneAfterTheQuarterSecond() throws Exception {
        SeekBar slider = slider();
        Set<Long> seen = new LinkedHashSet<>();

        slider.setProgress(20);      // → 18, sent at once
        // Polls at most 100 times, 50 ms apart, which is about five seconds, until the first level
        // arrives.
        for (int i = 0; i < 100 && stored() != 18; i++) {
            Thread.sleep(50);        // real time only: the app's clock stands still
        }
        assertEquals(18, stored());
        slider.setProgress(60);      // → 61, within the 250 ms: only pending
        slider.setProgress(96);      // → 100, replaces it
        // Waiting past the 250 ms in real time must not flush the pending level, so the cloud
        // still holds 18.
        Thread.sleep(300);
        assertEquals(18, stored());

        // Records each stored level seen while polling; 61 must never show up, which proves the
        // replaced pending level was dropped rather than sent late.
        assertTrue(waitFor(() -> {
            seen.add(stored());
            return stored() == 100;
        }));
        assertTrue(String.valueOf(seen), !seen.contains(61L));
    }
}
