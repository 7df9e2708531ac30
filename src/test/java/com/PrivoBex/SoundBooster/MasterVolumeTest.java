/*
 * Turns the home master knob and checks the last KNOB write the Booster got, then feeds a volume
 * report back and checks the three knobs. Each write payload holds the idle and dynamic volume of
 * speakers 1 to 4 in order. The master scales only the speakers in speakerMask, always from their
 * stored volumes. Reset writes the stored volumes back and returns the master to 70.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Booster;

/** The home master volume knob, the booster's volume echo, the reset mark and the knob's touch reports. */
@RunWith(RobolectricTestRunner.class)
public class MasterVolumeTest {

    @Test
    public void masterKnobScalesTheSpeakersVolumesAndResetRestoresThem() {
        Booster booster = new Booster();
        // Mask 0x05 sets bits 0 and 2, which are speakers 1 and 3.
        booster.speakerMask = 0x05; // speakers 1 and 3; stored idle/dynamic volumes 80/60 on all four
        Host host = Host.launchPaired(booster);
        SeekArc master = knob(host, R.id.home_volume_knob_holder_master);
        SeekArc idle = knob(host, R.id.home_volume_knob_holder_idle);
        SeekArc dynamic = knob(host, R.id.home_volume_knob_holder_dynamic);
        assertEquals(70, master.getProgress(), 0);

        // Up by half the room above 70: speakers 1 and 3 go half-way to 100, 2 and 4 keep theirs.
        host.turn(master, 70, 85);
        // 85 is 15 above 70, half of the 30 left to 100: idle 80 + 20/2 = 90, dynamic 60 + 40/2 =
        // 80.
        assertArrayEquals(new byte[]{90, 80, 80, 60, 90, 80, 80, 60}, lastVolumes(booster));
        // Down by half the room below 70: half-way to 0.
        host.turn(master, 85, 35);
        // 35 is half of 70, so the stored 80/60 become 40/30; scaling starts from the stored
        // values, not from the 90/80 just sent.
        assertArrayEquals(new byte[]{40, 30, 80, 60, 40, 30, 80, 60}, lastVolumes(booster));

        // The booster's report of volumes changed in the car moves the knobs.
        booster.volumesChanged(new byte[]{20, 10, 0, 0, 40, 30, 0, 0});
        host.idle(1000);
        // The expected values match the mean over speakers 1 and 3: idle (20+40)/2 = 30, dynamic
        // (10+30)/2 = 20, master (30+20)/2 = 25.
        assertEquals(30, idle.getProgress(), 0);
        assertEquals(20, dynamic.getProgress(), 0);
        assertEquals(25, master.getProgress(), 0);

        host.tap(host.activity.findViewById(R.id.home_reset_button));
        assertArrayEquals(new byte[]{80, 60, 80, 60, 80, 60, 80, 60}, lastVolumes(booster));
        assertEquals(70, master.getProgress(), 0);

        // The knob tells its listener of the press, each value and the release; a press far from
        // the value moves nothing and tells no value.
        List<String> told = new ArrayList<>();
        master.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override public void onProgressChanged(SeekArc seekArc, float progress) { told.add("value " + (int) progress); }
            @Override public void onStartTrackingTouch(SeekArc seekArc) { told.add("press"); }
            @Override public void onStopTrackingTouch(SeekArc seekArc) { told.add("release"); }
        });
        host.turn(master, 70, 80);
        // A turn from 70 to 80 reports the halfway value 75 and the end value 80 between the press
        // and the release.
        assertEquals(List.of("press", "value 75", "value 80", "release"), told);
        told.clear();
        host.turn(master, 10, 12);
        // The press at 10 lies far from the value 80, so the knob stays at 80 and only the release
        // is reported.
        assertEquals(80, master.getProgress(), 0);
        assertEquals(List.of("release"), told);
    }

    /**
     * Returns the first SeekArc child of the holder, and fails with an AssertionError instead of
     * returning null when there is none.
     */
    static SeekArc knob(Host host, int holderId) {
        ViewGroup holder = host.activity.findViewById(holderId);
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof SeekArc) return (SeekArc) holder.getChildAt(i);
        }
        throw new AssertionError("no knob");
    }

    /**
     * Payload of the last KNOB write frame; throws when the booster got none.
     */
    private static byte[] lastVolumes(Booster booster) {
        List<Booster.Frame> frames = booster.frames(Booster.KNOB, Booster.WRITE);
        return frames.get(frames.size() - 1).payload;
    }
}
