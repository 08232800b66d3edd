/*
 * Row object for the PoiListItem table. Each row records that one location sits at a numbered
 * position inside one POI list, keyed by an integer id.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

@DatabaseResultSource(pkColumns = "poiListItemId", type = ResultSetTable.class)
@DatabaseTable("PoiListItem")
@Database(DatabaseManager.DatabaseType.GUIDES)

public class PoiListItem extends BaseModel {

    private static final long serialVersionUID = -1044739724700502185L;

    /**
     * Shared formatter with minute precision in the default time zone. The same instance serves
     * every caller.
     */
    public static final DateFormat CREATION_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Boxed so an item not yet stored can have no key. The other ids are primitives and default to
     * 0.
     */
    private Integer poiListItemId = null;

    public Integer getPoiListItemId() {
        return poiListItemId;
    }

    public void setPoiListItemId(Integer poiListItemId) {
        this.poiListItemId = poiListItemId;
    }

    /**
     * Id of the owning list, the same value PoiListChapter selects as pli.poilistid.
     */
    private int poiListId;

    public int getPoiListId() {
        return poiListId;
    }

    public void setPoiListId(int poiListId) {
        this.poiListId = poiListId;
    }

    private int locationId;

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    /**
     * Position of the location within its list, selected as pli.sequence by PoiListChapter.
     */
    private int sequence;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }




}
