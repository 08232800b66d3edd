/*
 * Orders locations by the criterion chosen with setCategoryType: distance, a score mixing votes
 * and distance, name in a given language, vote count or trip-add count. Null locations sort after
 * all others, and the default Invalid criterion makes every pair equal. The Distance criterion
 * measures from a position captured when the criterion is set, so that call must come before
 * sorting and be repeated to refresh the position.
 */
package com.garsavex.helpers;

import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.SortItem;

import java.util.Comparator;

public class FilterComparator implements Comparator<Location>{
	
	private SortItem.SortOptions mCategoryType = SortItem.SortOptions.Invalid;
	private android.location.Location mCurrentLocation = null;
	
	private Language language;
	
	public FilterComparator(Language language){
		this.language = language;
	}
	
	public void setCategoryType(SortItem.SortOptions categoryType){
		// Snapshot of the last known position; the Distance case measures from this stored value,
		// not a live one.
		mCurrentLocation = DataController.getInstance().getLocationManager().getLastKnownLocation(null);
		mCategoryType = categoryType;
	}
	
	@Override
	public int compare(Location loc1, Location loc2) {
		int retVal = 0;
		if(loc1 == null && loc2 == null){
			retVal = 0;
		} else if(loc1 == null){
			retVal = 1;
		} else if(loc2 == null){
			retVal = -1;
		} else {
			switch(mCategoryType){
			case Invalid:
				retVal = 0;
				break;
	
			case Distance: // lat / lon / alt type
				float distanceOfLoc1 = LocationManager.calculateDistance(mCurrentLocation, loc1.getLongitude(), loc1.getLatitude(), loc1.getElevation());
				float distanceOfLoc2 = LocationManager.calculateDistance(mCurrentLocation, loc2.getLongitude(), loc2.getLatitude(), loc2.getElevation());
				
				// A zero distance is treated as farthest, so such locations sort after all
				// measured ones; equal distances leave the result at 0.
				if(distanceOfLoc1 == 0){
					distanceOfLoc1 = Float.MAX_VALUE;
				}
				
				if(distanceOfLoc2 == 0){
					distanceOfLoc2 = Float.MAX_VALUE;
				}
				
				if(distanceOfLoc1 == 0 && distanceOfLoc2 == 0){
					retVal = 0;
				} else if(distanceOfLoc1 < distanceOfLoc2){
					retVal = -1;
				}
				
				if(distanceOfLoc1 > distanceOfLoc2){
					retVal = 1;
				}
				
				break;
				
			case Intelligence:
				float distanceSumNormalized = 0;
				float votesSumNormalized = 0;
				
				distanceOfLoc1 = LocationManager.calculateDistance(loc1);
				distanceOfLoc2 = LocationManager.calculateDistance(loc2);
	
				int votesOfLoc1 = loc1.getVotes();
				int votesOfLoc2 = loc2.getVotes();
				
				// Both factors are scaled by the larger value of the pair into 0..1. Example:
				// distances 100 and 400 with votes 10 and 5 give scores (1-0.25)+1=1.75 and
				// (1-1)+0.5=0.5, so the first location sorts ahead.
				float maxDistance = Math.max(distanceOfLoc1, distanceOfLoc2);
				float maxVotes = Math.max(votesOfLoc1, votesOfLoc2);
				
				// Raising a zero maximum to 1 avoids dividing by zero when both have no votes or
				// both distances are zero.
				if (maxVotes == 0){
					maxVotes = 1;
				}
				if (maxDistance == 0){
					maxDistance = 1;
				}
								
				double importanceOfLoc1, importanceOfLoc2;
				
				// normalize numbers
				distanceSumNormalized = distanceOfLoc1 / maxDistance;
				// Dividing the int count by the float maximum gives a fractional share, not
				// integer division.
				votesSumNormalized = votesOfLoc1 / maxVotes;
				
				// calculate sum of both with same weight
				importanceOfLoc1 = (1 - distanceSumNormalized) + votesSumNormalized;
				
				// normalize numbers
				distanceSumNormalized = distanceOfLoc2 / maxDistance;
				votesSumNormalized = votesOfLoc2 / maxVotes;
				
				// calculate sum of both with same weight
				importanceOfLoc2 = (1 - distanceSumNormalized) + votesSumNormalized;
				
				// A higher score sorts first, hence the inverted signs.
				if(importanceOfLoc1 < importanceOfLoc2){
					retVal = 1;
				} else if (importanceOfLoc1 > importanceOfLoc2){
					retVal = -1;
				}
				
				break;
				
			case Alphabet:
				try {
					String titleOfLoc1 = loc1.getTexts(language).getName();
					String titleOfLoc2 = loc2.getTexts(language).getName();
					// Case-sensitive lexical order; a mapper failure treats the pair as equal.
					retVal = titleOfLoc1.compareTo(titleOfLoc2);
				} catch (OrMapperException e) {
					retVal = 0;
					Log.e("garsavex", "could not compare titles", e);
				}
					
				break;
			case Votes:
				votesOfLoc1 = loc1.getVotes();
				votesOfLoc2 = loc2.getVotes();
				
				// Descending order, so more votes come first.
				if(votesOfLoc1 < votesOfLoc2){
					retVal = 1;
				} else if (votesOfLoc1 > votesOfLoc2){
					retVal = -1;
				} else {
					retVal = 0;
				}
				
				break;
				
			case WantToGo:
				// Trip-add counts reuse the vote variables and sort the same way, largest first.
				votesOfLoc1 = loc1.getAddedToTripCount();
				votesOfLoc2 = loc2.getAddedToTripCount();
				
				if(votesOfLoc1 < votesOfLoc2){
					retVal = 1;
				} else if (votesOfLoc1 > votesOfLoc2){
					retVal = -1;
				} else {
					retVal = 0;
				}
				
				break;
			default:
				break;
			}
		}
		return retVal;
	}

}
