/*
 * Message list entry that adds an unread count and a location to the base fields.
 */
package com.zallavio.wordsinapic.friends.models;

public class MessageListChatItem extends MessageListItem
{
	public int UnreadCount;
	public String UserLocation;
}
