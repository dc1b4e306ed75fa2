package com.welneria.internal.util;

/**
 * A part of an overall progress, given as start and end fractions of its parent range (or of the
 * whole when there is no parent). {@link #scale} maps progress within this part to the whole.
 * Example: the range 0.5 to 1 inside the range 0.2 to 0.4 covers 0.3 to 0.4 of the whole.
 */
public class ProgressRange {
    private final float start;
    private final float end;

    public ProgressRange(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public ProgressRange(float start, float end, ProgressRange parent) {
        this(parent.scale(start), parent.scale(end));
    }

    /**
     * @param fraction progress within this range, from 0 to 1
     * @return the matching progress of the whole, from 0 to 1
     */
    public float scale(float fraction) {
        return start + (end - start) * fraction;
    }
}
