/*
 * Read-only model for distinct location facts, each a name, type id and value. The facts come from
 * a view over category-mapped locations, their localized text and their facts, sorted by type id.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;

/**
 * The inner query exposes guide, trip, language and view id columns, so the $WHERE_CLAUSE$ token
 * can filter on them before DISTINCT folds repeated facts into one row. The left join keeps
 * locations that have no facts, and these yield a row whose name, id and value are null. No key
 * columns are declared.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetView.class, pkColumns = {  } )
@DatabaseView( nowrap = true, value = "SELECT DISTINCT factName as name, factTypeId as id, factValue as value FROM (" +
	"  SELECT ll.categorySubName as categorySubName, " +
	" l.categorySubId as categorySubId, " +
	" clm.parentViewId as parentViewId, " +		
	" clm.currentViewId as currentViewId, " +
	" clm.childViewId as childViewId, " +
	" clm.guideId as guideId, " +
	" clm.tripId as tripId, " +
	" clm.language as language, " +
	" lf.typeId as factTypeId, " +
	" lf.type as factName, " +
	" lf.value as factValue, " +
	" l.locationId as locationId " +
	" FROM categoryLocationMapping clm " +
	" JOIN location l ON clm.childViewId = l.locationId " +
	" JOIN locationlanguage ll ON clm.childViewId = ll.locationId" +
	" AND ll.language = clm.language " +
	" LEFT JOIN locationfacts lf ON lf.locationid=l.locationid and ll.language = lf.language ) $WHERE_CLAUSE$ " +
	" ORDER BY id ")
public class HardfactValue extends BaseModel implements SSCFilterable {
	private static final long serialVersionUID = 8163203587514079640L;

	// Taken from the fact's typeId column, not from a location id.
	private int id;
	private String name;
	private String value;

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getValue() {
		return value;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
