/*
 * Public-field record for a user search result, with a flag for existing friendship.
 */
package com.zallavio.wordsinapic.friends.models;

public class SearchFriend
{
	public long UserId;
	public String Username;
	public String FacebookId;
	public String ProfileImageUrl;
	public int UserLevel;
	public String UserLocation;
	public boolean IsFriend;
}
