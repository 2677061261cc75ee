/*
 * Supplies one pager page per NoonScene, inflating scene_grid_item when the home-view flag is set
 * and scene_item otherwise, and rotating each page by -90 degrees to undo the +90 rotation
 * SceneViewPager applies to itself. Each thumbnail gets a state-list icon whose selected state
 * follows the lights-on flag. Taps go to the SceneListener with the space, the scene and the
 * lights-on and modified flags as they stand at tap time. Because getItemPosition always answers
 * POSITION_NONE, every notifyDataSetChanged from setScenes destroys and rebuilds all pages, and
 * that rebuild is when the toggle, home-view and lights-on flags reach the views.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;

import co.evbedex.alaska.R;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.utils.SceneIcon;
import co.evbedex.alaska.utils.Tag;

import java.util.List;

public class SceneAdapter extends PagerAdapter {
    private static final String TAG = Tag.make(SceneAdapter.class);
    /**
     * Backing list for the pages, held by reference rather than copied; null counts as zero pages.
     */
    private List<NoonScene> mScenes;
    /**
     * Thumbnails pick this up only when a page is built, while click handlers read it at the
     * moment of the tap.
     */
    private boolean mLightOn;
    private boolean mModified;
    private Context mContext;
    /**
     * Receives page taps; while it is null, taps do nothing.
     */
    private SceneListener mListener;
    private NoonSpace mSpace;
    /**
     * Optional; setScenes with flags pushes the lights-on state to it when one is set.
     */
    private PulseRing mPulseHolder;
    private boolean isHomeView = false;

    /**
     * Read only in instantiateItem, so a change takes effect after the next rebuild of the pages.
     */
    private boolean mToggleLightEnabled = true;

    public SceneAdapter(Context context) {
        mContext = context;
        mToggleLightEnabled = true;
    }

    public void setSpace(NoonSpace space) {
        mSpace = space;
    }

    public SceneListener getListener() {
        return mListener;
    }

    public void setListener(SceneListener listener) {
        mListener = listener;
    }

    /**
     * Stores the flag without refreshing pages or the pulse ring: existing thumbnails keep their
     * selected state until the next rebuild, though taps pass the new value at once.
     */
    public void setLightOn(boolean lightOn) {
        mLightOn = lightOn;
    }

    public boolean getLightOn() {
        return mLightOn;
    }

    private void setPulseEnabled(boolean enabled) {
        if(mPulseHolder != null) {
            mPulseHolder.setLightsOn(enabled, true);
        }
    }

    public void setToggleLightEnabled(boolean toggleLightEnabled) {
        mToggleLightEnabled = toggleLightEnabled;
    }

    public List<NoonScene> getScenes() {
        return mScenes;
    }

    public void setScenes(List<NoonScene> scenes) {
        mScenes = scenes;
        notifyDataSetChanged();
    }

    /**
     * All three values are set before notifying, so the rebuilt pages and the pulse ring see the
     * same lights-on state.
     */
    public void setScenes(List<NoonScene> scenes, boolean lightOn, boolean modified) {
        mLightOn = lightOn;
        mScenes = scenes;
        mModified = modified;
        setPulseEnabled(mLightOn);
        notifyDataSetChanged();
    }

    public void setPulseHolder(PulseRing pulseHolder) {
        mPulseHolder = pulseHolder;
    }

    public void setModified(boolean modified) {
        mModified = modified;
    }

    public void setHomeView(boolean isHome){
        isHomeView = isHome;
    }

    @Override
    public int getCount() {
        return mScenes != null ? mScenes.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page objects returned by instantiateItem are the page views themselves.
        View view = (View) object;
        container.removeView(view);
        // Clears the background drawables' callbacks so they no longer point back at the removed
        // view; only the page and its direct children are handled, not deeper descendants.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (object instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) object;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i).getBackground() != null) {
                    parent.getChildAt(i).getBackground().setCallback(null);
                }
            }
            parent.removeAllViews();
        }
    }

    private int findSceneIndex(String guid) {
        if (mScenes != null) {
            int i = 0;
            if (mScenes.size() > 0) {
                for (NoonScene scene : mScenes) {
                    if (scene.getGuid().equals(guid)) {
                        return i;
                    }
                    i++;
                }
            }
        }
        return PagerAdapter.POSITION_NONE;
    }

    public void setThumbnail(AppCompatImageView thumbnail, String type) {
        // Selected and unselected icons for the scene type come from SceneIcon, with true asking
        // for the selected variant.
        StateListDrawable drawable = new StateListDrawable();
        Resources resources = mContext.getResources();
        int animTime = resources.getInteger(android.R.integer.config_shortAnimTime);
        // The exit fade makes a change of selection cross-fade over the system short animation
        // time.
        drawable.setExitFadeDuration(animTime);
        Drawable selectedDrawable = resources.getDrawable(SceneIcon.getResId(type, true));
        Drawable normalDrawable = resources.getDrawable(SceneIcon.getResId(type, false));
        // StateListDrawable uses the first entry that matches, so after setSelected(true) the
        // selected icon shows, and otherwise the -state_selected entry matches.
        drawable.addState(new int[]{android.R.attr.state_selected},
                selectedDrawable);
        drawable.addState(new int[]{-android.R.attr.state_selected},
                normalDrawable);
        thumbnail.setImageDrawable(drawable);
        thumbnail.setSelected(mLightOn);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (isHomeView) {
            view = LayoutInflater.from(mContext).inflate(R.layout.scene_grid_item, container, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.scene_item, container, false);
        }
        AppCompatImageView thumbnail = view.findViewById(R.id.thumbnail);
        final NoonScene scene = mScenes.get(position);
        // Tags link the views back to their scene: the page by GUID, the thumbnail by hashCode.
        view.setTag(scene.getGuid());
        thumbnail.setTag(scene.hashCode());
        String type = scene.getIcon();
        setThumbnail(thumbnail, type);
        thumbnail.setSelected(mLightOn);
        // Counter-rotates against the pager's 90-degree rotation so the page content appears
        // upright.
        view.setRotation(-90);
        // Both the thumbnail and the whole page call the listener; when toggling is disabled the
        // page gets no click handlers at all.
        if (mToggleLightEnabled) {
            // The lambdas read mSpace, mLightOn and mModified when tapped, not when the page was
            // built.
            thumbnail.setOnClickListener(view1 -> {
                if (mListener != null) {
                    mListener.onClick(mSpace, scene, mLightOn, mModified);
                }
            });
            view.setOnClickListener(view12 -> {
                if (mListener != null) {
                    mListener.onClick(mSpace, scene, mLightOn, mModified);
                }
            });
        }
        container.addView(view);
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be rebuilt on notifyDataSetChanged, so flag changes made through
        // setScenes reach all pages.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface SceneListener {
        /**
         * The values passed are those the adapter holds when the tap happens.
         */
        void onClick(NoonSpace space, NoonScene scene, boolean lightsOn, boolean modified);
    }
}
