/*
 * Abstract record of purchased item ids. getInstance always returns a new PurchaseDatabaseImpl
 * bound to the given context, so callers program against this type while the implementation
 * chooses how ids are stored.
 */
package com.garsavex.billing;

import android.app.Activity;
import android.content.Context;

import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;

import java.security.NoSuchAlgorithmException;

public abstract class PurchaseDatabase
{
  public static PurchaseDatabase getInstance(Context context)
  {
    return new PurchaseDatabaseImpl(context);
  }
  public abstract boolean isItemPurchased(String id) throws OrMapperException, DatabaseManagerException, NoSuchAlgorithmException;
  public abstract void addPurchasedItem(String id) throws DatabaseManagerException, OrMapperException, NoSuchAlgorithmException;
  public abstract void removeItem(String id) throws DatabaseManagerException, OrMapperException, NoSuchAlgorithmException;
  /**
   * This method takes an Activity because the implementation clears a flag in that activity's own
   * preferences.
   */
  public abstract void resetInitialization(Activity context);
}
