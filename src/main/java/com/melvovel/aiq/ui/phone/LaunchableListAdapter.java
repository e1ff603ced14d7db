/*
 * Feeds a ViewPager with one grid page per page cursor from LaunchablesPager and keeps the page
 * indicator in step. onItemsChanged takes the new page list, clears the updater cache and asks the
 * pager to rebuild. Each page then gets a new GridView with its own LaunchableCursorAdapter over
 * that page's cursor. init attaches the adapter and page listener, and destroy clears the cache.
 */
package com.melvovel.aiq.ui.phone;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.melvovel.aiq.R;

import java.util.ArrayList;
import java.util.List;

public class LaunchableListAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener,
        LaunchablesPager.ItemsChangedListener {

    private final LaunchableUpdaterCache updaterCache;
    private ViewPager viewPager;
    private PageSwitcherView pageSwitcher;
    /**
     * Holds whatever list the pager last passed; onItemsChanged replaces the reference on every
     * change.
     */
    private List<Cursor> pagerItems = new ArrayList<Cursor>();

    public LaunchableListAdapter(final LaunchableUpdaterCache updaterCache, final ViewPager viewPager,
            final PageSwitcherView pageSwitcher) {
        this.updaterCache = updaterCache;
        this.viewPager = viewPager;
        this.pageSwitcher = pageSwitcher;
    }

    public void init() {
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
        // Keeps up to five pages on each side of the current one alive, so swiping a few pages
        // does not rebuild their grids.
        viewPager.setOffscreenPageLimit(5);
    }

    public void destroy() {
        updaterCache.clear();
    }

    @Override
    public int getCount() {
        return pagerItems.size();
    }

    @Override
    public void startUpdate(final ViewGroup container) {
        // Not needed by the current implementation
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {
        final Context context = collection.getContext();
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The page is inflated without a parent, added to the collection below, and then returned
        // as the page key.
        View view = inflater.inflate(R.layout.default_launchable_grid, null);
        final GridView grid = (GridView) view.findViewById(R.id.launchables_grid);

        final LaunchableCursorAdapter adapter = new LaunchableCursorAdapter(context, updaterCache);
        // Each page gets its own adapter over that page's cursor. The pager owns these cursors and
        // closes them on its next refresh.
        adapter.swapCursor(pagerItems.get(position));
        grid.setAdapter(adapter);

        collection.addView(view);

        // The view itself is the key object, which is why isViewFromObject compares by identity.
        return view;
    }

    @Override
    public void destroyItem(final ViewGroup collection, final int position, final Object view) {
        collection.removeView((View) view);
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        // Not needed by the current implementation
    }

    @Override
    public boolean isViewFromObject(final View view, final Object o) {
        return view == o;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no adapter state is saved, and pages are rebuilt from pagerItems.
        return null;
    }

    @Override
    public void restoreState(final Parcelable parcelable, final ClassLoader classLoader) {
        // Not needed by the current implementation
    }

    @Override
    public int getItemPosition(final Object object) {
        // POSITION_NONE makes notifyDataSetChanged discard and recreate every page, so each grid
        // shows the new cursors.
        return POSITION_NONE;
    }

    @Override
    public void onItemsChanged(final List<Cursor> pagerItems) {
        // Clearing first unregisters the old updaters' observers before the rebuilt pages create
        // new updaters through the cache.
        updaterCache.clear();
        this.pagerItems = pagerItems;
        pageSwitcher.setTotalPages(pagerItems.size());
        pageSwitcher.invalidate();
        notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // Not needed by the current implementation
    }

    @Override
    public void onPageScrolled(final int position, final float offset, final int offsetPixels) {
        // Not needed by the current implementation
    }

    @Override
    public void onPageSelected(final int position) {
        // The total is set again on every selection, so the indicator matches the current list
        // size.
        pageSwitcher.setTotalPages(pagerItems.size());
        pageSwitcher.setCurrentPage(position);
        pageSwitcher.invalidate();
    }

}
