/*
 * Robolectric tests that act as the system toward the Wallpaper service and check what its engine
 * draws. Each test goes through bind, which sets the clock, creates the engine and sizes its
 * surface; then attach, which allows drawing and captures the surface's canvas; then
 * onSurfaceCreated. The tests read what was drawn from that canvas's shadow description, polling
 * because the drawing happens on a separate thread. After each test, destroy ends the engine and
 * stops any thread whose class is nested in Wallpaper.
 */
package com.syvira.wallpaper;

import static com.syvira.wallpaper.minecraft.MinecraftWallpaperRendererTest.setClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** Plays the system's part: binds the service, attaches its engine and gives it a 1080x1920 surface. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Created anew by bind in every test and destroyed by destroy after it.
     */
    private WallpaperService.Engine engine;
    /**
     * The surface's single canvas; its shadow description collects every draw made on the surface.
     */
    private Canvas canvas;

    /** Binds the service and sizes its engine's surface; the engine is not attached yet. */
    private SurfaceHolder bind(int minuteOfDay) {
        // The clock is set before the engine exists, so whatever the engine draws is chosen from
        // this minute.
        setClock(minuteOfDay);
        engine = Robolectric.setupService(Wallpaper.class).onCreateEngine();
        // These 1080x1920 sizes are the height=1920 and width=1080 that the expected descriptions
        // check for.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 1080, 1920);
        return engine.getSurfaceHolder();
    }

    /** Attaches the engine, after which its surface hands out its one canvas. */
    private Canvas attach(SurfaceHolder holder) {
        // Drawing stays off until this private flag is set, which the last test relies on to see
        // an empty canvas.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
        // Locking and posting once only obtains the canvas object, so later draws can be read from
        // its shadow.
        Canvas surfaceCanvas = holder.lockCanvas();
        holder.unlockCanvasAndPost(surfaceCanvas);
        return surfaceCanvas;
    }

    private void start(int minuteOfDay) {
        SurfaceHolder holder = bind(minuteOfDay);
        canvas = attach(holder);
        // Runs after attach, so the engine starts with drawing already allowed.
        engine.onSurfaceCreated(holder);
    }

    private String drawn() {
        // Taking the holder's monitor keeps this read in step with any drawing done under the same
        // lock.
        synchronized (engine.getSurfaceHolder()) {
            return Shadows.shadowOf(canvas).getDescription();
        }
    }

    private void awaitDrawn(String what) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds; on failure the assertion message
        // shows the whole description.
        for (int i = 0; i < 100 && !drawn().contains(what); i++) Thread.sleep(50);
        assertTrue(drawn(), drawn().contains(what));
    }

    private static List<Thread> drawingThreads() {
        // Keeps threads of nested or anonymous classes of Wallpaper, whose names start with
        // "Wallpaper$".
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith(Wallpaper.class.getName() + "$"))
                .collect(Collectors.toList());
    }

    /** Destroys the engine; the interrupt ends the thread's sleep instead of waiting out the minute. */
    @After
    public void destroy() throws InterruptedException {
        engine.onDestroy();
        for (Thread thread : drawingThreads()) {
            thread.interrupt();
            // Waits at most five seconds per thread so a stuck thread cannot hang the run.
            thread.join(5000);
        }
    }

    @Test
    public void androidFindsTheWallpaperWhichDrawsTheMinutesSceneFillingTheScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service must answer the wallpaper interface, and it must require
        // BIND_WALLPAPER.
        assertEquals(1, found.size());
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        assertEquals(Wallpaper.class.getName(), new WallpaperInfo(app, found.get(0)).getServiceName());

        start(700);
        // The source rect keeps the screen's aspect: 96 * 1080 / 1920 = 54 wide, taken from the
        // image's left edge.
        awaitDrawn("drawable/img6 at (0,0) with height=1920 and width=1080 taken from Rect(0, 0 - 54, 96)");
    }

    @Test
    public void theThreadRedrawsWhenTheSceneFallsDueAndEndsOnDestroy() throws Exception {
        start(700);
        awaitDrawn("drawable/img6");
        setClock(1000);
        // Interrupting cuts the thread's sleep short, so the scene for minute 1000 is drawn
        // without waiting for the next minute.
        drawingThreads().forEach(Thread::interrupt);
        awaitDrawn("drawable/img7");

        // Called directly so the test can check that no drawing thread is left; @After calls it
        // again afterwards.
        destroy();
        assertTrue(drawingThreads().isEmpty());
    }

    @Test
    public void aRecreatedSurfaceKeepsOneDrawingThread() {
        start(700);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // Recreating the surface must not leave a second thread running beside the first.
        assertEquals(1, drawingThreads().size());
    }

    @Test
    public void scrollingToTheLastHomeScreenRedrawsAtOnceAtTheScenesRightEdge() throws Exception {
        start(700);
        awaitDrawn("drawable/img6");
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -540, 0);
        // An x offset of 1 moves the 54-wide slice to the image's right edge: 200 - 54 = 146.
        assertTrue(drawn(), drawn().endsWith("taken from Rect(146, 0 - 200, 96)"));
    }

    @Test
    public void beforeTheSystemAttachesTheEngineNothingIsDrawn() {
        SurfaceHolder holder = bind(700);
        // An offset change before attaching must not draw, so the canvas description stays empty.
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -270, 0);
        assertEquals("", Shadows.shadowOf(attach(holder)).getDescription());
    }
}
