/*
 * Builds pen strokes by hand from three points 100 apart on the x axis and checks Stroke.erase and
 * Stroke.splitStroke directly, without the activity. erase is expected to give the stroke point to
 * split at, or null on a miss, and splitStroke cuts there, keeping the earlier points and
 * returning a new stroke with the rest.
 */
package com.drarelix.xournal.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The eraser's hit test and the split that follows it. */
@RunWith(RobolectricTestRunner.class)
public class StrokeTest {
    /**
     * a, b and c lie on y 0 at x 0, 100 and 200, giving the segments a-b and b-c.
     */
    private final Point a = point(0, 0);
    private final Point b = point(100, 0);
    private final Point c = point(200, 0);

    private static Point point(float x, float y) {
        Point p = new Point();
        p.x = x;
        p.y = y;
        return p;
    }

    /**
     * widths holds either one width for the whole stroke or one per point; the split tests use
     * both.
     */
    private static Stroke stroke(Float[] widths, Point... points) {
        Stroke s = new Stroke();
        s.tool = Stroke.PEN_TOOL;
        s.setColor(Color.RED);
        s.widths = widths;
        s.coordinates = points;
        return s;
    }

    @Test
    public void eraseHitsNearAPointOrAcrossASegmentAndMissesBesideIt() {
        Stroke s = stroke(new Float[] {1f}, a, b, c);
        // (1,1) lies within the width 2 of a, so a is hit.
        assertSame(a, s.erase(1, 1, 0, 0, 2f));
        // This eraser crosses segment a-b between its ends, and the hit given is b, the end of the
        // crossed segment.
        assertSame(b, s.erase(50, -10, 0, 20, 2f));
        // The eraser stays at least 5 units above the stroke, so nothing is hit.
        assertNull(s.erase(50, 30, 0, 5, 2f));
    }

    @Test
    public void splitMovesThePointsFromTheHitOnWithTheirWidths() {
        Stroke s = stroke(new Float[] {1f, 2f, 3f}, a, b, c);
        // Split at b with three widths: the points before b and their widths stay, b onward and
        // theirs move to the new stroke, which keeps the colour.
        Stroke rest = s.splitStroke(b);
        assertArrayEquals(new Point[] {a}, s.coordinates);
        assertArrayEquals(new Float[] {1f}, s.widths);
        assertArrayEquals(new Point[] {b, c}, rest.coordinates);
        assertArrayEquals(new Float[] {2f, 3f}, rest.widths);
        assertEquals(Color.RED, rest.getColor());

        Stroke one = stroke(new Float[] {1f}, a, b, c);
        // With a single width both strokes share the same array, so changing one's width changes
        // the other's.
        assertSame(one.widths, one.splitStroke(c).widths);

        Stroke whole = stroke(new Float[] {1f}, a, b, c);
        // Splitting at the first point moves every point out and leaves this stroke empty.
        assertEquals(3, whole.splitStroke(a).coordinates.length);
        assertEquals(0, whole.coordinates.length);

        Stroke missed = stroke(new Float[] {1f}, a, b);
        // A point not in the stroke gives null and changes nothing.
        assertNull(missed.splitStroke(c));
        assertEquals(2, missed.coordinates.length);
    }
}
