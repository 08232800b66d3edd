/*
 * Sets the look of the day planner's previous and next buttons from where the current day sits in
 * the list of days. updateFilterButtons first resets both buttons to their normal selectors and
 * makes them clickable. It then greys out and disables the left button on the first day, and swaps
 * the right button's image on the last day. Positions come from getIndexInList, which matches
 * lists by their id.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.PoiList;

import java.util.List;

public class DayPlannerFilterBarHelper {
    /**
     * Updates day navigation buttons based on index in day list
     */
    public static void updateFilterButtons(Context context, View filterBar, List<PoiList> mDayList, PoiList mPoiList) {
        Button leftButton = (Button) filterBar.findViewById(R.id.day_planner_navigation_bar_button_left);
        Button rightButton = (Button) filterBar.findViewById(R.id.day_planner_navigation_bar_button_right);
        Resources res = context.getResources();
        int index = getIndexInList(mDayList, mPoiList);
        // Resetting both buttons first means a button greyed out on an earlier call becomes active
        // again when the index moves.
        leftButton.setBackgroundDrawable(res.getDrawable(R.drawable.day_planner_navigation_left_selector));
        leftButton.setClickable(true);
        rightButton.setBackgroundDrawable(res.getDrawable(R.drawable.day_planner_navigation_right_selector));
        rightButton.setClickable(true);
        if (index == 0) {
            leftButton.setBackgroundDrawable(res.getDrawable(R.drawable.day_planner_navigation_left_inactive));
            leftButton.setClickable(false);

        }
        // The right button stays clickable on the last day. With a single day, both this branch
        // and the one above apply.
        if (index == mDayList.size() - 1) {
            rightButton.setBackgroundDrawable(res.getDrawable(R.drawable.day_planner_navigation_plus_day));
        }
    }

    /**
     * Gets index of the given {@link PoiList} in the list of all poi lists
     */
    public static int getIndexInList(List<PoiList> allPoiLists, PoiList poiList) {
        // When no id matches, the loop returns the list size, which leaves both buttons in their
        // normal state for a non-empty list.
        int i = 0;
        for (PoiList id : allPoiLists) {
            if (id.getPoiListId().equals(poiList.getPoiListId())) {
                break;
            }
            i++;
        }
        return i;
    }
}
