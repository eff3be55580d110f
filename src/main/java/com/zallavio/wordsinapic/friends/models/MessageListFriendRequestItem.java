/*
 * Adds no fields; the subtype alone sets this entry apart from the other message list entries.
 */
package com.zallavio.wordsinapic.friends.models;

public class MessageListFriendRequestItem extends MessageListItem
{
}
