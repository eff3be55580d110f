/*
 * Public-field record for a friend, with profile details and an acceptance flag.
 */
package com.zallavio.wordsinapic.friends.models;

public class Friend
{
	public long UserId;
	public String Username;
	public String FacebookId;
	public String ProfileImageUrl;
	public int UserLevel;
	public String UserLocation;
	public boolean Accepted;
}
