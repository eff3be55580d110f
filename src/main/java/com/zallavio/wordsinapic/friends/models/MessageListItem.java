/*
 * Abstract base for message list entries, carrying the shared user fields and a MessageListType
 * tag with three possible kinds.
 */
package com.zallavio.wordsinapic.friends.models;

public abstract class MessageListItem
{
	public long UserId;
	public String Username;
	public String FacebookId;
	public int UserLevel;
	public String ProfileImageUrl;
	public long CreatedAtTime;
	public MessageListType MessageListType;
	
	public enum MessageListType
	{
		FRIEND_REQUEST,
		CONVERSATION,
		LEVEL_PUFF
	}
}
