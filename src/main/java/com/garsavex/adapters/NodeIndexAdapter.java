/*
 * Shows search suggestions for places in the guide chosen by setGuideID, each row with a name, an
 * optional boundary name, a distance and an arrow pointing toward the place. getFilter parses the
 * typed text with StreetParser and queries street data on the filter's worker thread. It switches
 * to street numbers when a house number was typed or when only one street name matched, then
 * publishes the result set as the adapter's data. Input whose street part is shorter than
 * SEARCH_STRING_MIN_LENGTH falls back to items stored as recently searched, as showFavorites does.
 * The heading set through setUserHeading or updateUserHeadingAndRefreshList feeds the arrow
 * rotation whenever a row is bound, and the arrow-centering matrix is computed once and shared by
 * all rows.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.Disjunction;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.OrderByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.models.MapNodeItem;
import com.garsavex.models.osm.OsmData;
import com.garsavex.models.osm.OsmDataBoundary;
import com.garsavex.models.osm.OsmSearchItem;
import com.garsavex.models.osm.OsmStreetNumber;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter for the node selection search box.
 */
public class NodeIndexAdapter extends AbstractListAdapter<OsmSearchItem>
                              implements Filterable {
    /**
     * Period, for which the distance and rotation is not updated after new location is received.
     */
    private static int DISTANCE_UPDATE_DELAY = 6000;
    /**
     * Compared only against the street part of the parsed query, so a house number alone never
     * counts toward it; shorter input shows recently searched items instead.
     */
    public static int SEARCH_STRING_MIN_LENGTH = 2;
    /**
     * Restricts both the recently searched lookup (guideId) and the search (od.locationId); stays
     * 0 until setGuideID is called.
     */
    private int mGuideId;
    // Heading of user's mobile phone.
    private double mUserHeading = 0;
    // Matrix, which contains the transformations to translate the upper left corner of arrow
    // to the center of image view.
    private Matrix mPretranslatedArrowMatrix = new Matrix();
    // Time, when distance and rotation were last updated.
    private long mLastDistanceUpdateTime = 0;
    // Flag, which determines, whether arrow image view was measured.
    private boolean isArrowImageViewMeasured = false;
    /**
     * Passed to the bearing calculation for each row once the arrow has been measured.
     */
    private Activity mActivity;

    /**
     * Attached to the takeover button only when a row view is first inflated, so it must be set
     * before the list creates rows; recycled rows keep the listener they were created with.
     */
    protected View.OnClickListener mOnClickListener = null;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setGuideID(int guideID) {
        mGuideId= guideID;
    }

    /**
     * @param listener The OnClickListener to be used with stored toggle button.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }


    /**
     * Fills and creates the view that displays selection suggestion and update it.
     * @param position Actual position
     * @param convertView Recycled view if used
     * @param parent Parent
     * @return Created or processed view
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        OsmSearchItem osmData = getItem(position);
        boolean isSameConvertView = false;
        ViewHolder holder;

        // New rows store a ViewHolder as the view tag, so recycled rows skip the findViewById
        // lookups.
        if (convertView == null) {
            convertView = inflate(R.layout.node_index_list_item, null);
            holder = new ViewHolder();
            holder.streetName = (TextView) convertView.findViewById(R.id.NodeIndexListItemView__NameTextView);
            holder.streetBoundary = (TextView) convertView.findViewById(R.id.NodeIndexListItemView__BoundaryTextView);
            holder.distanceText = (TextView) convertView.findViewById(R.id.NodeIndexListItemView__DistanceTextView);
            holder.directionArrow = (ImageView) convertView.findViewById(R.id.NodeIndexListItemView__IconDistance);
            holder.takeoverButton = (ImageView) convertView.findViewById(R.id.NodeIndexListItemView__ButtonTakeOver);
            holder.takeoverButton.setOnClickListener(mOnClickListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Refreshed on every bind so the shared click listener receives the item this row
        // currently shows, not the one it was created for.
        holder.takeoverButton.setTag(osmData);
        holder.streetName.setText(osmData.getDisplayName());

        // Display or hide country/id if defined.
        OsmDataBoundary odb = osmData.getBoundary();
        String boundaryName = null;
        if(odb != null) {
            boundaryName = odb.getBoundaryName();
        }
        // A missing boundary and an empty boundary name both hide the line.
        if(StringUtils.isEmptyString(boundaryName)) {
            holder.streetBoundary.setVisibility(View.GONE);
        }
        else {
            holder.streetBoundary.setVisibility(View.VISIBLE);
            holder.streetBoundary.setText(boundaryName);
        }

        // The first row bound measures the arrow with unspecified size specs and, if it has a
        // size, pre-translates the shared matrix by half the difference between view and drawable
        // size so the drawable sits centered; e.g. a 48x48 view with a 24x24 drawable gives (12,
        // 12). That row is not rotated, and a zero measurement leaves the flag unset so the next
        // bind tries again.
        if(!isArrowImageViewMeasured) {
            holder.directionArrow.measure(0, 0);
            if ((holder.directionArrow.getMeasuredWidth() > 0) && (holder.directionArrow.getMeasuredHeight() > 0)) {
                mPretranslatedArrowMatrix.preTranslate((holder.directionArrow.getMeasuredWidth()/2
                        - holder.directionArrow.getDrawable().getIntrinsicWidth()/2),
                        (holder.directionArrow.getMeasuredHeight()/2
                                - holder.directionArrow.getDrawable().getIntrinsicHeight()/2));
                isArrowImageViewMeasured = true;
            }
        }
        else {
            // Apply matrix back to correct position and set direction arrow.
            holder.directionArrow.setImageMatrix(mPretranslatedArrowMatrix);
            // mUserHeading goes into the bearing, so a new heading changes the arrow at the next
            // bind; rotateArrow then turns the centered matrix around the view's middle.
            double bearing = LocationManager.getBearingToLocation(mActivity, mUserHeading, osmData.getLatitude(), osmData.getLongitude());
            rotateArrow(holder.directionArrow, bearing);
        }

        // We can update this view only in no more than DISTANCE_UPDATE_DELAY space of time.
        if (!isSameConvertView || (isSameConvertView && (System.currentTimeMillis() - mLastDistanceUpdateTime > DISTANCE_UPDATE_DELAY))) {
            // A distance of exactly 0 hides the label; any other value is formatted by ViewHelper.
            float distance = LocationManager.calculateDistance(osmData.getLongitude(), osmData.getLatitude(), 0);
            if (distance != 0) {
                holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(ViewHelper.distanceStringRepresentation(distance));
            } else {
                holder.distanceText.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Replaces the current data with the recently searched items and redraws; if the query failed,
     * the data source is set to null.
     */
    public void showFavorites() {
        ResultSet<? extends OsmSearchItem> nodeData = getRecentlySearched();
        setDataSource(nodeData);
        notifyDataSetChanged();
    }

    // Builds result set holding the recently searched items.
    private ResultSet<? extends OsmSearchItem> getRecentlySearched() {
        // Matches this guide and the RECENTLY_SEARCHED type, which is stored as the enum ordinal,
        // so reordering MapNodeItemType constants changes which rows match; results come by
        // descending mapNodeItemId.
        SelectionArguments sa = new SelectionArguments();
        sa.add("guideId", mGuideId);
        sa.add("typeId", MapNodeItem.MapNodeItemType.RECENTLY_SEARCHED.ordinal());
        ResultSet<? extends OsmSearchItem> nodeData = null;
        // Database or mapping errors are only printed and leave the result null, which callers
        // must handle.
        try {
            nodeData = getDatabaseManager(mContext).getResultSet(MapNodeItem.class)
                    .search(sa, new OrderByFields().add("mapNodeItemId", OrderByFields.Direction.DESCENDING));
        } catch (OrMapperException e) {
            e.printStackTrace();
        } catch (DatabaseManagerException e) {
            e.printStackTrace();
        }
        return nodeData;
    }



    /**
     * Returns filter used to filter the result items coming from the search term.
     * @return Filter for the search term
     */
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and publishResults on the UI thread, so
        // the queries below stay off the UI thread and the data source is changed only in
        // publishResults.
        Filter myFilter = new Filter() {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults filterResults = new Filter.FilterResults();
                ResultSet<? extends OsmSearchItem> nodeData;
                // Example: "1" parses to house number "1" and an empty street name, so recent
                // items are shown instead of a search.
                NodeIndexAdapter.StreetParser streetParser = new NodeIndexAdapter.StreetParser(constraint.toString());

                if (streetParser.getStreetName().length() >= SEARCH_STRING_MIN_LENGTH) {
                    nodeData = doFilter(streetParser);
                }
                else {
                    nodeData = getRecentlySearched();
                }
                filterResults.values = nodeData;
                // A null result from a failed query counts as zero results.
                filterResults.count = nodeData == null ? 0 : nodeData.size();
                return filterResults;
            }

            // Builds result set holding filtered search results.
            private ResultSet<? extends OsmSearchItem> doFilter(NodeIndexAdapter.StreetParser streetParser) {

                // Ascending by name with the UNICODE collation; the same ordering is reused for
                // the street-number query.
                OrderByFields orderByFields = new OrderByFields().add("name COLLATE UNICODE", OrderByFields.Direction.ASCENDING);
                String streetName = streetParser.getStreetName();

                SelectionArguments sa = new SelectionArguments();
                // Rows must belong to the guide and contain the typed street anywhere in either
                // the normalized name (lowercased and transliterated) or the raw name, e.g.
                // "Allee" searches %Allee% in name and the normalized form of "allee" in
                // normalizedName.
                sa.add("od.locationId", mGuideId);
                sa.add(new SelectionArguments(Disjunction.OR)
                        .add("od.normalizedName", "%" + (normalize(streetName) + "%"), SelectionArguments.Operator.LIKE)
                        .add("od.name", "%" + (streetName + "%"), SelectionArguments.Operator.LIKE));

                ResultSet<? extends OsmSearchItem> nodeData = null;
                try {
                    // check if we have no house number
                    if (streetParser.getHouseNumber() == null) {


                        nodeData = getDatabaseManager(mContext).
                                getResultSet(OsmData.class).search(sa, orderByFields);

                        // Check whether all results share a single street name.
                        String uniqueName = null;

                        // The scan stops at the first display name that differs; an empty result
                        // leaves uniqueName null and so keeps the street results.
                        for (OsmSearchItem item : nodeData) {
                            if (uniqueName == null) {
                                uniqueName = item.getDisplayName();
                            } else if (!uniqueName.equals(item.getDisplayName())) {
                                uniqueName = null;
                                break;
                            }
                        }

                        // found ONE streetname --> search for the streetnumbers
                        if (uniqueName != null) {
                            // sa2 starts from the same conditions as sa and also requires the
                            // exact street name and a non-null number, so a single matching street
                            // is expanded into its numbered addresses; if there are none, the
                            // street results stay.
                            SelectionArguments sa2 = new SelectionArguments(sa);
                            sa2.add("od.name", uniqueName);
                            sa2.add("osn.number", null, SelectionArguments.Operator.IS_NOT_NULL);
                            ResultSet<? extends OsmSearchItem> nodeDataStreets =
                                    getDatabaseManager(mContext).getResultSet(OsmStreetNumber.class).search(sa2, orderByFields);

                            if (nodeDataStreets.count() != 0) {
                                nodeData = nodeDataStreets;
                            }
                        }
                    } else {
                        // Prefix match on the number: "12" also matches "12a" or "120".
                        sa.add("osn.number", streetParser.getHouseNumber() + "%", SelectionArguments.Operator.LIKE);

                        // street number was found, continue searching for it
                        nodeData = getDatabaseManager(mContext).getResultSet(OsmStreetNumber.class).
                                search(sa, orderByFields);
                    }


                } catch (OrMapperException e) {
                    e.printStackTrace();
                } catch (DatabaseManagerException e) {
                    e.printStackTrace();
                }
                return nodeData;
            }


            // Null stays null; otherwise the text is lowercased before transliteration, so the
            // LIKE pattern is compared in the same lowercased, transliterated form as
            // normalizedName.
            private String normalize(String text) {
                String result;
                if (text == null) {
                    result = null;
                } else {
                    String lowerText = text.toLowerCase();
                    result = DataController.getInstance().getStringTransliterator(mContext).transliterate(lowerText);
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence contraint,
                                          FilterResults results) {
                // A failed query still clears the list with an empty one instead of keeping the
                // old suggestions.
                if (results.values == null) {
                    setDataSource(new ArrayList<OsmSearchItem>());
                }
                else {
                    // Unchecked cast; when non-null, values holds the ResultSet built in
                    // performFiltering.
                    setDataSource((ResultSet<OsmSearchItem>)results.values);
                }
                notifyDataSetChanged();
            }
        };
        return myFilter;
    }

    /**
     * Connects with the adapter's mContext field; the argument is not read.
     */
    private DatabaseManager getDatabaseManager(Context context) throws DatabaseManagerException {
        return DatabaseManager.connectedInstance(mContext, null);
    }

    public class StreetParser{

        String streetName;
        String houseNumber;

        public StreetParser(String constraint) {
            // Padding with spaces lets the pattern find a number at the very start or end. The
            // first whitespace-delimited token beginning with a digit becomes the house number,
            // and its first occurrence is removed from the street part; e.g. "Main Street 12b"
            // gives street "Main Street" and number "12b", while "Main Street" gives number null.
            String searchString = " " + constraint + " ";
            Pattern regEx = Pattern.compile("\\s(\\d.*?)\\s");
            Matcher matcher = regEx.matcher(searchString);

            if(matcher.find()) {
                houseNumber = matcher.group(1).trim();
                streetName = searchString.replaceFirst(Pattern.quote(houseNumber), "").trim();
            } else {
                streetName = (searchString).trim();
                houseNumber = null;
            }
        }

        public String getStreetName() {
            return streetName;
        }

        public String getHouseNumber() {
            return houseNumber;
        }

        /**
         * A missing house number prints as "null", e.g. "Main Street/null".
         */
        public String toString(){
            return streetName + "/" + houseNumber;
        }

    }

    /**
     * Rotates arrow according to the bearing to location.
     * @param arrowView ImageView with set arrow drawable.
     * @param rotate Angle to rotate arrow clockwise in degrees.
     */
    public static void rotateArrow(ImageView arrowView, double rotate) {
        // The rotation is post-applied around the view's center (integer half of width and
        // height), after any translation already in the matrix.
        Matrix matrix = arrowView.getImageMatrix();
        matrix.postRotate((float) rotate, arrowView.getWidth() / 2, arrowView.getHeight() / 2);
        arrowView.setImageMatrix(matrix);

    }

    /**
     * Updates user's heading and refreshes individual list items.
     * @param newHeading User's heading from device sensors.
     */
    public void updateUserHeadingAndRefreshList(double newHeading) {
        // Unlike setUserHeading, this rebinds the visible rows so the arrows turn right away.
        mUserHeading = newHeading;
        notifyDataSetChanged();
    }

    /**
     * Sets user's new heading.
     * @param newHeading User's heading from sensors.
     */
    public void setUserHeading(double newHeading) {
        // Stores the heading only; arrows change when rows are next bound.
        mUserHeading = newHeading;
    }

    /**
     * Per-row cache of child views, kept as the row view's tag.
     */
    static class ViewHolder {
        TextView streetName;
        TextView streetBoundary;
        TextView distanceText;
        ImageView directionArrow;
        ImageView takeoverButton;
    }
}
