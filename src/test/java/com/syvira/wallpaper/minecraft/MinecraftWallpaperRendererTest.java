/*
 * Unit tests for MinecraftWallpaperRenderer: which scene each minute of the day gets, how the time
 * is read, when a redraw is due and when a scene is decoded again. The clock is controlled by
 * replacing the default time zone; setClock is public so the service tests can use it too. Each
 * test gets a new renderer built on the Robolectric application.
 */
package com.syvira.wallpaper.minecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MinecraftWallpaperRendererTest {
    private final MinecraftWallpaperRenderer renderer =
            new MinecraftWallpaperRenderer(RuntimeEnvironment.getApplication());

    /** The time zone offset at which the local clock reads the given minute of the day. */
    private static int offsetFor(int minuteOfDay) {
        // Current UTC minute of the day minus the target, converted to milliseconds; e.g. UTC
        // 12:00 is minute 720, so a target of 700 gives -20 minutes, -1,200,000 ms.
        return (int) (minuteOfDay - System.currentTimeMillis() / 60000 % 1440) * 60000;
    }

    /** Moves the default time zone so that the local clock reads the given minute of the day. */
    public static void setClock(int minuteOfDay) {
        TimeZone.setDefault(new SimpleTimeZone(offsetFor(minuteOfDay), "test"));
    }

    @Test
    public void getIdPicksTheSceneForEachStretchOfTheDay() {
        // Each row is {minute, expected drawable} at the edge of a stretch, e.g. 119 still gives
        // img13 while 120 already gives img14.
        int[][] edges = {
                {0, R.drawable.img13}, {119, R.drawable.img13}, {120, R.drawable.img14},
                {300, R.drawable.img15}, {420, R.drawable.img1}, {440, R.drawable.img1},
                {479, R.drawable.img1}, {480, R.drawable.img2}, {500, R.drawable.img3},
                {520, R.drawable.img4}, {540, R.drawable.img5}, {560, R.drawable.img6},
                {900, R.drawable.img7}, {1080, R.drawable.img8}, {1140, R.drawable.img9},
                {1200, R.drawable.img10}, {1260, R.drawable.img11}, {1350, R.drawable.img12},
                {1439, R.drawable.img12}};
        for (int[] edge : edges) assertEquals("minute " + edge[0], edge[1], renderer.getId(edge[0]));
    }

    @Test
    public void getTimeTakesHourAndMinuteFromOneReadingAtTheTurnOfTheHour() {
        AtomicInteger readings = new AtomicInteger();
        // Each reading of this clock comes a minute later: 10:59, then 11:00.
        TimeZone.setDefault(new SimpleTimeZone(offsetFor(659), "test") {
            @Override
            public int getOffset(long date) {
                // Every call adds one more minute, so the first reading is 10:59 and the second
                // 11:00; hour and minute taken from separate readings could mix to 600 instead of
                // 659.
                return super.getOffset(date) + readings.getAndIncrement() * 60000;
            }
        });
        assertEquals(659, renderer.getTime());
    }

    @Test
    public void shouldRenderOnceTheSceneFallsDueOrTheOffsetsChange() {
        setClock(700);
        renderer.render(new Canvas(), 1080, 1920);
        // Right after a render, with the minute unchanged, no redraw is due.
        assertFalse(renderer.shouldRender());
        setClock(1000);
        // Minute 1000 falls in img7's stretch, not img6's, so the scene is due again.
        assertTrue(renderer.shouldRender());
        renderer.render(new Canvas(), 1080, 1920);
        assertFalse(renderer.shouldRender());
        renderer.onOffsetsChanged(0.5f, 0f, 0f, 0f);
        // A new offset calls for a redraw even though the scene is unchanged.
        assertTrue(renderer.shouldRender());
    }

    @Test
    public void renderDecodesOnlyWhenTheSceneChanges() {
        setClock(700);
        renderer.render(new Canvas(), 1080, 1920);
        Bitmap first = renderer.bitmap;
        renderer.render(new Canvas(), 1080, 1920);
        // The same scene keeps the same Bitmap object, which shows no new decode took place.
        assertSame(first, renderer.bitmap);
        setClock(1000);
        renderer.render(new Canvas(), 1080, 1920);
        assertNotSame(first, renderer.bitmap);
        // A scene change swaps in a new bitmap and recycles the old one.
        assertTrue(first.isRecycled());
    }
}
