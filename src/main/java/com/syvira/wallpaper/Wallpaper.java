/*
 * Runs a live wallpaper whose engine passes all drawing to a MinecraftWallpaperRenderer. When the
 * surface is created, a background thread starts that polls shouldRender and sleeps for
 * getSleepTime between checks. Scroll callbacks pass the new offsets to the renderer and redraw at
 * once. Both paths draw through onSurfaceRedrawNeeded. The canDraw flag, which onDestroy clears,
 * ends the loop.
 */
package com.syvira.wallpaper;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.syvira.wallpaper.minecraft.MinecraftWallpaperRenderer;

public class Wallpaper extends WallpaperService {
    String TAG = "Wallpaper";
    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    private class WallpaperEngine extends Engine {

        int SCREEN_WIDTH;
        int SCREEN_HEIGHT;

        /**
         * Volatile because the drawing thread reads it while the service callbacks set it. It also
         * stops a second loop from starting.
         */
        volatile boolean canDraw = false;
        // Swap in a new Renderer to change
        // what the wallpaper displays
        MinecraftWallpaperRenderer renderer = new MinecraftWallpaperRenderer(getBaseContext());



        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            // Locking on the holder keeps the drawing thread and the offset callback from holding
            // the canvas at the same time.
            synchronized (holder) {
                // Get the current Canvas to draw on
                Canvas c = holder.lockCanvas();

                // If the canvas isn't null
                if (c != null) {
                    renderer.render(c, SCREEN_WIDTH, SCREEN_HEIGHT);
                    holder.unlockCanvasAndPost(c);
                }
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {

            // A recreated surface keeps the thread that is already drawing.
            if (canDraw) return;
            canDraw = true;

            new Thread(){
                public void run(){
                    while(canDraw) {
                        if(renderer.shouldRender()) onSurfaceRedrawNeeded(getSurfaceHolder());

                        // An interrupted sleep is only logged, so the loop keeps polling until
                        // canDraw turns false.
                        try {
                            Thread.sleep(renderer.getSleepTime());
                        } catch (Exception e){
                            Log.e(TAG, "Error redrawing", e);
                        }
                    }
                }
            }.start();
        }

        /**
         * Called when user scrolls across the home screen of the phone.
         * Changes wallpaper to match scroll location.
         */
        @SuppressLint("NewApi")
        @Override
        public void onOffsetsChanged(float xOffset,
                                     float yOffset,
                                     float xOffsetStep,
                                     float yOffsetStep,
                                     int xOffsetPixels,
                                     int yOffsetPixels) {

            renderer.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep);
            // Redraws on the callback's thread instead of waiting up to a full sleep for the loop
            // to notice the change.
            onSurfaceRedrawNeeded(getSurfaceHolder());
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder,
                                     int format,
                                     int width,
                                     int height) {

            // The renderer scales the bitmap to this size. Until this callback first runs, both
            // values are zero.
            SCREEN_WIDTH = width;
            SCREEN_HEIGHT = height;

        }

        @Override
        public void onDestroy() {
            canDraw = false;
        }
    }
}
