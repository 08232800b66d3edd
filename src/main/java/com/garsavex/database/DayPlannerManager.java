/*
 * Stores and orders the user's day-planner POI lists and their items in the guides database
 * through the shared DatabaseManager's mapper, with raw SQL for reordering and for deleting a
 * list's items. Lists are scoped by the current guide's location id, and items by their list id.
 * Both carry a sequence column kept as 0-based positions: an insert appends at the current count,
 * and a removal first moves the row to the end through reOrder. Failures are mostly logged and
 * turned into null, false, empty or no-op results. getPoiListCount and getPoiListItemCount are the
 * exceptions and throw instead.
 */
package com.garsavex.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.OrderByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;
import com.garsavex.models.PoiListChapter;
import com.garsavex.models.PoiListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A database module to fetch day planner data.
 * 
 */
public class DayPlannerManager {

	/**
	 * The field is static, so every instance shares one manager and each constructor overwrites
	 * it. If connectedInstance throws, the field keeps whatever an earlier instance stored,
	 * possibly null.
	 */
	private static DatabaseManager mDatabaseManager = null;
	/**
	 * Scopes the list queries: its location id is the guideId value that is written and searched,
	 * and its language is stamped on new lists and used in chapter lookups.
	 */
	private Guide mGuide = null;
	/**
	 * Read and written only through setActive and isActive; nothing else in this class consults
	 * it.
	 */
	private boolean mIsActive = false;
	private Context mContext;
	/**
	 * WHERE clause for the raw delete of a list's items in removePoiList; the list id is bound to
	 * the placeholder.
	 */
	private static final String DELETE_WHERE_POILIST_ID = "poiListId = ?";

	/**
	 * The caller's guide is stored only when the manager lookup succeeds, so a failed connection
	 * leaves mGuide null.
	 */
	public DayPlannerManager(Context context, Guide guide) {

		try {
			mDatabaseManager = DatabaseManager.connectedInstance(context, null);
			mGuide = guide;
		} catch (DatabaseManagerException e) {
			Log.e("garsavex", "Failed to get databasemanager instance", e);
		}
		
		mContext = context;
	}
	
	/**
	 * The guide comes from DataController's current guide and is assigned whether or not the
	 * manager lookup succeeded.
	 */
	public DayPlannerManager(Context context) {

		try {
			mDatabaseManager = DatabaseManager.connectedInstance(context, null);
		} catch (DatabaseManagerException e) {
			Log.e("garsavex", "Failed to get databasemanager instance", e);
		}
		
		mGuide = DataController.getInstance().getCurrentGuide();
		mContext = context;
	}

	/**
	 * Returns the first item matching both ids, or null when the lookup throws.
	 */
	public PoiListItem getPoiListItem(int locationId, int poiListId) {
		SelectionArguments sa = new SelectionArguments()
		.add("poiListId", poiListId)
		.add("locationId", locationId);
		
		try {
			ResultSet<PoiListItem> poiListItems = mDatabaseManager.getResultSet(PoiListItem.class).search(sa);
			return poiListItems.first();
		} catch (OrMapperException e) {
			Log.e("garsavex", "Failed to retrieve list", e);
		} catch (DatabaseManagerException e) {
			Log.e("garsavex", "Failed to retrieve list", e);
		}

		return null;
	}

	public PoiList addPoiList(String poiListName) {

		// The new list's sequence is the current count: with lists at 0, 1 and 2 it gets 3.
		try {
			
			// get sequence
			int seq = this.getPoiListCount();

			// get guide
			int guideId = mGuide.getLocationId();

			PoiList pl = new PoiList();
			pl.setSequence(seq);
			pl.setLanguage(mGuide.getLanguage());
			pl.setPoiListName(poiListName);
			pl.setGuideId(guideId);

			mDatabaseManager.insert(pl);

			// The row is read back by guideId and the sequence just assigned, so the caller gets
			// the stored row rather than the unsaved object. That pair identifies it as long as
			// the sequences stay 0 to n-1.
			SelectionArguments sa = new SelectionArguments()
			.add("guideId", guideId)
			.add("sequence", seq);

			ResultSet<PoiList> poiLists = mDatabaseManager.getResultSet(PoiList.class).search(sa);

			return poiLists.first();

		} catch (OrMapperException e) {
			Log.e("garsavex", "Failed to insert poiList", e);
		} catch (DatabaseManagerException e) {
			Log.e("garsavex", "Failed to insert poiList", e);
		}

		// Something went wrong, return nothing
		return null;
	}

