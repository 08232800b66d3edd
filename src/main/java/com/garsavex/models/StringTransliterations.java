/*
 * Maps each row of the StringTransliterations table to a pair of strings, an original and its
 * transliterated form, through plain getters and setters.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

/**
 * pkColumns is empty, so the table mapping is given no key columns to identify a row by.
 */
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = {})
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseTable("StringTransliterations")
public class StringTransliterations extends BaseModel {

    private static final long serialVersionUID = 6825780731401652660L;
    
    private String original;
    private String transliterated;
	
	public String getOriginal() {
        return original;
    }
	
	public void setOriginal(String original) {
        this.original = original;
    }
	
	public String getTransliterated() {
        return transliterated;
    }
	
	public void setTransliterated(String transliterated) {
        this.transliterated = transliterated;
    }
}
