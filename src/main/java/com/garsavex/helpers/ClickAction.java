package com.garsavex.helpers;

/**
 * A "click action" is represented by an {@link Object}, which is bound to a listener, 
 * and an {@link Action}, which represents the function that will be executed on {@link Object}.
 */
public class ClickAction {

    /**
     * Identifies which handler to run for the bound object.
     */
    public enum Action{
        DELETE_POI_LIST_ITEM, 
        PICK_DATE,
        CLICK_POI_IMAGE, 
        CLICK_RIGHT_CONTAINER,
        DELETE_POI_ITEM
    }
    
    Object object;
    Action action;
    

    public ClickAction(Object object, Action action) {
        this.object = object;
        this.action = action;
    }
    
    public Object getObject() {
        return object;
    }

    public Action getAction() {
        return action;
    }
}
