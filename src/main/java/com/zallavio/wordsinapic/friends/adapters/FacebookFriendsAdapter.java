/*
 * Lists people found by a friend search. Each row shows a name, a location, a profile picture and,
 * for people who are not yet friends, an add icon. getView ignores convertView, caches one
 * inflated row per position in the cells map and re-binds every field on each call; clearCells
 * empties that cache. Tapping the add icon hides it and passes the person's UserId to the context,
 * which must implement SearchFriendsAdapter.AddSearchFriendListener.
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

public class FacebookFriendsAdapter extends ArrayAdapter<SearchFriend> {

    Context context;
    /**
     * Rows are keyed by the position string, such as "4", and all use the search_friend_item
     * layout. No size limit applies, so only clearCells shrinks the map.
     */
    HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
    private final ImageFetcher mProfileImageFetcher;


    public FacebookFriendsAdapter(Context _context, int _resource, List<SearchFriend> items) {
        super(_context, _resource, items);
        context = _context;
        mProfileImageFetcher = (((WordsInAPic) context.getApplicationContext())).getImageFetcher(200);
    }

    /**
     * Drops every cached row, so the next getView for each position inflates a new one.
     */
    public void clearCells() {
        cells.clear();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SearchFriend f = getItem(position);

        RelativeLayout friendItemView = null;
        if (cells.get("" + position) == null) {
            friendItemView = new RelativeLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);


            vi.inflate(R.layout.search_friend_item, friendItemView, true);


            cells.put("" + position, friendItemView);
        } else {
            friendItemView = cells.get("" + position);
        }


        TextView username = (TextView) friendItemView.findViewById(R.id.searchFriend_username);
        TextView userLocation = (TextView) friendItemView.findViewById(R.id.searchFriend_userLocationText);

        username.setText(f.Username);
        // A null UserLocation shows the localized unknown-location string. An empty one is
        // displayed as is.
        if (f.UserLocation == null) {
            userLocation.setText(context.getResources().getString(R.string.FRIENDS_UNKNOWN_LOCATION));
        } else {
            userLocation.setText(f.UserLocation);
        }

        // A non-empty ProfileImageUrl comes first, then a 200x200 Graph picture for a FacebookId
        // other than null, "0", "" or "(null)". With neither, the app logo is shown.
        if (f.ProfileImageUrl != null && f.ProfileImageUrl.equals("") == false) {
            // The view is looked up inside each branch. The fetcher loads the picture from the
            // explicit URL or from a 200x200 Graph address.
            SquareImage profileImageView = (SquareImage) friendItemView.findViewById(R.id.searchFriend_profileImageView);
            mProfileImageFetcher.loadImage(f.ProfileImageUrl, profileImageView);
        } else if (f.FacebookId != null && !f.FacebookId.equals("0") && !f.FacebookId.equals("") && !f.FacebookId.equals("(null)")) {
            SquareImage profileImageView = (SquareImage) friendItemView.findViewById(R.id.searchFriend_profileImageView);
            mProfileImageFetcher.loadImage("https://graph.facebook.com/" + f.FacebookId + "/picture?width=200&height=200&redirect=true", profileImageView);
        } else {
            ((SquareImage) friendItemView.findViewById(R.id.searchFriend_profileImageView)).setImageDrawable(context.getResources().getDrawable(R.drawable.zallavio));
        }

        // Visibility is set in both branches because a cached row may still have its icon hidden
        // from an earlier tap or an earlier item.
        if (f.IsFriend) {
            ((ImageView) friendItemView.findViewById(R.id.searchFriend_addButtonIcon)).setVisibility(View.GONE);
        } else {
            ((ImageView) friendItemView.findViewById(R.id.searchFriend_addButtonIcon)).setVisibility(View.VISIBLE);
            ((ImageView) friendItemView.findViewById(R.id.searchFriend_addButtonIcon)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is hidden before the callback, so the row stops offering the add
                    // action right away.
                    v.setVisibility(View.GONE);
                    ((SearchFriendsAdapter.AddSearchFriendListener) context).addSearchFriend(f.UserId);
                }
            });
        }

        return friendItemView;
    }

    /**
     * Declares a callback that takes a user id to add. The add icon above calls
     * SearchFriendsAdapter.AddSearchFriendListener, not this interface.
     */
    public interface AddFacebookFriendListener {
        public void addFacebookFriend(long userId);
    }
}
