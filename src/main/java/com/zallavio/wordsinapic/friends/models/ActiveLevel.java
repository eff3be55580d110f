/*
 * Mutable record of public fields for one level entry, its creator and its play statistics; it has
 * no behaviour and checks nothing.
 */
package com.zallavio.wordsinapic.friends.models;

public class ActiveLevel
{
	public long LevelId;
	public long UserId;
	public String UserFacebookId;
	public String Username;
	public String ProfileImageUrl;
	public String ImageUrl;
	public int UserLevel;
	public int UserFriends;
	public int UserCreatedLevels;
	public long CreatedAtTime;
	public double AvgRate;
	public int AvgMoves;
	public int AvgCoins;
	public int LevelCompletes;
}
