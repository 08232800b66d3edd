/*
 * Row model of the BoughtItem table in the GUIDES database, with key as its only primary-key
 * column, so two rows with the same key are the same row.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

/**
 * A purchased item, held only as the digest PurchaseDatabaseImpl makes of its id.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = { "key" })
@DatabaseTable("BoughtItem")
public class BoughtItem extends BaseModel {

	private static final long serialVersionUID = 8890412675032245719L;

	// The digest as given to setKey; nothing here computes or checks it, and it stays null until
	// set.
	private String key;

	public BoughtItem() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
