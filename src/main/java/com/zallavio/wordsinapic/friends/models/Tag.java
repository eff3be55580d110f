/*
 * Named tag whose toString returns the name, so it displays as plain text.
 */
package com.zallavio.wordsinapic.friends.models;

public class Tag
{
	public String Name;
	
	public Tag() { }
	
	public Tag(String name)
	{
		this.Name = name;
	}
	
	@Override
	public String toString()
	{
		return Name;
	}
}
