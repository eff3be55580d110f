/*
 * Builds leaderboard rows of two kinds: ad banners, and player rows showing rank, name, location,
 * level and picture. Rows are cached in cells under a key taken from the position for banners or
 * from UserId for players. The whole map is dropped once it holds more than 40 rows, and
 * convertView is ignored. Player rows are bound again on every call. Banner rows request a fresh
 * ad on every call.
 */
package com.zallavio.wordsinapic.friends.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.models.ToplistItem;

import java.util.HashMap;
import java.util.List;

/**
 * Caches inflated rows by key rather than reusing convertView. Banners are keyed by position, and
 * players by UserId.
 */
public class ToplistAdapter extends ArrayAdapter<ToplistItem> {
	
	/**
	 * Used for resources and the logo drawable when binding player rows.
	 */
	Context context; 
    int resource;   
    HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>(); 
    private ImageFetcher mProfileImageFetcher;
    private boolean bannerLoaded;
    
	public ToplistAdapter(Context context, int resource,
			List<ToplistItem> objects) {
		super(context, resource, objects);
        this.resource = resource;  
        this.context = context;  
        this.mProfileImageFetcher = ((WordsInAPic)context.getApplicationContext()).getImageFetcher(200);
	}
	/**
	 * Matches getItemViewType, which returns 0 for banners and 1 for players.
	 */
	public int getViewTypeCount() {  
        return 2;  
    }
	@Override  
    public int getItemViewType(int position) {  
		ToplistItem ti = getItem(position);
        return ti.IsBanner ? 0 : 1;  
    }  
  
	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
		ToplistItem ti = getItem(position);
		String cellKey;
        
        if (ti.IsBanner) {        	
        	// Each banner position has its own cell, e.g. "4_BANNER", so two banners on screen at
        	// once never share one view.
        	cellKey = position + "_BANNER";
        } else {
        	// A player with UserId 42 maps to "42_LEVEL", so that player keeps the same cached row
        	// when their rank position shifts.
        	cellKey = ti.UserId + "_LEVEL";
        }
        // This check comes before the lookup, so 41 cached rows are discarded and the current row
        // is inflated again.
        if (cells.size() > 40) {
        	cells.clear();
        }
        
        RelativeLayout toplistItemView;         
        
        // On a miss, the layout for the row kind is inflated into a new RelativeLayout wrapper,
        // which is cached under the key.
        if (cells.get(cellKey) == null) {  
        	toplistItemView = new RelativeLayout(getContext());  
	        String inflater = Context.LAYOUT_INFLATER_SERVICE;  
	        LayoutInflater vi;  
	        vi = (LayoutInflater)getContext().getSystemService(inflater);
	        
	        if (ti.IsBanner) {
	        	vi.inflate(R.layout.banner_ad_view, toplistItemView, true);
	        } else {
	        	vi.inflate(R.layout.toplist_item, toplistItemView, true);
	        }
	        cells.put(cellKey, toplistItemView);
        } else {  
        	toplistItemView = cells.get(cellKey);  
        }   
  
        if (!ti.IsBanner) {        
	        SquareImage profileImageView = (SquareImage) toplistItemView.findViewById(R.id.toplistItem_profileImageView);
	        // Picture precedence: a non-empty ProfileImageUrl first. Next, a Graph picture for a
	        // Facebook id other than null, "", "0" or "(null)". Failing both, the app logo.
	        if (ti.ProfileImageUrl != null && !ti.ProfileImageUrl.equals("")) {
	        	this.mProfileImageFetcher.loadImage(ti.ProfileImageUrl, profileImageView);
	        } else if (ti.FacebookId != null && !ti.FacebookId.equals("0") && !ti.FacebookId.equals("") && !ti.FacebookId.equals("(null)")) {
	        	this.mProfileImageFetcher.loadImage("https://graph.facebook.com/" + ti.FacebookId + "/picture?width=200&height=200&redirect=true", profileImageView);	
	        } else {		
	        	profileImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.zallavio));
	        }
	        TextView username = (TextView) toplistItemView.findViewById(R.id.toplistItem_username);
	        TextView userLocation = (TextView) toplistItemView.findViewById(R.id.toplistItem_userLocationText);
	        TextView level = (TextView) toplistItemView.findViewById(R.id.toplistItem_levelText);
	        
	        // The typeface is created from assets on every player bind, not once per adapter.
	        Typeface typefaceHelvetica = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeueLTStd-BdCn.otf");
	        level.setTypeface(typefaceHelvetica);
	        
	        // Shows the rank before the name, e.g. Postition 3 gives "3. " followed by Username.
	        username.setText(ti.Postition + ". " + ti.Username);
	        userLocation.setText(ti.Location);
	        level.setText(ti.Level + "");
        } else {        
		    // Runs for cached banner rows too, so every getView on a banner issues a new ad
		    // request.
		    AdView adView = (AdView) toplistItemView.findViewById(R.id.adView);		        
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
        }
        // The returned view is the cached RelativeLayout wrapper that holds the inflated layout.
        return toplistItemView;  
	}
}
