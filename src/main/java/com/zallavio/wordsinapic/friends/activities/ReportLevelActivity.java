/*
 * Shows a screen for reporting one level. onCreate reads the level id from the intent extras, sets
 * up the action bar back button, the keyboard send action and the save button, and then calls
 * loadLevel. loadLevel posts the installation id and level id to the server and fills in the level
 * image, the creator picture, the stats and the tags from the JSON reply, on the UI thread.
 * reportLevel posts the same two ids plus the typed reason; on success it shows a dialog whose OK
 * button closes the screen. Both requests show the same failure toast for a server error or an
 * unreadable reply.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.image.ImageCache;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.ImageViewLeftRounded;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.controls.TagView;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.Tag;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportLevelActivity extends SherlockActivity {
	/**
	 * Set only from the "level_id" extra in onCreate; both requests send it as the "l" parameter.
	 */
	private long levelId;
	
	/**
	 * Both image fetchers are given cache parameters built from this one directory name.
	 */
	private static final String IMAGE_CACHE_DIR = "cached_images";
	private ImageFetcher mLevelImageFetcher;
	private ImageFetcher mProfileImageFetcher;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_level_view);
		
        // Image fetcher and cache initialization
    	ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        // Gives the memory cache a 0.25 share of the available memory.
        cacheParams.setMemCacheSizePercent(0.25f);
        mLevelImageFetcher = new ImageFetcher(this, 300);
        mLevelImageFetcher.setLoadingImage(R.drawable.loading);
        mLevelImageFetcher.addImageCache(cacheParams);
        // The 200 size matches the 200x200 picture requested from the Facebook Graph API in
        // loadLevel.
        mProfileImageFetcher = new ImageFetcher(this, 200);
        mProfileImageFetcher.setLoadingImage(R.drawable.loading);
        mProfileImageFetcher.addImageCache(cacheParams);
		
		// Load bundle
		Bundle createBundle = getIntent().getExtras();		
		// Without a level id there is nothing to show or report, so the screen closes without
		// building any of the UI below.
		if (createBundle.containsKey("level_id")) {
			levelId = createBundle.getLong("level_id");
			
			
			// Set action bar view           
	        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
			getSupportActionBar().setDisplayShowTitleEnabled(false);
	        getSupportActionBar().setDisplayShowCustomEnabled(true);
	        // A transparent drawable as the icon leaves only the custom back-button layout
	        // visible.
	        getSupportActionBar().setIcon(android.R.color.transparent); 
	        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
	        View topView = getLayoutInflater().inflate(R.layout.action_bar_only_back, null);
	        getSupportActionBar().setCustomView(topView, layout);
	        
	        // Set back button action
			topView.findViewById(R.id.actionBar_iconButton).setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	finish();
	            }
	        });
			
			// Set font for title
			Typeface kariFont = Typeface.createFromAsset(getAssets(),"fonts/Kari.ttf");
			((TextView)findViewById(R.id.reportLevel_title)).setTypeface(kariFont);
			((TextView)findViewById(R.id.reportLevel_titleShadow)).setTypeface(kariFont);
			
			// Set on send action for message
			((EditText)findViewById(R.id.reportLevel_reason)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            boolean handled = false;
		            // Only the send action triggers a report; other actions return false so the
		            // editor handles them as usual.
		            if (actionId == EditorInfo.IME_ACTION_SEND) {
		                reportLevel();
		                handled = true;
		            }
		            return handled;
		        }
		    });
			
			// Save button
			((Button)findViewById(R.id.reportLevel_saveButton)).setTypeface(kariFont);
			findViewById(R.id.reportLevel_saveButton).setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	// The save button and the keyboard send action both lead to the same request.
	            	reportLevel();
	            }
	        });
			
			// Load level
			loadLevel();
		}
		else
			finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
		// Records this screen under a fixed name, after activityStart has bound the tracker to
		// this activity.
		EasyTracker.getTracker().sendView("Report level");
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Pairs with activityStart in onStart, so tracking covers only the time the screen is
		// visible.
		EasyTracker.getInstance().activityStop(this); 
	}
	
	private void loadLevel() {
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/get-created-level-info.php";
	
        url.Params = new ArrayList<NameValuePair>();	
        // The server identifies the caller by installation id ("i") and the level by id ("l").
        url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
        url.Params.add(new BasicNameValuePair("l", "" + levelId));
        
        HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
        	// The UI changes below are all posted through runOnUiThread.
        	public void onTaskComplete(String result, String url) {
        		try {        			
        			JSONObject createdLevelJson = new JSONObject(result);   
        			// Any reply with an "error" key counts as a failure, whatever its value.
        			if (!createdLevelJson.has("error")) {
        				runOnUiThread(new Runnable() {
		        			public void run() {
		        				// A missing or mistyped field throws into the empty catch below.
		        				// Views set before that point keep their new values, the rest stay
		        				// as laid out, and no toast appears.
		        				try {	
		        					// Image	                            
		        					ImageViewLeftRounded levelImageView = (ImageViewLeftRounded)findViewById(R.id.reportLevel_image);        					
		        					mLevelImageFetcher.loadImage(createdLevelJson.getString("image_url"), levelImageView);
		        					
		        					// Profile image
		        					SquareImage profileImageView = (SquareImage)findViewById(R.id.reportLevel_profileImageView);        					
		        					// A JSON null, "0", an empty string or the text "(null)" all
		        					// mean there is no Facebook id. In those cases the bundled
		        					// drawable is shown instead of fetching a picture.
		        					if (createdLevelJson.isNull("user_facebook_id") || 
		        					   	  "0".equals(createdLevelJson.getString("user_facebook_id")) || 
		        					   	  "".equals(createdLevelJson.getString("user_facebook_id")) ||
		        					   	  "(null)".equals(createdLevelJson.getString("user_facebook_id"))) {
		        						profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.zallavio));
		        					}
		        					else {
		        						mProfileImageFetcher.loadImage("https://graph.facebook.com/" + createdLevelJson.getString("user_facebook_id") + "/picture?width=200&height=200&redirect=true", profileImageView);        						
		        					}
		        					
				        			// Info
				        			TextView levelCreated = (TextView)findViewById(R.id.reportLevel_levelCreatedLabel);
				        			TextView avgMoves = (TextView)findViewById(R.id.reportLevel_avgMovesLabel);
				        			TextView avgCoins = (TextView)findViewById(R.id.reportLevel_avgCoinsLabel);
				        			TextView plays = (TextView)findViewById(R.id.reportLevel_playsLabel);
				        			TextView levelRanking = (TextView)findViewById(R.id.reportLevel_rating);
				        			TextView userLevel = (TextView)findViewById(R.id.reportLevel_userLevel);
				        			
				                 	// level_created arrives in seconds and Date needs
				                 	// milliseconds. For example, 1700000000 becomes 1700000000000
				                 	// ms and is then formatted as a medium date for the device
				                 	// locale.
				                 	levelCreated.setText(DateFormat.getMediumDateFormat(getApplicationContext()).format(new java.util.Date(createdLevelJson.getLong("level_created") * 1000)));
				        			avgMoves.setText("" + createdLevelJson.getInt("avg_moves"));
				        			avgCoins.setText("" + createdLevelJson.getInt("avg_coins"));
				        			plays.setText("" + createdLevelJson.getInt("level_completes"));
				                 	// The average rating is shown exactly as the server sends it.
				                 	// The other counts are read as ints.
				                 	levelRanking.setText(createdLevelJson.getString("avg_rate"));
				                 	userLevel.setText("" + createdLevelJson.getInt("user_level"));
        					
				                 	JSONArray tagsJson = createdLevelJson.getJSONArray("tags");
				                   	ArrayList<Tag> tags = new ArrayList<Tag>();
				                   	// Each string in "tags" becomes a Tag with only its Name set,
				                   	// in the same order as the array.
				                   	for (int j = 0; j < tagsJson.length(); j++) {
				                   		String tag = tagsJson.getString(j);
				                   		Tag t = new Tag();
				                   		t.Name = tag;
				                   		tags.add(t);
				                   	}
				                   	
				        			// Tag view
				        			TagView tagView = (TagView)findViewById(R.id.reportLevel_levelTags);
				        			tagView.setTags(tags);
		        				}
		        				catch (Exception e) {}
		        			}
        				});
        			}
        			else {
        				// A server-reported error while loading uses the same toast string as a
        				// failed save.
        				runOnUiThread(new Runnable() {
		        			public void run() {
		        				Toast.makeText(ReportLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
	        				}
        				});
        			}
        		}
        		catch (Exception e)
				{
					runOnUiThread(new Runnable() {
	        			public void run() {
	        				Toast.makeText(ReportLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();	        				
                		}
            		});
				}
        	}
        });
        fetchTask.execute(url);
	}
	
	public void reportLevel() {
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/report-level.php";

		// Grab report reason
		String reason = ((EditText)findViewById(R.id.reportLevel_reason)).getText().toString();
		
        url.Params = new ArrayList<NameValuePair>();	
        url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
        url.Params.add(new BasicNameValuePair("l", "" + levelId));
        // The reason is passed through WordsInAPic.toUTF8String before being sent as the "m"
        // parameter.
        url.Params.add(new BasicNameValuePair("m", WordsInAPic.toUTF8String(reason)));
                
        HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
        	public void onTaskComplete(String result, String url) {
        		try {        			
        			JSONObject reportJson = new JSONObject(result);   
        			// Success is judged the same way as in loadLevel: the reply must parse and
        			// must lack an "error" key.
        			if (!reportJson.has("error")) {
        				runOnUiThread(new Runnable() {
		        			public void run() {
		        				AlertDialog.Builder completeBuilder = new AlertDialog.Builder(ReportLevelActivity.this);
		        				completeBuilder.setTitle(R.string.REPORT_LEVEL_COMPLETED_TITLE)
		        				    .setMessage(R.string.REPORT_LEVEL_COMPLETED_TEXT)
		        				    .setCancelable(false)
		        				    .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
		        				        public void onClick(DialogInterface dialog, int id) {
		        				        	finish();
		        				        }
		        				    });
		        				AlertDialog alert = completeBuilder.create();
		        				alert.show();		        				
	        				}
        				});
        			}
        			else {
        				runOnUiThread(new Runnable() {
		        			public void run() {
		        				// After a failed report the screen stays open with the reason
		        				// still typed, so the user can send again.
		        				Toast.makeText(ReportLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
	        				}
        				});
        			}
        		}
        		catch (Exception e)
				{
					runOnUiThread(new Runnable() {
	        			public void run() {
	        				Toast.makeText(ReportLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();	        				
                		}
            		});
				}
        	}
        });
        fetchTask.execute(url);
	}
}
