/*
 * Shows the user's favorite places as a tab page. The favourite location ids stored in UserData
 * select the matching chapters in the current language, grouped by location id. The results are
 * wrapped in a pseudo parent chapter, which a row tap or the map button passes on to the POI
 * detail or map activity together with mGuide. The list is rebuilt in onCreateView, on each
 * onResume and on each onPageShown. Without a guide or user data, the page shows the empty layout
 * instead.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.garsavex.DataController;
import com.garsavex.Garsavex;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.POIDetailActivity;
import com.garsavex.adapters.ServerSideChapterAdapter;
import com.garsavex.adapters.TabsAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.or.GroupByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.models.userdata.UserData;

import java.util.List;

public class FavoritePlacesFragment extends ServerSideChapterFragment implements TabsAdapter.PageFragmentSelectedListener {
	
	/**
	 * Displays the user's favorite places.
	 */
	@Override
	protected void displayCurrentData(Animation animation, int clickedIndex) {
		// Any exception, including one from the database queries, is logged and ends the rebuild
		// at that point.
		try {
			TitleBarDecoration titleBarDecoration = new TitleBarDecoration();
			UserData userData = DataController.getInstance().getUserData();

			// Only show favorite places if we have a guide anyway. The first guide in the current
			// language becomes the app-wide current guide; with no guides, mGuide stays unset.
			if (mGuide == null) {
				List<Guide> guides = this.getDatabaseManager().getGuides(getLanguage());
				if (guides.size() > 0) {
					this.mGuide = guides.get(0);
					DataController.getInstance().setCurrentGuide(getActivity(), mGuide);
				}
			}
			
			if (mGuide != null && userData != null) {
					
				// This is how we get favorite SSC items:
				ResultSet<ServerSideChapter> rsFavoritePlaces = DatabaseManager.connectedInstance(this.getApplicationContext(), null)
					.getResultSet(ServerSideChapter.class);
				// Grouping by locationId gives one row per favourite location, even when several
				// chapters share that location.
				GroupByFields gbFields = new GroupByFields();
				gbFields.add("locationId");

				// Matches chapters in the current language whose locationId is IN the user's
				// favourite list.
				rsFavoritePlaces = rsFavoritePlaces.search(new SelectionArguments()
					.add("language", getLanguage())
					.add("locationId", userData.getFavoritePlacesStringList(), SelectionArguments.Operator.IN),
					null, gbFields, -1);

				// Create pseudo ServerSideChapter and store our access code results in the field "childChapters".
				upperText = null;
				// A new pseudo parent replaces the previous one on every rebuild. onListItemClick
				// and the map button both read it.
				mParentChapter = new ServerSideChapter();
				mParentChapter.setChildChapters(rsFavoritePlaces);
				mParentChapter.setLanguage(getLanguage());
				int numberOfFavorites = rsFavoritePlaces.size();
				// No favourites use the empty-list title. The filled title takes the count as a
				// format argument.
				if (numberOfFavorites == 0) {
					titleBarDecoration.setLowerText( this.getString( R.string.favorites_tab_header_empty_list_title ) );
				} else {
					titleBarDecoration.setLowerText( this.getString( R.string.favorites_tab_header_filled_list_title, numberOfFavorites) );
				}

				decorateTitleBar(titleBarDecoration);

				// The adapter is given the same result set that was counted for the title, so the
				// rows and the count come from one query.
				ServerSideChapterAdapter serverSideChapterAdapter = prepareListAdapter(ServerSideChapterAdapter.class);
				serverSideChapterAdapter.setOnClickListener( this );
				serverSideChapterAdapter.setLayoutInflater(getLayoutInflater());
				serverSideChapterAdapter.setDataSource(rsFavoritePlaces);
				serverSideChapterAdapter.setListView(getCollectionView());
				serverSideChapterAdapter.setUnfilteredCount(mUnfilteredCount);
				setAdapter(serverSideChapterAdapter);

				hideSearchControls(true);

				hideTitleBar(false);
				repaint();
				// handleEmptyList runs first so the empty layout and the lower buttons follow the
				// count. displayData is called only when there is at least one row, and then the
				// lower buttons are shown.
				handleEmptyList(rsFavoritePlaces, R.layout.favorites_empty);
				if (rsFavoritePlaces.size() > 0) {
					displayData(rsFavoritePlaces, upperText, lowerText, animation);
					mLowerButtonContainer.setVisibility(View.VISIBLE);
				}
			} else {
				titleBarDecoration.setLowerText(this.getString(R.string.tabbar_name_favourite_places));
				decorateTitleBar(titleBarDecoration);
				// The rows of a user who logged out are dropped with the data.
				getListView().setAdapter(null);
				handleEmptyList(null, R.layout.favorites_empty);
			}
		} catch (Exception e) {
			Log.e("garsavex", " fetching FavoritePlaces failed", e);
		}
	}
	
	@Override
	protected void handleEmptyList(List chapterList, int layoutId) {
		super.handleEmptyList(chapterList, layoutId);
		// On top of the base handling, the lower button container is hidden for a null or empty
		// list and shown otherwise.
		if( chapterList == null || chapterList.size() == 0) 
			mLowerButtonContainer.setVisibility(View.GONE);
		else
			mLowerButtonContainer.setVisibility(View.VISIBLE);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		hideNavigationBar(true);

		// The page is filled once during creation, before the view is returned.
		displayCurrentData(null,-1);
		
		return view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.e("garsavex", "DDEBUG: Favourites places - displayed data");
		// The data is rebuilt on every resume and then the list is refreshed.
		displayCurrentData(null, -1);
		refreshList();
	}

	
	@Override
	protected void onListItemClick(int index) {
		// The detail activity gets a fresh chapter that carries the listed children, the guide's
		// trip and location ids and the favourites title, along with the tapped index into that
		// list. mGuide and mParentChapter must already have been set by displayCurrentData.
		ServerSideChapter ssc = new ServerSideChapter();
		ssc.setChildChapters( getCurrentChildChapters() );
		mParentChapter.setGuideId( mGuide .getLocationId() );
		mParentChapter.setLanguage( mGuide .getLanguage() );
		ssc.setTripId( mGuide.getTripId() );
		ssc.setGuideId( mGuide.getLocationId() );
		ssc.setLanguage(getLanguage());
		ssc.setTitle( this.getString(R.string.tabbar_name_favourite_places) );
		Intent intent = new Intent();
		intent.setClass( this.getActivity(), POIDetailActivity.class);
		intent.putExtra("POIDetailsActivity_ServerSideChapterList", ssc );
		intent.putExtra("POIDetailsActivity_Index", index );
		intent.putExtra("POIDetailsActivity_Guide", mGuide );
		// Started through the hosting activity, so the result for REQUEST_CODE_POI_DETAIL_PAGE
		// goes to that activity's onActivityResult.
		getActivity().startActivityForResult(intent, Garsavex.REQUEST_CODE_POI_DETAIL_PAGE);
	}

	//
	// Implement TabsAdapter.PageFragmentSelectedListener
	//

	@Override
	public void onPageShown() {
		displayCurrentData(null, -1);
	}

	@Override
	public void onPageBackground() {
		// Currently we do nothing in this case
	}

	@Override
	public void setNumberOfDisplayedItems() {
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.SSCList__LowerButtonMap) {
			Intent intent = new Intent(getActivity(), MapActivity.class);
			// The parent chapter is refreshed with the current children and the guide ids before
			// it is sent. If it is null, it is sent as null.
			if (mParentChapter!=null) {
				mParentChapter.setChildChapters(getCurrentChildChapters());
				mParentChapter.setTripId(mGuide.getTripId());
				mParentChapter.setGuideId(mGuide.getLocationId());
				mParentChapter.setLanguage(getLanguage());
				mParentChapter.setTitle(this.getString(R.string.tabbar_name_favourite_places));
			}
			intent.putExtra("server_side_chapter", mParentChapter);
			intent.putExtra("current_guide", mGuide);
			startActivity(intent);
		} else {
			super.onClick(v);
		}
	}	
}
