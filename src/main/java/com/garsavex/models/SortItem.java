/*
 * Pairs a value of any type with the FilterType it belongs to. Both are set in the constructor,
 * and the class offers no setters to change them.
 */
package com.garsavex.models;

public class SortItem<T> extends BaseModel {
    private static final long serialVersionUID = -3096318595913102579L;
    public enum FilterType {Invalid, Distance, SubCategory, SortBy}
    public enum SortOptions {Invalid, Distance, Votes, Alphabet, PriceLevel, Classification, TourDuration, Intelligence, WantToGo}

    private T mValue = null;
    private FilterType mType = FilterType.Invalid;

    public SortItem(T value, FilterType type) {
        mValue = value;
        mType = type;
    }

    public final FilterType getType() {
        return mType;
    }

    public T getValue() {
        return mValue;
    }
}
