// Stand-in for BadgeView (q.rorbin.badgeview): a number or text badge drawn over a target view.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    /** null hides the badge. */
    Badge setBadgeText(String text);

    Badge setBadgeTextColor(int color);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeTextSize(float size, boolean isSp);

    /** Distance of the badge from the edges given by its gravity. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDp);

    Badge setBadgeGravity(int gravity);

    Badge bindTarget(View targetView);

    void hide(boolean animate);
}
