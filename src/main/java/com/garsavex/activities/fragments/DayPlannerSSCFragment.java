/*
 * Shows the server-side chapter list used to add places to, or remove them from, one day-planner
 * list, which is read from the fragment arguments in onCreate. displayData runs every list through
 * filterChapterList before the base class draws it. A tap on a row's right container flips that
 * location's membership through DayPlannerManager and swaps the plus or minus icon at once. The
 * fragment also drives the search bar itself: below top level hideSearchControls toggles it, and
 * closing the filter shows it again.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.garsavex.DataController;
import com.garsavex.adapters.DayPlannerSSCAdapter;
import com.garsavex.adapters.ServerSideChapterAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.ClickAction;
import com.garsavex.models.PoiList;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.view.filtering.SSCFilterViewController;

import java.util.ArrayList;
import java.util.List;

public class DayPlannerSSCFragment extends ServerSideChapterFragment {
	
	public static final String INTENT_KEY_POI_LIST = "DayPlannerSSCFragment_PoiList"; 
	public static final String INTENT_KEY_GUIDE = "DayPlannerSSCFragment_Guide"; 

	/********************************
	 * Members
	 ********************************/
	private PoiList mPoiList = null;
	private View mFilterBar = null;// currently not used
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Precondition: the arguments carry a PoiList under INTENT_KEY_POI_LIST, since both the
		// adapter and togglePoiListItemStatus read its id.
		mPoiList = (PoiList) this.getArguments().getSerializable(INTENT_KEY_POI_LIST);
	}
	
	/********************************
	 * AbstractFragment Override
	 ********************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Called after super.onCreateView, so the search container exists by the time its
		// visibility is set.
		handleSearchControlVisibility();
		return mContentView;
	}
	
	/**
	 * Hides the search controls on top level and always hides the title bar search button.
	 */
	private void handleSearchControlVisibility() {
		// The hideSearchControls override ignores its argument. At top level it always hides;
		// below that it shows the search bar unless the filter bar is open.
		hideSearchControls(mParentChapter == null);
		hideTitleBarSearchButton(true);// hides the search
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is refreshed on every resume, after the base class has resumed.
		refreshList();
	}
	
	@Override
	protected void onListItemClick(int index) {
		super.onListItemClick(index);
	}
		
	/********************************
	 * OnClick Listener
	 ********************************/
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if(v.getId() == R.id.SSCList__MapListButton) {
			toggleSearchControls();
		}else if( v.getId() == R.id.AbstractActivity__TitleBar_Button) {
			this.finish();
		}else {
			// The filter icon and the search cancel button both go through hideSearchControls, so
			// each tap below top level flips the search bar.
			if( v.getId() == R.id.AbstractActivity__TitleBar_FilterIconContainer) {
				hideSearchControls(getExtraSearchBarIsDisplayed());
			}else if(v.getId() == R.id.WidgetSearchField_CancelButton) {
				hideSearchControls(false);
			}
			
			if(v.getTag() instanceof ClickAction) {
				ClickAction clickAction = (ClickAction)v.getTag();
				// Taps on the POI image are passed over. Only the row's right container changes
				// membership, and it takes the row's ServerSideChapter from the view tag.
				if (clickAction.getAction() != ClickAction.Action.CLICK_POI_IMAGE) {
					if (clickAction.getAction() == ClickAction.Action.CLICK_RIGHT_CONTAINER) {
						ServerSideChapter ssc = (ServerSideChapter)clickAction.getObject();
						togglePoiListItemStatus(ssc, v);
					}
				}
			}
		}
	}
	
	/**
	 * Reads whether the chapter's location is already in mPoiList and inverts that. A member gets
	 * the plus icon and is removed; a non-member gets the minus icon and is added. The icon is set
	 * before the database call. v must be the row view that holds
	 * day_planner_list_right_button_image.
	 */
	private void togglePoiListItemStatus(ServerSideChapter ssc, View v) {
		DayPlannerManager dayPlannerManager = DataController.getInstance().getDayPlannerManager(getApplicationContext());
		ImageView imageView = (ImageView)v.findViewById(R.id.day_planner_list_right_button_image);
		boolean isPoiInList = dayPlannerManager.isPoiInList(mPoiList.getPoiListId(), ssc.getLocationId());
		if (isPoiInList) {
			imageView.setImageResource(R.drawable.day_planner_icon_plus);
			dayPlannerManager.removePoiFromList(mPoiList.getPoiListId().intValue(), ssc.getLocationId());
		} else {
			imageView.setImageResource(R.drawable.day_planner_icon_minus);
			dayPlannerManager.addPoiToList(mPoiList.getPoiListId(), ssc.getLocationId());
		}
	}
	
	/********************************
	 * Override ServerSideChapterFragment
	 ********************************/
	@Override
	protected List<? extends ServerSideChapter> displayMainScreen() throws Exception{
		List<? extends ServerSideChapter> chapterList = super.displayMainScreen();
		
		// The title texts the base class set are replaced after it has built the main screen list.
		upperText = getString(R.string.day_planner_title);
		lowerText = getString(R.string.lowerbar_add_poi);
		
		return chapterList;
	}
	
	/**
	 * Keeps only the chapters that isCategoryListOrContainingLocation accepts, in their original
	 * order, so an empty input gives an empty list. Each call also makes the title bar visible.
	 */
	private List<? extends ServerSideChapter> filterChapterList(List<? extends ServerSideChapter> chapterList) {
		List<ServerSideChapter> newList = new ArrayList<ServerSideChapter>();
			for (ServerSideChapter chapter : chapterList) {
				if (isCategoryListOrContainingLocation(chapter)) {
					newList.add(chapter);
				}
			}
			
				hideTitleBar(false);
		return newList;
	}

	/**
	 * A chapter is accepted in four cases, checked in order: it is a category item, its location
	 * id is below SSC_LOCATION_OFFSET, it has child POIs, or one of its direct children is a
	 * category item. An OrMapperException from hasChildPOIs falls through to the child check. One
	 * from getChildChapters counts as having no children.
	 */
	private boolean isCategoryListOrContainingLocation(ServerSideChapter chapter) {
		if ( chapter.getItemType().equals(ServerSideChapter.ListItemType.CategoryListItem)
			 || chapter.getLocationId() < ServerSideChapter.SSC_LOCATION_OFFSET) {
			return true;
		}
		try {
			if (chapter.hasChildPOIs()) {
				return true;
			}
		} catch (OrMapperException e1) {
			e1.printStackTrace();
		}
			List<? extends ServerSideChapter> children = null;
			try {
				children = chapter.getChildChapters();
			} catch (OrMapperException e) {
			}
			if (children != null && children.size() > 0) {
				for (ServerSideChapter child : children) {
					if (child.getItemType().equals(ServerSideChapter.ListItemType.CategoryListItem)) {
						return true;
					}
				}
			}
		
		return false; 
	}

	//Adapter
	@Override
	protected ServerSideChapterAdapter getListAdapter() {
		// The adapter gets the day-planner row layout and the PoiList, and row clicks come back to
		// onClick here.
		DayPlannerSSCAdapter adapter = prepareListAdapter(DayPlannerSSCAdapter.class);
		adapter.setListItemLayoutId(R.layout.day_planner_location_item);
		adapter.setPoiList(mPoiList);
		adapter.setOnClickListener(this);
		return adapter;
	}

	//Display with data
	@Override
	protected void displayCurrentData(Animation animation, int clickedIndex) {
		super.displayCurrentData(animation, clickedIndex);
		//get Button
		getTitleBarButton().setText(getString(R.string.common_done));
		getTitleBarButton().setVisibility(View.VISIBLE);
		getTitleBarButton().setOnClickListener(this);
		handleSearchControlVisibility();

		// Below top level, the upper title shows the add-POI text instead of the day-planner
		// title.
		if (mParentChapter != null) {
			this.getUpperTitleBarTextView().setText(R.string.lowerbar_add_poi);
		}
	}
	
	@Override
	protected void displayData(List<? extends ServerSideChapter> chapterList, String upperText, String lowerText, Animation animation) {
		// Each list given to the base display is filtered first.
		chapterList = filterChapterList(chapterList);
		super.displayData(chapterList, upperText, lowerText, animation);
	}
	
	protected View getFilterBar() {
		return mFilterBar;
	}
	
	@Override
	protected void hideSearchControls( boolean hide ) {
		// Below top level each call flips the bar: a shown bar goes GONE, a hidden one becomes
		// VISIBLE, and the stored flag is inverted to match. At top level the bar is always hidden
		// and the flag is cleared.
		if( mParentChapter != null) {
			boolean searchBarIsDiplayed = getExtraSearchBarIsDisplayed( );
			int visibility = ( searchBarIsDiplayed ) ? View.GONE : View.VISIBLE;
			getSearchControlContainer().setVisibility(visibility);
			setSearchBarIsDisplayed( !searchBarIsDiplayed );
		} else {
			getSearchControlContainer().setVisibility(View.GONE);
			setSearchBarIsDisplayed(false);
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// While the search field has focus, the cancel button is shown and the lower extra
		// container is hidden. When focus is lost with empty text the search is cancelled, then
		// the container comes back and the keyboard is hidden.
		if(v.equals(getSearchField())) {
			if(hasFocus) {
				mSearchFieldCancelButton.setVisibility(View.VISIBLE);
				this.getLowerExtraContainer().setVisibility(View.GONE);
			} else {
				if(getSearchField().getText().length() == 0) {
					cancelSearch();
				}
				this.getLowerExtraContainer().setVisibility(View.VISIBLE);
				hideSoftTouchKeyboard(v);
			}
		}
	}

	@Override
	public void onFilterHide(SSCFilterViewController controller) {
		super.onFilterHide(controller);
		// Once the filter view closes, the search bar is made visible and flagged as displayed,
		// whatever the level.
		getSearchControlContainer().setVisibility(View.VISIBLE);
		setSearchBarIsDisplayed(true);
	}
	
}
