/*
 * Public-field record for one toplist row.
 */
package com.zallavio.wordsinapic.friends.models;

public class ToplistItem
{
	public int Postition;
	public int Level;
	/**
	 * Boxed Long, so it is null after the no-argument constructor; the other constructor autoboxes
	 * the given id.
	 */
	public Long UserId;
	public String Username;
	public String FacebookId;
	public String Location;
	public String ProfileImageUrl;
	public boolean IsBanner;

	public ToplistItem() { }

	public ToplistItem(long userId, int postition, String username, int level, String location)
	{
		this.UserId = userId;
		this.Postition = postition;
		this.Username = username;
		this.Level = level;
		this.Location = location;

	}
}
