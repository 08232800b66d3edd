/*
 * Adds drag-and-drop reordering to the list adapter. A drop moves one item inside a copy of the
 * full data source and installs that copy, while remove and drag events are accepted and ignored.
 */
package com.garsavex.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garsavex.models.ServerSideChapter;
import com.garsavex.view.TouchInterceptor;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReorderingListAdapter<T> extends AbstractListAdapter<T>
        implements TouchInterceptor.DropListener, TouchInterceptor.RemoveListener,
        TouchInterceptor.DragListener{

    protected boolean mListItemEditable = false;

    /**
     * Separate from the base class's ListView field: setListView(AbsListView) fills this one,
     * while getListView still returns the base field.
     */
    protected AbsListView mListView = null;

    public void setListItemEditable(final boolean listItemEditable) {
        mListItemEditable = listItemEditable;
    }

    protected abstract int getListItemViewId(final ServerSideChapter item);

    public void setListView(final AbsListView lv) {
        mListView = lv;
    }

    private View mItemView;
    private ViewGroup mItem;
    int defaultBackgroundColor;
    int backgroundColor = 0xe0103010;

    @Override
    public void onDrop(int from, int to) {
        Log.d("reordering", "onDrop");
        // Example: [A, B, C, D] with from 0 and to 2 becomes [B, C, D] after the removal and [B,
        // C, A, D] after the insert. Working on a copy lets setDataSource close an old ResultSet
        // source, and installing the copy also drops any active filter.
        List<T> poiList =  new ArrayList<T>(getDataSource());
        T poi = poiList.get(from);
        poiList.remove(from);
        poiList.add(to, poi);
        setDataSource(poiList);
        notifyDataSetChanged();
    }

    @Override
    public void onRemove(int which) {
    }

    @Override
    public void onDrag(int x, int y) {
    }
}
