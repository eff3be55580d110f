/*
 * Public-field record for one chat message, with its sender details and a direction flag.
 */
package com.zallavio.wordsinapic.friends.models;

public class ConversationItem
{
	public long UserId;
	public String Username;
	public String FacebookId;
	public String ProfileImageUrl;
	public String Message;
	public long MessageSentTime;
	public boolean FromMe;
}
