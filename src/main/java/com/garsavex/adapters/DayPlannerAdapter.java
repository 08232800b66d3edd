/*
 * Shows day plans either as plain name rows or, in edit mode, as rows with an editable name, a
 * delete button and a date button. In edit mode each name field carries a watcher that writes the
 * typed name into the data-source item for its row and persists it through the day planner
 * manager. The other public methods keep the database and the in-memory list in step: updateData
 * renumbers sequences, insertData creates lists from the visible name fields, removeData deletes
 * one row, and onDrop reorders in the database before moving the item in memory.
 */
package com.garsavex.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.helpers.ClickAction;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

public class DayPlannerAdapter extends AbstractReorderingListAdapter<PoiList> {

    private View.OnClickListener mOnClickListener = null;
    private boolean mIsSingleDay = false;

    /**
     * Row state for edit mode: the name field, and ref, the row's position in the data source,
     * which the watcher uses as its index.
     */
    class ViewHolder {
         EditText mDayName;
         int ref;
    }

    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
    }
    private class DayNameWatcher implements TextWatcher {
        private int mCurrentPoiListPosition;
        private ViewHolder mHolder;
        private DayPlannerManager mDayPlannerManager;

        public DayNameWatcher(ViewHolder holder) {
            mHolder = holder;
            mDayPlannerManager = DataController
                    .getInstance()
                    .getDayPlannerManager(
                            DayPlannerAdapter.this.mContext
                                    .getApplicationContext());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs on each edit and also when getView sets the text, updating the in-memory name and
         * writing the list to the database every time.
         */
        @Override
        public void afterTextChanged(Editable s) {
            List<? extends PoiList> items = getDataSource();
            items.get(mHolder.ref).setPoiListName(s.toString());
            mDayPlannerManager.updatePoiList(items.get(mHolder.ref));
        }
    }

    @Override
    public void setListView(final AbsListView lv) {
        mListView = lv;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Log.i("garsavex", DayPlannerAdapter.class.getSimpleName() + ": getView(position: " + position);

        View result = null;
        ViewHolder holder = null;

        PoiList item = getItem(position);

        // A holder is created only for rows inflated in edit mode, and in edit mode recycled rows
        // read it back from the view tag.
        if (convertView == null) {
            result = inflate(getListItemViewId(null), null);
            if (mListItemEditable) {
                holder = new ViewHolder();
                holder.mDayName = (EditText) result.findViewById(R.id.day_planner_edit_name);
                holder.mDayName.addTextChangedListener(new DayNameWatcher(holder));
                result.setTag(holder);
            }
        } else {
            result = convertView;
            if (mListItemEditable) {
                holder = (ViewHolder)result.getTag();
            }
        }

        String name = item.getPoiListName();
        if (mListItemEditable) {
            // ref is updated before setText because setText fires the watcher, which writes to the
            // item at ref.
            holder.ref = position;
            holder.mDayName.setText(name);

            Button deleteDayBtn = (Button) result
                    .findViewById(R.id.day_planner_edit_delete_day);
            // The delete action carries the day plan itself while the date action carries the row
            // view, so the shared listener receives different targets.
            deleteDayBtn.setTag(new ClickAction(item,
                    ClickAction.Action.DELETE_POI_LIST_ITEM));
            deleteDayBtn.setOnClickListener(mOnClickListener);

            Button pickDateBtn = (Button) result
                    .findViewById(R.id.day_planner_edit_pick_date);
            pickDateBtn.setTag(new ClickAction(result,
                    ClickAction.Action.PICK_DATE));
            pickDateBtn.setOnClickListener(mOnClickListener);
        } else {
            TextView t = (TextView) result.findViewById(R.id.day_planner_list__text);
            t.setText(name);
        }

        return result;
    }

    @Override
    public void setListItemEditable(boolean v) {
        mListItemEditable = v;
    }

    @Override
    protected int getListItemViewId(final ServerSideChapter item) {
        // Single-day mode takes priority over the editable flag, and the item argument plays no
        // part in the choice.
        return mIsSingleDay ?
                R.layout.day_planner_add_list_item :
                ((mListItemEditable) ?
                 R.layout.day_planner_edit_list_item :
                 R.layout.day_planner_list_item);
    }

    public void updateData(final Context context) {

        // Sequences follow the current data-source order, so the first item gets 0 and the second
        // 1, and each item is saved on its own.
        int seq = 0;
        for (PoiList item : getDataSource()) {
            Log.e("garsavex", "DDEBUG item id:" + item.getPoiListId());
            item.setSequence(seq);

            DataController.getInstance()
                    .getDayPlannerManager(mContext)
                    .updatePoiList(item);

            Log.e("garsavex", "DDEBUG: item " + seq + ", text:" + item.getPoiListName());
            seq++;
        }
    }

    public void insertData(final Context context) {
        // Passing 0 creates the lists without adding any POI to them.
        insertData(context, 0);
    }

    public PoiList insertData(final Context context, final int poiId) {

        DayPlannerManager dayPlannerMgr = DataController
                .getInstance().getDayPlannerManager(
                        mContext.getApplicationContext());

       // Walks only the rows currently attached as child views: each name field yields a new list,
       // and with a non-zero poiId that POI is added to it. With three visible rows three lists
       // are created and the third is returned; with none, null is returned.
       int count = mListView.getChildCount();
       PoiList newList = null;
       for (int i = 0; i < count; i++) {
            View someDayView = mListView.getChildAt(i);
            EditText dayName = (EditText) someDayView.findViewById(R.id.day_planner_edit_name);
            String someDayText = dayName.getText().toString();

            newList = dayPlannerMgr.addPoiList(someDayText);
            if (newList != null && poiId != 0)
                dayPlannerMgr.addPoiToList(newList.getPoiListId(), poiId);
       }
       return newList;
    }

    public void removeData(final Context context,
                                  final View view,
                                  final Guide guide) {
        // The row position both finds the stored day plan and indexes the data source for removal,
        // so the list view and the data source must be in the same order.
        int cnt = mListView.getPositionForView(view);
        PoiList poiList = (PoiList) mListView.getItemAtPosition(cnt);

        Log.e("garsavex", "DDEBUG item pos: " + cnt +
                ", id:" + poiList.getPoiListId());
        DataController.getInstance().getDayPlannerManager(
                mContext.getApplicationContext()).removePoiList(poiList);

        getDataSource().remove(cnt);
        // Keeps the unfiltered count equal to the remaining size after the removal.
        setUnfilteredCount(getDataSource().size());
    }

    public void onDrop(int from, int to) {
        DayPlannerManager dayPlannerMgr = DataController
                .getInstance().getDayPlannerManager(
                        mContext.getApplicationContext());
        // The database reorder happens first; super.onDrop then moves the item in memory and
        // refreshes the list.
        dayPlannerMgr.reOrderPoiList(from, to);
        super.onDrop(from, to);
    }

    public void setSingleDay(boolean value) {
        mIsSingleDay = value;
    }

}
