/*
 * Holds one filter as an ordered list of selectable options plus the index of the chosen one. A
 * type of hardfact or category is fixed at construction. Callers add options, set the selected
 * index, then read the chosen option's value or ask isValid whether a concrete option is chosen.
 */
package com.garsavex.models;

import java.util.ArrayList;
import java.util.List;

public class SSCFilterItemContainer extends BaseModel {

    private static final long serialVersionUID = -2544271991100501634L;

    /**
     * Enum for differentiating between distinct filter types
     * Defined as:
     * 1 - harfacts
     * 2 - category
     *
     */
    public enum SSCFilterItemType {
        Unknown,
        Hardfact,
        Category
    }
    
	private int id;
	private String name;
	private List<SSCFilterable> values;
	private int selected;
	private SSCFilterItemType filterType;
	
	
	/**
	 * Private, so every instance goes through the typed constructor. It starts with no options and
	 * index 0.
	 */
	private SSCFilterItemContainer() {
		values = new ArrayList<SSCFilterable>();
		selected = 0;

	}
	
	public SSCFilterItemContainer(SSCFilterItemType type) {
		this();
		filterType = type;
		}
	
	public SSCFilterItemType getFilterItemType() {
		return filterType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public List<SSCFilterable> getValues() {
		return values;
	}
	
	public void addValue(SSCFilterable filterableItem) {
		values.add(filterableItem);
	}
	
	/**
	 * An index past the end, such as 0 on an empty list, yields "" instead of throwing.
	 */
	public String getSelectedValue() {
		return values.size() > selected ? values.get(selected).getValue() : "";
	}
	
	public int getSelected() {
		return selected;
	}
	
	public void setSelected(int selected) {
		this.selected = selected;
	}
	/**
	 * False when the index is past the end, or when the chosen option's id equals
	 * DEFAULT_FACT_ALL__ID. For options with ids [0, 5], index 0 gives false and index 1 gives
	 * true.
	 */
	public boolean isValid() {
		return values.size() > selected ? 
				(values.get(selected).getId() == SSCFilterable.DEFAULT_FACT_ALL__ID ?
						false : true)
				: false;
	}
	
}
