/*
 * Public-field record for a level entry with creator details, averages, a banner flag and a tag
 * list that starts out null.
 */
package com.zallavio.wordsinapic.friends.models;

import java.util.ArrayList;

public class CreatedLevel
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
	public ArrayList<Tag> Tags;
}
