// Stand-in for BadgeView (q.rorbin.badgeview): QBadgeView puts itself over the target view by wrapping
// the target in a container of the target's size, as the original library does, and draws the badge.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

public class QBadgeView extends View implements Badge {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mContainerRect = new Rect();
    private final Rect mBadgeRect = new Rect();
    private final float mPadding;
    private String mText;
    private int mGravity = Gravity.END | Gravity.TOP;
    private float mOffsetX, mOffsetY;

    public QBadgeView(Context context) {
        super(context);
        mPadding = px(5, TypedValue.COMPLEX_UNIT_DIP);
        mOffsetX = mOffsetY = px(1, TypedValue.COMPLEX_UNIT_DIP);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(px(11, TypedValue.COMPLEX_UNIT_SP));
        mBackgroundPaint.setColor(0xFFE84E40);
    }

    private float px(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    @Override
    public Badge setBadgeText(String text) {
        mText = text;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSp) {
        mTextPaint.setTextSize(isSp ? px(size, TypedValue.COMPLEX_UNIT_SP) : size);
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDp) {
        mOffsetX = isDp ? px(offsetX, TypedValue.COMPLEX_UNIT_DIP) : offsetX;
        mOffsetY = isDp ? px(offsetY, TypedValue.COMPLEX_UNIT_DIP) : offsetY;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        mGravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge bindTarget(View targetView) {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        ViewGroup parent = (ViewGroup) targetView.getParent();
        if (parent instanceof BadgeContainer) {
            parent.addView(this);
        } else if (parent != null) {
            int index = parent.indexOfChild(targetView);
            ViewGroup.LayoutParams params = targetView.getLayoutParams();
            parent.removeView(targetView);
            BadgeContainer container = new BadgeContainer(getContext());
            // Siblings of these layouts are placed relative to the target's id.
            if (parent instanceof RelativeLayout || parent instanceof ConstraintLayout)
                container.setId(targetView.getId());
            parent.addView(container, index, params);
            container.addView(targetView);
            container.addView(this);
        }
        return this;
    }

    @Override
    public void hide(boolean animate) {
        // The animate flag is ignored in this stub, so the badge always disappears at once by
        // clearing its text, unlike BadgeView, which plays a hiding animation when animate is
        // true.
        setBadgeText(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mText == null) return;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float height = fm.descent - fm.ascent + mPadding;
        // One character gives a circle, longer text a pill.
        float width = mText.length() <= 1 ? height : mTextPaint.measureText(mText) + height;
        mContainerRect.set(0, 0, getWidth(), getHeight());
        Gravity.apply(mGravity, (int) width, (int) height, mContainerRect, (int) mOffsetX, (int) mOffsetY, mBadgeRect, getLayoutDirection());
        canvas.drawRoundRect(new RectF(mBadgeRect), height / 2, height / 2, mBackgroundPaint);
        canvas.drawText(mText, mBadgeRect.exactCenterX(), mBadgeRect.exactCenterY() - (fm.ascent + fm.descent) / 2, mTextPaint);
    }

    /** Takes the place of the target in its parent; the target and the badge both get the target's size. */
    private static class BadgeContainer extends FrameLayout {
        BadgeContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View target = null;
            for (int i = 0; i < getChildCount(); i++)
                if (!(getChildAt(i) instanceof Badge)) target = getChildAt(i);
            if (target == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            target.measure(widthMeasureSpec, heightMeasureSpec);
            int w = target.getMeasuredWidth(), h = target.getMeasuredHeight();
            for (int i = 0; i < getChildCount(); i++)
                if (getChildAt(i) instanceof Badge)
                    getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }
    }
}
