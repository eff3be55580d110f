/*
 * Builds the list rows for popular levels, mixing ad banner rows with level rows. getView looks up
 * a cached RelativeLayout under a key made from the position and the row kind, and inflates the
 * matching layout when none is cached. It then fills level rows with images, a completion tick, a
 * boost icon, stats and tags, or requests an ad for a newly inflated banner. The cells map is
 * shared by all calls and is emptied whenever it holds more than 40 rows. Images load through two
 * fetchers taken from the application object in the constructor.
 */
package com.zallavio.wordsinapic.friends.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.zallavio.wordsinapic.friends.controls.ImageViewLeftRounded;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.controls.TagView;
import com.zallavio.wordsinapic.friends.models.PopularLevel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps one inflated row per key in cells instead of reusing convertView. Banner and level rows
 * are keyed by their position.
 */
public class PopularLevelsAdapter extends ArrayAdapter<PopularLevel> {
	
	/**
	 * Used for resources and the application object, and cast to Activity in the profile click
	 * handler, so the adapter must be built with an Activity context for that click to work.
	 */
	Context context; 
    int resource;   
    /**
     * Maps a row key to its inflated row, so cached rows are reused by key and convertView is
     * ignored.
     */
    HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>(); 

    /**
     * One flag serves all banners: it is reset when any banner row is inflated and set once that
     * row's ad is requested.
     */
    private boolean bannerLoaded;
    private ImageFetcher mLevelImageFetcher;
    private ImageFetcher mProfileImageFetcher;
    
	public PopularLevelsAdapter(Context context, int resource,
			List<PopularLevel> objects) {
		super(context, resource, objects);
        this.resource = resource;  
        this.context = context;  
        // Level images and profile images use separate fetchers, requested with arguments 300 and
        // 200.
        this.mLevelImageFetcher = ((WordsInAPic)context.getApplicationContext()).getImageFetcher(300);
        this.mProfileImageFetcher = ((WordsInAPic)context.getApplicationContext()).getImageFetcher(200);
	}
	
	/**
	 * Matches getItemViewType, which returns 0 for banners and 1 for levels.
	 */
	public int getViewTypeCount() {  
        return 2;  
    }
	
	@Override  
    public int getItemViewType(int position) {  
		PopularLevel pl = getItem(position);
        return pl.IsBanner ? 0 : 1;  
    }  
  
	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        PopularLevel pl = getItem(position); 
        String cellKey;
        
        // Key example: a level at position 5 gets "5_LEVEL". Because keys follow position, a
        // cached row may be bound to a different item after the list changes, so every field below
        // is set on each call.
        if (pl.IsBanner) {        	
        	cellKey = position + "_BANNER";
        } else {
        	cellKey = position + "_LEVEL";
        }
        // Runs before the lookup. With 41 rows cached, the next call empties the map and inflates
        // the current row again.
        if (cells.size() > 40) {
        	cells.clear();
        }
        
        RelativeLayout popularLevelView;         
        
        // The layout is inflated into a new RelativeLayout wrapper with attachToRoot true, and
        // that wrapper is what gets cached and returned.
        if (cells.get(cellKey) == null) {  
        	popularLevelView = new RelativeLayout(getContext());  
	        String inflater = Context.LAYOUT_INFLATER_SERVICE;  
	        LayoutInflater vi;  
	        vi = (LayoutInflater)getContext().getSystemService(inflater); 
	        
	        if (pl.IsBanner) {
	        	vi.inflate(R.layout.banner_ad_view, popularLevelView, true);
	        	// Clearing the flag makes the banner branch below request an ad for this new view.
	        	bannerLoaded = false;
	        } else {
	        	vi.inflate(R.layout.popular_level_view, popularLevelView, true); 
	        }
	        
	        cells.put(cellKey, popularLevelView);
        } else {  
        	popularLevelView = cells.get(cellKey);  
        }   
        
