package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.garsavex.activities.MainActivity;
import com.garsavex.android.bestofberlin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startShowsMainActivityWithItsTabs() throws Exception {
        Main main = AppHost.launch();
        MainActivity activity = AppHost.next(MainActivity.class, 30000);
        assertTrue(main.isFinishing());
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(MainActivity.TAB_ALL_GUIDES, tabs.getCurrentTabTag());
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(tabs.getCurrentTab(), pager.getCurrentItem());
    }
}
