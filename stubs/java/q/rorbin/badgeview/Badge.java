// Stand-in for the BadgeView library's badge interface (q.rorbin.badgeview.Badge), which no
// registry serves.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge bindTarget(View target);

    Badge setBadgeNumber(int badgeNumber);

    Badge setBadgeText(String badgeText);

    Badge setBadgeGravity(int gravity);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setShowShadow(boolean showShadow);

    void hide(boolean animate);
}
