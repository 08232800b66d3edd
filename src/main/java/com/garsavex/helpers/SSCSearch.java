/*
 * Runs a filtered, sorted query for server-side chapters against a ResultSet data source and
 * returns the matching list. doSearch sets the order of steps. First getOrderByFields picks the
 * ORDER BY columns and fills bind index 0 with the fact-type clause. Then buildArguments gathers
 * the WHERE arguments and fills bind index 1 with the group-by text. Finally the bind values and
 * the arguments go to the ResultSet search. The sort option comes from the last SortBy entry in
 * mSortItems, and distance sorting has no ORDER BY column, so it is done in memory after the
 * query. Subclasses change only the basic selection, through addBasicSelectionArguments.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.Disjunction;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.OrderByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SSCFilterable;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SortItem;

import java.util.ArrayList;
import java.util.List;

public class SSCSearch {
	/**
	 * Positions in mBindValues, which is handed to the ResultSet as base-query placeholder values.
	 * Index 0 is filled in getOrderByFields and index 1 in buildArguments, which is why doSearch
	 * calls them in that order.
	 */
	public static int BIND_VALUE_GROUP_BY = 1;
	public static int BIND_VALUE_EXTRA_LOCATION_FACT_CLAUSE = 0;
	protected Context mContext;
	protected ServerSideChapter mParentChapter;
	protected Language mLanguage;
	protected List<? extends ServerSideChapter> mDataSource;
	protected List<SSCFilterItemContainer> mFilterItems;
	protected List<SortItem> mSortItems;
	/**
	 * Extra argument groups appended after the filter arguments in buildArguments; the field stays
	 * null until addAdditionalSelectionArgument is first called.
	 */
	private List<SelectionArguments> mAdditionalSelectionArguments;
	protected List<String> mBindValues = new ArrayList<String>(1);

	/**
	 * Leaves every field null; subclasses call it implicitly and assign the fields themselves.
	 */
	public SSCSearch() {
	}

	/**
	 * Leaves mFilterItems null, so buildArguments adds only the language, guide and basic
	 * arguments plus any additional groups.
	 */
	public SSCSearch(final Context context,
	                 final ServerSideChapter parentChapter,
	                 final Language language,
	                 final List<? extends ServerSideChapter> dataSource,
	                 final List<SortItem> sortItems) {
		mContext = context;
		mParentChapter = parentChapter;
		mLanguage = language;
		mDataSource = dataSource;
		mSortItems = sortItems;
	}

	public SSCSearch(final Context context,
	                 final ServerSideChapter parentChapter,
	                 final Language language,
	                 final List<? extends ServerSideChapter> dataSource,
	                 final List<SortItem> sortItems,
	                 final List<SSCFilterItemContainer> filterItems) {
		mContext = context;
		mParentChapter = parentChapter;
		mLanguage = language;
		mDataSource = dataSource;
		mSortItems = sortItems;
		mFilterItems = filterItems;
	}

	public int getFilterDistance() {
		return 0;
	}

	/**
	 * The last SortBy item in mSortItems wins, and Alphabet is returned when there is none.
	 * mSortItems must not be null, and each SortBy item's value must be a SortOptions.
	 */
	public SortItem.SortOptions getSelectedSortOption() {
		SortItem.SortOptions result = SortItem.SortOptions.Alphabet;
		for (SortItem currItem : mSortItems) {
			if (currItem.getType().equals(SortItem.FilterType.SortBy)) {
				Log.e("garsavex", "DDEBUG sort by value: " + currItem.getValue());
				result = (SortItem.SortOptions) currItem.getValue();
			}
		}
		return result;
	}

	/**
	 * Maps a sort option to its ORDER BY column. PriceLevel and Classification sort by the integer
	 * fact value, highest first, and TourDuration sorts by it shortest first. Options without a
	 * case, such as Distance, leave the fields empty, so null is returned and doSearch sets no
	 * ordering.
	 */
	public static OrderByFields getOrderByField(SortItem.SortOptions sortOptions) {
		final OrderByFields orderByFields = new OrderByFields();
		switch (sortOptions) {
			case Alphabet:
				orderByFields.add("title", OrderByFields.Direction.ASCENDING);
				break;
			case Votes:
				orderByFields.add("votes", OrderByFields.Direction.DESCENDING);
				break;
			case WantToGo:
				orderByFields.add("addedToTripCount", OrderByFields.Direction.DESCENDING);

				break;
			case PriceLevel:
			case Classification:
				orderByFields.add("cast(lf.value as integer)", OrderByFields.Direction.DESCENDING);
				break;
			case TourDuration:
				orderByFields.add("cast(lf.value as integer)", OrderByFields.Direction.ASCENDING);
				break;
		}
		return orderByFields.isEmpty() ? null : orderByFields;
	}

	private OrderByFields getOrderByFields() {
		final SortItem.SortOptions sortby = getSelectedSortOption();
		// Index 0 always gets an empty clause first, so sorts that do not read a fact add no
		// restriction on lf.
		mBindValues.add(BIND_VALUE_EXTRA_LOCATION_FACT_CLAUSE, "");
		switch (getSelectedSortOption()) {
			// For fact-based sorts a clause is inserted at index 0 that limits lf.typeid to the
			// matching fact type; it pairs with the lf.value ordering that getOrderByField returns
			// for the same option.
			case PriceLevel:
				mBindValues.add(BIND_VALUE_EXTRA_LOCATION_FACT_CLAUSE, " and lf.typeid = " + FactType.PRICE_LEVEL.getId());
				break;
			case Classification:
				mBindValues.add(BIND_VALUE_EXTRA_LOCATION_FACT_CLAUSE, " and lf.typeid = " + FactType.CLASSIFICATION.getId());
				break;
			case TourDuration:
				mBindValues.add(BIND_VALUE_EXTRA_LOCATION_FACT_CLAUSE, " and lf.typeid = " + FactType.TOUR_DURATION.getId());
				break;
		}
		return getOrderByField(sortby);
	}

	/**
	 * Appends the stored groups in the order they were registered, and does nothing when none were
	 * added.
	 */
	private void addAdditionalArguments(final SelectionArguments args) {
		if (null != mAdditionalSelectionArguments) {
			for (final SelectionArguments arg : mAdditionalSelectionArguments) {
				args.add(arg);
			}
		}
	}

	/**
	 * Builds the WHERE arguments: the parent chapter's language and guide, the basic arguments
	 * from the hook, one category constraint per valid Category filter, and all valid Hardfact
	 * filters combined in one OR group. mParentChapter must be set. It must run after
	 * getOrderByFields, because inserting at BIND_VALUE_GROUP_BY needs index 0 to exist.
	 */
	public SelectionArguments buildArguments() {

		final SelectionArguments args = new SelectionArguments();

		// create filter arguments
		args.add("ll.language", mParentChapter.getLanguage())
				.add("clm.guideid", mParentChapter.getGuideId());

		addBasicSelectionArguments(args);
		int numberOfKeyleafs = 0;

		//This implementation is optimized to get "AND" filtering of Hardfact parameters
		final SelectionArguments keyleafArguments = new SelectionArguments(Disjunction.OR);

		if (mFilterItems != null) {
			for (SSCFilterItemContainer filterItem : mFilterItems) {
				if (filterItem.isValid()) {
					switch (filterItem.getFilterItemType()) {
						case Hardfact:
							// Each hard fact becomes its own sub-group of language, fact type id
							// and selected value.
							SelectionArguments subarg = new SelectionArguments();
							subarg.add("lf.language", mParentChapter.getLanguage());
							subarg.add("lf.typeid", filterItem.getId());
							subarg.add("lf.value", filterItem.getSelectedValue());
							keyleafArguments.add(subarg);
							numberOfKeyleafs++;
							break;

						case Category:
							// Uses the id of the currently selected entry in the filter's value
							// list; each valid Category filter adds another such constraint.
							args.add("l.categorySubId", ((SSCFilterable) filterItem.getValues().get(filterItem.getSelected())).getId());
							break;
					}
				}
			}
		}

		// Example: two valid Hardfact filters give numberOfKeyleafs 2, so the OR group is added
		// and the group-by value is the resource text followed directly by 2. With none, no OR
		// group is added and the group-by value is empty.
		if (numberOfKeyleafs > 0) {
			args.add(keyleafArguments);
			addAdditionalArguments(args);
			mBindValues.add(BIND_VALUE_GROUP_BY, mContext.getResources().getString(R.string.sql_server_side_chapter_filter_group_by) + numberOfKeyleafs);
		} else {
			addAdditionalArguments(args);
			mBindValues.add(BIND_VALUE_GROUP_BY, "");
		}

		return args;
	}

	/**
	 * Groups accumulate across calls, and this class never clears them.
	 */
	public void addAdditionalSelectionArgument(SelectionArguments additionalSelectionArguments) {
		if (null == mAdditionalSelectionArguments) {
			mAdditionalSelectionArguments = new ArrayList<SelectionArguments>();
		}
		mAdditionalSelectionArguments.add(additionalSelectionArguments);
	}

	/**
	 * Hook for subclasses. Here clm.currentviewid is matched against the parent's child view id
	 * and clm.parentviewid against its current view id.
	 */
	protected void addBasicSelectionArguments(final SelectionArguments args) {
		args.add("clm.currentviewid", mParentChapter.getChildViewId()).add("clm.parentviewid", mParentChapter.getCurrentViewId());
	}

	/**
	 * Returns null when the query fails, when mDataSource is not a ResultSet, or when any other
	 * exception is raised; errors are only logged.
	 */
	public List<? extends ServerSideChapter> doSearch() {

		List<? extends ServerSideChapter> list = null;
		try {
			final OrderByFields orderByFields = getOrderByFields();
			if (null != orderByFields) {
				((ResultSet) mDataSource).setOrderByFields(orderByFields);
			}

			Log.e("garsavex", "DDEBUG filtering...");
			final SelectionArguments args = buildArguments();
			((ResultSet) mDataSource).setBaseQueryPlaceHolderValues(mBindValues);
			list = ((ResultSet) mDataSource).search(args);

			// Distance has no ORDER BY column, so the fetched list is re-sorted here using the
			// chapter language.
			if (getSelectedSortOption() == SortItem.SortOptions.Distance) {
				list = ModelHelper.distanceSort(list, mLanguage);
			}
		} catch (OrMapperException e) {
			Log.e("garsavex", "Filtering with database failed", e);
		} catch (Exception e) {
			Log.e("garsavex", "sorting failed", e);
		}
		return list;
	}

	/**
	 * True only for the Distance sort, the same case that triggers the in-memory distanceSort in
	 * doSearch.
	 */
	public boolean requiresLocation() {
		return getSelectedSortOption() == SortItem.SortOptions.Distance;
	}

}
