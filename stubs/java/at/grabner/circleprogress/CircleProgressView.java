// Stand-in for the CircleProgressView library (at.grabner.circleprogress.CircleProgressView),
// which no registry serves: draws its value as an arc on a ring with the value as text, or a
// turning arc while it spins (until a value is set).
package at.grabner.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.selnebex.SMSAddict.R;

public class CircleProgressView extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float value;
    private float maxValue = 100f;
    private String unit = "%";
    private boolean showUnit;
    private float textSize;
    private volatile boolean spinning;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int barColor = Color.rgb(0x3F, 0x51, 0xB5), rimColor = Color.argb(0x40, 0, 0, 0), textColor = Color.BLACK;
        float barWidth = 4 * density, rimWidth = 4 * density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
            barColor = a.getColor(R.styleable.CircleProgressView_cpv_barColor, barColor);
            rimColor = a.getColor(R.styleable.CircleProgressView_cpv_rimColor, rimColor);
            textColor = a.getColor(R.styleable.CircleProgressView_cpv_textColor, textColor);
            barWidth = a.getDimension(R.styleable.CircleProgressView_cpv_barWidth, barWidth);
            rimWidth = a.getDimension(R.styleable.CircleProgressView_cpv_rimWidth, rimWidth);
            textSize = a.getDimension(R.styleable.CircleProgressView_cpv_textSize, 0);
            showUnit = a.getBoolean(R.styleable.CircleProgressView_cpv_showUnit, false);
            if (a.hasValue(R.styleable.CircleProgressView_cpv_unit)) {
                unit = a.getString(R.styleable.CircleProgressView_cpv_unit);
            }
            maxValue = a.getFloat(R.styleable.CircleProgressView_cpv_maxValue, maxValue);
            value = a.getFloat(R.styleable.CircleProgressView_cpv_value, 0);
            a.recycle();
        }
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);
        rimPaint.setColor(rimColor);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(barColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
    }

    /** Shows value (of 100 by default) and ends spinning. May be called from any thread. */
    public void setValue(float value) {
        this.value = Math.max(0, Math.min(value, maxValue));
        spinning = false;
        postInvalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setShowUnit(boolean showUnit) {
        this.showUnit = showUnit;
        invalidate();
    }

    /** Turns an arc round the ring until setValue is called. */
    public void spin() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(rimPaint.getStrokeWidth(), barPaint.getStrokeWidth());
        float left = getPaddingLeft(), top = getPaddingTop();
        float size = Math.min(getWidth() - left - getPaddingRight(), getHeight() - top - getPaddingBottom());
        if (size <= stroke) {
            return;
        }
        oval.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);
        canvas.drawArc(oval, 0, 360, false, rimPaint);
        if (spinning) {
            float start = (SystemClock.uptimeMillis() % 1000) * 0.36f;
            canvas.drawArc(oval, start, 90, false, barPaint);
            postInvalidateOnAnimation();
            return;
        }
        canvas.drawArc(oval, -90, 360 * value / maxValue, false, barPaint);
        textPaint.setTextSize(textSize > 0 ? textSize : size / 4);
        String text = Math.round(value) + (showUnit ? unit : "");
        canvas.drawText(text, oval.centerX(), oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
