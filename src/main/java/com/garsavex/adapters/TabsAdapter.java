package com.garsavex.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * Pager adapter behind the tabs of the main screen: keeps the TabHost and the ViewPager on the same
 * position and tells the pages implementing PageFragmentSelectedListener when they are shown or
 * sent to the background.
 */
public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Implemented by pages that want to know when they become the selected tab or stop being it.
     */
    public interface PageFragmentSelectedListener {
        void onPageShown();

        void onPageBackground();
    }

    private static final class TabInfo {
        private final Class<?> mClass;
        private final Bundle mArgs;

        TabInfo(Class<?> clss, Bundle args) {
            mClass = clss;
            mArgs = args;
        }
    }

    /**
     * The TabHost only switches tabs; the page content comes from the ViewPager, so every tab gets
     * an empty view as content.
     */
    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    private final Context mContext;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    // The fragments the pager actually shows, by position.
    private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

    private int mSelectedTab = 0;
    private int mPreviousTab = 0;
    // Position whose page was last told it is shown; -1 until the first page has been told.
    private int mShownTab = -1;

    public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mTabHost = tabHost;
        mViewPager = pager;
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(mContext));
        mTabs.add(new TabInfo(clss, args));
        mTabHost.addTab(tabSpec);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    /**
     * Returns the fragment the pager shows at this position, or a new one when the pager has not
     * created it yet.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = mFragments.get(position);
        if (fragment == null) {
            TabInfo info = mTabs.get(position);
            fragment = Fragment.instantiate(mContext, info.mClass.getName(), info.mArgs);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // The pages are added only now, so the first tab is told here that it is shown.
        notifyPageShown();
    }

    public int getSelectedTab() {
        return mSelectedTab;
    }

    public int getPreviousTab() {
        return mPreviousTab;
    }

    @Override
    public void onTabChanged(String tabId) {
        mViewPager.setCurrentItem(mTabHost.getCurrentTab());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the focus in the pager while the tab widget follows the swipe.
        TabWidget widget = mTabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mTabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);

        if (position != mSelectedTab) {
            mPreviousTab = mSelectedTab;
            mSelectedTab = position;

            if (mShownTab != -1) {
                Fragment fragment = mFragments.get(mShownTab);
                if (fragment instanceof PageFragmentSelectedListener && fragment.isAdded()) {
                    ((PageFragmentSelectedListener) fragment).onPageBackground();
                }
                mShownTab = -1;
            }
            notifyPageShown();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Tells the selected page that it is shown, once it is added and unless it was told already.
     */
    private void notifyPageShown() {
        Fragment fragment = mFragments.get(mSelectedTab);
        if (mShownTab != mSelectedTab && fragment != null && fragment.isAdded()) {
            mShownTab = mSelectedTab;
            if (fragment instanceof PageFragmentSelectedListener) {
                ((PageFragmentSelectedListener) fragment).onPageShown();
            }
        }
    }
}