	/**
	 * Returns this guide's lists ordered by sequence, or null if the query throws.
	 */
	public List<PoiList> getPoiLists() {

		List<PoiList> poiList = null;
		try {
			SelectionArguments sa = new SelectionArguments()
			.add("guideId", mGuide.getLocationId());

			OrderByFields ob = new OrderByFields()
			.add("sequence");

			poiList = mDatabaseManager.getResultSet(PoiList.class).search(sa, ob).retrieveAll();

		} catch (OrMapperException e) {
			Log.e("garsavex", "Failed to get poiLists", e);
			e.printStackTrace();
		} catch (DatabaseManagerException e) {
			Log.e("garsavex", "Failed to get poiLists", e);
			e.printStackTrace();
		}

		return poiList;

	}

	/**
	 * The order of steps matters. The list's items are deleted with raw SQL, the list is moved to
	 * the last position, and only then is its row deleted, so the remaining lists close the gap.
	 * For example, with lists at 0 to 3 (count 4), removing sequence 1 calls reOrder(1, 4). Rows 2
	 * and 3 become 1 and 2, and the removed row, set to 4, is then deleted.
	 */
	public void removePoiList(PoiList poiList) {
		try {
			ResultSet<PoiList> rs = mDatabaseManager.getResultSet(PoiList.class).search(poiList);

			// retrieve fresh list with sequence
			PoiList freshPoiList = rs.first();

			// delete poiItemList entries for this poilist
			SQLiteDatabase db = mDatabaseManager.getDatabase(DatabaseManager.DatabaseType.GUIDES);
			
			String[] SELECTION_ARGS = {Integer.toString(freshPoiList.getPoiListId())};
			db.delete("poiListItem",
					DELETE_WHERE_POILIST_ID,
					SELECTION_ARGS
					);

			// reorder
			int from = freshPoiList.getSequence();
			// get sequence
			int to = this.getPoiListCount();
			reOrderPoiList(from, to);

			// delete poilist
			rs.delete();


		} catch (OrMapperException e) {
			Log.e("garsavex", "Failed to remove poiList", e);
		} catch (DatabaseManagerException e) {
			Log.e("garsavex", "Failed to remove poiList", e);
		}
	}

	/**
	 * Counts the items of one list; exceptions propagate to the caller.
	 */
	public int getPoiListItemCount(int poiListId) throws OrMapperException, DatabaseManagerException {
		int poiListCount = 0;

		SelectionArguments sa = new SelectionArguments()
		.add("poiListId", poiListId);

		ResultSet<PoiListItem> poiListItems = mDatabaseManager.getResultSet(PoiListItem.class).search(sa);

		poiListCount = poiListItems.size();

		return poiListCount;
	}

	/**
	 * Serves both as the next sequence on insert and as the reorder target on removal; exceptions
	 * propagate to the caller.
	 */
	public int getPoiListCount() throws OrMapperException, DatabaseManagerException {
		int poiListCount = 0;

		SelectionArguments sa = new SelectionArguments()
		.add("guideId", mGuide.getLocationId());

		ResultSet<PoiList> poiLists = mDatabaseManager.getResultSet(PoiList.class).search(sa);

		poiListCount = poiLists.size();

		return poiListCount;
	}

