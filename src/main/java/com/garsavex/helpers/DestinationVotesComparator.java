/*
 * Sorts destinations ahead of all other locations, then by votes in descending order; equal votes
 * compare as 0.
 */
package com.garsavex.helpers;

import com.garsavex.models.Location;

import java.util.Comparator;

/**
 * Puts destinations first, then orders by votes, highest first.
 */
public class DestinationVotesComparator implements Comparator<Location> {

	@Override
	public int compare(Location loc1, Location loc2) {
		if (loc1.isDestination() != loc2.isDestination()) {
			return loc1.isDestination() ? -1 : 1;
		}
		// With votes 5 and 3, loc2 < loc1 gives -1, so 5 comes first.
		return loc2.getVotes() < loc1.getVotes() ? -1 : (loc2.getVotes() == loc1.getVotes() ? 0 : 1);
	}
}
