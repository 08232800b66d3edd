/*
 * Table row model for one follow relation, pairing a following user with the user they follow,
 * mapped by annotations onto the FollowedUsers table.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

/**
 * The key is the pair of both ids, so a user can follow many users but each pair maps to at most
 * one row.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = { "userId", "followedUserId" })
@DatabaseTable("FollowedUsers")
public class FollowedUsers extends BaseModel
{
	private static final long serialVersionUID = 7451570118217255276L;

	
	// Both ids are plain ints, so an unset row reads as 0 for each.
	private int followedUserId;
	private int userId;

	public FollowedUsers()
	{
	}


	/**
	 * @return the followedUserId
	 */
	public int getFollowedUserId()
	{
		return followedUserId;
	}


	/**
	 * @param followedUserId the followedUserId to set
	 */
	public void setFollowedUserId( int followedUserId )
	{
		this.followedUserId = followedUserId;
	}


	/**
	 * @return the userId
	 */
	public int getUserId()
	{
		return userId;
	}


	/**
	 * @param userId the userId to set
	 */
	public void setUserId( int userId )
	{
		this.userId = userId;
	}

}
