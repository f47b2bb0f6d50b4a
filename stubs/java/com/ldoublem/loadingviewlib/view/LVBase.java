// Stand-in base for the LoadingView library's indicators (com.ldoublem.loadingviewlib), which no
// registry serves: one animated indicator for every LV* style, a ring of dots with a bright dot
// running round it once per period while the view is shown.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public abstract class LVBase extends View {
    private static final int DOTS = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewColor = Color.GRAY;
    private int accentColor = Color.WHITE;
    private long periodMs = 1000;
    private boolean running;

    public LVBase(Context context) {
        super(context);
    }

    public void setViewColor(int color) {
        viewColor = color;
        invalidate();
    }

    /** The colour of the running dot (each style names it its own way). */
    protected void setAccentColor(int color) {
        accentColor = color;
        invalidate();
    }

    protected void setShadow(boolean shadow) {
        paint.setShadowLayer(shadow ? 4 : 0, 2, 2, Color.argb(0x60, 0, 0, 0));
        invalidate();
    }

    public void startAnim() {
        startAnim(1000);
    }

    public void startAnim(int durationMs) {
        periodMs = Math.max(1, durationMs);
        running = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f, dot = size / 12f, radius = size / 2f - dot * 1.5f;
        int head = running ? (int) (SystemClock.uptimeMillis() % periodMs * DOTS / periodMs) : 0;
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS - Math.PI / 2;
            paint.setColor(i == head ? accentColor : viewColor);
            paint.setAlpha(i == head ? 255 : 90 + 120 * ((i - head + DOTS) % DOTS) / DOTS);
            canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                    i == head ? dot * 1.4f : dot, paint);
        }
        if (running) {
            postInvalidateOnAnimation();
        }
    }
}
