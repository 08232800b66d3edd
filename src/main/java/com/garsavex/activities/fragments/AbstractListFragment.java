/*
 * A list screen with a search field that filters the list as the user types. The list view, search
 * widgets and adapter are looked up or created lazily and cached. Text changes in the search field
 * go to the adapter's filter, and the item-count label is then rewritten. Focus changes on the
 * search field show or hide the cancel button and the lower extra container, and restore the
 * container's earlier visibility afterwards. Subclasses supply the adapter through setAdapter and
 * handle taps in onListItemClick, which receives positions with header rows already subtracted.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.adapters.AbstractListAdapter;
import com.garsavex.android.bestofberlin.R;

import java.util.List;

/**
 *         Base List view with SearchView and possible Filters
 *         T is the type of list element
 */
public abstract class AbstractListFragment<T> extends AbstractGuideBillingFragment implements AdapterView.OnItemClickListener, TextWatcher, View.OnFocusChangeListener
{
    /**
     * Base number of title characters allowed by trimTitleText; each hidden title-bar icon adds
     * two more.
     */
    public static final int MAX_TITLE_LENGTH = 16;

    /**
     * Cancel button next to the search field. It is shown while the field has focus and hidden
     * again by cancelSearch.
     */
    protected Button mSearchFieldCancelButton;

    private ListView                mListView                  = null;
    private ViewGroup               mSearchControlContainer    = null;
    protected AbstractListAdapter<T>    mAdapter                   = null;
    private EditText                mSearchField               = null;
    private LayoutInflater          mInflater;
    protected AbsListView            mCollectionView  = null;

    /**
     * Clear button inside the search field. onTextChanged shows it only while the field holds
     * text.
     */
    private View mSearchFieldClearButton;
    /**
     * Set by hideTitleBarSearchButton and hideTitleBarFilterButton, and read by trimTitleText to
     * widen the title limit.
     */
    private boolean mSearchButtonHidden = false;
    private boolean mFilterButtonHidden = false;
    private boolean mExtraSearchBarIsDisplayed = false;
    private boolean mSearchBarIsDisplayed      = false;
    /**
     * Visibility of the lower extra container saved when the search field gains focus, so it can
     * be restored when focus is lost.
     */
    private int mLowerContainerVisibility = View.VISIBLE;

    protected void refreshList()
    {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the search field, clear button and cancel button once, and registers this fragment
     * as their click, text and focus listener. Later calls return the cached field.
     */
    protected EditText getSearchField()
    {
        if (mSearchField == null)
        {
            // Only the side effects of this call matter here, because its return value is
            // discarded.
            getLowerExtraContainer();

            mSearchFieldClearButton = (ImageView) findViewById(R.id.WidgetSearchField_ClearButton);
            mSearchFieldClearButton.setOnClickListener(this);

            mSearchFieldCancelButton = (Button)findViewById(R.id.WidgetSearchField_CancelButton);
            mSearchFieldCancelButton.setOnClickListener(this);

            mSearchField = (EditText)mContentView.findViewById(R.id.WidgetSearchField_text);
            mSearchField.addTextChangedListener(this);
            mSearchField.setOnClickListener(this);
            mSearchField.setOnFocusChangeListener(this);
        }

        return mSearchField;
    }

    /**
     * The new adapter must not be null, because setNumberOfDisplayedItems reads its count straight
     * away. Any previous adapter is closed before it is replaced.
     */
    protected void setAdapter(AbstractListAdapter<T> adapter)
    {
        if (mAdapter != null)
        {
            mAdapter.close();
        }

        mAdapter = adapter;

        getListView().setAdapter(mAdapter);

        setNumberOfDisplayedItems();

        refreshList();
    }

    /**
     * Writes the item count either into the list's own count label or into the title bar,
     * depending on a boolean resource. The "(filtered)" suffix appears only when the unfiltered
     * count is known (not -1) and differs from the shown count. For example, 4 shown of 10 gives
     * "4 items (filtered)".
     */
    public void setNumberOfDisplayedItems() {

        int nr = mAdapter.getCount();

        Context context = getApplicationContext();

        TextView tvNumberOfItems = (TextView) mContentView.findViewById(R.id.AbstractListActivity__ItemCount);
        tvNumberOfItems.setVisibility(View.VISIBLE);

        if (!getResources().getBoolean(R.bool.use_custom_navigation_bob)) {
            tvNumberOfItems.setText(String.format("%d %s%s", nr,
                    nr == 1 ? context.getText(R.string.common_item) : context.getText(R.string.common_items),
                    mAdapter.getUnfilteredCount() == -1 || mAdapter.getUnfilteredCount() == nr ? "" : " (" + context.getText(R.string.common_filtered) + ")"));
            // Hides the label when the formatted text trims to nothing.
            if (tvNumberOfItems.getText().toString().trim().equals(""))
                tvNumberOfItems.setVisibility(View.GONE);
        } else {
            ((TextView)getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_location_count)).setVisibility(View.VISIBLE);
            ((TextView)getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_location_count)).setText(nr + " " + getString(R.string.poi_list_location_count_text));
            tvNumberOfItems.setVisibility(View.GONE);
        }

