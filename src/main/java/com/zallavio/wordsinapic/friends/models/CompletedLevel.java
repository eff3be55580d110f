/*
 * Public-field record for a level entry with its creator, averages and the player's own move and
 * coin totals; it has no behaviour.
 */
package com.zallavio.wordsinapic.friends.models;

public class CompletedLevel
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
	public int CompleteMoves;
	public int CompleteCoins;
	public boolean IsBanner;
}
