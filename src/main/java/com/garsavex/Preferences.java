/*
 * String key names for stored preferences: credentials, network status, storage and two warning
 * flags; each key's value equals its constant name.
 */
package com.garsavex;

/**
 * This interface defines preferences keys
 * 
 */
public interface Preferences {

    public static final String USERNAME = "USERNAME";
    
    public static final String PASSWORD = "PASSWORD";
    
    public static final String NETWORK_STATUS = "NETWORK_STATUS";
    
    public static final String STORAGE = "STORAGE";
    
    public static final String OFFLINE_SHOW_WARNING = "OFFLINE_SHOW_WARNING";
    
    public static final String PUSH_SHOW_WARNING = "PUSH_SHOW_WARNING";
    
    
    
}
