/*
 * Stand-in for the Crittercism SDK's crittercism.android.RoundedDrawable (the SDK is not served):
 * a shape filled with its paint and outlined with a second paint (the screens' rounded spinner
 * and search field backgrounds).
 */
package crittercism.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class RoundedDrawable extends ShapeDrawable {
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedDrawable(Shape shape) {
        super(shape);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3);
        setPadding(12, 8, 12, 8);
    }

    /** The outline's paint; the screens reach it under both names. */
    public Paint getSecondaryPaint() {
        return outline;
    }

    public Paint getShaderPaint() {
        return outline;
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        shape.draw(canvas, paint);
        shape.draw(canvas, outline);
    }
}