        if (mAdapter.getUnfilteredCount() != nr) {
        }
        if (mAdapter.getUnfilteredCount() == -1) {
        }
    }

    protected AbstractListAdapter<T> getAdapter()
    {
        return mAdapter;
    }

    /**
     * Setting empty text fires onTextChanged, which filters with "" and hides the clear button.
     */
    protected void repaint()
    {
        // Clear search text
        EditText searchField = getSearchField();

        searchField.setText("");
        searchField.clearFocus();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must be set before the list view and search field are looked up, because both
        // lookups search mContentView.
        setMainContentView(getListViewResourceId());

        // Ensure list view and search field
        getListView();
        getSearchField();

        mInflater = inflater;

        Button clearButton = (Button) mContentView.findViewById(R.id.WidgetSearchField_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EditText searchField = getSearchField();
                searchField.setText("");
                searchField.clearFocus();
            }
        });

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the cached views makes the lazy getters look them up again in the next view
        // hierarchy.
        mListView               = null;
        mSearchControlContainer = null;

        if (mSearchField != null)
        {
            mSearchField.setOnFocusChangeListener(null);
            mSearchField = null;
        }

        // The adapter is closed and released together with its views. setAdapter must be called
        // again after the view is recreated.
        if (mAdapter != null)
        {
            mAdapter.close();
            mAdapter = null;
        }
    }

    protected ListView getListView()
    {
        if (mListView == null)
        {
            mListView = (ListView)mContentView.findViewById(R.id.AbstractListActivity__ListView);
            mListView.setOnItemClickListener(this);
        }

        return mListView;
    }

    protected ViewGroup getSearchControlContainer()
    {
        if (mSearchControlContainer == null)
        {
            mSearchControlContainer = (ViewGroup)mContentView.findViewById(R.id.AbstractListActivity__SearchControlContainer);
        }

        return mSearchControlContainer;
    }

    /**
     * The lower container is visible only when the search bar is hidden and no extra search bar is
     * shown. For example, with hide=true and the extra bar displayed, the container stays GONE.
     */
    protected void hideSearchControls(boolean hide) {

        // Show or hide the search bar
        getSearchControlContainer().setVisibility(hide ? View.GONE : View.VISIBLE);
        setSearchBarIsDisplayed(!hide);

        // Show lower container only while no search bar is displayed
        if (hide && !getExtraSearchBarIsDisplayed()) {
            getLowerExtraContainer().setVisibility(View.VISIBLE);
        } else {
            getLowerExtraContainer().setVisibility(View.GONE);

        }
    }

    /**
     * Only GONE counts as hidden, so a container that is INVISIBLE is treated as shown and will be
     * hidden.
     */
    protected void toggleSearchControls()
    {
        View searchControls = getSearchControlContainer();

        if (searchControls.getVisibility() == View.GONE)
        {
            hideSearchControls(false);
            showSoftTouchKeyboard(getSearchField());
        }
        else
        {
            hideSearchControls(true);
            hideSoftTouchKeyboard(getSearchField());
        }

    }

    /**
     * A boolean resource chooses whether the search and filter icons live in the title bar or the
     * navigation bar. Their clicks reach onClick, which passes them on to super.onClick.
     */
    protected void setupTitleBar()
    {
        if(getResources().getBoolean(R.bool.use_plain_navigation_bar_for_chapters))
            hideFavouritePlacesButton(true);
        View searchIcon = null;
        View filterIcon = null;

        if (!getResources().getBoolean(R.bool.use_custom_navigation_bob))
        {
            searchIcon = getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_SearchIconContainer);
            filterIcon = getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_FilterIconContainer);
        }
        else
        {
            filterIcon = getNavigationBar().findViewById(R.id.AbstractActivity__TitleBar_FilterIconContainer);
            searchIcon = getNavigationBar().findViewById(R.id.AbstractActivity__TitleBar_SearchIconContainer);
        }

        searchIcon.setOnClickListener(this);
        filterIcon.setOnClickListener(this);
    }

    /**
     * Besides changing visibility, stores the flag that trimTitleText uses to allow two more
     * characters.
     */
    protected void hideTitleBarFilterButton(boolean hide)
    {
        mFilterButtonHidden = hide;

            View filterIcon = null;

            if (!getResources().getBoolean(R.bool.use_custom_navigation_bob))
            {
                filterIcon = getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_FilterIconContainer);
            }
            else
            {
                filterIcon = getNavigationBar().findViewById(R.id.AbstractActivity__TitleBar_FilterIconContainer);
            }

        filterIcon.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    protected void hideTitleBarSearchButton(boolean hide)
    {
        mSearchButtonHidden = hide;

        View searchIcon = null;

        if (!getResources().getBoolean(R.bool.use_custom_navigation_bob))
        {
            searchIcon = getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_SearchIconContainer);
        }
        else
        {
            searchIcon = getNavigationBar().findViewById(R.id.AbstractActivity__TitleBar_SearchIconContainer);
        }

        searchIcon.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * The limit is 16, plus 2 for each hidden icon, minus max. For example, with both icons hidden
     * and max=3, the limit is 17, so a 25-character title becomes its first 17 characters plus
     * "...". A limit of 1 or less returns an empty string.
     */
    public String trimTitleText(String text, int max)
    {
        if (text == null)
        {
            return "";
        }

        // Standard 16 chars are allowed ... there are 2 icons less mean we can add two each
        int maxLen  = MAX_TITLE_LENGTH + (mSearchButtonHidden ? 2 : 0) + (mFilterButtonHidden ? 2 : 0);
        
        maxLen     -= max;

        if (maxLen <= 1)
        {
            return "";
        }

        int len = text.length();

        if (len > maxLen)
        {
               text = text.substring(0, maxLen);
               text += "...";
        }

        return text;
    }

    public String trimTitleText(String text)
    {
        return trimTitleText(text, 0);
    }

    /**
     * Resolves the same list view id as getListView, but caches it in a separate field.
     */
    public AbsListView getCollectionView()
    {
        if (mCollectionView == null)
        {
        	mCollectionView = (ListView)mContentView.findViewById(R.id.AbstractListActivity__ListView);
            mCollectionView.setOnItemClickListener(this);
        }

        return mCollectionView;
    }

    /**
     * Does nothing if no adapter is set. Otherwise the count label is refreshed after each filter.
     */
    protected void filter(String filter)
    {
        if (mAdapter != null)
        {
            mAdapter.filter(filter);
            setNumberOfDisplayedItems();
        }
    }

    /**
     * Clicks from other adapter views are ignored.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        if (parent == getListView())
        {
            int realIndex = position;

            ListAdapter lAdapter = ((ListView)getListView()).getAdapter();

            // Header rows shift the positions of the list items
            if (lAdapter instanceof HeaderViewListAdapter)
            {
                int headerCount = ((HeaderViewListAdapter)lAdapter).getHeadersCount();
                // For example, a tap at position 3 with 2 header rows reports index 1. A tap on a
                // header gives a negative index.
                realIndex       = position - headerCount;
            }

            onListItemClick(realIndex);
        }
    }

    protected abstract void onListItemClick(int position);

    public void afterTextChanged(Editable s)
    {
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
    {
    }

    protected int getListViewResourceId()
    {
        return R.layout.common_abstract_list_layout;
    }
    
    /**
     * Runs on every edit, including programmatic setText(""), so each keystroke filters the
     * adapter again and updates the count.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() == 0) {
            mSearchFieldClearButton.setVisibility(View.GONE);
        } else {
            mSearchFieldClearButton.setVisibility(View.VISIBLE);
        }
        filter(String.valueOf(s));
    }

    @Override
    public void onClick (View v)
    {
        // Clicks on the search field itself skip the cancel and clear handling, but every click
        // still reaches super.onClick.
        if (!v.equals(mSearchField))
        {
            if (v.equals(mSearchFieldCancelButton))
            {
                cancelSearch();
            }
            else if (v.equals(mSearchFieldClearButton))
            {
                mSearchField.setText("");
            }
        }
        super.onClick(v);
    }

    /**
     * Relies on the search field, cancel button and list view having already been resolved, as
     * onCreateView does. Clearing the text also clears the filter through onTextChanged.
     */
    protected void cancelSearch()
    {
        hideSoftTouchKeyboard(mSearchField);
        mSearchField.setText("");
        mSearchFieldCancelButton.setVisibility(View.GONE);
        mListView.setSelection(0);
    }

    @Override
    public void finish ()
    {
        if (mAdapter != null)
        {
            mAdapter.close();
        }
        super.finish();
    }

    /**
     * Old message views are removed before inflating, so repeated calls do not stack messages. A
     * null or empty list shows the message and hides the item count.
     */
    protected void handleEmptyList(List<?> itemList, int emptyListTextResource)
    {
        RelativeLayout emptyListView = (RelativeLayout) findViewById(R.id.AbstractListActivity__ListEmptyMessageContainer);
        emptyListView.removeAllViews();
        inflate(getLayoutInflater(), emptyListTextResource, emptyListView);

        if (itemList == null || itemList.size() == 0)
        {
            hideItemCountContainer(true);
            emptyListView.setVisibility(View.VISIBLE);
        } else
        {
            hideItemCountContainer(false);
            emptyListView.setVisibility(View.GONE);
        }
    }

    public TextView getItemCountView() {
        return (TextView)mContentView.findViewById(R.id.AbstractListActivity__ItemCount);
    }

    protected void hideItemCountContainer(boolean hide) {
        Log.e("garsavex", "DDEBUG: hideItemCount: " + hide);
        if (hide)
            getItemCountView().setVisibility(View.GONE);
        else
            getItemCountView().setVisibility(View.VISIBLE);
    }

    public boolean getSearchBarIsDisplayed() {
        return mSearchBarIsDisplayed;
    }

    public void setSearchBarIsDisplayed(boolean searchBarIsDisplayed) {
        this.mSearchBarIsDisplayed = searchBarIsDisplayed;
    }

    public boolean getExtraSearchBarIsDisplayed() {
        return this.mExtraSearchBarIsDisplayed;
    }

    public void setExtraSearchBarIsDisplayed(boolean extraSearchBarIsDisplayed) {
        this.mExtraSearchBarIsDisplayed = extraSearchBarIsDisplayed;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * The container's visibility is saved before it is set to GONE. Otherwise the restore on focus
     * loss would always bring back GONE.
     */
    public void onFocusChange(View view, boolean hasFocus) {

        if (hasFocus) {
            mLowerContainerVisibility = getLowerExtraContainer().getVisibility();
            mSearchFieldCancelButton.setVisibility(View.VISIBLE);
            getLowerExtraContainer().setVisibility(View.GONE);
        } else {


            // Losing focus with empty text ends the search entirely. When text is present, the
            // filter and the cancel button stay as they are.
            if (mSearchField.getText().length() == 0) {
                cancelSearch();
            }

            getLowerExtraContainer().setVisibility(mLowerContainerVisibility);

            hideSoftTouchKeyboard(mSearchField);

        }

    }
}
