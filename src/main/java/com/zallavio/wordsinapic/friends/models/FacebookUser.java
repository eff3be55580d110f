/*
 * Friend record that sorts users with Installed set ahead of the rest, then by Name, and fetches
 * its own level lazily. getLevel fills a TextView from the cached Level; when no level is cached,
 * it posts the user id to the server and stores the reply.
 */
package com.zallavio.wordsinapic.friends.models;

import android.widget.TextView;

import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;

import java.util.ArrayList;
import java.util.Comparator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FacebookUser implements Comparable<FacebookUser>
{
	public String UserId;
	public String Name;
	public String ProfileImageUrl;
	public String Username;
	public String Location;
	public String Email;
	public int Level;
	public boolean Installed;
	public long WffUserId;

	public FacebookUser() { }
	
	public FacebookUser(String userId, String name)
	{
		UserId = userId;
		Name = name;
	}

	@Override
	public int compareTo(FacebookUser otherUser)
	{
		if (this.Installed == otherUser.Installed)
		{
			// Equal Installed flags fall back to String.compareTo, which is case-sensitive, so
			// "bob" sorts after "Zoe".
			return this.Name.compareTo(otherUser.Name);
		}
		else
		{
			if (this.Installed && !otherUser.Installed)
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

	public void getLevel(final TextView container)
	{
		// 0 means not fetched yet and -1 means the fetch failed. Level stays 0 until the reply
		// arrives, so a second call before then posts again.
		if (Level == 0)
		{
			container.setText("...");
	    	
	    	PostURL url = new PostURL();
	    	url.Url = "https://" + ZallavioDB.getHostName() + "/get-fb-friend-level.php";
	    	url.Params = new ArrayList<>();
	    	url.Params.add(new BasicNameValuePair("uid", "" + UserId));
	    	
	    	HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>()
	    	{
				@Override
				public void onTaskComplete(String result, String url)
				{
					try
					{
						JSONObject userJson = new JSONObject(result);
						
						if (!userJson.has("error"))
						{
							// A reply whose "l" is 0 leaves Level at 0, so the next call fetches
							// again. If "user_id" is missing, the catch replaces the shown level
							// with "?".
							Level = userJson.getInt("l");
							container.setText("" + Level);
							WffUserId = userJson.getLong("user_id");
						}
						else
						{
							Level = -1;
							container.setText("?");
						}
					}
					catch (Exception e)
					{
						Level = -1;
						container.setText("?");
					}
				}
	    	});
	    	
	    	fetchTask.execute(new PostURL[] { url });
		}
		else if (Level == -1)
		{
			container.setText("?");
		}
		else
		{
			container.setText("" + Level);
		}
	}

	public class SortByName implements Comparator<FacebookUser>
	{
		@Override
		public int compare(FacebookUser lhs, FacebookUser rhs)
		{
			// Delegates to compareTo, so this comparator also puts installed users first.
			return lhs.compareTo(rhs);
		}
	}
}
