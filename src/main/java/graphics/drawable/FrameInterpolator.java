/*
 * Converts a 0 to 1 animation fraction into a frame-based position, using per-frame durations held
 * in public fields that must be filled before use.
 */
package graphics.drawable;

import android.animation.TimeInterpolator;

/**
 * Maps animation time to frame position so each frame is shown for its own duration.
 */
public final class FrameInterpolator implements TimeInterpolator {
    public int[] durations;
    public int frameCount;
    public int totalDuration;

    /**
     * Full frames elapsed count 1/frameCount each, plus the time into the current frame as a share
     * of the total. For example, frames of 100, 200, 300 ms at 0.25 (150 ms) give 1/3 + 50/600.
     */
    @Override
    public float getInterpolation(float input) {
        // Adding 0.5 before the int cast rounds to the nearest millisecond for non-negative input.
        int remaining = (int) (input * totalDuration + 0.5f);
        int i = 0;
        // durations must hold at least frameCount entries; input at or past the end consumes every
        // frame and yields exactly 1.
        while (i < frameCount && remaining >= durations[i]) {
            remaining -= durations[i];
            i++;
        }
        // totalDuration must be non-zero whenever a frame is left unfinished.
        return i / (float) frameCount + (i < frameCount ? remaining / (float) totalDuration : 0);
    }
}
