/*
 * Binds FriendLevel items into list rows of two kinds: banner ad rows, and level rows showing a
 * level picture, the creator, a creation date and play statistics. getItemViewType maps IsBanner
 * to type 0 and all other items to type 1, and getView picks its layout on the same flag. Instead
 * of using the recycled convertView, getView caches views in a map keyed by position and kind, and
 * empties the map when it grows past 40 entries. Tapping a level's profile picture opens
 * ProfileActivity for the creator's user ID, so the context must be an Activity.
 */
package com.zallavio.wordsinapic.friends.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.ProfileActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.ImageViewRightRounded;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.models.FriendLevel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FriendLevelsAdapter extends ArrayAdapter<FriendLevel> {

	int resource;
	Context context;
	/**
	 * Fetcher for level pictures; profile pictures use the separate fetcher below.
	 */
	private ImageFetcher mLevelImageFetcher;
	private ImageFetcher mProfileImageFetcher;
	private boolean bannerLoaded;
	
	/**
	 * Cached row views keyed by position plus "_BANNER" or "_LEVEL"; only getView reads and writes
	 * this map.
	 */
	HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
	
	public FriendLevelsAdapter(Context context, int resource, List<FriendLevel> items) {
		super(context, resource, items);
		
		this.resource = resource;
		this.context = context;
		
		mLevelImageFetcher = ((WordsInAPic) context.getApplicationContext()).getImageFetcher(300);
		mProfileImageFetcher = ((WordsInAPic) context.getApplicationContext()).getImageFetcher(200);
	}
	
	@Override
    public int getViewTypeCount() {
        // Two types, matching the 0 and 1 that getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        FriendLevel fl = getItem(position);
        return fl.IsBanner ? 0 : 1;
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final FriendLevel fl = getItem(position);
		
		final String cellKey;
				
		if (fl.IsBanner) {
			
			// Each banner position has its own cached view, e.g. "4_BANNER", so two banners on
			// screen at once never share one view.
			cellKey = position + "_BANNER";			
		} else {
			
			// Each level position has its own cached view. The suffix keeps "3_LEVEL" separate
			// from "3_BANNER".
			cellKey = position + "_LEVEL";
		}
		
		// Once more than 40 views are cached, every entry is dropped and later rows inflate new
		// views; at 41 entries the map empties before this row is looked up.
		if (cells.size() > 40) {
			
			cells.clear();
		}
		
		RelativeLayout friendLevelView;
		
		// A missing key inflates the banner or level layout into a new RelativeLayout and stores
		// it, so later calls for the same position and kind reuse that view.
		if (cells.get(cellKey) == null) {
			
			friendLevelView = new RelativeLayout(getContext());
			
		    String inflater = Context.LAYOUT_INFLATER_SERVICE;
		    
		    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
		    
		    if (fl.IsBanner) {
	            vi.inflate(R.layout.banner_ad_view, friendLevelView, true);
	        } else {
	            vi.inflate(R.layout.friend_level_view, friendLevelView, true);
	        }
			
			cells.put(cellKey, friendLevelView);
			
		} else {
			
			friendLevelView = cells.get(cellKey);
		}
		
		if (!fl.IsBanner) {
		
			ImageViewRightRounded levelImageView = (ImageViewRightRounded)friendLevelView.findViewById(R.id.friendLevel_image);
		
			mLevelImageFetcher.loadImage(fl.ImageUrl, levelImageView);
		
			ImageView completeTick = (ImageView)friendLevelView.findViewById(R.id.friendLevel_imageCompleted);
			
			WordsInAPic wiap = (WordsInAPic)context.getApplicationContext();
			
			// The tick follows the application's completion record on every bind, so a cached view
			// picks up levels completed since it was first shown.
			if (wiap.isLevelCompleted(fl.LevelId)) {
				completeTick.setVisibility(View.VISIBLE);
			} else {
				completeTick.setVisibility(View.GONE);
			}
		
			SquareImage profileImageView = (SquareImage)friendLevelView.findViewById(R.id.friendLevel_profileImageView);
		
			// Pictures come from an explicit ProfileImageUrl first, then from a usable Facebook ID
			// through the Graph picture URL, else from the app logo. A Facebook ID of null, "0",
			// "" or "(null)" is unusable.
			if (fl.ProfileImageUrl == null || fl.ProfileImageUrl.equals("")) {
			
				// facebook
				if (fl.UserFacebookId != null && !fl.UserFacebookId.equals("0") && !fl.UserFacebookId.equals("") && !fl.UserFacebookId.equals("(null)")) {
					mProfileImageFetcher.loadImage("https://graph.facebook.com/" + 
						fl.UserFacebookId + "/picture?width=200&height=200&redirect=true", 
						profileImageView);
					
				} else {
					// default to app logo
					profileImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.zallavio));
				}
			} else {
				mProfileImageFetcher.loadImage(fl.ProfileImageUrl, profileImageView);
			}
		
			// The listener is replaced on each bind and captures this row's fl, so a cached view
			// opens the profile of its current item. Both casts require the context to be an
			// Activity.
			profileImageView.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
			    
				  Intent profileIntent = new Intent((Activity)context, ProfileActivity.class); 
				  profileIntent.putExtra("user_id", fl.UserId);
				  ((Activity)context).startActivity(profileIntent);
				  
			  }
			});
		
			TextView username = (TextView)friendLevelView.findViewById(R.id.friendLevel_username);
			TextView levelCreatedAt = (TextView)friendLevelView.findViewById(R.id.friendLevel_levelCreatedAtText);
			TextView levelRanking = (TextView)friendLevelView.findViewById(R.id.friendLevel_rating);
		
			TextView userLevel = (TextView)friendLevelView.findViewById(R.id.friendLevel_userLevel);
			TextView avgMoves = (TextView)friendLevelView.findViewById(R.id.friendLevel_avgMovesLabel);
			TextView avgCoins = (TextView)friendLevelView.findViewById(R.id.friendLevel_avgCoinsLabel);
			TextView plays = (TextView)friendLevelView.findViewById(R.id.friendLevel_playsLabel);
		
			username.setText(fl.Username);
			// CreatedAtTime is treated as seconds: 1,500,000 times 1000L gives 1,500,000,000 ms.
			// The long literal keeps the product in long arithmetic.
			levelCreatedAt.setText(context.getResources().getString(R.string.FRIEND_LEVELS_LEVEL_CREATED) + " " + 
					DateFormat.getMediumDateFormat(context.getApplicationContext()).format(new Date(fl.CreatedAtTime * 1000L)));
			// Numbers are appended to an empty string so that setText receives text; passing an
			// int would be read as a resource ID.
			levelRanking.setText(fl.AvgRate + "");
			userLevel.setText(fl.UserLevel + "");
			avgMoves.setText(fl.AvgMoves + "");
			avgCoins.setText(fl.AvgCoins + "");
			plays.setText(fl.LevelCompletes + "");
		} else {
			
			AdView adView = (AdView) friendLevelView.findViewById(R.id.adView);
			// Each bind of a banner row builds a new AdRequest and loads an ad into the cached
			// AdView again.
			AdRequest adRequest = new AdRequest.Builder().build();

			adView.loadAd(adRequest);
		}
		
		return friendLevelView;		
	}

}
