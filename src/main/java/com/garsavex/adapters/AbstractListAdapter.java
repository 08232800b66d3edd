/*
 * Backs a list widget with a full data source and a separately displayed, possibly filtered, view
 * of it, where either list may be a database ResultSet that has to be closed. setDataSource
 * installs a list as both the full and the displayed source, filter derives the displayed list
 * from the full one and notifies observers, and getCount and getItem then read the displayed list.
 * Subclasses supply getView and use inflate, which delegates to the fragment, so setContext and
 * setLayoutInflater must be called before rows are built.
 */
package com.garsavex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.helpers.FilterHelper;

import java.util.List;

public abstract  class AbstractListAdapter<T> extends BaseAdapter {

    /**
     * Sentinel held in mUnfilteredCount until a caller supplies a real count through
     * setUnfilteredCount; the adapter only stores and returns this value.
     */
    public static final int UNFILTERED_COUNT_UNAVAILABLE = -1;

    private List<? extends T> mDataSource = null;

    private List<? extends T> mDisplayedDataSource = null;

    protected LayoutInflater mLayoutInflater = null;
    protected Context mContext = null;

    protected AbstractFragment mFragment = null;

    /**
     * Keeps the "nothing found" toast from repeating: it is shown once per run of empty filter
     * results and rearmed only when a filter finds something again.
     */
    protected boolean mNothingFoundShown = false;

    private int mUnfilteredCount = UNFILTERED_COUNT_UNAVAILABLE;

    private ListView mListView;

    public void filter(final String sequence) {

        if (mDataSource == null) {
            return;
        }

        // Closes an earlier filter result before it is replaced, but never the full source, which
        // later filters still need.
        if (mDisplayedDataSource != null) {
             if (   mDisplayedDataSource instanceof ResultSet
                 && mDisplayedDataSource != mDataSource) {
                ((ResultSet<?>) mDisplayedDataSource).close();
            }
        }

        // A null or whitespace-only sequence counts as no filter, and the else branch below
        // restores the full list.
        String filterSeq = (sequence != null) ? sequence.trim() : null;
        if (filterSeq != null && filterSeq.length() != 0) {
            // filtering needs the complete list, so a lazy result set is expanded first
            if (mDataSource instanceof ResultSet) {
                // After expansion the full source is a plain list, so later filters skip this
                // step; if retrieveAll throws, the error is logged and filtering runs on the
                // unexpanded result set.
                try {
                    List<?> fullList = ((ResultSet<?>) mDataSource).retrieveAll();
                    ((ResultSet<?>) mDataSource).close();

                    @SuppressWarnings("unchecked")
                    List<? extends T> tList = (List<? extends T>) fullList;

                    mDataSource = tList;
                }
                catch (OrMapperException e) {
                    Log.e("garsavex", "database expansion failed", e);
                }
            }

            mDisplayedDataSource = (List<T>) FilterHelper.filterCollection(mDataSource, filterSeq);
            if (mDisplayedDataSource == null || mDisplayedDataSource.size() == 0) {
                if (mNothingFoundShown == false) {
                    mNothingFoundShown = true;
                    Toast emptyFilterFeedback = Toast.makeText(mContext, R.string.common_nothing_found, Toast.LENGTH_SHORT);
                    // The toast is centred on screen and moved up by the negative y offset of 20
                    // pixels.
                    emptyFilterFeedback.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -20);
                    emptyFilterFeedback.show();
                }
            }
            else {
                mNothingFoundShown = false;
            }
        }
        else {
            mDisplayedDataSource = mDataSource;
        }

        // Every path past the null check ends here, so the list view redraws with whatever
        // displayed list was chosen.
        notifyDataSetChanged();
    }

    protected View inflate(final int viewId, final ViewGroup parent) {
        return mFragment.inflate(mLayoutInflater, viewId, parent);
    }

    public void setLayoutInflater(final LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
    }

    public void setDataSource(final List<? extends T> dataSource) {
        // Closes any result sets the old sources hold before they are dropped; the new list also
        // replaces any current filter result.
        close();
        if (dataSource != null) {
            mDataSource = dataSource;
            mDisplayedDataSource = dataSource;
        }
        else {
            mDataSource = null;
            mDisplayedDataSource = null;
        }
    }

    final public List<? extends T> getDisplayedDataSource() {
        return mDisplayedDataSource;
    }


    final public List<? extends T> getDataSource() {
        return mDataSource;
    }

    protected boolean isDataSourceEmpty() {
        return (mDataSource == null) ? true : mDataSource.isEmpty();
    }

    @Override
    public int getCount() {
        // Emptiness is judged on the full source while the count comes from the displayed list, so
        // a filter shrinks the count without affecting this test.
        return isDataSourceEmpty() ? 0 : mDisplayedDataSource.size();
    }

    @Override
    public T getItem(final int position) {
        return mDisplayedDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the displayed list, so the same item gets a different id after
        // filtering or reordering.
        return position;
    }

    public void setContext(final Context context, final AbstractFragment fragment) {
        mContext = context;
        mFragment = fragment;
    }

    protected void setDisplayedDataSource(final List<? extends T> value) {
        if (mDisplayedDataSource != null && mDisplayedDataSource instanceof ResultSet
                && mDisplayedDataSource != mDataSource) {
            ((ResultSet<?>) mDisplayedDataSource).close();
        }

        mDisplayedDataSource = value;
    }

    public void close() {
        if (mDisplayedDataSource != null && mDisplayedDataSource instanceof ResultSet) {
            ((ResultSet<?>) mDisplayedDataSource).close();
        }
        if (mDataSource != null && mDataSource instanceof ResultSet) {
            ((ResultSet<?>) mDataSource).close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Fallback that closes any result set still held when the adapter is collected without an
        // explicit close.
        close();
        super.finalize();
    }

    public void setUnfilteredCount(int unFilteredCount) {
        mUnfilteredCount = unFilteredCount;
    }

    public int getUnfilteredCount() {
        return mUnfilteredCount;
    }

    public void setListView(final ListView lv) {
        mListView = lv;
    }

    public ListView getListView() {
        return mListView;
    }

}
