/*
 * Loads the database's transliteration rules into a static list that every instance shares, then
 * rewrites strings with those rules through transliterate.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.util.Log;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.models.StringTransliterations;

import java.util.List;

public class StringTransliterator {
	
	private static Context mContext;
	private static List<StringTransliterations> mTransliterations = null;
	
	public StringTransliterator(Context context) {
		mContext = context;
		// Every construction loads the list again (DataController re-creates it after a street
		// index import); a failed load keeps the previous list.
		loadTransliterationData();
	}
	
	private void loadTransliterationData() {
		try {
			DatabaseManager databaseManager = DatabaseManager.connectedInstance(mContext, null);
			mTransliterations = databaseManager.getResultSet(StringTransliterations.class).retrieveAll();
			
		} catch (DatabaseManagerException e) {
			Log.e("garsavex", "Failed to get databasemanager instance",e );
		} catch (OrMapperException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lowercases first, then applies each rule in list order to the previous result through
	 * replaceAll, so originals are regular expressions and must match lowercase text. For example,
	 * a rule "ä" to "ae" turns "Bär" into "baer". With no list loaded, the input comes back
	 * unchanged and not lowercased.
	 */
	public String transliterate(String toTransliterate) {
		if(mTransliterations != null) {
			toTransliterate = toTransliterate.toLowerCase();
			
			for(StringTransliterations value : mTransliterations) {
				toTransliterate = toTransliterate.replaceAll(value.getOriginal(), value.getTransliterated());
			}
		}
		return toTransliterate;
	}

}
