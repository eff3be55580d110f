/*
 * Name and code pair; toString returns only the name, which is what list adapters display.
 */
package com.zallavio.wordsinapic.friends.models;

public class AppLocale
{
	public String Name;
	public String Code;
	
	public AppLocale(String name, String code)
	{
		this.Name = name;
		this.Code = code;
	}
	
	@Override
	public String toString()
	{
		return Name;
	}
}
