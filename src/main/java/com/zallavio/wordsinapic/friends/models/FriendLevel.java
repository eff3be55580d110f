/*
 * Public-field record for a level entry with its creator's details, averages, completion count and
 * banner flag.
 */
package com.zallavio.wordsinapic.friends.models;

public class FriendLevel
{
	public long LevelId;
	public long UserId;
	public String UserFacebookId;
	public String Username;
	public String ProfileImageUrl;
	public String ImageUrl;
	public int UserLevel;
	public long CreatedAtTime;
	public double AvgRate;
	public int AvgMoves;
	public int AvgCoins;
	public int LevelCompletes;
	public boolean IsBanner;
}