	/**
	 * Appends at the end: the sequence is the current item count, for example 2 for a list that
	 * holds items 0 and 1.
	 */
	public void addPoiToList(int poiListId, int locationId) {

		try {

			// get sequence
			int seq = getPoiListItemCount(poiListId);

			PoiListItem pli = new PoiListItem();
			pli.setPoiListId(poiListId);
			pli.setLocationId(locationId);
			pli.setSequence(seq);

			mDatabaseManager.insert(pli);

		} catch (OrMapperException e) {
			Log.e("garsavex", "Failed to insert poiListItem", e);
		} catch (DatabaseManagerException e) {
			Log.e("garsavex", "Failed to insert poiListItem", e);
		}
	}

	public void togglePoi(int poiListId, int locationId) {

		// The existence check and the change are separate queries. If the check fails, it reports
		// false and an add is attempted.
		if(this.isPoiInList(poiListId, locationId)) {
			this.removePoiFromList(poiListId, locationId);
		} else {
			this.addPoiToList(poiListId, locationId);
		}
	}

	/**
	 * Same pattern as removePoiList: the item is moved to the last position within its list and
	 * then deleted, so the remaining items keep contiguous sequences. Any exception ends the
	 * removal and is only logged.
	 */
	public void removePoiFromList(PoiListItem pli) {

		try {

			ResultSet<PoiListItem> rs = mDatabaseManager.getResultSet(PoiListItem.class).search(pli);

			// retrieve fresh item with sequence
			PoiListItem freshPoiListItem = rs.first();

			// reorder
			int from = freshPoiListItem.getSequence();
			// get sequence
			int to = this.getPoiListItemCount(pli.getPoiListId());
			reOrderPoiListItem(pli.getPoiListId(), from, to);

			// delete poi list item
			rs.delete();

		} catch (Exception e) {
			Log.e("garsavex", "Failed to delete poiListItem", e);
		}

	}

	/**
	 * Finds the item by list and location, then delegates; any failure along the way is logged.
	 */
	public void removePoiFromList(int poiListId, int locationId) {

		PoiListItem pli = null;

		try {

			SelectionArguments sa = new SelectionArguments()
			.add("poiListId", poiListId)
			.add("locationId", locationId);

			ResultSet<PoiListItem> poiListItems = mDatabaseManager.getResultSet(PoiListItem.class).search(sa);
			pli = poiListItems.first();	

			this.removePoiFromList(pli);

		} catch (Exception e) {
			Log.e("garsavex", "Failed to delete poiListItem", e);
		}
	}

	/**
	 * Location ids come back as decimal strings in result-set order. If an error occurs, the list
	 * holds whatever was added before it, possibly nothing.
	 */
	public List<String> getLocationIdsForPoiList(int poilistid) {

		List<String> locationIds = new ArrayList<String>();
		try {

			SelectionArguments sa = new SelectionArguments()
			.add("poiListId", poilistid);

			ResultSet<PoiListItem> rs = mDatabaseManager.getResultSet(PoiListItem.class).search(sa);
			for(PoiListItem pli : rs) {
				locationIds.add(pli.getLocationId() + "");
			}

		} catch (Exception e) {
			Log.e("garsavex", "Failed to retrieve poilist", e);
			e.printStackTrace();
		}

		return locationIds;
	}

