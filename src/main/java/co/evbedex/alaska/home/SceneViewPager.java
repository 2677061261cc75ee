/*
 * Scene pager that rotates itself by 90 degrees and creates its own SceneAdapter in
 * onFinishInflate, so it must be inflated from a layout before setScenes, setSpace or
 * setToggleLightEnabled are called; only setPulseHolder checks for a missing adapter. Touches are
 * refused while the pager has no pages or swiping is disabled.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.utils.Tag;

import java.util.List;

public class SceneViewPager extends ViewPager {
    private static final String TAG = Tag.make(SceneViewPager.class);
    private SceneAdapter mAdapter;
    private boolean mSwipeDisabled = false;

    public SceneViewPager(Context context) {
        super(context);
    }

    public SceneViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeDisabled(boolean val) { mSwipeDisabled = val; }

    public void setToggleLightEnabled(boolean val) {
        mAdapter.setToggleLightEnabled(val);
    }

    public void setPulseHolder(PulseRing holder) {
        if(mAdapter != null) {
            mAdapter.setPulseHolder(holder);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // At item 0 with no child views there are no pages, so the event is left to other views.
        if(getCurrentItem() == 0 && getChildCount() == 0) {
            return false;
        }

        // Disabled swiping drops the gesture before ViewPager can start dragging.
        if (mSwipeDisabled) return false;

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(getCurrentItem() == 0 && getChildCount() == 0) {
            return false;
        }

        if (mSwipeDisabled) return false;

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setRotation(90);
        mAdapter = new SceneAdapter(getContext());
        setAdapter(mAdapter);
    }

    public void setScenes(List<NoonScene> scenes, boolean isLightOn, boolean modified) {
        // scenes must be non-null, since its size is logged before it is passed on.
        Log.d(TAG, "set scenes: " + scenes.size() + " lights on: " + isLightOn);
        mAdapter.setScenes(scenes, isLightOn, modified);
    }

    public void setSpace(NoonSpace space) {
        mAdapter.setSpace(space);
    }
}
