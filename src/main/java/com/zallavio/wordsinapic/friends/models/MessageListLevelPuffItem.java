/*
 * Message list entry that adds its own id, a level id and an image URL.
 */
package com.zallavio.wordsinapic.friends.models;

public class MessageListLevelPuffItem extends MessageListItem
{
	public long LevelPuffId;
	public long LevelId;
	public String ImageUrl;
}
