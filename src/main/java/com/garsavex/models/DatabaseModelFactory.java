/*
 * Singleton factory that supplies the object mapper base with get/set method names built from
 * member names. It also turns enum-typed columns into values: Language from its stored name,
 * ListItemType and PurchaseState from fixed integer codes, and FactType from its 1-based position.
 * Any other class gives null from complexColumnInflator.
 */
package com.garsavex.models;

import android.database.Cursor;
import android.util.Log;

import com.garsavex.database.or.AbstractResultSourceFactory;
import com.garsavex.models.GuidePurchaseState.PurchaseState;
import com.garsavex.models.ServerSideChapter.ListItemType;

/**
 * Factory that inflates database rows into models
 */
public class DatabaseModelFactory extends AbstractResultSourceFactory<BaseModel> {
	
	/**
	 * Created on the first call to instance() and reused after that.
	 */
	private static DatabaseModelFactory Instance;
	
	public static DatabaseModelFactory instance() {
		if (Instance == null) {
			Instance = new DatabaseModelFactory();
		}
		return Instance;
	}

	@Override
	protected Object complexColumnInflator(Cursor cursor, Class cls, int columnId) {
		// Stays null for any class that none of the four enum checks match.
		Object complexType = null;
		// if it's a language (enum)
		if (Language.class.isAssignableFrom(cls)) {
			complexType = languageById(cursor.getString(columnId));
		// if it's a listItemType (enum)
		} else if (ListItemType.class.isAssignableFrom(cls)) {
			complexType = serverSideChapterTypeById(cursor.getInt(columnId));
		// if it's a PurchaseState (enum)
		} else if (PurchaseState.class.isAssignableFrom(cls)) {
			complexType = purchaseStateById(cursor.getInt(columnId));
		// if it's a FactType (enum)
		} else if (FactType.class.isAssignableFrom(cls)) {
			complexType = factTypeById(cursor.getInt(columnId));
		}
		
		return complexType;
	}

	@Override
	protected String getterNameForMember(String member) {
		// Getter name is get followed by the capitalized member name; setterNameForMember builds
		// set names the same way.
		member = capitalize(member);
		return "get" + member;
	}

	@Override
	protected String setterNameForMember(String member) {
		member = capitalize(member);
		return "set" + member;
	}
	
	// ================================================================================
	// Custom inflators
	// ================================================================================
	
	private Language languageById(String id) {
		// Needs the column text to match a constant name exactly; valueOf throws
		// IllegalArgumentException for unknown text and NullPointerException for null.
		return Language.valueOf(Language.class, id);
	}
	
	private ListItemType serverSideChapterTypeById(int id) {
		ListItemType ret = null;
		// Codes 4 to 6 and any unlisted code fall to the default, CategoryListItem, so an unknown
		// type still yields a value.
		switch (id) {
			case 0:
				ret = ListItemType.CategoryListItem;
			break;
			case 1:
				ret = ListItemType.LocationListItem;
			break;
			case 2:
				ret = ListItemType.EssentialsQuestionsItem;
			break;
			case 3:
				ret = ListItemType.EssentialsTextItem;
			break;
			case 7:
				ret = ListItemType.GalleryParentItem;
			break;
			case 8:
				ret = ListItemType.GalleryItem;
			break;
			case 9:
				ret = ListItemType.POIDetailItem;
			break;
			case 10:
				ret = ListItemType.WebViewItem;
			break;
			default:
				ret = ListItemType.CategoryListItem;
		}
		return ret;
	}
	
	private PurchaseState purchaseStateById(int id) {
		PurchaseState ret = null;
		// Codes outside 0 to 3 leave ret null.
		switch (id) {
			case 0:
				ret = PurchaseState.PREVIEW;
			break;
			case 1:
				ret = PurchaseState.PREMIUM;
			break;
			case 2:
				ret = PurchaseState.BASIC_FREE;
			break;
			case 3:
				ret = PurchaseState.BASIC_PAID;
			break;
		}
		return ret;
	}
	
	private FactType factTypeById(int id) {
		FactType ret = null;
		
		try {
			// Relies on FactType ids matching declaration order plus one: id 1 gives FLAG at index
			// 0.
			ret = FactType.values()[id-1];
		} catch (IndexOutOfBoundsException e) {
			Log.e("garsavex", "unknown fact type:" + id);
			// Any id outside 1..122, such as 0 (index -1) or 200, maps to UNKNOWN, which has id 3
			// and index 2.
			ret = FactType.values()[FactType.UNKNOWN_FACTTYPE_ID-1];
		}
		
		return ret;
	}

}
