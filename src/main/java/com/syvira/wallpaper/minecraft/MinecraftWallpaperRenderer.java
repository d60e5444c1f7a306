/*
 * Picks a drawable by time of day and draws a screen-sized slice of it that slides with the
 * home-screen scroll. render decodes a new bitmap only when the time slot's resource differs from
 * the one loaded. shouldRender asks for a frame when the slot moves on or the offsets have
 * changed.
 */
package com.syvira.wallpaper.minecraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.syvira.wallpaper.Renderer;

import java.util.Calendar;

public class MinecraftWallpaperRenderer extends Renderer {

    boolean changed = false;
    int lastRenderId = -1;
    Bitmap bitmap;
    int bitmapresid = -1;
    Paint mPaint;

    public MinecraftWallpaperRenderer(Context c) {
        super(c);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    public void render(Canvas c, int width, int height) {
        lastRenderId = getId(getTime());
        if(bitmapresid != lastRenderId || bitmap == null) {
            // The previous bitmap is recycled so its pixel memory is released before the next
            // decode.
            if (bitmap != null) bitmap.recycle();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false; // Prevents upscaling
            bitmap = BitmapFactory.decodeResource(context.getResources(), lastRenderId, options);
            bitmapresid = lastRenderId;
        }
        float bmpWidth = bitmap.getWidth();
        float bmpHeight = bitmap.getHeight();
        // Converts the screen width into bitmap units using the height ratio. For a 2000x1000
        // bitmap on a 540x1080 screen, ratio is about 0.926 and finalWidth is 500. With xOffset
        // 0.5, startX is 750, so source columns 750 to 1250 are drawn.
        float ratio = bmpHeight / height;
        float finalWidth = ratio * width;
        float startX = (bmpWidth - finalWidth) * xOffset;
        c.drawBitmap(bitmap, new Rect(
                ((int) startX),
                0,
                ((int) (startX + finalWidth)),
                ((int) bmpHeight)),
                new Rect(0, 0, width, height), mPaint);

    }

    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep){
        super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep);
        changed = true;
    }

    public boolean shouldRender(){
        return getId(getTime()) != lastRenderId || changed;
    }

    public int getTime(){
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, from 0 to 1439.
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    public int getId(int clock){
        // Thresholds are in minutes. For example, 08:30 is 510, which falls in the 500 to 519 band
        // and gives img3. Clock values from 440 to 479 match no branch and keep img1.
        int id = R.drawable.img1;
        if(clock < 120) id = R.drawable.img13;
        else if(clock < 300) id = R.drawable.img14;
        else if(clock < 420) id = R.drawable.img15;
        else if(clock < 440) id = R.drawable.img1;
        else if(clock >= 480) {
            if (clock < 500) id = R.drawable.img2;
            else if (clock < 520) id = R.drawable.img3;
            else if (clock < 540) id = R.drawable.img4;
            else if (clock < 560) id = R.drawable.img5;
            else if (clock < 900) id = R.drawable.img6;
            else if (clock < 1080) id = R.drawable.img7;
            else if (clock < 1140) id = R.drawable.img8;
            else if (clock < 1200) id = R.drawable.img9;
            else if (clock < 1260) id = R.drawable.img10;
            else if (clock < 1350) id = R.drawable.img11;
            else id = R.drawable.img12;
        }

        return id;
    }

    @Override
    public long getSleepTime() {
        return 60000;
    }
}
