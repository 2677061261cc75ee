/*
 * Draws one dot per page inside a centered LinearLayout. setCount rebuilds the dot views.
 * setCount, setCurrentItem and setFillColor all end in update(), which repaints every dot with a
 * fresh oval.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row (or column) of dots, one per page; the current page's dot is filled with the fill color,
 * the others are drawn in the same color, faded.
 */
public class NoonPageIndicator extends LinearLayout {

    private int mCount;
    private int mCurrentItem;
    private int mFillColor = Color.WHITE;

    public NoonPageIndicator(Context context) {
        this(context, null);
    }

    public NoonPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setCount(int count) {
        // A negative count becomes zero, which leaves no dots.
        mCount = Math.max(count, 0);
        removeAllViews();
        // Dots are 8dp square, converted to pixels, with half that as a margin on each side; at
        // density 2.0 this gives 16px dots with 8px margins.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mCount; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, size / 2, size / 2, size / 2);
            addView(dot, lp);
        }
        update();
    }

    public void setCurrentItem(int item) {
        // There is no range check: an item outside 0..count-1 leaves every dot faded.
        mCurrentItem = item;
        update();
    }

    public void setFillColor(int color) {
        mFillColor = color;
        update();
    }

    private void update() {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == mCurrentItem ? mFillColor
                    : Color.argb(77, Color.red(mFillColor), Color.green(mFillColor), Color.blue(mFillColor)));
            getChildAt(i).setBackground(dot);
        }
    }
}
