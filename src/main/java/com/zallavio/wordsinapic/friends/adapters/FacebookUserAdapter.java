/*
 * Binds a list of FacebookUser items into rows that show a picture, a name, a location and either
 * a level badge or an invite button. getView reuses the recycled view it is given, or inflates the
 * resource layout into a new LinearLayout. It then resets visibility and binds every part of the
 * row from the current user. Profile pictures are loaded from the Facebook Graph picture URL
 * through an image fetcher owned by the application object. A tap on the invite text calls back
 * into the invite activity with the row's position, so that callback must index the same list this
 * adapter holds.
 */
package com.zallavio.wordsinapic.friends.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.IFacebookInviteActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.models.FacebookUser;

import java.util.List;

public class FacebookUserAdapter extends ArrayAdapter<FacebookUser> {

	/**
	 * Layout inflated for each new row; the constructors take it from the caller.
	 */
	int resource;
	String response;
	Context context;
	/**
	 * Receives invite taps; with the three-argument constructor this is the context itself.
	 */
	IFacebookInviteActivity facebookInviteActivity;
	private ImageFetcher mProfileImageFetcher;
	
	public FacebookUserAdapter(Context context, int resource, List<FacebookUser> items) {
		super(context, resource, items);
		
		this.resource = resource;
		this.context = context;
		// The cast requires the context to implement IFacebookInviteActivity, otherwise
		// construction throws ClassCastException; the four-argument constructor accepts a separate
		// listener instead.
		this.facebookInviteActivity = (IFacebookInviteActivity)context;
		
		// The application context is cast to WordsInAPic, so the app's Application class must be
		// WordsInAPic for either constructor to succeed.
		mProfileImageFetcher = ((WordsInAPic) context.getApplicationContext()).getImageFetcher(200);
	}
	
	public FacebookUserAdapter(Context context, int resource, List<FacebookUser> items, IFacebookInviteActivity facebookInviteActivity) {
		super(context, resource, items);
		
		this.resource = resource;
		this.context = context;
		this.facebookInviteActivity = facebookInviteActivity;
		
		mProfileImageFetcher = ((WordsInAPic) context.getApplicationContext()).getImageFetcher(200);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final FacebookUser user = getItem(position);
		
		final int row = position;
		
		LinearLayout facebookUserView;
		
		// A null convertView means there is no row to recycle, so the layout is inflated into a
		// fresh LinearLayout; a recycled view is cast back to LinearLayout.
		if (convertView == null) {
			facebookUserView = new LinearLayout(getContext());
			
		    String inflater = Context.LAYOUT_INFLATER_SERVICE;
		    
		    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
		    
		    vi.inflate(resource, facebookUserView, true);
		} else {
			
			facebookUserView = (LinearLayout)convertView;
		}
		
		TextView username = (TextView)facebookUserView.findViewById(R.id.friendItem_username);
		TextView location = (TextView)facebookUserView.findViewById(R.id.friendItem_userLocationText);
		ImageView challengeOrInvite = (ImageView)facebookUserView.findViewById(R.id.facebookUser_invite);
		TextView challengeOrInviteText = (TextView)facebookUserView.findViewById(R.id.facebookUser_inviteText);
		RelativeLayout levelContainer = (RelativeLayout)facebookUserView.findViewById(R.id.facebookUser_levelContainer);
		TextView levelText = (TextView)facebookUserView.findViewById(R.id.facebookUser_levelText);
		final RelativeLayout inviteContainer = (RelativeLayout)facebookUserView.findViewById(R.id.facebookUser_inviteContainer);
		
		Typeface typefaceLilitaOne = Typeface.createFromAsset(getContext().getAssets(), "fonts/LilitaOne-Regular.ttf");
		Typeface typefaceHelvetica = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeueLTStd-BdCn.otf");
		
		// A recycled row may have had these hidden by an earlier binding, so they are shown first
		// and the install state below decides what to hide again.
		username.setVisibility(View.VISIBLE);
		levelContainer.setVisibility(View.VISIBLE);
		inviteContainer.setVisibility(View.VISIBLE);
		
		// IDs of null, "0", "" or "(null)" count as having no Facebook account; for example,
		// UserId "0" gets the app logo. Clearing the bitmap first stops a recycled row from
		// showing the previous user's picture while the new one loads.
		if (user.UserId != null && !user.UserId.equals("0") && !user.UserId.equals("") && !user.UserId.equals("(null)")) {
			SquareImage profileImageView = (SquareImage)facebookUserView.findViewById(R.id.friendItem_profileImageView);
			profileImageView.setImageBitmap(null);
			mProfileImageFetcher.loadImage("https://graph.facebook.com/" + 
						user.UserId + "/picture?width=200&height=200&redirect=true", 
						profileImageView);
			
		} else {
			((SquareImage)facebookUserView.findViewById(R.id.friendItem_profileImageView)).setImageDrawable(context.getResources().getDrawable(R.drawable.zallavio));
		}
		
		username.setText(user.Name);
		// A null or empty location shows the unknown-location string instead.
		if (user.Location != null && !user.Location.equals("")) {
			location.setText(user.Location);
		} else {
			location.setText(R.string.FRIENDS_UNKNOWN_LOCATION);
		}
		
		if (user.Installed) {
			// installed, so just show level
			
			levelText.setTypeface(typefaceHelvetica);
			
			// The level is filled into levelText by the user model itself, not set here.
			user.getLevel(levelText);
						
			levelContainer.setVisibility(View.VISIBLE);
			inviteContainer.setVisibility(View.GONE);
		} else {
			// not installed, so show invite button
			
			WordsInAPic wiap = (WordsInAPic)context.getApplicationContext();
			
			challengeOrInviteText.setTypeface(typefaceLilitaOne);
			levelContainer.setVisibility(View.GONE);
			
			// Users the application has already recorded as invited get no invite button, even on
			// a fresh bind.
			if (!wiap.hasInvited(user.UserId)) {
				inviteContainer.setVisibility(View.VISIBLE);
			} else {
				inviteContainer.setVisibility(View.GONE);
			}
			
			challengeOrInvite.setImageDrawable(context.getResources().getDrawable(R.drawable.blue_list_button));
			challengeOrInviteText.setText(R.string.INVITE_FACEBOOK);
			// row is the position captured at bind time. The tap hides the container at once, so
			// the button disappears without waiting for the list to rebind.
			challengeOrInviteText.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
					  facebookInviteActivity.InviteUser(row);
					  inviteContainer.setVisibility(View.GONE);
				  }
			});
		}
		
		return facebookUserView;
	}
}
