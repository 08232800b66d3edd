package com.garsavex.database;

import android.content.Context;
import android.os.Handler;

import com.garsavex.database.or.OrMapper;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.models.BaseModel;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.services.download.Mode;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface DatabaseManagerInterface {

	public String LOG_TAG = "garsavex-DbMGR";

	public interface Callback<T> {
		public void call(T result, Guide source);
	}

	/**
	 * Returns a result set based on a given carrier object, if a correct one is
	 * found.
	 * 
	 * @param table
	 *            The carrier object that holds the table mapping as well as the
	 *            model constraints.
	 * @return A result set matching to the provided model.
	 * @throws DatabaseManagerException
	 *             Thrown if no matching model was found or if the provided
	 *             model was invalid.
	 */
	public <T extends BaseModel> ResultSet<T> getResultSet(Class<T> table)
			throws DatabaseManagerException;

	public <T extends BaseModel> ResultSet<T> getResultSet(T table)
			throws DatabaseManagerException;

	public <T extends BaseModel> void insert(T object) throws OrMapperException;

	public <T extends BaseModel> void update(T object, String... fields)
			throws OrMapperException;

	public <T extends BaseModel> void update(T object, String fields) throws OrMapperException;

	/**
	 * Returns the guide for a given locid/guid/language combination.
	 * 
	 * @param locid
	 *            The location id of the guide.
	 * @param guid
	 *            The guide id.
	 * @param language
	 *            The language of the guide.
	 * @return The guide.
	 */
	public Guide getGuide(int locid, int guid, Language language) throws DatabaseManagerException;

	/**
	 * Returns the guide carrier object, if the object is contained within the
	 * database.
	 * 
	 * @param guide
	 * @return
	 * @throws DatabaseManagerException
	 */
	public Guide getGuide(Guide guide) throws DatabaseManagerException;

	/**
	 * Establishes connection to the database.
	 * 
	 * @param context
	 *            The context object for the active context.
	 */
	public void connect(Context context, Handler messageHandler) throws DatabaseManagerException;

	/**
	 * Indicates if the manager is able to give access to the database.
	 * 
	 * @return {@code true} if the DatabaseManager is able to provide a valid
	 *         connection to the used database, otherwise {@code false}.
	 */
	public boolean isConnected();

	/**
	 * Updates the purchase state of the given guide.
	 * 
	 * @param guide
	 */
	public void updatePurchaseState(Guide guide, com.garsavex.services.download.Mode mode) throws DatabaseManagerException;

	/**
	 * <p>Inserts a new Guide into the the database.</p>
	 * 
	 * @param guide			The previously initialized guide instance.
	 * @param input			The node index database stream.
	 * @param fileLen		The length of the index database.
	 * @param messageHandler The handler for updating the download progress.
	 * @throws IOException 
	 */
	public Guide addGuide(Guide guide, InputStream input, long fileLen, Handler messageHandler, Callback<OrMapper> callback) throws IOException;
	
	/**
	 * Inserts a new Guide node index database.
	 * 
	 * @param guide
	 * @return Returns a {@link Guide} instance.
	 * @throws IOException 
	 */
	public Guide addGuideNodeIndexDb(Guide guide, InputStream input, long contentLength, Handler messageHandler)	throws IOException;

	/**
	 * Adds a set of PurchaseMappings to the database.
	 * 
	 * @param guides
	 *            The guide list for the found guides on the server side.
	 * @throws DatabaseManagerException
	 *             Thrown if the mappings where not registered correctly.
	 */
	public void addPurchaseMappings(List<Guide> guides) throws DatabaseManagerException;

	public void deleteGuide(Language language, String path) throws DatabaseManagerException;

	public void removeGuide(Guide mGuide, Handler handler, int updateId, Object caller) throws OrMapperException, DatabaseManagerException;

	public List<Guide> getGuides(Language language) throws DatabaseManagerException;

	public Location findLocation(int locationId) throws DatabaseManagerException;

	public List<ServerSideChapter> getAllParentChapters(int locationid, int guideid, Language language) throws DatabaseManagerException;

	public ServerSideChapter findServerSideChapter(int parentViewId, int currentViewId, int childViewId, int guideId, Language language) throws DatabaseManagerException;

	public boolean isSQLTraceEnabled();

	public void setSQLTraceEnabled(boolean enabled);

}
