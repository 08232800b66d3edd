/*
 * Lists the places of one day plan on top of the server-side chapter rows. In normal mode each row
 * shows a 1-based number in the icon corner, and in edit mode the icon becomes a minus button that
 * reports a delete action with the row position. updateData, removePoiItem and onDrop carry
 * sequence changes, removals and drag reordering into the day planner manager; onDrop reads
 * mPoiList, so setPoiList must be called before any drop.
 */
package com.garsavex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.helpers.ClickAction;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;
import com.garsavex.models.PoiListItem;
import com.garsavex.models.ServerSideChapter;

public class DayPlannerDayAdapter extends ServerSideChapterAdapter {

    protected PoiList mPoiList = null;
    private boolean mIsShowingVotes = false;
    @Override
    protected View skinViewForServerSideChapterItem(final View v, final ServerSideChapter item, final int position) {
        View result = super.skinViewForServerSideChapterItem(v, item, position);

        decorateIconCorner(v, position);

        if (mListItemEditable) {
            View listButtonContainer = v.findViewById(R.id.day_planner_list_right_button_container);
            listButtonContainer.setClickable(false);

            View iconViewContainer = v.findViewById(R.id.ServerSideChapterContentView__IconViewContainer);
            ViewGroup.LayoutParams layoutParams = iconViewContainer.getLayoutParams();
            // Layout parameter widths are in pixels, so the icon container is 80 pixels wide
            // whatever the screen density.
            layoutParams.width = 80;
            iconViewContainer.setLayoutParams(layoutParams);

            // The delete action carries the row position, so the click listener knows which place
            // to remove.
            iconViewContainer.setTag(new ClickAction(Integer.valueOf(position), ClickAction.Action.DELETE_POI_ITEM));
            iconViewContainer.setOnClickListener(mOnClickListener);
        }

        return result;
    }
    protected void decorateIconCorner(View v, int position) {
        // Only in normal mode:
        if (!mListItemEditable) {
            TextView t = (TextView) v.findViewById(R.id.ServerSideChapterContentView__IconView_UpperLeftOverlayText);
            t.setVisibility(View.VISIBLE);
            // Positions are zero-based, so position 0 is shown as "1".
            t.setText("" + (position + 1));
        }
    }

    @Override
    protected void decorateImage(final ServerSideChapter item, final ImageView imgView, final int position) {
        if (mListItemEditable) {
            imgView.setBackgroundResource(R.drawable.day_planner_btn_left_selector);
            imgView.setImageResource(R.drawable.day_planner_icon_minus);
        } else {
            // Sets the inherited flag before delegating, so the parent's image decoration runs
            // with it on.
            mForceImageDecorationOnTopLevel = true;
            super.decorateImage(item, imgView, position);
        }
    }

    public void updateData(final Context context, final PoiList poiList) {
        Log.i("garsavex", "updateData");
        int seq = 0;
        DayPlannerManager dayPlannerMgr = DataController
                .getInstance().getDayPlannerManager(
                        mContext.getApplicationContext());
        // Each place's list item is looked up by its location id and the given list's id, then
        // given its index as sequence, so the first place gets 0.
        for (ServerSideChapter chapter : getDataSource()) {
            PoiListItem item = dayPlannerMgr.getPoiListItem(
                    chapter.getLocationId(),
                    poiList.getPoiListId());
            item.setSequence(seq);
            dayPlannerMgr.updatePoiListItem(item);
            seq++;
        }
    }

    public void removePoiItem(final Context context, final PoiList list,
            final int position, final Guide g) {
         // getListView returns the ListView given to setListView(ListView); the same position then
         // indexes the data source, so both must be in the same order.
         ServerSideChapter item =
                     (ServerSideChapter)
                    getListView().getItemAtPosition(position);

        DataController.getInstance().getDayPlannerManager(
                    mContext.getApplicationContext()).removePoiFromList(
                    list.getPoiListId().intValue(), item.getLocationId());
        getDataSource().remove(position);
        setUnfilteredCount(getDataSource().size());
    }

    @Override
    protected int getListItemViewId(ServerSideChapter item) {
        return mListItemEditable ? R.layout.day_planner_location_item : R.layout.ssc_location_item;
    }

    public void onDrop(int from, int to) {
        DayPlannerManager dayPlannerMgr = DataController
                .getInstance().getDayPlannerManager(
                        mContext.getApplicationContext());
        // Reorders within the current day plan in the database before super.onDrop moves the item
        // in memory.
        dayPlannerMgr.reOrderPoiListItem(mPoiList.getPoiListId(), from, to);
        super.onDrop(from, to);
    }

    public void setPoiList(PoiList list) {
        mPoiList = list;
    }

    public void setIsShowingVotes(boolean value) {
       mIsShowingVotes = value;
    }

    @Override
    protected boolean shouldShowVotes() {
        // False unless setIsShowingVotes(true) has been called.
        return mIsShowingVotes;
    }
}
