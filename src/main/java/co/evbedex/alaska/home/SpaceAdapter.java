/*
 * Provides the grid pages for SpaceViewPager, one page per group of ITEMS_PER_PAGE spaces; each
 * page only inflates spaces_grid_view_layout and binds no space data here. setSpaces replaces the
 * list and, because getItemPosition answers POSITION_NONE, rebuilds every page. setPrimaryItem
 * keeps a reference to the page ViewPager reports as current.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import co.evbedex.alaska.R;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.utils.Tag;

import java.util.List;

/*
** The SpaceAdapter provides the pages in the SpaceViewPager
 */
public class SpaceAdapter extends PagerAdapter {
    private static final String TAG = Tag.make(SpaceAdapter.class);
    private Context mContext;
    private View mCurrentView;
    private SpaceViewPager mAttachedSpacePager;
    private List<NoonSpace> mSpaces;

    public SpaceAdapter(Context context, SpaceViewPager spacePager) {
        mContext = context;
        mAttachedSpacePager = spacePager;
    }

    public List<NoonSpace> getSpaces() {
        return mSpaces;
    }

    public void setSpaces(List<NoonSpace> spaces) {
        mSpaces = spaces;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mSpaces != null) {
            // Page count is the space count divided by ITEMS_PER_PAGE, rounded up: 9 spaces give
            // 9/4 = 2 plus 1 for the remainder, so 3 pages; 8 give exactly 2; an empty or null
            // list gives 0.
            int modulo = mSpaces.size() % SpaceViewPager.ITEMS_PER_PAGE;
            if(modulo > 0) {
                modulo = 1;
            }
            return (mSpaces.size()/SpaceViewPager.ITEMS_PER_PAGE) + modulo;
        }
        return 0;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager reports the page being shown here, so this tracks the visible page.
        mCurrentView = (View) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(TAG, "instantiating page " + position);
        View view = LayoutInflater.from(mContext).inflate(R.layout.spaces_grid_view_layout, container, false);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Causes the adapter to recreate all pages when
        // notifyDataSetChanged is called
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
