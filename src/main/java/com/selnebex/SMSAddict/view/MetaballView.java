package com.selnebex.SMSAddict.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.selnebex.SMSAddict.R;

/**
 * Loading indicator: a ball that travels back and forth along a row of dots and melts into each
 * dot it passes, like drops of liquid. It starts itself when it is attached to a window and stops
 * when it is detached, so it needs no start call.
 */
public class MetaballView extends View {

    private static final int DOTS = 4;
    private static final long DURATION = 2400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float radius;
    private final float spacing;
    private float progress = 0;
    private ValueAnimator animator;

    public MetaballView(Context context) {
        this(context, null);
    }

    public MetaballView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 6 * density;
        spacing = 30 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.primary_dark));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (spacing * (DOTS - 1) + radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private void startAnimation() {
        stopAnimation();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float startX = getPaddingLeft() + radius * 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float ballX = startX + progress * spacing * (DOTS - 1);
        float ballRadius = radius * 1.3f;

        canvas.drawCircle(ballX, cy, ballRadius, paint);
        for (int i = 0; i < DOTS; i++) {
            float dotX = startX + i * spacing;
            canvas.drawCircle(dotX, cy, radius, paint);
            drawBridge(canvas, dotX, ballX, cy, radius, ballRadius);
        }
    }

    /**
     * Joins the dot at x1 and the ball at x2 (both on the line y = cy) with a waist that thins out
     * as they move apart and vanishes at the spacing of two dots.
     */
    private void drawBridge(Canvas canvas, float x1, float x2, float cy, float r1, float r2) {
        float distance = Math.abs(x2 - x1);
        float maxDistance = spacing * 0.9f;
        if (distance <= Math.abs(r1 - r2) || distance >= maxDistance) {
            return;
        }
        float direction = Math.signum(x2 - x1);
        // The waist narrows from nearly the small radius down to nothing.
        float waist = r1 * (1 - distance / maxDistance);
        float midX = (x1 + x2) / 2f;
        // Start and end on the upper and lower parts of each circle, facing each other.
        double angle = Math.PI / 4;
        float ax = x1 + direction * (float) (r1 * Math.cos(angle));
        float ay = (float) (r1 * Math.sin(angle));
        float bx = x2 - direction * (float) (r2 * Math.cos(angle));
        float by = (float) (r2 * Math.sin(angle));

        path.reset();
        path.moveTo(ax, cy - ay);
        path.quadTo(midX, cy - waist, bx, cy - by);
        path.lineTo(bx, cy + by);
        path.quadTo(midX, cy + waist, ax, cy + ay);
        path.close();
        canvas.drawPath(path, paint);
    }
}
