package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;

/**
 * One subcategory (categorySubId, categorySubName) among the children of a chapter. Not wrapped,
 * so the conditions appended to the view can use the inner aliases guideId, tripId, language,
 * parentViewId, currentViewId and locationId. The key list is empty.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetView.class, pkColumns = {})
@DatabaseView(nowrap = true, value = DatabaseView.sql_server_side_chapter_child_categories)
public class DistinctChildCategory extends BaseModel implements SSCFilterable {

	private static final long serialVersionUID = -1285961838716394312L;

	private int id;
	private String value;

	// The categorySubId.
	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	// The categorySubName, which is also the name.
	@Override
	public String getName() {
		return value;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