	/**
	 * Only the poiListName column is written; other changed fields of the object are not saved.
	 */
	public void updatePoiList(PoiList poiList)  {
		try {
			mDatabaseManager.update(poiList, "poiListName");
		}
		catch (OrMapperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the sequence column is written.
	 */
	public void updatePoiListItem(PoiListItem poiListItem)  {
		try {
			mDatabaseManager.update(poiListItem, "sequence");
		}
		catch (OrMapperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each list is updated on its own; a failure is printed and the loop continues with the next
	 * list.
	 */
	public void updatePoiListCollection(List<PoiList> poiListCollection)  {	
		for(PoiList poiList : poiListCollection) {
			this.updatePoiList(poiList);
		}
	}

	/**
	 * True only when a matching item is found; errors are logged and yield false.
	 */
	public boolean isPoiInList(int poiListId, int locationId) {
		boolean inList = false;
		try {

			SelectionArguments sa = new SelectionArguments()
			.add("poiListId", poiListId)
			.add("locationId", locationId);

			ResultSet<PoiListItem> poiListItems = mDatabaseManager.getResultSet(PoiListItem.class).search(sa);
			PoiListItem pli = poiListItems.first();		
			if(pli != null)
				inList = true;

		} catch (Exception e) {
			Log.e("garsavex", "Failed to delete poiListItem", e);
			e.printStackTrace();
		}

		return inList;
	}

	/**
	 * Builds an unsaved ServerSideChapter that holds the list's chapters as its children. If
	 * getPoiListItems returns null after a failure, the children are null.
	 */
	public ServerSideChapter getSSCHolderForPoiList(int poiListId) {
		ServerSideChapter sscHolder = new ServerSideChapter();
		sscHolder.setGuideId(mGuide.getLocationId());
		sscHolder.setLanguage(mGuide.getLanguage());
		// The cast changes only the static type; the elements remain the PoiListChapter rows.
		List<ServerSideChapter> poiListItems = (List<ServerSideChapter>) getPoiListItems(poiListId);
		sscHolder.setChildChapters(poiListItems);
		return sscHolder;
	}

	/**
	 * Returns one list's chapters, restricted to the current guide and language and ordered by
	 * sequence, with the id bound as a string. Returns null if the query throws.
	 */
	public List<? extends ServerSideChapter> getPoiListItems(Integer poilistid) {

		ResultSet<PoiListChapter> poiListChaptersRS = null;	
		try {

			ResultSet<PoiListChapter> rsPoiList = DatabaseManager.connectedInstance(mContext, null).getResultSet(PoiListChapter.class);

			SelectionArguments sa = new SelectionArguments()
			.add("guideId", mGuide.getLocationId())
			.add("language", mGuide.getLanguage())
			.add("poilistid", poilistid.toString());

			OrderByFields ob = new OrderByFields()
			.add("sequence");

			poiListChaptersRS = rsPoiList.search(sa, ob);	

		} catch (Exception e) {
			Log.e("garsavex", "Fetching POI list failed", e);
		}

		return poiListChaptersRS;
	}

	/**
	 * Looks a list up by its id alone, without restricting it to a guide; returns null on failure.
	 */
	public PoiList getPoiList(Integer poilistid) {

		PoiList poiList = null;	
		try {

			ResultSet<PoiList> rsPoiList = DatabaseManager.connectedInstance(mContext, null).getResultSet(PoiList.class);

			SelectionArguments sa = new SelectionArguments()		
			.add("poilistid", poilistid.toString());

			poiList = rsPoiList.search(sa).first();	

		} catch (Exception e) {
			Log.e("garsavex", "Fetching POI list failed", e);
		}

		return poiList;
	}

	/**
	 * Returns the first list of the given guide. No order is requested, so with several lists the
	 * one returned depends on the query.
	 */
	public PoiList getPoiList(Guide guide) {

		PoiList poiList = null;	
		try {

			ResultSet<PoiList> rsPoiList = DatabaseManager.connectedInstance(mContext, null).getResultSet(PoiList.class);

			SelectionArguments sa = new SelectionArguments()		
			.add("guideId", guide.getLocationId());

			poiList = rsPoiList.search(sa).first();	

		} catch (Exception e) {
			Log.e("garsavex", "Fetching POI list failed", e);
		}

		return poiList;
	}

	/**
	 * Reorders lists within the current guide; from and to are sequence values.
	 */
	public void reOrderPoiList(int from, int to) {

		SelectionArguments sa = new SelectionArguments().add("guideId", mGuide.getLocationId());
		this.reOrder("poiList", sa, from, to);		
	}

	/**
	 * Reorders items within one list; from and to are sequence values.
	 */
	public void reOrderPoiListItem(int poiListId, int from, int to) {

		SelectionArguments sa = new SelectionArguments().add("poiListId", poiListId);
		this.reOrder("poiListItem", sa, from, to);				
	}

	/**
	 * Moves the row at sequence from to sequence to and shifts the rows in between by one, all
	 * among the rows matched by baseArguments. Forward, from=1 and to=3 on rows 0 to 3: row 1 is
	 * parked, rows 2 and 3 drop to 1 and 2, and the parked row becomes 3. Backward, from=3 and
	 * to=1: rows 1 and 2 rise to 2 and 3, and the parked row becomes 1. When from equals to, the
	 * shift range is empty and the row returns to its place.
	 */
	public void reOrder(String tableName, SelectionArguments baseArguments, int from, int to) {

		// After step 2 another row can hold the old value of from, so this value outside the
		// 0-based range is what still identifies the moved row in step 3.
		String TEMP_SEQUENCE_NUMBER = "-1";

		Log.e("garsavex", "DDEBUG table name:" + tableName);

		try {
			// These are raw updates on the guides database that bypass the mapper, run as three
			// separate statements.
			SQLiteDatabase db = DatabaseManager.connectedInstance(mContext, null).getDatabase(DatabaseManager.DatabaseType.GUIDES);

			// step 1 - put from at minus one (temp sequence number)
			boolean moveForward = (from < to);

			// copy the original arguments
			SelectionArguments sa = new SelectionArguments(baseArguments);

			List<String> bindValues = new ArrayList<String>();
			// Each step starts again from baseArguments, so the sequence conditions of one
			// statement do not carry into the next.
			sa.add("sequence", from);
			String sql = sa.toString(bindValues);
			// The placeholder of the SET clause comes before those of the WHERE clause, so the
			// temporary value goes to index 0 of the bind values that toString collected.
			bindValues.add(0, TEMP_SEQUENCE_NUMBER);
			db.execSQL("update " + tableName + " set sequence=? where " + sql, bindValues.toArray());
			Log.e("garsavex", "DDEBUG sql: " + sql + ": " + bindValues.toString());

			// step 2 - Decrease or Increase with one when between from and to!

			// copy the original arguments
			sa = new SelectionArguments(baseArguments);
			// Moving forward, rows in (from, to] step down to fill the gap; moving back, rows in
			// [to, from) step up. The strict bound leaves out the row at from.
			if(moveForward) {
				sa.add("sequence", from, SelectionArguments.Operator.GREATER);
				sa.add("sequence", to, SelectionArguments.Operator.EQUALS_OR_SMALLER);
			} else {
				sa.add("sequence", from, SelectionArguments.Operator.SMALLER);
				sa.add("sequence", to, SelectionArguments.Operator.EQUALS_OR_GREATER);
			}

			bindValues = new ArrayList<String>();
			sql = sa.toString(bindValues);
			if(moveForward) {
				db.execSQL("update " + tableName + " set sequence=sequence-1 where " + sql, bindValues.toArray());
			} else {
				db.execSQL("update " + tableName + " set sequence=sequence+1 where " + sql, bindValues.toArray());
			} 


			// step 3 - move the row parked at the temp sequence number to its target sequence
			sa = new SelectionArguments(baseArguments);
			sa.add("sequence", TEMP_SEQUENCE_NUMBER);
			bindValues = new ArrayList<String>();
			sql = sa.toString(bindValues);
			// As in step 1, the target sequence is bound first because it fills the SET
			// placeholder.
			bindValues.add(0, "" + to);
			db.execSQL("update " + tableName + " set sequence=? where " + sql, bindValues.toArray());

		} catch (SQLException e) {
			e.printStackTrace();
			Log.e("garsavex", "SQL failed: ", e);
		} catch (Exception e) {
			Log.e("garsavex", "Database manager failed: ", e);
		}			
	}

	public void setActive(boolean active) {
		mIsActive = active;
	}

	public boolean isActive() {
		return mIsActive;
	}

	/**
	 * Changes the scope of all later list queries and reorders; the shared database manager is not
	 * affected.
	 */
	public void setGuide(Guide guide) {
		mGuide = guide;
	}
}
