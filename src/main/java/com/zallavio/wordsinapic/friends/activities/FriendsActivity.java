/*
 * Lists the current installation's friends from get-friends.php, refetched on every resume. From
 * this list the user can open a friend's profile with a tap, delete a friend through a long-press
 * context menu, or go to AddFriendActivity. The fetch clears and refills the shared friendItems
 * list and then calls refreshListView, which creates the FriendsAdapter and the row-click listener
 * on its first run and afterwards only notifies. deleteFriend posts to delete-friend.php and, when
 * the reply has no "error" key, refetches the list. Both row clicks and the context menu use the
 * list position directly as an index into friendItems.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.adapters.FriendsAdapter;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.Friend;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActivity extends SherlockActivity
{
    /**
     * Null until the first getFriendsData call, then the same object is cleared and refilled on
     * every reply.
     */
    private ArrayList<Friend> friendItems;
    /**
     * Built on the first refreshListView call, which also attaches the row-click listener that one
     * time.
     */
    private FriendsAdapter friendsAdapter;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends);
        
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setIcon(android.R.color.transparent);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        // This action-bar layout supplies both the back button and the add-friends text used
        // below.
        View view = this.getLayoutInflater().inflate(R.layout.action_bar_with_add_friends_button, null);

        getSupportActionBar().setCustomView(view, layout);
        
        Button actionBarIconButton = (Button)view.findViewById(R.id.actionBar_iconButton);
        actionBarIconButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) 
            {
                finish();
                overridePendingTransition(R.anim.anim_left_to_right_in, R.anim.anim_left_to_right_out);
            }
        });
        
        TextView actionBarAddFriendsText = (TextView)view.findViewById(R.id.actionBar_addFriendsText);
        actionBarAddFriendsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) 
            {
                showAddFriends();
            }

        });
      
        ListView listView = (ListView)findViewById(R.id.friends_listView);
        // Long-pressing a row opens the menu_friend_item context menu handled in
        // onContextItemSelected.
        registerForContextMenu(listView);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_friend_item, menu);
    }

    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        // The menu info's position is the long-pressed row, and it is used directly as an index
        // into friendItems.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        
        // The lookup runs before the switch, so it happens for every menu item, including ones
        // passed on to the base class.
        Friend f = friendItems.get(info.position);
        
        switch (item.getItemId())
        {
        case R.id.friend_delete_friend:
            deleteFriend(f);
            return true;
        default:
            // Items this screen does not handle are passed to the base class.
            return super.onContextItemSelected(item);
        }
    }
    
    private void deleteFriend(Friend f)
    {
        PostURL url = new PostURL();
        
        url.Url = "https://" + ZallavioDB.getHostName() + "/delete-friend.php";
        url.Params = new ArrayList<>();
        url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
        // "u" names the friend to remove, and "i" identifies the installation making the request.
        url.Params.add(new BasicNameValuePair("u", "" + f.UserId));

        HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() 
        {
            @Override
            public void onTaskComplete(String result, String url) 
            {
                try
                {
                    JSONObject jsonResponse = new JSONObject(result);
                    // On success the whole list is refetched rather than removing one row locally.
                    // An error reply or unparseable text changes nothing and shows no message.
                    if (!jsonResponse.has("error"))
                    {
                        getFriendsData();
                    }
                }
                catch(Exception ex)
                {
                    
                }
            }
        });

        // The post is asynchronous, so the list still shows the friend until the refetch
        // completes.
        fetchTask.execute(url);
    }

    @Override
    public void onStart() 
    {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().sendView("Friends");
    }

    @Override
    public void onStop() 
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
        
        // Refetching on every resume means friends added in AddFriendActivity, or changed
        // elsewhere, appear when the user comes back.
        getFriendsData();
    }
    
    private void showAddFriends()
    {
        Intent intent = new Intent(this, AddFriendActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // The base class sees the result first, then the active Facebook session, if there is one.
        super.onActivityResult(requestCode, resultCode, data);
        
        // Facebook login activity response
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
    private void getFriendsData()
    {
        if (friendItems == null)
        {
            // The list is emptied when the reply arrives, just before refreshListView notifies the
            // adapter. The same object is kept because the adapter was built with it.
            friendItems = new ArrayList<Friend>();
        }
        
        PostURL url = new PostURL();
        url.Url = "https://" + ZallavioDB.getHostName() + "/get-friends.php";
        url.Params = new ArrayList<>();
        // Only the installation id is sent, so the request names no user explicitly.
        url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));

        HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() 
        {
            @Override
            public void onTaskComplete(String result, String url) 
            {
                // Clearing before parsing means a failed or error reply leaves an empty list on
                // screen rather than stale friends.
                friendItems.clear();
                try
                {
                    JSONArray friends = new JSONArray(result);

                    for (int i = 0; i < friends.length(); i++)
                    {
                        // Each friend is parsed in its own try block, so one bad entry is skipped
                        // without losing the others.
                        try
                        {
                            JSONObject friend = friends.getJSONObject(i);
                            Friend f = new Friend();
                            f.UserId = friend.getLong("user_id");
                            f.Username = friend.getString("username");
                            if (! friend.isNull("facebook_id"))
                            {
                                f.FacebookId = friend.getString("facebook_id");
                            }
                            // The profile image is set only when the key is present and not null;
                            // otherwise the field keeps its default.
                            if (friend.has("profile_image_url"))
                            {
                                if (! friend.isNull("profile_image_url"))
                                    f.ProfileImageUrl = friend.getString("profile_image_url");
                            }
                            // "user_level" and "accepted" are required. If either is missing, that
                            // friend is dropped by the inner catch.
                            f.UserLevel = friend.getInt("user_level");
                            if (! friend.isNull("user_location"))
                            {
                                f.UserLocation = friend.getString("user_location");
                            }
                            // Only the value 1 means accepted. For example, accepted 1 gives true,
                            // while 0 or any other integer gives false.
                            f.Accepted = friend.getInt("accepted") == 1 ? true : false;
                            friendItems.add(f);
                        }
                        catch(Exception ex)
                        {
                            
                        }
                    }
                }
                catch(Exception ex)
                {
                    
                }
                finally
                {
                    // The refresh runs in finally so the list is redrawn even after a parse
                    // failure.
                    refreshListView();
                }
            }
        });

        fetchTask.execute(url);
        
    }
    
    private void refreshListView()
    {
        // populate friends ListView
        final ListView listView = (ListView)findViewById(R.id.friends_listView);
        
        if (friendsAdapter == null)
        {
            friendsAdapter = new FriendsAdapter(this, R.layout.friend_item, friendItems);
            listView.setAdapter(friendsAdapter);

            // The listener is attached only together with the adapter, so it is set up once per
            // activity instance.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                {
                    try
                    {
                        // The clicked position indexes friendItems. Any exception, such as a
                        // position outside the list, is swallowed and nothing opens.
                        Friend f = friendItems.get(position);

                        Intent intent = new Intent(view.getContext(), com.zallavio.wordsinapic.friends.activities.ProfileActivity.class);
                        // The friend's id is passed as a long extra under "user_id".
                        intent.putExtra("user_id", f.UserId);
                        startActivity(intent);
                        overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
                    }
                    catch(Exception ex)
                    {

                    }
                }
            }); 
        }
        
        friendsAdapter.clearCells();
        
        // notifyDataSetChanged touches the ListView, so it is posted to the UI thread whichever
        // thread calls refreshListView.
        runOnUiThread(new Runnable() {

            @Override
            public void run() 
            {
                friendsAdapter.notifyDataSetChanged();
            }
        });
    }
}
