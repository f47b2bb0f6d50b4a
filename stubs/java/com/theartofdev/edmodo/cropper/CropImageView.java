// Stand-in for the Android Image Cropper library's view (com.theartofdev.edmodo.cropper.CropImageView):
// shows the picture with its crop area framed (a centred square when the aspect ratio is fixed,
// else the whole picture), with rule-of-thirds lines when guidelines are ON.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Shows the bitmap fit-centred and frames the crop rectangle, mapped from bitmap pixels to view
 * coordinates by the image matrix and padding, with thirds lines when guidelines are ON. The area
 * is fixed: the whole bitmap, or its centred largest square (400×300 gives 50,0–350,300). The
 * library instead lets the user drag and resize it and also has ON_TOUCH.
 */
public class CropImageView extends ImageView {
    public enum Guidelines {
        OFF, ON
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Guidelines guidelines = Guidelines.OFF;
    private boolean fixAspectRatio;
    private Bitmap bitmap;

    CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    void setup(Bitmap bitmap, Guidelines guidelines, boolean fixAspectRatio) {
        this.bitmap = bitmap;
        this.guidelines = guidelines;
        this.fixAspectRatio = fixAspectRatio;
        setImageBitmap(bitmap);
    }

    /** The crop area in the picture's pixels. */
    Rect getCropRect() {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (!fixAspectRatio) {
            return new Rect(0, 0, w, h);
        }
        int side = Math.min(w, h);
        return new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
    }

    Bitmap getCroppedImage() {
        Rect crop = getCropRect();
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF frame = new RectF(getCropRect());
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frame, framePaint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3, y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, framePaint);
                canvas.drawLine(frame.left, y, frame.right, y, framePaint);
            }
        }
    }
}
