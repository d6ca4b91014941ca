/*
 * Launches the Audio432815 activity under Robolectric and checks that its toolbar shows the
 * activity title string and that the recycler has one row per entry of the track-title array, in
 * the same order and with the same text.
 */
package com.evretec.smoke.detector.sounds;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTitleAndOneRowPerSound() {
        Host host = new Host();
        Audio432815 activity = Robolectric.buildActivity(Audio432815.class).setup().get();
        host.pump();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio432815_activity_title), toolbar.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio432815_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // getChildAt(i) reaches only rows the recycler has laid out as children, so this loop
            // holds only while every title row is attached at once.
            TextView row = list.getChildAt(i).findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
    }
}
