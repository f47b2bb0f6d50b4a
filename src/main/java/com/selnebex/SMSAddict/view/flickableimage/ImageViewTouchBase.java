package com.selnebex.SMSAddict.view.flickableimage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that places its image by a base matrix (the display type) and lets a user matrix
 * zoom and pan on top of it. Scale 1 is the image as the display type places it; zoom runs from 1
 * to MAX_SCALE, and a pan never moves the image off the edge it covers.
 */
public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        // Image at its own size, centred.
        NONE,
        // Image scaled up or down to fit the view, centred.
        FIT_TO_SCREEN
    }

    protected static final float MIN_SCALE = 1f;
    protected static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final RectF rect = new RectF();
    private DisplayType displayType = DisplayType.NONE;
    private ValueAnimator zoomAnimator;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        if (type != displayType) {
            displayType = type;
            resetZoom();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets android:src before the fields of this class exist.
        if (suppMatrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateBaseMatrix();
            center();
            applyMatrix();
        }
    }

    /** The user zoom, 1 when the image shows as its display type places it. */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    protected void resetZoom() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        suppMatrix.reset();
        updateBaseMatrix();
        applyMatrix();
    }

    /** Zooms to scale (kept within MIN_SCALE and MAX_SCALE) about the point (centerX, centerY). */
    protected void zoomTo(float scale, float centerX, float centerY) {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        center();
        applyMatrix();
    }

    /** Zooms to scale in a short animation. */
    protected void zoomToAnimated(final float scale, final float centerX, final float centerY) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        zoomAnimator = ValueAnimator.ofFloat(getScale(), scale);
        zoomAnimator.setDuration(200);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomTo((float) animation.getAnimatedValue(), centerX, centerY);
            }
        });
        zoomAnimator.start();
    }

    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        center();
        applyMatrix();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float scale = 1f;
        if (displayType == DisplayType.FIT_TO_SCREEN) {
            scale = Math.min((float) viewWidth / width, (float) viewHeight / height);
        }
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);
    }

    /** Keeps the image over the view: centred along a side where it is smaller, else edge to edge. */
    private void center() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageViewMatrix().mapRect(rect);
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        suppMatrix.postTranslate(offset(rect.left, rect.right, viewWidth), offset(rect.top, rect.bottom, viewHeight));
    }

    private static float offset(float start, float end, int size) {
        float length = end - start;
        if (length < size) {
            return (size - length) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    private void applyMatrix() {
        setImageMatrix(getImageViewMatrix());
    }
}
