/*
 * Narrows the shared chapter search to the user's favorite places. It replaces the view-id
 * arguments with a location-id IN list taken from the user data, while building, ordering and
 * searching stay as in SSCSearch.
 */
package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.models.Language;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SortItem;

import java.util.List;

public class SSCSearchFavoritePlaces extends SSCSearch {

	/**
	 * Both constructors rely on the implicit no-argument super constructor and set the inherited
	 * fields directly.
	 */
	public SSCSearchFavoritePlaces(final Context context, final ServerSideChapter parentChapter, final Language language, final List<? extends ServerSideChapter> dataSource, final List<SortItem> sortItems, final List<SSCFilterItemContainer> filterItems) {
		mContext = context;
		mParentChapter = parentChapter;
		mLanguage = language;
		mDataSource = dataSource;
		mSortItems = sortItems;
		mFilterItems = filterItems;
	}

	public SSCSearchFavoritePlaces(final Context context, final ServerSideChapter parentChapter, final Language language, final List<? extends ServerSideChapter> dataSource, final List<SortItem> sortItems) {
		mContext = context;
		mParentChapter = parentChapter;
		mLanguage = language;
		mDataSource = dataSource;
		mSortItems = sortItems;
	}

	@Override
	protected void addBasicSelectionArguments(final SelectionArguments args) {
		// Runs on every buildArguments call, so the favorites list is read again for each search.
		args.add("l.locationId", DataController.getInstance().getUserData().getFavoritePlacesStringList(), SelectionArguments.Operator.IN);
	}
}
