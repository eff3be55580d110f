/*
 * Carries a target URL and its form fields for one HttpPostTask request.
 */
package com.zallavio.wordsinapic.friends.dataaccess;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class PostURL {

	public String Url;
	public ArrayList<NameValuePair> Params;

}
