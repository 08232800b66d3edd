package com.garsavex.helpers;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SortItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ModelHelper {
	
	/**
	 * Sentinel for maxDistance meaning "no distance limit". Any other value, including other
	 * negative numbers, is applied as a limit.
	 */
	public final static int FILTER_DISTANCE_ALL 				= -1;
	
	/**
	 * Returns 0 when the author has no logo or the id is not listed, so callers must treat 0 as
	 * "no image". Ids 1, 2 and 22 share the same logo.
	 */
	public static int authorImageResourceForAuthorId(int authorId) {
		int imageResource = 0;
		switch (authorId) {
			case 1:
				imageResource = R.drawable.descriptionlogotripwolf_x2;
				break;
			case 2:
				imageResource = R.drawable.descriptionlogotripwolf_x2;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				// no logo for these authors
				break;
			case 10:
				imageResource = R.drawable.descriptionlogowikipedia_x2;
				break;
			case 12:
				imageResource = R.drawable.descriptionlogohotelscombined_x2;
				break;
			case 13:
				imageResource = R.drawable.descriptionlogovarta_x2;
				break;
			case 14:
				imageResource = R.drawable.descriptionlogofootprint_x2;
				break;
			case 17:
				imageResource = R.drawable.descriptionlogoeulatitude_x2;
				break;
			case 22:
				imageResource = R.drawable.descriptionlogotripwolf_x2;
				break;
			case 23:
				// no logo for this author
				break;
			case 26:
				imageResource = R.drawable.descriptionlogooehv_x2;
				break;
		}
		return imageResource;
	}
	
	/**
	 * Filter predicate for Maps &amp; lists:<br/>
	 * Returns a filtered and sorted List of {@link Location} objects according to the given SubCategory (if non-null),
	 * the given maximum distance and the SortBy option
	 * 
	 * @param list			a List&lt;Location&gt; of {@link Location} or subclass objects
	 * @param categoryType	the {@link SortItem}s with SortBy and SubCategory options
	 * 
	 * @return				(shallow copy) of the given list, without any DataObjects that fail to satisfy the predicate.
	 * 						If list is empty an empty list is returned
	 */
	public static <T extends Location> List<T> sortList(List<T> list, List<SortItem> categoryType, Language language, int maxDistance) {
		boolean removed 						= false;
		SortItem.SortOptions sortCategory		= null;
		T location								= null;
		Integer category						= null;
		
		// Works on a copy, so the caller's list is never modified. Removals go through the
		// iterator to avoid a ConcurrentModificationException.
		List<T> retVal							= new ArrayList<T>(list);
		Iterator<T> it							= retVal.iterator();
		
		// With an empty list or no sort items, the copy is returned unfiltered and unsorted, even
		// when maxDistance is set.
		if (list != null && !list.isEmpty() && categoryType != null && !categoryType.isEmpty()) {
			while (it.hasNext()) {
				location = it.next();
				removed	 = false;
				
				for (SortItem item : categoryType) {
					// The last SortBy item read wins. It is kept across elements, and if there is
					// none it stays null and is passed to the comparator as null.
					if (item.getType().equals(SortItem.FilterType.SortBy)) {				
						sortCategory = (SortItem.SortOptions)item.getValue();
					}
					else if (item.getType().equals(SortItem.FilterType.SubCategory)){
						category = (Integer)item.getValue();
						
						// Every SubCategory item must match, so two different subcategories remove
						// every element. The break also skips any later SortBy item for this
						// element.
						if (category != null && location.getCategorySubId() != category && !retVal.isEmpty()) {
							it.remove();
							removed = true;
							break;
						}
					}
				}
				
				// Distance is checked only for elements that passed the subcategory check, and
				// only when a limit is set.
				if (!removed && maxDistance != FILTER_DISTANCE_ALL) {
					
					// ServerSideChapter: measure the distance of its wrapped location
					if (location instanceof ServerSideChapter) {
						// Only the local reference changes; the chapter itself stays in the
						// result.
						location = (T)((ServerSideChapter)location).getLocation();
					}
					
					float distanceOfObject = LocationManager.calculateDistance(location);
					// A distance of exactly 0 becomes Float.MAX_VALUE, which exceeds any int
					// limit, so such elements are always removed whenever a limit is set.
					if (distanceOfObject == 0) {
						distanceOfObject = Float.MAX_VALUE;
					}
					if (distanceOfObject > maxDistance && !retVal.isEmpty()) {
						it.remove();
					}
				}
			}
			
			// Now sort entire list
			FilterComparator comp = new FilterComparator(language);
			comp.setCategoryType(sortCategory);
			Collections.sort(retVal, comp);
		}
		return retVal;
	}

	
	/**
	 * Filter predicate for Maps &amp; lists:<br/>
	 * Returns a filtered List of {@link Location} objects according to the given maxDistance parameter
	 * 
	 * @param list			a List&lt;Location&gt; of {@link Location} or subclass objects
	 * @param maxDistance	the maximum distance, or {@link #FILTER_DISTANCE_ALL}
	 * 
	 * @return				(shallow copy) of the given list, without any DataObjects that fail to satisfy the predicate.
	 * 						If list is empty an empty list is returned
	 */
	public static <T extends Location> List<T> distanceFilter(List<T> list, int maxDistance) {
		T location								= null;
		List<T> retVal							= new ArrayList<T>(list);
		Iterator<T> it							= retVal.iterator();
		
		// With FILTER_DISTANCE_ALL or an empty list, the copy comes back unchanged.
		if (list != null && !list.isEmpty() && maxDistance != FILTER_DISTANCE_ALL) {
			while (it.hasNext()) {
				location = it.next();
				
				// ServerSideChapter: measure the distance of its wrapped location
				if (location instanceof ServerSideChapter) {
					location = (T)((ServerSideChapter)location).getLocation();
				}
					
				float distanceOfObject = LocationManager.calculateDistance(location);
				if (distanceOfObject == 0) {
					distanceOfObject = Float.MAX_VALUE;
				}
				if (distanceOfObject > maxDistance && !retVal.isEmpty()) {
					it.remove();
				}
		}
			
		}
		return retVal;
	}
	
	/**
	 * Filter predicate for Maps &amp; lists:<br/>
	 * Returns a sorted List of {@link Location} objects according to distance
	 * 
	 * 
	 * @param list			a List&lt;Location&gt; of {@link Location} or subclass objects
	 * 
	 * @return				(shallow copy) of the given list, sorted by distance.
	 * 						If list is empty an empty list is returned
	 */
	public static <T extends Location> List<T> distanceSort(List<T> list, Language lang) {
		
		List<T> retVal							= new ArrayList<T>(list);
		
		if (list != null && !list.isEmpty()) {
			
			// sort entire list
			FilterComparator comp = new FilterComparator(lang);
			// Always sorts by Distance, whatever sort options the caller uses elsewhere.
			comp.setCategoryType(SortItem.SortOptions.Distance);
			Collections.sort(retVal, comp);
		}
		return retVal;
	}
}