        // Level rows are bound on every call, cached or not, so the tick, icons and labels reflect
        // the current item.
        if (!pl.IsBanner) {
	        //Level image
	        ImageViewLeftRounded levelImageView = (ImageViewLeftRounded) popularLevelView.findViewById(R.id.popularLevel_image);
	        mLevelImageFetcher.loadImage(pl.ImageUrl, levelImageView);
	        
	        //If level is completed, then set item as completed
	        ImageView completeTick = (ImageView) popularLevelView.findViewById(R.id.popularLevel_imageCompleted);
	        WordsInAPic wiap = (WordsInAPic)context.getApplicationContext();
	        // Completion is read from application state for LevelId on each bind, so progress made
	        // after the row was cached still shows.
	        if (wiap.isLevelCompleted(pl.LevelId)) {
	        	completeTick.setVisibility(View.VISIBLE);
	        } else {
	        	completeTick.setVisibility(View.GONE);
	        }
	        
	        //User image
	        SquareImage profileImageView = (SquareImage) popularLevelView.findViewById(R.id.popularLevel_profileImageView);
	        // Picture precedence: a non-empty ProfileImageUrl wins. Next comes a Graph picture URL
	        // for a Facebook id that is not null, "", "0" or "(null)". Otherwise the app logo is
	        // shown.
	        if (pl.ProfileImageUrl != null && !pl.ProfileImageUrl.equals("")) {
	        	this.mProfileImageFetcher.loadImage(pl.ProfileImageUrl, profileImageView);
	        } else if (pl.UserFacebookId != null && !pl.UserFacebookId.equals("0") && !pl.UserFacebookId.equals("") && !pl.UserFacebookId.equals("(null)")) {	        	
	        	this.mProfileImageFetcher.loadImage("https://graph.facebook.com/" + pl.UserFacebookId + "/picture?width=200&height=200&redirect=true", profileImageView);	
	        } else {		
	        	profileImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.zallavio));
	        }
	        
	        // Each bind sets a new listener that replaces the previous one, so the click opens the
	        // profile of the item bound last.
	        profileImageView.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {	        		
	        		//Navigate to the creator's profile
	        		Intent profileIntent = new Intent((Activity)PopularLevelsAdapter.this.context, ProfileActivity.class);
	        		// The creator's UserId is passed under the "user_id" extra.
	        		profileIntent.putExtra("user_id", pl.UserId);
	        		((Activity)PopularLevelsAdapter.this.context).startActivity(profileIntent);
	        	}
	        });
	        
	        ImageView boostedIcon = (ImageView) popularLevelView.findViewById(R.id.popularLevel_boostedIcon);
	        //If level is boosted set icon as visible, and add behavior for icon
			if (pl.IsBoosted) {
				boostedIcon.setVisibility(View.VISIBLE);
			} else {
				boostedIcon.setVisibility(View.GONE);
			}
	        
	        // The listener is set only for boosted levels. Otherwise the icon is GONE, so it
	        // cannot be clicked.
	        if (pl.IsBoosted) {		        
		        boostedIcon.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		AlertDialog.Builder builder = new AlertDialog.Builder(PopularLevelsAdapter.this.context);
		        		builder.setTitle(R.string.BOOSTED_IMAGE_INFO_TITLE)
		        			   .setMessage(R.string.BOOSTED_IMAGE_INFO_TEXT)
		        			   .setCancelable(false)
		        			   .setPositiveButton(PopularLevelsAdapter.this.context.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
		        				   // The handler is empty. The button still closes the dialog, and
		        				   // it is the only way out because the dialog is not cancelable.
		        				   public void onClick(DialogInterface dialog, int id) {	        					   
		        				   }
		        			   });
		        		AlertDialog alert = builder.create();
		        		alert.show();
		        	}
		        });
	        }
	        
	        
	        TextView levelCreated = (TextView) popularLevelView.findViewById(R.id.popularLevel_levelCreatedLabel);
	        TextView avgMoves = (TextView) popularLevelView.findViewById(R.id.popularLevel_avgMovesLabel);
	        TextView avgCoins = (TextView) popularLevelView.findViewById(R.id.popularLevel_avgCoinsLabel);
	        TextView plays = (TextView) popularLevelView.findViewById(R.id.popularLevel_playsLabel);
	        TextView levelRanking = (TextView) popularLevelView.findViewById(R.id.popularLevel_rating);
	        TextView userLevel = (TextView) popularLevelView.findViewById(R.id.popularLevel_userLevel);
	        
	        // CreatedAtTime is in seconds and multiplied to milliseconds. The 1000L keeps the
	        // product a long, so 2,000,000,000 seconds becomes 2,000,000,000,000 ms without int
	        // overflow.
	        levelCreated.setText(DateFormat.getMediumDateFormat(context.getApplicationContext()).format(new Date(pl.CreatedAtTime*1000L)));
	        // Appending "" turns each numeric stat into its decimal text.
	        avgMoves.setText(pl.AvgMoves + "");
	        avgCoins.setText(pl.AvgCoins + "");
	        plays.setText(pl.LevelCompletes + "");
	        levelRanking.setText(pl.AvgRate + "");
	        userLevel.setText(pl.UserLevel + "");
	        
	        TagView tagView = (TagView) popularLevelView.findViewById(R.id.popularLevel_levelTags);
	        // Tags are set again on every bind, replacing whatever the cached row showed before.
	        tagView.setTags(pl.Tags); 
        } else {        	
        	
	        // An ad is requested once for each newly inflated banner view. Later calls return the
	        // cached banner row as it is.
	        if (!this.bannerLoaded) {	        	
	        	// The flag is set before loading, so later calls for a cached banner skip this
	        	// block until another banner row is inflated.
	        	this.bannerLoaded  = true;
		        AdView adView = (AdView) popularLevelView.findViewById(R.id.adView);		        
			    AdRequest adRequest = new AdRequest.Builder().build();
			    adView.loadAd(adRequest);
	        }
        }

        return popularLevelView;  
	}  

	
}
