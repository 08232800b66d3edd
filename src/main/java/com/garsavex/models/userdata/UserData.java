/*
 * Models a signed-in user: name, password and numeric id, an optional linked Facebook profile, a
 * set of favorite place ids and a lazily loaded set of followed user ids. Favorite ids travel as
 * one string joined with comma and space; it is parsed into the set, and joined back both for
 * storage and as the first bind value of the favorite-places query. The followed-user set is read
 * from the database on first use by isUserFollowing or addFollowedUser, then updated after each
 * successful insert. The favorites result set must be supplied with setFavoritePlaces before
 * getFavoritePlaces is called.
 */
package com.garsavex.models.userdata;

import android.content.Context;
import android.util.Log;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.BaseModel;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.FollowedUsers;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserData extends BaseModel {
		
	private static final long serialVersionUID = 3484863519188222683L;
	private String name = null;
	private String password = null;
	private int id = 0;
	private FacebookUserInfo facebookUserData = null;
	/**
	 * A HashSet drops duplicate ids and keeps no fixed order, so the order of the joined string is
	 * unspecified.
	 */
	private Set<Integer> mFavoritePlacesList = new HashSet<Integer>(); 

	private ResultSet<FavoritePlacesChapter> mFavoritePlaces; 
	/**
	 * Null until the first database load; the followed-user methods treat null as not yet loaded.
	 */
	private Set<Integer> mFollowedUsersIds;
			
	public ResultSet<FavoritePlacesChapter> getFavoritePlacesRS(){
		return mFavoritePlaces;
	}
	
	/**
	 * Fills the base query's three placeholders in order and then searches by guide id and
	 * language. The order is joined favorite ids, then the parent's current view id, then its
	 * parent view id. For favorites {4, 9} and view ids 12 and 3 the bind values are "4, 9" or "9,
	 * 4", then "12", then "3".
	 */
	public ResultSet<FavoritePlacesChapter> getFavoritePlaces(ServerSideChapter parent, Language language) throws OrMapperException {
		List<String> bindValues = new ArrayList<String>(3);
		bindValues.add(0, getFavoritePlacesListAsString());
		bindValues.add(1, Integer.toString(parent.getCurrentViewId()));
		bindValues.add(2, Integer.toString(parent.getParentViewId()));
		mFavoritePlaces.setBaseQueryPlaceHolderValues(bindValues);				
		
		return mFavoritePlaces.search(
				new SelectionArguments().add("guideId", parent.getGuideId())
										.add("language", language));
	}
	
	public void setFavoritePlaces(ResultSet<FavoritePlacesChapter> favoritePlaces) {
		mFavoritePlaces = favoritePlaces;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}	
	
	public long getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}	
	
	/**
	 * Requires a non-empty name and a nonzero id; the default id of 0 counts as not set.
	 */
	public boolean isValid() {
		return !StringUtils.isEmptyString(name) && id != 0;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public static final String PLACES_SQL_DELIMITER = ", ";
		
	/**
	 * Replaces the whole set, and the input must be non-null. Tokens are split only on the exact
	 * comma-plus-space delimiter, and unparsable ones are dropped silently. "3, 7, x" yields {3,
	 * 7}, while "3,7" is a single token that fails parsing and yields an empty set.
	 */
	public void parseFavoritePlacesString(String favoritePlaces) {
		mFavoritePlacesList.clear();
		for(String locationIdString : favoritePlaces.split(PLACES_SQL_DELIMITER)) {
			try {
				mFavoritePlacesList.add(Integer.parseInt(locationIdString));
			} catch (Exception e) {}
		}
	}

	public void setFavoritePlacesList(String favoritePlacesList) {
		parseFavoritePlacesString(favoritePlacesList.toString());
	}

	public void addFavoritePlace(int locationId) {
		mFavoritePlacesList.add(new Integer(locationId));
	}
	
	public void removeFavoritePlace(int locationId) {
		mFavoritePlacesList.remove(new Integer(locationId));
	}
	
	/**
	 * Produces the same delimiter form that parseFavoritePlacesString reads and that
	 * getFavoritePlaces binds as its first value.
	 */
	public String getFavoritePlacesListAsString() {
		return StringUtils.joinList(mFavoritePlacesList, PLACES_SQL_DELIMITER);
	}
	
	public List<String> getFavoritePlacesStringList() {
		List<String> list = new ArrayList<String>();
		for(Integer locationId : mFavoritePlacesList) {
			list.add(locationId.toString());
		}
		
		return list;
	}

	public boolean isFavoritePlace(int locationId) {
		return mFavoritePlacesList.contains(new Integer(locationId));
	}

	public FacebookUserInfo getFacebookUserData() {
		return facebookUserData;
	}

	public void setFacebookUserData(FacebookUserInfo facebookUserData) {
		this.facebookUserData = facebookUserData;
	}
	
	/*
	 *  Followed Users Methods 
	 */
	
	private boolean initFollowingUsersFromDatabase(Context context) {
		// Loads every FollowedUsers row whose userId matches this user's id into a new set.
		// Returns false when either database exception is caught, and true once the set exists.
		boolean result = false;
		try {
			DatabaseManager dbManager = DatabaseManager.connectedInstance(context, null);
			List<String> bindValues = new ArrayList<String>(1);
			bindValues.add(0, Integer.toString(id));
			ResultSet<FollowedUsers> followedUsersResultSet = dbManager.getResultSet(FollowedUsers.class).search(new SelectionArguments().add("userId", Integer.toString(id)));
			mFollowedUsersIds = new HashSet<Integer>();
			// retrieveAll closes its cursor, also for a user who follows nobody
			for(FollowedUsers fUser : followedUsersResultSet.retrieveAll()) {
				mFollowedUsersIds.add(fUser.getFollowedUserId());
			}
		} catch (OrMapperException e) {
			e.printStackTrace();
			return result;
		} catch (DatabaseManagerException e) {
			e.printStackTrace();
			return result;
		}
		
		if(mFollowedUsersIds != null)
			result = true;
		
		return result;
	}
	
	public boolean isUserFollowing(Context context, int userId) {
		
		// Loads lazily on the first call; a failed load answers false instead of throwing.
		if(mFollowedUsersIds == null) {
			if(!initFollowingUsersFromDatabase(context)) {
				return false;
			}
		}
		
		return mFollowedUsersIds.contains(userId);
	}
	
	public void addFollowedUser(Context context, int followedUserId) {
		if (mFollowedUsersIds == null) {
			if(!initFollowingUsersFromDatabase(context)) {
				return;
			}
		}

		try {
			DatabaseManager dbManager = DatabaseManager.connectedInstance(context, null);
			FollowedUsers followedUser = new FollowedUsers();
			followedUser.setUserId(this.id);
			followedUser.setFollowedUserId(followedUserId);
			// The id enters the cached set only after the insert returns, so a failed insert adds
			// nothing to the cache.
			dbManager.insert(followedUser);
			mFollowedUsersIds.add(followedUserId);
			Log.d("garsavex", "Followed user added to database: " + followedUserId);
		} catch (DatabaseManagerException e) {
			e.printStackTrace();
		} catch (OrMapperException e) {
			e.printStackTrace();
		}
	}
}
