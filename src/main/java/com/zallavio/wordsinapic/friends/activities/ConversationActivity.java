/*
 * Shows a chat thread with one other user, whose id comes from the launching intent's "user_id"
 * extra, and lets the current installation post new messages to that user. Each resume fetches the
 * whole thread from get-conversation.php and parses the JSON array into the shared
 * conversationItems list, which refreshListView hands to an adapter built on its first run and
 * only notifies afterwards. sendMessage posts the typed text to send-chat-message.php and, when
 * the reply carries no "error" key, reloads the thread and clears the input. The coins area opens
 * a StoreControl dialog. Activity results go to the store's purchase helper first and reach the
 * Facebook session only when the helper does not claim them, while coinsPurchased refreshes the
 * action-bar coin count.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.adapters.ConversationAdapter;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.StoreControl;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.ConversationItem;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationActivity extends SherlockActivity implements StoreControl.StoreControlEventListener   
{
    /**
     * Id of the other participant. It stays 0 when the extra is absent, is sent as "u" in both
     * requests, and is compared with each message's sender to set FromMe.
     */
    private long userId;
    
    /**
     * Null until the first getConversationData call. After that the same object is cleared and
     * refilled on every reply and is never replaced.
     */
    private ArrayList<ConversationItem> conversationItems;
    private ConversationAdapter conversationAdapter;

    /**
     * Null until the coins area is first tapped, and replaced on each later tap;
     * handlePurchaseResponse treats null as "no purchase in progress".
     */
    private StoreControl store;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation);
        
        Bundle conversationBundle = this.getIntent().getExtras();
        // Going through toString accepts any extra whose text is a number, so a Long 42 becomes
        // "42" and parses back to 42. A non-numeric value throws NumberFormatException here.
        if (conversationBundle.containsKey("user_id"))
        {
            userId = Long.parseLong(conversationBundle.get("user_id").toString());
        }
                
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setIcon(android.R.color.transparent);
        
        // The custom view is stretched to the full width and height of the action bar.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        
        View view = this.getLayoutInflater().inflate(R.layout.action_bar_layout_back, null);

        getSupportActionBar().setCustomView(view, layout);
        
        Button actionBarIconButton = (Button)view.findViewById(R.id.actionBar_iconButton);
        actionBarIconButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) 
            {
                // The back button closes this screen, and the pending transition makes it slide
                // out from left to right.
                finish();
                overridePendingTransition(R.anim.anim_left_to_right_in, R.anim.anim_left_to_right_out);
            }
        });
        
        LinearLayout actionBarCoinsLayout = (LinearLayout)view.findViewById(R.id.actionBar_coinsButton);
        actionBarCoinsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) 
            {
                showStore();
            }

        });
        
        EditText editText = (EditText)findViewById(R.id.conversation_editTextMessage);
        // Fires on both gaining and losing focus, so the list is scrolled to its last row either
        // way.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) 
            {
                // scroll to bottom of ListView
                
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() 
                    {
                        // wait for keyboard to be loaded
                        try 
                        {
                            // The sleep runs on a separate thread so the UI thread is not blocked.
                            // If the thread is interrupted, the wait ends early and the scroll
                            // still happens.
                            Thread.sleep(500);
                        } 
                        catch (InterruptedException e) 
                        {
                        }
                        
                        // Views may only be touched on the UI thread, so the scroll is posted back
                        // there.
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() 
                            {
                                final ListView listView = (ListView)findViewById(R.id.conversation_listView);
                                // Selecting the last row keeps the newest message in view once the
                                // keyboard has resized the layout. Before the first reply there is no
                                // adapter yet, and the list's count is 0.
                                listView.setSelection(listView.getCount() - 1);
                            }
                        });
                    }
                });
                
                thread.start();
            }
        });
        
        EditText editTextMessage = (EditText)findViewById(R.id.conversation_editTextMessage);
        editTextMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                boolean handled = false;
                
                // Only the keyboard's Send action posts the message. Other actions return false so
                // the default editor handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    sendMessage();
                    handled = true;
                }
                
                return handled;
            }
        });
    }
    
    private void sendMessage()
    {
        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the empty check, so pressing Send on an empty field still
        // closes it.
        imm.hideSoftInputFromWindow(((RelativeLayout)findViewById(R.id.rootLayout)).getWindowToken(), 0);
       
        // send the chat message
        PostURL url = new PostURL();
        
        final EditText messageEditText = (EditText)findViewById(R.id.conversation_editTextMessage);
        
        String message = messageEditText.getText().toString();
        
        // Only a zero-length text is skipped. Text made only of spaces has a non-zero length and
        // is posted.
        if (message.length() == 0)
        {
            return;
        }
        
       
        url.Url = "https://" + ZallavioDB.getHostName() + "/send-chat-message.php";
        url.Params = new ArrayList<>();
        // "i" identifies this installation and "u" the recipient. "m" carries the text after
        // WordsInAPic.toUTF8String.
        url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
        url.Params.add(new BasicNameValuePair("u", "" + userId));
        url.Params.add(new BasicNameValuePair("m", WordsInAPic.toUTF8String(message)));

        HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() 
        {
            @Override
            public void onTaskComplete(String result, String url) 
            {
                try
                {
                    // Any reply that parses as a JSON object without an "error" key counts as
                    // success. A reply that is not a JSON object throws here, is swallowed, and
                    // leaves the typed text in the field.
                    JSONObject jsonResponse = new JSONObject(result);
                    if (!jsonResponse.has("error"))
                    {
                        // reload all messages
                        getConversationData();
                        // The field is cleared only on success, so text from a failed send stays
                        // available to resend.
                        messageEditText.setText("");
                    }
                }
                catch(Exception ex)
                {
                    
                }
                finally
                {
                    // Runs whether or not the post succeeded. After a success, getConversationData's
                    // own callback refreshes again when the reload arrives.
                    refreshListView();
                }
            }
        });

        // The post runs asynchronously; sendMessage returns before the reply, and the callback
        // does the rest.
        fetchTask.execute(url);
        
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().sendView("Conversation");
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
        
        // The thread is refetched on every resume, so messages that arrived while the screen was
        // hidden show up when it returns.
        getConversationData();
      
        updateCoins();
    }
    
    /**
     * Shows the in-app store
     */
    private void showStore()
    {
        // A new StoreControl attached to the root layout replaces any earlier one, and the later
        // purchase handling uses that newest instance.
        store = new StoreControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
        store.setEventListener(this);
        store.showDialog();
    }

    @Override
    public void coinsPurchased() 
    {
        // updateCoins touches action bar views, so it is posted to the UI thread, a moment later
        // for the purchase to complete.
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() 
            {
                updateCoins();
            }
        }, 1000);
    }

    @Override
    public void coinPurchaseCancelled() 
    {
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       // The in-app purchase helper gets the first claim on every result. Only results it does not
       // handle go to the base class and to the Facebook session.
       if (!handlePurchaseResponse(requestCode, resultCode, data))
       {
           // Facebook login activity response
           super.onActivityResult(requestCode, resultCode, data);
           Session session = Session.getActiveSession();
           if (session != null) {
               session.onActivityResult(this, requestCode, resultCode, data);
           }
       }
    }
    
    /**
     * Handles response received from in-app purchase of coins
     */
    @Override
    public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data)
    {
        // Returns false when no store was opened or its helper is not set, so the result falls
        // through to the Facebook handling.
        if (store == null || store.mHelper == null)
        {
            return false;
        }
        
        // Pass on the activity result to the helper for handling
        if (!store.mHelper.handleActivityResult(requestCode, resultCode, data)) 
        {
            return false;
        }
        else 
        {
            return true;
        }
    }
    
    private void updateCoins()
    {
        // update the number of coins in the ActionBar
        try
        {
            // The cast assumes the application object is WordsInAPic. Any failure here, such as a
            // missing custom view or text view, is swallowed and leaves the old count on screen.
            WordsInAPic wordsInAPic = (WordsInAPic)this.getApplicationContext();
            View view = this.getSupportActionBar().getCustomView();
            TextView actionBarCoinsText = (TextView)view.findViewById(R.id.actionBar_coinsText);
            actionBarCoinsText.setText("" + wordsInAPic.getCoins());
        }
        catch(Exception ex)
        {
            
        }
    }
    
    private void getConversationData()
    {
        // The list is emptied when the reply arrives, just before refreshListView notifies the
        // adapter. The same object is reused because refreshListView hands it to the adapter.
        if (conversationItems == null)
        {
            conversationItems = new ArrayList<ConversationItem>();
        }
        
        PostURL url = new PostURL();
        url.Url = "https://" + ZallavioDB.getHostName() + "/get-conversation.php";
        url.Params = new ArrayList<>();
        url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
        url.Params.add(new BasicNameValuePair("u", "" + userId));

        HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() 
        {
            @Override
            public void onTaskComplete(String result, String url) 
            {
                // The list is cleared before parsing, so an error reply or unparseable text leaves
                // the thread empty rather than stale.
                conversationItems.clear();
                try
                {
                    JSONArray messages = new JSONArray(result);

                    // Each message has its own try block, so one malformed entry is skipped while
                    // the rest are kept.
                    for (int i = 0; i < messages.length(); i++)
                    {
                        try
                        {
                            JSONObject message = messages.getJSONObject(i);
                            ConversationItem ci = new ConversationItem();
                            
                            ci.UserId = message.getLong("user_id");
                            
                            // FromMe is true when the sender is not the other participant. For
                            // example, with userId 42, a message whose user_id is 7 gives FromMe
                            // true, and one whose user_id is 42 gives FromMe false.
                            ci.FromMe = ci.UserId != userId;
                            ci.Username = message.getString("username");
                            // isNull is true both for a missing key and for a JSON null, so in
                            // either case the optional field is left unset.
                            if (! message.isNull("facebook_id"))
                            {
                                ci.FacebookId = message.getString("facebook_id");
                            }
                            if (! message.isNull("profile_image_url"))
                            {
                                ci.ProfileImageUrl = message.getString("profile_image_url");
                            }
                            // "message" and "created" are required. If either is missing,
                            // getString or getLong throws and that message is dropped.
                            ci.Message = message.getString("message");
                            ci.MessageSentTime = message.getLong("created");
                            
                            conversationItems.add(ci);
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
                    // The refresh runs in finally so the list is redrawn even when parsing fails,
                    // which shows the emptied list.
                    refreshListView();
                }
            }
        });

        fetchTask.execute(url);

    }
    
    private void refreshListView()
    {
        // populate conversation ListView
        final ListView listView = (ListView)findViewById(R.id.conversation_listView);
        
        // The adapter is created only once, with the conversation_item_from_me row layout, and
        // later refreshes reuse it.
        if (conversationAdapter == null)
        {
            conversationAdapter = new ConversationAdapter(this, R.layout.conversation_item_from_me, conversationItems);
            listView.setAdapter(conversationAdapter);
        }
        
        conversationAdapter.clearCells();
        
        // Notifying and scrolling touch views, so they are posted to the UI thread whichever
        // thread calls refreshListView.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() 
            {
                conversationAdapter.notifyDataSetChanged();
                // Selecting the last position keeps the newest message in view after each reload.
                listView.setSelection(conversationAdapter.getCount() - 1);
            }
        });
    }

}
