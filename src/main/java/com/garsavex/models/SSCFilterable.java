/*
 * Contract for one filter option: numeric id, display name, value text.
 */
package com.garsavex.models;

public interface SSCFilterable {
    public int DEFAULT_FACT_ALL__ID = 0;

    public int getId();
    public String getName();
    public String getValue();
}
