/*
 * Manages the app's SQLite guide database as a lazily created singleton. Connecting opens the file
 * at the configured storage path, copies a packaged initial database when that fails, and then
 * runs resource-defined check queries with their repair statements. Each DatabaseType gets one
 * SQLiteDatabase and one OrMapperImpl, kept in synchronized maps, and a model class reaches its
 * mapper through its Database annotation for queries, inserts and updates. Guide downloads are
 * written to a cache file, checked, attached to the main database and copied table by table after
 * old rows are purged; removals delete rows table by table and then vacuum. Bulk work runs in a
 * transaction unless a device check at connect time switches transactions off, and progress goes
 * out through a Handler.
 */
package com.garsavex.database;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.OnGuidesChangeListener;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.Disjunction;
import com.garsavex.database.or.OrMapper;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.OrMapperImpl;
import com.garsavex.database.or.OrderByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.ResultSourceFactory;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.BaseModel;
import com.garsavex.models.DatabaseModelFactory;
import com.garsavex.models.DeletableGuideLocation;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseMapping;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.TransientGuide;
import com.garsavex.services.download.Mode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DatabaseManager implements DatabaseManagerInterface {
	
	/**
	 * Separates the individual SQL statements packed into one entry of the on-connect fixes array;
	 * connectionChecks splits on it and runs each piece with execSQL.
	 */
	private static final String STMT_DELIMITER = "===STMT_DELIMITER===";
	private static final String COLUMN_NAME_DELIMITER = ", ";
	private static final String SQL_VACUUM_COMMAND = "VACUUM";
	/**
	 * Delete condition for language dependent tables: %1$s receives a comma separated list of
	 * location ids, and the language key is bound to the single placeholder.
	 */
	private static final String DELETE_WHERE_LANGUAGE = "locationId in ( %1$s ) and language = ?";
	/**
	 * The same id list condition without a language filter, for tables shared by all languages of
	 * a location; nothing is bound.
	 */
	private static final String DELETE_WHERE_LOCATION = "locationId in ( %1$s )";

	/**
	 * The one manager created by instance(); the constructor is private, so callers go through
	 * connectedInstance.
	 */
	private static DatabaseManager instance = null;
	/**
	 * One binder shared by every OrMapperImpl this class creates, including the temporary ones
	 * built for import files; it reopens a mapper's database when asked.
	 */
	private static OrMapperImpl.OrBinder mOrBinder = new DatabaseOrBinder();
	/**
	 * Static so the binder and all instance methods can read resources. It is set by connect, and
	 * isConnected(DatabaseType) reports false until it is.
	 */
	private static Context mApplicationContext = null;
	
	/**
	 * Notified after removeGuide and after a completed addGuide; while null, nobody is told.
	 */
	private OnGuidesChangeListener mOnGuidesChangeListener = null;

	public void setOnGuidesChangeListener(OnGuidesChangeListener mOnGuidesChangeListener) {
		this.mOnGuidesChangeListener = mOnGuidesChangeListener;
	}
	
	
	/**
	 * Set in connect when the device manufacturer contains one resource string and the release
	 * equals another. When true, removals and imports run without beginTransaction, so a failure
	 * midway leaves earlier deletes or imported tables in place.
	 */
	private boolean mDisableTransactions = false;

	/**
	 * One open handle per database type, filled by connect(DatabaseType, ...); the synchronized
	 * wrapper makes each get and put atomic.
	 */
	private Map<DatabaseType, SQLiteDatabase> mDatabases = Collections.synchronizedMap(new HashMap<DatabaseType, SQLiteDatabase>());
	/**
	 * A mapper per type, created together with its handle in connect and looked up through a
	 * model's Database annotation.
	 */
	private Map<DatabaseType, OrMapper> mOrMappers = Collections.synchronizedMap(new HashMap<DatabaseType, OrMapper>());
	
	/**
	 * Each constant carries two string resource ids: the target file name under the configured
	 * storage path, and the asset pattern copied when that file cannot be opened.
	 */
	public enum DatabaseType implements Serializable {
		GUIDES(R.string.db_guides_filename, R.string.db_guides_initial_db_pattern);
		
		private int fileNameResourceId;
		private int assetPatternResourceId;
		
		private DatabaseType(int pfileNameResourceId, int passetPatternResourceId) {
			fileNameResourceId = pfileNameResourceId;
			assetPatternResourceId = passetPatternResourceId;
		}
	}

	/**
	 * Read by the binder each time it reconnects a mapper.
	 */
	private boolean mSQLTraceEnabled = false;
	
	private DatabaseManager() {
	}
	
	/**
	 * Lazily creates the singleton and is synchronized, so two first callers cannot create two
	 * managers. It does not connect.
	 */
	private static synchronized DatabaseManager instance() {
		
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}
	/**
	 * Switches to the application context before it is stored statically. It connects only when
	 * some database type is not open, so repeated calls reuse the existing handles.
	 */
	public static DatabaseManager connectedInstance(Context applicationContext, Handler progressMessageHandler) throws DatabaseManagerException {
		Context appContext = applicationContext.getApplicationContext();
		DatabaseManager manager = instance();
		if (!manager.isConnected()) {
			manager.connect(appContext, progressMessageHandler);
		}
		return manager;
	}
	/**
	 * A type counts as connected only after a context is stored and its handle exists and is still
	 * open; a closed handle left in the map reads as disconnected.
	 */
	private boolean isConnected(DatabaseType database) {
		boolean result = false;
		if (mApplicationContext != null && database != null) {
			SQLiteDatabase db = mDatabases.get(database);
			result = (db != null && db.isOpen()); 
		}
		return result;
	}
	private void connect(DatabaseType database, Context context, Handler progressMessageHandler) throws DatabaseManagerException {
		// Locks on the enum constant so two threads connecting the same type cannot both open the
		// file; the re-check inside the lock skips work another thread already finished.
		synchronized (database) {
			if (!isConnected(database)) {
				String targetFileName =  context.getString(database.fileNameResourceId);
				String path = StorageHelper.configuredAbsoluteFilePath(context, targetFileName);
				SQLiteDatabase db = null;
				try {
					// Opening without CREATE_IF_NECESSARY fails when the file does not exist,
					// which sends a fresh install into initializeDatabase; any other open failure
					// takes the same path.
					db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				} catch (SQLiteException e) {
					db = initializeDatabase(database, context, progressMessageHandler);
				}
				// The checks run before the handle is put in the map, so callers never get a
				// database whose repairs are still pending.
				connectionChecks(context, database, db);
				mDatabases.put(database, db);
				mOrMappers.put(database, new OrMapperImpl(mOrBinder, database));
			}
		}
	}
	/**
	 * Runs paired entries from two string arrays: check i is a query that must run, and fix i
	 * holds the statements applied when that query throws SQLiteException.
	 */
	private void connectionChecks(Context context, DatabaseType database, SQLiteDatabase db) {
		switch(database) {
			case GUIDES:
				String[] guidesChecks = context.getResources().getStringArray(R.array.db_guide_on_connect_checks);
				String[] guidesFixes = context.getResources().getStringArray(R.array.db_guide_on_connect_fixes);
				// The loop runs over the fixes array, so a check without a matching fix never
				// runs, and the checks array must be at least as long as the fixes array.
				for (int i = 0; i < guidesFixes.length; i++) {
					boolean executeFix = false;
					try {
						// The cursor is closed at once; only whether the query succeeds matters.
						db.rawQuery(guidesChecks[i], null).close();
						executeFix = false;
					} catch (SQLiteException e) {
						Log.i("garsavex", "check " + guidesChecks[i] + ", failed ", e);
						executeFix = true;
					}
					if (executeFix) {
						// Example: a fix entry "A===STMT_DELIMITER===B" runs A, then B. A failing
						// fix statement throws out of connect.
						String[] fixStatements = guidesFixes[i].split(STMT_DELIMITER);
						for (String stmt : fixStatements) {
							Log.i("garsavex", "executing fix '" + stmt + "'");
							db.execSQL(stmt);
						}
					}
				}
				break;
		}
	}
	/**
	 * Copies the packaged database that matches the asset pattern to the configured path and opens
	 * it. An IOException while copying becomes a DatabaseManagerException with the localized
	 * initialization error, and open errors propagate as SQLiteException.
	 */
	private SQLiteDatabase initializeDatabase(DatabaseType database, Context context, Handler progressMessageHandler) throws DatabaseManagerException {
		
		String targetFileName =  context.getString(database.fileNameResourceId);
		String targetFilePath = StorageHelper.configuredAbsoluteFilePath(context, targetFileName);
		// copy the initial database from the assets
		File targetFile = new File(targetFilePath);
		String sourceFilePattern = context.getString(database.assetPatternResourceId);
		try {
			StorageHelper.copyLargeAsset(context, targetFile, sourceFilePattern);
		} catch (IOException e) {
			throw new DatabaseManagerException(context.getString(R.string.db_error_initialization_failed), e);
		}
		return SQLiteDatabase.openDatabase(targetFilePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	/**
	 * Closes every open handle but leaves it in the map, where isConnected treats it as
	 * disconnected, so the next connect reopens it.
	 */
	protected void close() {
		for (SQLiteDatabase database : mDatabases.values()) {
			if (database.isOpen()) {
				database.close();
			}
		}
	}
	
	/**
	 * Releases the handles when the manager is garbage collected, before the superclass finalizer
	 * runs.
	 */
	protected void finalize() throws Throwable {
		close();
		super.finalize();		
	}
	
	@Override
	public void deleteGuide(Language language, String productId) throws DatabaseManagerException {
		
		try {
			SQLiteDatabase db = getDatabase(DatabaseType.GUIDES);
			String deleteStatement = mApplicationContext.getString(R.string.sql_delete_guide_by_productId);
			String[] deleteArgs = new String[] { language.toString(), productId, productId };
			db.execSQL(deleteStatement, deleteArgs);
		} catch (Exception e) {
			throw new DatabaseManagerException("could not delete guide", e);
		}
	}
	
	/**
	 * The model factory the binder hands to every mapper; it is protected, so a subclass can
	 * supply another.
	 */
	protected ResultSourceFactory<BaseModel> getModelFactory() {
		return DatabaseModelFactory.instance();
	}
	public OrMapper getOrMapper(DatabaseType databaseType) {
		return mOrMappers.get(databaseType);
	}
	public SQLiteDatabase getDatabase(DatabaseType databaseType) {
		return mDatabases.get(databaseType);
	}
	@Override
	public <T extends BaseModel> ResultSet<T> getResultSet(Class<T> _class) throws DatabaseManagerException {
		Database db = _class.getAnnotation(Database.class);
		if (db == null) {
			throw new DatabaseManagerException(_class.getName() + " requires Database annotation!");
		}
		OrMapper orMapper = mOrMappers.get(db.value());
		try {
			return orMapper.getResultSet(_class);
		} catch (Exception e) {
			throw new DatabaseManagerException("Cannot create ResultSet for " + _class.getName(), e);
		}
	}
	@Override
	public boolean isConnected() {
		// True only when every DatabaseType constant has an open handle.
		for (DatabaseType database : DatabaseType.values()) {
			if (!isConnected(database)) {
				return false;
			}
		}
		return true;
	}
	@Override
	public void connect(Context context, Handler progressMessageHandler) throws DatabaseManagerException {
		// Must come first, because isConnected(DatabaseType), resource lookups and the binder all
		// read the static context.
		mApplicationContext = context;
		if (Build.MANUFACTURER.toLowerCase().contains(mApplicationContext.getString(R.string.manufacturer_sony)) 
			&& Build.VERSION.RELEASE.equals(mApplicationContext.getString(R.string.android_version_4_1_2))) {
			mDisableTransactions = true;
		}
		// Connects each type in turn; a failure for one type stops the loop and leaves later types
		// unopened.
		for (DatabaseType database : DatabaseType.values()) {
			connect(database, context, progressMessageHandler); 
		}
	}
	@Override
	public boolean isSQLTraceEnabled() {
		return mSQLTraceEnabled;
	}
	@Override
	public void setSQLTraceEnabled(boolean enabled) {
		mSQLTraceEnabled = enabled;
	}
	@Override
	public List<Guide> getGuides(Language language) throws DatabaseManagerException {
		try {
			// The partner id resource must parse as an integer, or NumberFormatException escapes
			// uncaught.
			int partnerId = Integer.parseInt(mApplicationContext.getString(R.string.network_api_partner_id));
			ResultSet<Guide> rs = getResultSet(Guide.class);
			
			// First keeps guides of the requested language. The second search runs on that result,
			// keeps rows whose partnerId equals the configured id or is null, and puts the most
			// added-to-trip guides first.
			rs = rs.search(new SelectionArguments().add("language", language));
			rs = rs.search(new SelectionArguments(Disjunction.OR)
						.add("partnerId", Integer.toString(partnerId))
						.add("partnerId", "", SelectionArguments.Operator.IS_NULL),
						new OrderByFields().add("addedToTripCount", OrderByFields.Direction.DESCENDING));
			List<Guide> guides = rs.retrieveAll() ;
			rs.close();
			return guides;
		} catch (OrMapperException e) {
			throw new DatabaseManagerException("cannot fetch guide list", e);
		}
	}
	@Override
	public Guide getGuide(Guide guide) throws DatabaseManagerException {
		return getGuide(guide.getLocationId(), guide.getTripId(), guide.getLanguage());
	}
	@Override
	public Guide getGuide(int locationId, int tripId, Language language) throws DatabaseManagerException {
		SelectionArguments sa = new SelectionArguments();
		sa.add("locationId", locationId);
		sa.add("tripId", tripId);
		sa.add("language", language);
		try {
			ResultSet<Guide> rs = getResultSet(Guide.class);
			rs = rs.search(sa);
			Guide guide = rs.get(0);
			rs.close();
			return guide;
		} catch (OrMapperException e) {
			throw new DatabaseManagerException("", e);
		}
	}
	@Override
	public void addPurchaseMappings(List<Guide> guides)
			throws DatabaseManagerException {
		// A null list does nothing. Each guide's location id is stored as the mapping's guide id
		// and its trip id as a string. There is no transaction around the loop, and the first
		// failed insert ends it with an exception naming that guide id.
		if (guides != null) {
			int partnerId = Integer.parseInt(mApplicationContext.getString(R.string.network_api_partner_id));
			for (Guide guide : guides) {
				GuidePurchaseMapping insertee = new GuidePurchaseMapping();
				insertee.setPartnerId(partnerId);
				insertee.setGuideId(guide.getLocationId());
				insertee.setTripId(String.valueOf(guide.getTripId()));
				insertee.setLanguage(guide.getLanguage());
				insertee.setInAppPurchaseId(guide.getInAppProductId());
				insertee.setMarketProductCode(guide.getMarketProductCode());
				try {
					insert(insertee);
				} catch (OrMapperException e) {
					throw new DatabaseManagerException("could not insert purchse mapping for guide " + insertee.getGuideId(), e);
				}
			}
		}
	}
	@Override
	public Location findLocation(int locationId) throws DatabaseManagerException {
		ResultSet<Location> locationRs = getResultSet(Location.class);
		try {
			// Looks up by location id alone and returns the first match.
			locationRs = locationRs.search(new SelectionArguments().add("locationId", locationId));
			Location location = locationRs.get(0);
			locationRs.close();
			return location;
		} catch (OrMapperException e) {
			throw new DatabaseManagerException("findLocation - could not execute query:", e);
		}
	}

	@Override
	public ResultSet<ServerSideChapter> getAllParentChapters(int locationId,
			int guideId, Language language) throws DatabaseManagerException {
		// Returns the open result set, which the caller must close; it matches chapters whose
		// child view is the given location.
		ResultSet<ServerSideChapter> sscRS = getResultSet(ServerSideChapter.class);
		try {
			return sscRS.search(new SelectionArguments()
				.add("childViewId", locationId)
				.add("language", language)
				.add("guideId", guideId));
		} catch (OrMapperException e) {
			throw new DatabaseManagerException("getAllParentChapters - could not execute query:", e);
		}
	}
	
	@Override
	public ServerSideChapter findServerSideChapter(int parentViewId,
			int currentViewId, int childViewId, int guideId, Language language)
			throws DatabaseManagerException {
		ResultSet<ServerSideChapter> sscRS = getResultSet(ServerSideChapter.class);
		try {
			// All five fields must match; the first row is returned.
			sscRS = sscRS.search(new SelectionArguments()
				.add("parentViewId", parentViewId)
				.add("currentViewId", currentViewId)
				.add("childViewId", childViewId)
				.add("language", language)
				.add("guideId", guideId));
			ServerSideChapter chapter = sscRS.get(0);
			sscRS.close();
			return chapter;
		} catch (OrMapperException e) {
			throw new DatabaseManagerException("getAllParentChapters - could not execute query:", e);
		}
	}
	@Override
	public void removeGuide(Guide guide, Handler progressMessageHandler, int progressMessageId, Object messagePayload) throws OrMapperException, DatabaseManagerException {
		// More than one purchase mapping for this location id means the guide is also held in
		// another language, so the shared, language independent rows must stay. Example: mappings
		// for two languages give a count of 2 and keep them.
		boolean keepForOtherLanguages = false;
		{
			// check if we want to keep non language dependent tables
			ResultSet<GuidePurchaseMapping> result = getResultSet(GuidePurchaseMapping.class);
			result = result.search(new SelectionArguments().add("guideId", guide.getLocationId()));
			if (result.count() > 1) {
				keepForOtherLanguages = true;
			}
		}		
		Resources res = mApplicationContext.getResources();
		String[] deletableGuideMetaDataTables = res.getStringArray(R.array.db_guide_metadata_tables);
		String[] deletableGuideLanguageDependentTables = res.getStringArray(R.array.db_guide_language_dependent_tables);
		String[] deletableGuideNonLanguageDependentTables = res.getStringArray(R.array.db_guide_non_language_dependent_tables);
		
		SQLiteDatabase database = getDatabase(DatabaseType.GUIDES);
		long doneWorkLoad = 0;
		// The progress total is one step per table to clear plus one for the vacuum. Example: 2
		// metadata, 3 language dependent and 4 shared tables give 10 when nothing is kept and 6
		// when the shared tables are kept.
		long totalWorkLoad = deletableGuideMetaDataTables.length + deletableGuideLanguageDependentTables.length; // sum of table counts for each category

		
		if (!keepForOtherLanguages) {
			totalWorkLoad += deletableGuideNonLanguageDependentTables.length;
		}
		totalWorkLoad += 1; // "vacuum" command
		
		
		// The deletable locations decide which rows leave the id-list tables; their result set is
		// closed once the ids are collected.
		ResultSet<DeletableGuideLocation> locations = guide.getDeletableLocations();
		StringBuffer sbLocationIds = new StringBuffer();
		for (DeletableGuideLocation location : locations) {
			sbLocationIds.append(location.getLocationId()).append(',');
		}
		// Strips the trailing comma, so ids 12 and 34 give "12,34," then "12,34", and the language
		// clause becomes "locationId in ( 12,34 ) and language = ?". With no deletable location
		// the list stays empty and those deletes match nothing.
		String deletableLocationIds = sbLocationIds.length() == 0 ? "" : sbLocationIds.substring(0,sbLocationIds.length()-1);
		
		locations.close();
		
		// Unless transactions are switched off, all deletes commit or roll back together.
		if (!mDisableTransactions)
			database.beginTransaction();
		try {
			// Metadata tables are keyed by the guide's own location id and the language key, not
			// by the deletable location list.
			String[] deleteArgs = new String[] { Integer.toString(guide.getLocationId()), guide.getLanguage().getKey() };
			
			// delete meta data
			for (String table : deletableGuideMetaDataTables) {
				Log.d("garsavex", "deleting from >" + table + "< where guideId = " + guide.getLocationId());
				int deleted = database.delete(table, "guideId = ? and language = ?", deleteArgs);
				Log.d("garsavex", "deleted " + deleted + " rows");
				StorageHelper.sendProgressMessage(progressMessageHandler, progressMessageId, doneWorkLoad++, totalWorkLoad, messagePayload);
			}
			// delete language dependent 
			deleteArgs = new String[] { guide.getLanguage().getKey() };
			for (String table : deletableGuideLanguageDependentTables) {
				Log.d("garsavex", "deleting from >" + table + "< where guideId = " + guide.getLocationId());
				int deleted = database.delete(table, String.format(DELETE_WHERE_LANGUAGE, deletableLocationIds), deleteArgs);
				Log.d("garsavex", "deleted " + deleted + " rows");
				StorageHelper.sendProgressMessage(progressMessageHandler, progressMessageId, doneWorkLoad++, totalWorkLoad, messagePayload);
			}
			// delete non language dependent
			if (!keepForOtherLanguages) {
				for (String table : deletableGuideNonLanguageDependentTables) {
					Log.d("garsavex", "deleting from >" + table + "< where guideId = " + guide.getLocationId());
					// Shared tables are skipped when another language keeps them; nothing is bound
					// because the ids are formatted into the condition.
					int deleted = database.delete(table, String.format(DELETE_WHERE_LOCATION, deletableLocationIds), null);
					Log.d("garsavex", "deleted " + deleted + " rows");
					StorageHelper.sendProgressMessage(progressMessageHandler, progressMessageId, doneWorkLoad++, totalWorkLoad, messagePayload);
				}
			}
			if (!mDisableTransactions)
				database.setTransactionSuccessful();
		} finally {
			// Sends one more step whether or not the deletes succeeded. In the example above the
			// table steps report 0 to 8, and this one reports 9.
			StorageHelper.sendProgressMessage(progressMessageHandler, progressMessageId, doneWorkLoad++, totalWorkLoad, messagePayload);
			Log.d("garsavex", "committing transaction..");
			if (!mDisableTransactions)
				database.endTransaction();
		}
		// Sent with message id -1 just before vacuuming; in the example it carries 10 of 10.
		StorageHelper.sendProgressMessage(progressMessageHandler, -1, doneWorkLoad++, totalWorkLoad, messagePayload);
		Log.d("garsavex", "vacuuming..");
		// VACUUM runs only after the transaction has ended, since SQLite refuses it inside one; it
		// rebuilds the file to reclaim the space of deleted rows.
		database.execSQL(SQL_VACUUM_COMMAND);

		// release memory SQLite no longer needs
		SQLiteDatabase.releaseMemory();
    // The listener hears of the change only after every step above finished without an exception.
    if (mOnGuidesChangeListener != null)
      mOnGuidesChangeListener.onGuideListChanged(guide);
	}

  /**
   * Clears only the shared node index tables for the guide's location, again skipped when another
   * language still has a purchase mapping; in that case only the final progress step is sent.
   */
  public void removeGuideNodeIndexDb(Guide guide, Handler progressMessageHandler, int progressMessageId, Object messagePayload) throws OrMapperException, DatabaseManagerException {
    boolean keepForOtherLanguages = false;
    {
      // check if we want to keep non language dependent tables
      ResultSet<GuidePurchaseMapping> result = getResultSet(GuidePurchaseMapping.class);
      result = result.search(new SelectionArguments().add("guideId", guide.getLocationId()));
      if (result.count() > 1) {
        keepForOtherLanguages = true;
      }
    }
    Resources res = mApplicationContext.getResources();
    String[] deletableGuideNonLanguageDependentTables = res.getStringArray(R.array.db_guide_node_index_tables_to_purge_non_language_dependent);

    SQLiteDatabase database = getDatabase(DatabaseType.GUIDES);
    long doneWorkLoad = 0;
    // One step for the final message plus one per table when the tables are deleted. Example: 3
    // tables give 4.
    long totalWorkLoad = 1;

    if (!keepForOtherLanguages) {
      totalWorkLoad += deletableGuideNonLanguageDependentTables.length;
    }

    if (!mDisableTransactions)
      database.beginTransaction();
    try {
      // delete non language dependent
      if (!keepForOtherLanguages) {
        for (String table : deletableGuideNonLanguageDependentTables) {
          Log.d("garsavex", "deleting from >" + table + "< where locationId = " + guide.getLocationId());
          // The single location id is formatted into the id list condition, so 42 becomes
          // "locationId in ( 42 )".
          int deleted = database.delete(table, String.format(DELETE_WHERE_LOCATION, guide.getLocationId()), null);
          Log.d("garsavex", "deleted " + deleted + " rows");
          StorageHelper.sendProgressMessage(progressMessageHandler, progressMessageId, doneWorkLoad++, totalWorkLoad, messagePayload);
        }
      }
      if (!mDisableTransactions)
        database.setTransactionSuccessful();
    } finally {
      StorageHelper.sendProgressMessage(progressMessageHandler, progressMessageId, doneWorkLoad++, totalWorkLoad, messagePayload);
      Log.d("garsavex", "committing transaction..");
      if (!mDisableTransactions)
        database.endTransaction();
    }
  }

	@Override
	public Guide addGuide(Guide metaDataOfGuide, InputStream in, long guideSizeInBytes,
			Handler progressMessageHandler, Callback<OrMapper> preImportCallback)
			throws IOException, SQLiteException {
		
		// A temporary copy of the download in the cache directory, named after the location id;
		// the finally block deletes it whatever happens.
		String filename = mApplicationContext.getCacheDir() + File.separator + "guide_id-" + metaDataOfGuide.getLocationId() + ".sqlite";
		File file = new File(filename);
		SQLiteDatabase destDB = getDatabase(DatabaseType.GUIDES);
		boolean success = false;
		int maxProgress = 0;
		boolean attached = false;
		boolean transactionStarted = false;
		try {
			// Streams the download to disk, reporting under message id 3 with the guide as
			// payload.
			StorageHelper.writeInputStreamToFile(in, file, guideSizeInBytes, progressMessageHandler, 3, metaDataOfGuide);
			SQLiteDatabase srcDB = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			try {
				// Opening the file and running the check query makes a corrupt or unexpected
				// download fail here, before any existing data is purged.
				srcDB.rawQuery(mApplicationContext.getString(R.string.sql_check_database_to_import), null).close();
			} finally {
				srcDB.close();
			}
			// The callback sees the downloaded data through a mapper bound to the file path, which
			// the binder opens read-only when the mapper reconnects.
			if (preImportCallback != null) {
				OrMapper orMapper = new OrMapperImpl(mOrBinder, filename);
				preImportCallback.call(orMapper, metaDataOfGuide);
			}
			// Old rows for this guide are removed before attaching, outside the import
			// transaction.
			purgeOldData(destDB, metaDataOfGuide);
			String attachStatement = mApplicationContext.getString(R.string.sql_attach_database_to_import);
			// The file path is bound into the attach statement. ATTACH has to happen before the
			// transaction begins, because SQLite rejects it inside one.
			destDB.execSQL(attachStatement, new Object[] { file.getAbsolutePath() });
			attached = true;
			String[] tablesToImport = mApplicationContext.getResources().getStringArray(R.array.db_guide_tables_to_import);
			// One progress step per table plus one for the closing message. Example: with 3 tables
			// the total is 4, and the steps sent are 0 before the loop, then 0, 1 and 2 after each
			// table, then 4 at the end.
			maxProgress = tablesToImport.length + 1;
			StorageHelper.sendProgressMessage(progressMessageHandler, 4, 0, maxProgress, metaDataOfGuide);
			if (!mDisableTransactions)
				destDB.beginTransaction();
			// Recorded so the finally block ends only a transaction that was actually begun.
			transactionStarted = !mDisableTransactions;
			for (int i = 0; i < tablesToImport.length; i++) {
				importTable(destDB, tablesToImport[i]);
				StorageHelper.sendProgressMessage(progressMessageHandler, 4, i, maxProgress, metaDataOfGuide);
			}
			if (!mDisableTransactions)
				destDB.setTransactionSuccessful();
			success = true;
		} finally {
			// The transaction is ended, and rolled back if setTransactionSuccessful was not
			// reached, before the database is detached and the temporary file removed.
			if (transactionStarted)
				destDB.endTransaction();
			String detachStatement = mApplicationContext.getString(R.string.sql_detach_database_to_import);
			if (attached)
				destDB.execSQL(detachStatement);
			file.delete();
		}
		StorageHelper.sendProgressMessage(progressMessageHandler, 4, maxProgress, maxProgress, metaDataOfGuide);
    // Reached only after the full import completed, so the listener is told only of finished
    // imports.
    if (success && mOnGuidesChangeListener != null) mOnGuidesChangeListener.onGuideListChanged(metaDataOfGuide);
		return metaDataOfGuide;
	}

  @Override
  public Guide addGuideNodeIndexDb(Guide metaDataOfGuide, InputStream in, long guideSizeInBytes,
                 Handler progressMessageHandler) throws IOException, SQLiteException {

    // Follows the same flow as addGuide with its own file prefix, check query, table lists and
    // message ids 27 and 28, but with no pre-import callback and no listener notification.
    String filename = mApplicationContext.getCacheDir() + File.separator + "guide_node_index_db_id-" + metaDataOfGuide.getLocationId() + ".sqlite";
    File file = new File(filename);
    SQLiteDatabase destDB = getDatabase(DatabaseType.GUIDES);
    int maxProgress = 0;
    boolean attached = false;
    boolean transactionStarted = false;
    try {
      StorageHelper.writeInputStreamToFile(in, file, guideSizeInBytes, progressMessageHandler, 27, metaDataOfGuide);
      SQLiteDatabase srcDB = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      try {
        srcDB.rawQuery(mApplicationContext.getString(R.string.sql_check_node_index_database_to_import), null).close();
      } finally {
        srcDB.close();
      }
      // Purges this location's node index rows and empties the location independent tables before
      // the new file is attached.
      purgeOldNodeIndexDb(destDB, metaDataOfGuide);
      String attachStatement = mApplicationContext.getString(R.string.sql_attach_database_to_import);
      destDB.execSQL(attachStatement, new Object[] { file.getAbsolutePath() });
      attached = true;
      String[] tablesToImport = mApplicationContext.getResources().getStringArray(R.array.db_guide_node_index_tables_to_import);
      maxProgress = tablesToImport.length + 1;
      StorageHelper.sendProgressMessage(progressMessageHandler, 28, 0, maxProgress, metaDataOfGuide);
      if (!mDisableTransactions)
        destDB.beginTransaction();
      transactionStarted = !mDisableTransactions;
      for (int i = 0; i < tablesToImport.length; i++) {
        importTable(destDB, tablesToImport[i]);
        StorageHelper.sendProgressMessage(progressMessageHandler, 28, i, maxProgress, metaDataOfGuide);
      }
      if (!mDisableTransactions)
        destDB.setTransactionSuccessful();
      // Called after the import loop succeeded and before the finally block ends the transaction.
      DataController.getInstance().initStringTransliterator(mApplicationContext);
    } finally {
      if (transactionStarted)
        destDB.endTransaction();
      String detachStatement = mApplicationContext.getString(R.string.sql_detach_database_to_import);
      if (attached)
        destDB.execSQL(detachStatement);
      file.delete();
    }
    StorageHelper.sendProgressMessage(progressMessageHandler, 28, maxProgress, maxProgress, metaDataOfGuide);
    return metaDataOfGuide;
  }

	@Override
	public void updatePurchaseState(Guide guide, Mode mode) throws DatabaseManagerException {
		GuidePurchaseState guidePurchaseState = null;
		try {
			// Transient guides need the context to look up their purchase info; any lookup failure
			// is logged and treated as no existing state.
			if (guide instanceof TransientGuide) {
				guidePurchaseState = ((TransientGuide)guide).getPurchaseInfo(mApplicationContext).first();
			} else {
				guidePurchaseState = guide.getPurchaseInfo().first();
			}
		} catch (Exception e) {
			// ignore this situation
			Log.e("garsavex", "Could not fetch existing purchase state:" + e.getMessage());
		}
		
		// With no stored state, a fresh one is filled in from the guide below.
		if (guidePurchaseState == null) {
			guidePurchaseState = new GuidePurchaseState();
		}
		guidePurchaseState.setGuideId(guide.getLocationId());
		guidePurchaseState.setTripId(guide.getTripId());
		guidePurchaseState.setLanguage(guide.getLanguage());
		guidePurchaseState.setState(guide.getPurchaseState());
		
		// current time shifted back by the offset of the default time zone
		long currentDateLong = System.currentTimeMillis();
		TimeZone timeZone = TimeZone.getDefault();
		// Subtracts the default zone's offset at the current instant. Example: with an offset of
		// +3,600,000 ms, the stored date is one hour before the current instant.
		currentDateLong = currentDateLong - timeZone.getOffset(currentDateLong);
		
		Date currentDate = new Date(currentDateLong);
		// Delete modes clear the matching timestamp and download modes set it; every other mode
		// stamps the guide timestamp.
		switch (mode) {
		case delete_map:
			guidePurchaseState.setTimestampMap(null);
			break;
		case delete_photos:
			guidePurchaseState.setTimestampPhotos(null);
			break;
		case delete_node_index_db:
			guidePurchaseState.setTimestampNodeIndex(null);
			break;
		case download_map:
			guidePurchaseState.setTimestampMap(currentDate);
			break;
		case download_photo:
			guidePurchaseState.setTimestampPhotos(currentDate);
			break;
		case download_node_index_db:
			guidePurchaseState.setTimestampNodeIndex(currentDate);
			break;
		default:
			guidePurchaseState.setTimestampGuide(currentDate);
			break;
		}
		try {
			// The whole state object, including any values read from an existing row, is passed to
			// insert.
			insert(guidePurchaseState);
		} catch (OrMapperException e) {
			throw new DatabaseManagerException("Could not in", e);
		}
	}
	
  /**
   * Removes this guide's rows from LocationFacts with a where clause from resources, binding the
   * location id, trip id and language string in that order.
   */
  private void deleteHardfacts(SQLiteDatabase database, Guide guide) {
  	// the LocationFacts rows are deleted directly instead of through a model class
  	String locationFactDeleteQuery = mApplicationContext.getResources().getString(R.string.sql_delete_guide_location_facts);
  	String[] deleteArgs = new String[] { 
  		String.valueOf(guide.getLocationId()), String.valueOf(guide.getTripId()), guide.getLanguage().toString() };
  	
  	int affectedRows = database.delete("LocationFacts", locationFactDeleteQuery, deleteArgs);
  	Log.d("garsavex", "DDEBUG: guide import - deleting hard facts; number of rows affected: " + affectedRows);
  }
 
  /**
   * Clears the rows of a guide about to be reimported: hard facts first, then language dependent
   * tables matched on guide id, trip id and language, then shared tables matched on guide id and
   * trip id. The location id serves as guideId throughout.
   */
  private void purgeOldData(SQLiteDatabase database, Guide metaDataOfGuide) {
  	
  	deleteHardfacts(database, metaDataOfGuide);
  	
  	// language dependent
  	String[] purgeArgsLanguageDependent = new String[] { 
  			String.valueOf(metaDataOfGuide.getLocationId()),
  			String.valueOf(metaDataOfGuide.getTripId()),
  			metaDataOfGuide.getLanguage().toString() };
  	for (String tableName : mApplicationContext.getResources().getStringArray(R.array.db_guide_tables_to_purge_language_dependent)) 
    {
  		database.delete(tableName, "guideId = ? AND tripId = ? AND language= ?", purgeArgsLanguageDependent);
    }
  	// non language dependent
  	String[] purgeArgsNonLanguageDependent = new String[] { 
  			String.valueOf(metaDataOfGuide.getLocationId()),
  			String.valueOf(metaDataOfGuide.getTripId()) 
  	};
  	for (String tableName : mApplicationContext.getResources().getStringArray(R.array.db_guide_tables_to_purge_non_language_dependent)) 
    {
  		database.delete(tableName, "guideId = ? AND tripId = ?", purgeArgsNonLanguageDependent);
    }
  }
 
  private void purgeOldNodeIndexDb(SQLiteDatabase database, Guide metaDataOfGuide) {

    // non language dependent
    String[] purgeArgsNonLanguageDependent = new String[] {
      String.valueOf(metaDataOfGuide.getLocationId())
    };
    // Location-keyed tables lose only this location's rows.
    for (String tableName : mApplicationContext.getResources().getStringArray(R.array.db_guide_node_index_tables_to_purge_non_language_dependent))
    {
      database.delete(tableName, "locationId = ?", purgeArgsNonLanguageDependent);
    }
    // non location dependent
    for (String tableName : mApplicationContext.getResources().getStringArray(R.array.db_guide_node_index_tables_to_purge_non_location_dependent))
    {
      // An empty where clause makes SQLiteDatabase.delete remove every row, so these tables are
      // emptied completely.
      database.delete(tableName, "", null);
    }
  }

	/**
	 * Builds an insert from the attached source table into the destination using only the columns
	 * both sides share, so a column that exists on one side alone does not break the import.
	 */
	protected void importTable(SQLiteDatabase dest, String tableImportName) {
		Log.i("garsavex", "Importing table " + tableImportName);
	    String columnsListTemplate;
	    String templateColsDst;
	
		columnsListTemplate = mApplicationContext.getString(R.string.sql_template_get_import_columns, tableImportName);
		templateColsDst = mApplicationContext.getString(R.string.sql_template_get_existing_columns, tableImportName);
		
		// Both queries run on the destination connection, which can see the attached import
		// database; only their column names are used.
		Cursor srcColumns = dest.rawQuery(columnsListTemplate, null);
		Cursor destColumns = dest.rawQuery(templateColsDst, null);

		List<String> columnNames = new ArrayList<String>();
		
		// Keeps the source column order. Example: source columns a, b, c and destination columns
		// b, c, d give "b, c".
		for (String columnInSrc : srcColumns.getColumnNames()) {
			if (destColumns.getColumnIndex(columnInSrc) >= 0) {
				columnNames.add(columnInSrc);
			}
		}
		srcColumns.close();
		destColumns.close();
		
		String columns = StringUtils.joinList(
			columnNames, 
			COLUMN_NAME_DELIMITER
		);
		
		// The template receives the table name and the joined column list.
		String statement = mApplicationContext.getString(R.string.sql_template_import_table, tableImportName, columns);
		dest.execSQL(statement);
	}
	@Override
	public <T extends BaseModel> ResultSet<T> getResultSet(T modelObject) throws DatabaseManagerException {
		// getClass returns Class<? extends BaseModel>, so the result set is cast back to T and
		// then searched with the object itself.
		ResultSet<T> resultSet = (ResultSet<T>) getResultSet(modelObject.getClass());
		try {
			resultSet = resultSet.search(modelObject);
		} catch (OrMapperException e) {
			throw new DatabaseManagerException("", e);
		}
		return resultSet;
	}
	@Override
	public <T extends BaseModel> void update(T modelObject, String... fields) throws OrMapperException {
		// The model class must carry the Database annotation; its value picks the mapper that
		// receives the object and the field names.
		Database db = modelObject.getClass().getAnnotation(Database.class);
		OrMapper orMapper = getOrMapper(db.value());
		orMapper.update(modelObject, fields);
	}
	@Override
	public <T extends BaseModel> void update(T modelObject, String field) throws OrMapperException {
		update(modelObject, new String[] { field });
	}
	@Override
	public <T extends BaseModel> void insert(T modelObject) throws OrMapperException {
		// Uses the same annotation lookup as update to choose the mapper.
		Database db = modelObject.getClass().getAnnotation(Database.class);
		OrMapper orMapper = getOrMapper(db.value());
		orMapper.insert(modelObject);
	}
	/**
	 * OrMapperImpl calls this to reopen a mapper's database. The token is either a DatabaseType or
	 * a file path string.
	 */
	private static class DatabaseOrBinder implements OrMapperImpl.OrBinder {
		private static final long serialVersionUID = 4498351259677792570L;
		@Override
		public void reconnect(OrMapperImpl orMapperImpl, Serializable token) {
			DatabaseManager databaseManager = DatabaseManager.instance();
			// A DatabaseType token reconnects through the manager, which does nothing if the
			// handle is still open. A failure is only logged, and whatever handle the map holds is
			// passed on.
			if (token instanceof DatabaseType) {
				DatabaseType databaseType = (DatabaseType) token;
				try {
					databaseManager.connect(databaseType, mApplicationContext, null);
				} catch (DatabaseManagerException e) {
					Log.e("garsavex", "Database reconnecting failed", e);
				}
				SQLiteDatabase database = databaseManager.getDatabase(databaseType); 
				orMapperImpl.setDatabase(database);
			} else if (token instanceof String) {
				String databaseFilePath = (String) token;
				// A path token, as used for import files, is opened read-only.
				SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				orMapperImpl.setDatabase(database);
			}
			// Both token kinds get the shared model factory and the current trace flag.
			orMapperImpl.setResultSourceFactory( databaseManager.getModelFactory() );
			orMapperImpl.setSQLTraceEnabled(databaseManager.isSQLTraceEnabled());
		}
		@Override
		public String getString(int id) {
			return mApplicationContext.getString(id);
		}
	}
}
