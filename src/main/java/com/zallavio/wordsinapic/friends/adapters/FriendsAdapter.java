/*
 * Binds Friend items into rows showing a name, either a request-sent note or the friend's
 * location, and a profile picture. getView ignores convertView and keeps one inflated friend_item
 * view per position, in a map keyed by the position's string. It rebinds the text on every call.
 * clearCells empties that map, so the next getView calls inflate fresh rows.
 */
package com.zallavio.wordsinapic.friends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.models.Friend;

import java.util.HashMap;
import java.util.List;

public class FriendsAdapter extends ArrayAdapter<Friend> { 
	
	private final ImageFetcher mProfileImageFetcher;
	Context context;
	
	/**
	 * Keyed by position as a string, for example "7"; entries stay until clearCells runs.
	 */
	HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
	
	public FriendsAdapter(Context context, int resource, List<Friend> items) {
		super(context, resource, items);

		this.context = context;
		
        mProfileImageFetcher = ((WordsInAPic) context.getApplicationContext()).getImageFetcher(200);
	}
	
	public void clearCells() {
		cells.clear();
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Friend f = getItem(position);
		
		RelativeLayout friendItemViewHolder;
		RelativeLayout friendItemView;
		
		// A cached view for this position is reused whatever item now sits there; only the binding
		// below changes it.
		if (cells.get(position + "") == null) {
			
			friendItemViewHolder = new RelativeLayout(getContext());
			
		    String inflater = Context.LAYOUT_INFLATER_SERVICE;
		    
		    LayoutInflater vi;
		    vi = (LayoutInflater)getContext().getSystemService(inflater);
		    vi.inflate(R.layout.friend_item, friendItemViewHolder, true);
		    
			cells.put(position + "", friendItemViewHolder);
		} else {
			friendItemViewHolder = cells.get(position + "");
		}
		
		friendItemView = friendItemViewHolder;
		
		TextView username = (TextView)friendItemView.findViewById(R.id.friendItem_username);
		TextView userLocation = (TextView)friendItemView.findViewById(R.id.friendItem_userLocationText);
		
		username.setText(f.Username);
		
		// A friend request not yet accepted shows the sent note in place of the location.
		if (!f.Accepted) {
			userLocation.setText(context.getResources().getString(R.string.FRIENDS_REQUEST_SENT));
		} else {
			// Only null falls back to the unknown-location string; an empty location is shown as
			// it is.
			if (f.UserLocation == null) {
				
				userLocation.setText(context.getResources().getString(R.string.FRIENDS_UNKNOWN_LOCATION));
			} else {
				
				userLocation.setText(f.UserLocation);
			}
		}
		
		// ProfileImageUrl takes priority over FacebookId. When neither is usable nothing is
		// loaded, and a cached view keeps whatever picture it last held.
		if (f.ProfileImageUrl != null && !f.ProfileImageUrl.equals("")) {
			SquareImage profileImageView = (SquareImage)friendItemView.findViewById(R.id.friendItem_profileImageView);
			mProfileImageFetcher.loadImage(f.ProfileImageUrl, profileImageView);
			
		} else if (f.FacebookId != null && !f.FacebookId.equals("0") && !f.FacebookId.equals("") && !f.FacebookId.equals("(null)")) {
			SquareImage profileImageView = (SquareImage)friendItemView.findViewById(R.id.friendItem_profileImageView);
			mProfileImageFetcher.loadImage("https://graph.facebook.com/" + 
						f.FacebookId + "/picture?width=200&height=200&redirect=true", 
						profileImageView);
		}
		
		return friendItemView;
	}
}
