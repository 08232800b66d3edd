package com.garsavex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.BoughtItem;

import java.security.NoSuchAlgorithmException;

public class PurchaseDatabaseImpl extends PurchaseDatabase
{
  private static final String DIGEST_SALT_PART = "pj20!";
  private static final String DIGEST_ALGORITHM = "MD5";
  private static final String DB_INITIALIZED = "db_initialized";
  private Context mContext = null;

  public PurchaseDatabaseImpl(Context context)
  {
    mContext = context.getApplicationContext();
  }

  public void addPurchasedItem(String itemId) throws DatabaseManagerException, OrMapperException, NoSuchAlgorithmException
  {
    if (itemId != null && itemId.length() != 0)
    {
      String transformedItemId = digest(itemId);
      
      // Create an item entry with the digested item id, and
      // insert the entry into the database.
      BoughtItem item = new BoughtItem();
      item.setKey(transformedItemId);
      
      DatabaseManager dbMgr = DatabaseManager.connectedInstance(mContext,null);
      dbMgr.insert(item);
    }
  }

  public boolean isItemPurchased(String itemId) 
      throws OrMapperException, DatabaseManagerException, NoSuchAlgorithmException
  {
    boolean result = false;
    
    if (itemId != null && itemId.length() != 0)
    {
      String transformedItemId = digest(itemId);
      // Create an item entry with the digested item id, and query the database
      // for any items in the BoughtItem table that match it
      BoughtItem item = new BoughtItem();
      item.setKey(transformedItemId);
      
      DatabaseManager dbMgr = DatabaseManager.connectedInstance(mContext,null);
      ResultSet<BoughtItem> resultSet = dbMgr.getResultSet(item);
      if (resultSet.count() > 0)
      {
        // at least one item is present
        result = true;
      }
    }
    
    return result;
  }
  
  public void removeItem(String itemId) 
      throws DatabaseManagerException, OrMapperException, NoSuchAlgorithmException
  {
    if (itemId != null && itemId.length() != 0)
    {
      String transformedItemId = digest(itemId);
      // Create an item entry with the digested item id, and query the database
      // for any items in the BoughtItem table that match it
      BoughtItem item = new BoughtItem();
      item.setKey(transformedItemId);
      
      DatabaseManager dbMgr = DatabaseManager.connectedInstance(mContext,null);
      ResultSet<BoughtItem> resultSet = dbMgr.getResultSet(item);
      if (resultSet.count() == 1)
      {
        // exactly one item is present
        resultSet.delete();
      }
    }
  }
  
  private String digest(String itemId) throws NoSuchAlgorithmException
  {
    StringBuilder sb = new StringBuilder();
    sb.append(DIGEST_SALT_PART);
    sb.append(itemId);
    sb.append(mContext.getPackageName());

    return StringUtils.digest(sb.toString(),DIGEST_ALGORITHM);
  }

  public void resetInitialization(Activity activity)
  {
    SharedPreferences prefs = activity.getPreferences(0);
    SharedPreferences.Editor editor = prefs.edit();
    // unset the flag
    editor.putBoolean(DB_INITIALIZED, false);
    editor.commit();
  }

}
