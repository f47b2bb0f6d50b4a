// Stand-in for the BadgeView library's QBadgeView (q.rorbin.badgeview.QBadgeView): draws a red
// round badge with a number or a short text over a corner of its target view (in the target's
// overlay) until hidden.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public class QBadgeView extends View implements Badge {
    /** One badge a target: binding a new badge to a target takes the old one off. */
    private static final Map<View, QBadgeView> badgeOfTarget = new WeakHashMap<>();

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private View target;
    private String text;
    private int gravity = Gravity.END | Gravity.TOP;
    private float offsetX, offsetY;

    private final Drawable badgeDrawable = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            drawBadge(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    public QBadgeView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        backgroundPaint.setColor(Color.rgb(0xE8, 0x3E, 0x3E));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
    }

    @Override
    public Badge bindTarget(View target) {
        if (this.target != null) {
            this.target.getOverlay().remove(badgeDrawable);
        }
        this.target = target;
        QBadgeView old = badgeOfTarget.put(target, this);
        if (old != null && old != this) {
            target.getOverlay().remove(old.badgeDrawable);
        }
        target.getOverlay().add(badgeDrawable);
        target.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateBounds());
        updateBounds();
        return this;
    }

    /**
     * A negative number hides the badge here, unlike the BadgeView library, which shows a plain
     * dot for a number below zero; zero hides it in both.
     */
    @Override
    public Badge setBadgeNumber(int badgeNumber) {
        return setBadgeText(badgeNumber > 0 ? (badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber)) : null);
    }

    @Override
    public Badge setBadgeText(String badgeText) {
        text = badgeText;
        refresh();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        refresh();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? offsetX * density : offsetX;
        this.offsetY = isDpValue ? offsetY * density : offsetY;
        refresh();
        return this;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        backgroundPaint.setShadowLayer(showShadow ? 2 * density : 0, 0, density, Color.argb(0x60, 0, 0, 0));
        refresh();
        return this;
    }

    /**
     * The animate flag is ignored and the badge just vanishes, unlike the library, where
     * hide(true) plays an explode animation first.
     */
    @Override
    public void hide(boolean animate) {
        setBadgeText(null);
    }

    private void refresh() {
        if (target != null) {
            target.invalidate();
        }
    }

    private void updateBounds() {
        badgeDrawable.setBounds(0, 0, target.getWidth(), target.getHeight());
        target.invalidate();
    }

    private void drawBadge(Canvas canvas) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int width = badgeDrawable.getBounds().width(), height = badgeDrawable.getBounds().height();
        float radius = 9 * density;
        float halfWidth = Math.max(radius, textPaint.measureText(text) / 2 + 5 * density);
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        float cx = horizontal == Gravity.LEFT ? halfWidth + offsetX
                : horizontal == Gravity.CENTER_HORIZONTAL ? width / 2f : width - halfWidth - offsetX;
        float cy = vertical == Gravity.BOTTOM ? height - radius - offsetY
                : vertical == Gravity.CENTER_VERTICAL ? height / 2f : radius + offsetY;
        canvas.drawRoundRect(cx - halfWidth, cy - radius, cx + halfWidth, cy + radius, radius, radius, backgroundPaint);
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
