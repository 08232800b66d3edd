/*
 * Builds the wheel views for sorting and filtering locations and turns submitted wheel selections
 * into SortItem lists. Each builder tags its wheel with a FilterType, and onSubmit reads that tag
 * to decide how to wrap the selected object. Any wheel passed to the listener must therefore carry
 * one of the three tags. Subclasses receive the resulting list through the three-argument
 * onSubmit, together with a flag saying whether the distance sort or a distance limit was chosen.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.res.Resources;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.models.Language;
import com.garsavex.models.SortItem;
import com.garsavex.models.Texts;
import com.garsavex.models.TransientGuide;
import com.garsavex.view.WheelSelectorWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

public abstract class SortFilterLocationsWheel implements WheelSelectorWidget.OnSubmitListener  {
	/**
	 * Selections are converted in the order given, and the second argument of the forwarded call
	 * is always null here. A Distance selection of -1 does not set requiresLocation, but it is
	 * still added to the list.
	 */
	@Override
	public void onSubmit(final WheelSelectorWidget.WheelSelection[] selections) {
		final List<SortItem> filter = new ArrayList<SortItem>();
		boolean requiresLocation = false;
		for (WheelSelectorWidget.WheelSelection curr : selections) {
			switch ((SortItem.FilterType) curr.getWheelTag()) {
				case SubCategory:
					filter.add(new SortItem((Integer) curr.getObject(), SortItem.FilterType.SubCategory));
					break;
				case SortBy:
					if ((SortItem.SortOptions) curr.getObject() == SortItem.SortOptions.Distance) {
						requiresLocation = true;
					}
					filter.add(new SortItem((SortItem.SortOptions) curr.getObject(), SortItem.FilterType.SortBy));
					break;
				case Distance:
					if ((Integer) curr.getObject() != -1) {
						requiresLocation = true;
					}
					filter.add(new SortItem((Integer) curr.getObject(), SortItem.FilterType.Distance));
					break;
			}
		}
		onSubmit(filter, null, requiresLocation);
	}

	/**
	 * Both int arguments are resource ids: an int array of distances in meters and a string array
	 * of matching titles. The titles array sets the entry count, so the distance array must be at
	 * least as long. Example: distances {500, 1000} with titles {a, b} give the entries -1 (All),
	 * 500 (a) and 1000 (b).
	 */
	public static WheelView buildDistanceFilterWheel(final Context context, final int distancesInMeters, final int distanceTitles) {
		final List<WheelSelectorWidget.StringObjectItem<Integer>> displayItems = new ArrayList<WheelSelectorWidget.StringObjectItem<Integer>>();
		final Resources r = context.getResources();
		final int[] distances = r.getIntArray(distancesInMeters);
		final String[] titles = r.getStringArray(distanceTitles);
		// -1 stands for no distance filtering
		displayItems.add(new WheelSelectorWidget.StringObjectItem<Integer>(-1, r.getString(R.string.common_all)));
		for (int i = 0; i < titles.length; ++i) {
			displayItems.add(new WheelSelectorWidget.StringObjectItem<Integer>(distances[i], titles[i]));
		}

		// The wheel and its adapter are given the application context rather than the passed
		// context.
		final WheelView wheelView = new WheelView(context.getApplicationContext());
		wheelView.setViewAdapter(new WheelSelectorWidget.StringObjectAdapter<Integer>(context.getApplicationContext(), displayItems));
		wheelView.setTag(SortItem.FilterType.Distance);
		wheelView.setContentDescription("wheel_Distance");
		return wheelView;

	}

	/**
	 * Fixed three-entry sort wheel in the order Distance, Votes, Alphabet; unlike the other
	 * builders it sets no content description.
	 */
	public static WheelView buildSortWheel(final Context context) {
		final List<WheelSelectorWidget.StringObjectItem<SortItem.SortOptions>> displayItems = new ArrayList<WheelSelectorWidget.StringObjectItem<SortItem.SortOptions>>();
		final Resources r = context.getResources();
		displayItems.add(new WheelSelectorWidget.StringObjectItem<SortItem.SortOptions>(SortItem.SortOptions.Distance, r.getString(R.string.common_distance)));
		displayItems.add(new WheelSelectorWidget.StringObjectItem<SortItem.SortOptions>(SortItem.SortOptions.Votes, r.getString(R.string.ssc_votes)));
		displayItems.add(new WheelSelectorWidget.StringObjectItem<SortItem.SortOptions>(SortItem.SortOptions.Alphabet, r.getString(R.string.common_alphabet)));



		final WheelView wheelView = new WheelView(context.getApplicationContext());
		wheelView.setViewAdapter(new WheelSelectorWidget.StringObjectAdapter<SortItem.SortOptions>(context.getApplicationContext(), displayItems));
		wheelView.setTag(SortItem.FilterType.SortBy);


		return wheelView;
	}

	/**
	 * Offers All with a null value, followed by one entry per distinct category sub id, named from
	 * the first guide carrying that id. Example: guides with ids 3, 5, 3 give All, 3, 5. The map
	 * only records which ids were seen, so its values stay null.
	 */
	public static WheelView buildTypeFilterWheel(final Context context, final List<TransientGuide> guides, final Language language) throws OrMapperException {
		final List<WheelSelectorWidget.StringObjectItem<Integer>> displayItems = new ArrayList<WheelSelectorWidget.StringObjectItem<Integer>>();
		final Resources r = context.getResources();
		displayItems.add(new WheelSelectorWidget.StringObjectItem<Integer>(null, r.getString(R.string.common_all)));
		Map<Integer, String> categories = new HashMap<Integer, String>(guides.size());
		for (TransientGuide curr : guides) {
			if (!categories.containsKey(curr.getCategorySubId())) {
				final Texts text = curr.getTexts(language);
				categories.put(curr.getCategorySubId(), null);
				displayItems.add(new WheelSelectorWidget.StringObjectItem<Integer>(curr.getCategorySubId(), text.getCategorySubName()));
			}
		}
		final WheelView wheelView = new WheelView(context.getApplicationContext());
		wheelView.setViewAdapter(new WheelSelectorWidget.StringObjectAdapter<Integer>(context.getApplicationContext(), displayItems));
		wheelView.setTag(SortItem.FilterType.SubCategory);
		wheelView.setContentDescription("wheel_AllGuides_Category");
		return wheelView;
	}

	/**
	 * Uses only the caller's options, and returns null when fewer than two are given, so callers
	 * must handle having no sort wheel.
	 */
	public static WheelView buildSortWheel(final Context context, final List<WheelSelectorWidget.StringObjectItem<SortItem.SortOptions>> otherSortOptions) {
		final List<WheelSelectorWidget.StringObjectItem<SortItem.SortOptions>> displayItems = new ArrayList<WheelSelectorWidget.StringObjectItem<SortItem.SortOptions>>();
		context.getResources();
		displayItems.addAll(otherSortOptions);
		if (displayItems.size() <= 1) { // a single option leaves nothing to choose
			return null;
		}
		final WheelView wheelView = new WheelView(context.getApplicationContext());
		wheelView.setViewAdapter(new WheelSelectorWidget.StringObjectAdapter<SortItem.SortOptions>(context.getApplicationContext(), displayItems));
		wheelView.setTag(SortItem.FilterType.SortBy);
		wheelView.setContentDescription("wheel_SortBy");
		return wheelView;
	}
}
