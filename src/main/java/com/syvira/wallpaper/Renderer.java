/*
 * Base class for the wallpaper drawers. Subclasses draw frames and say when and how often to
 * redraw, and this class stores the launcher's latest scroll offsets for render to read.
 */
package com.syvira.wallpaper;

import android.content.Context;
import android.graphics.Canvas;

public abstract class Renderer {
    protected Context context;
    // X + Y offset relative to the home screen of the Android phone
    public float xOffset = 0f;
    public float yOffset = 0f;

    public float xOffsetStep = 0f;
    public float yOffsetStep = 0f;

    public Renderer(Context context){
        this.context = context;
    }

    public abstract void render(Canvas c, int width, int height);
    public abstract long getSleepTime();
    /**
     * This only stores the values. Subclasses that override it call super first so the fields stay
     * current.
     */
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep){
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.xOffsetStep = xOffsetStep;
        this.yOffsetStep = yOffsetStep;
    }
    public abstract boolean shouldRender();
}
