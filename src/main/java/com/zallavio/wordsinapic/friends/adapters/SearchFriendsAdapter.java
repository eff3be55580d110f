/*
 * Builds the rows for friend search results, each showing a name, a location, a profile picture
 * and an add button. Rows are cached in cells under the position as a string. The map is emptied
 * only through clearCells, and every getView binds the current item again. Tapping add hides the
 * button and passes the user's id to the hosting context, which must implement
 * AddSearchFriendListener.
 */
package com.zallavio.wordsinapic.friends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.models.SearchFriend;

import java.util.HashMap;
import java.util.List;

public class SearchFriendsAdapter extends ArrayAdapter<SearchFriend> {

	/**
	 * Implemented by the hosting context to add a found user as friend
	 */
	public interface AddSearchFriendListener {
	    /**
	     * Receives the UserId of the result whose add button was tapped.
	     */
	    void addSearchFriend(long userId);
	}

	/**
	 * Cast to AddSearchFriendListener when add is tapped, so it must implement that interface.
	 */
	Context context; 
    /**
     * Keys are position strings such as "3". The map has no size limit here and grows until
     * clearCells is called.
     */
    HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>(); 
    private final ImageFetcher mProfileImageFetcher;
    
	public SearchFriendsAdapter(Context context, int resource,
			List<SearchFriend> objects) {
		super(context, resource, objects);
        this.context = context;  
        this.mProfileImageFetcher = ((WordsInAPic)context.getApplicationContext()).getImageFetcher(200);
	}
	
	/**
	 * After this, the next getView for each position inflates a new row instead of reusing a
	 * cached one.
	 */
	public void clearCells() {
		this.cells.clear();
	}
	
	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        // Final so the add click handler can read UserId from it.
        final SearchFriend f = getItem(position);  
        RelativeLayout friendItemView;         
        
        if (cells.get("" + position) == null) {  
        	friendItemView = new RelativeLayout(getContext());  
	        String inflater = Context.LAYOUT_INFLATER_SERVICE;  
	        LayoutInflater vi;  
	        vi = (LayoutInflater)getContext().getSystemService(inflater);
	        vi.inflate(R.layout.search_friend_item, friendItemView, true);        
	        cells.put("" + position, friendItemView);
        } else {  
        	friendItemView = cells.get("" + position);  
        }   
        
        
        TextView username = (TextView) friendItemView.findViewById(R.id.searchFriend_username);
        TextView userLocation = (TextView) friendItemView.findViewById(R.id.searchFriend_userLocationText);
        username.setText(f.Username);
        // Only null falls back to the unknown-location string. An empty string is shown as it is.
        if (f.UserLocation == null) {
        	userLocation.setText(context.getResources().getString(R.string.FRIENDS_UNKNOWN_LOCATION));
        } else {
        	userLocation.setText(f.UserLocation);
        }
        // The image is chosen by an explicit URL first, then a usable Facebook id. With neither,
        // the app logo is shown.
        if (f.ProfileImageUrl != null && !f.ProfileImageUrl.equals("")) {
	        SquareImage profileImageView = (SquareImage) friendItemView.findViewById(R.id.searchFriend_profileImageView);
	        this.mProfileImageFetcher.loadImage(f.ProfileImageUrl, profileImageView);
        } else if (f.FacebookId != null && !f.FacebookId.equals("0") && !f.FacebookId.equals("") && !f.FacebookId.equals("(null)")) {
        	SquareImage profileImageView = (SquareImage) friendItemView.findViewById(R.id.searchFriend_profileImageView);
		    this.mProfileImageFetcher.loadImage("https://graph.facebook.com/" + f.FacebookId + "/picture?width=200&height=200&redirect=true", profileImageView);	
        } else {
        	((SquareImage) friendItemView.findViewById(R.id.searchFriend_profileImageView)).setImageDrawable(context.getResources().getDrawable(R.drawable.zallavio));
        }
         
        // A friend's row hides the add icon. Any other row shows it and gets a new listener,
        // replacing the one from an earlier bind.
        if (f.IsFriend) {
        	((ImageView) friendItemView.findViewById(R.id.searchFriend_addButtonIcon)).setVisibility(View.GONE);
        } else {
		   ((ImageView) friendItemView.findViewById(R.id.searchFriend_addButtonIcon)).setVisibility(View.VISIBLE);
           ((ImageView) friendItemView.findViewById(R.id.searchFriend_addButtonIcon)).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {	            	
	            	// The tapped icon is hidden at once, before the host is told.
	            	v.setVisibility(View.GONE);
	            	
	            	((AddSearchFriendListener)SearchFriendsAdapter.this.context).addSearchFriend(f.UserId);
	            }
           });
        }
        
        // The returned view is the cached RelativeLayout wrapper, not the inflated layout's root.
        return friendItemView;  
	}	

}
