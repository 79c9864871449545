package com.galnovio.wonderfie.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A {@link PagerAdapter} which implicitly recycles views by overriding {@link #destroyItem(ViewGroup, int, Object)}.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    /**
     * ViewRecycler for tracking what View(s) can be recycled
     */
    private final ViewRecycler recycler;

    /**
     * Constructor
     */
    public RecyclingPagerAdapter() {
        // Each adapter gets its own recycler, so scrap views are never shared between pagers.
        this(new ViewRecycler());
    }

    /**
     * Constructor
     *
     * @param recycler The ViewRecycler to use.
     */
    private RecyclingPagerAdapter(final ViewRecycler recycler) {
        this.recycler = recycler;
        // The scrap buffers must exist before the first instantiateItem call looks one up.
        this.recycler.initScrapViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        // Scrap is reclaimed before the pager re-queries pages, so stale views are not reused
        // after the data changes.
        this.recycler.reclaimViews();
        super.notifyDataSetChanged();
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public final Object instantiateItem(final ViewGroup container, final int position) {
        // getScrapView removes the view it returns, so one view is never handed to two pages.
        View v = getView(position, this.recycler.getScrapView(position), container);
        container.addView(v);
        return v;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object object) {
        View view = (View) object;
        // The view is detached first because addView rejects a child that still has a parent.
        container.removeView(view);
        this.recycler.addScrapView(view, position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }

    /**
     * Get a View for the given position.  This acts much like {@link android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)}.
     *
     * @param position    the position to get the View for
     * @param convertView A View that can be reused for the item being displayed
     * @param container   the parent {@link ViewGroup}
     * @return a {@link View} for the given position
     */
    public abstract View getView(final int position, final View convertView, final ViewGroup container);
}
