/*
 * Shows one shared level as a card built from a layout resource and filled from an ActiveLevel
 * model given at construction. The owner must call setActivity and both image fetcher setters
 * before renderActiveLevel, because rendering reads strings and the date format through the
 * activity and renderImages hands the image loads to the fetchers. renderActiveLevel writes all
 * text fields, then calls renderImages, and only then makes the card visible. The profile picture
 * comes from the stored profile URL, else from the user's Facebook id, else from a bundled
 * drawable, and tapping it opens ProfileActivity for that user.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.ProfileActivity;
import com.zallavio.wordsinapic.friends.models.ActiveLevel;

import java.util.Date;

public class ActiveLevelView extends RelativeLayout {
	
	/**
	 * Kept apart from activeLevel and used only through its getter and setter; rendering never
	 * reads it.
	 */
	private long levelId;
	private ImageFetcher mProfileImageFetcher;
	private ImageFetcher mLevelImageFetcher;
	/**
	 * Fixed by the constructor; every render step reads its values from this model.
	 */
	private ActiveLevel activeLevel;
	/**
	 * Needed by renderActiveLevel for string resources and the locale date format, so it must be
	 * set before rendering.
	 */
	private Activity activity;
	
	public ActiveLevelView(Context context, ActiveLevel a) {
		super(context);
		activeLevel = a;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children become children of this view and the
		// findViewById calls below can find them.
		mInflater.inflate(R.layout.active_level_view, this, true);
	}
	
	public void setLevelImageFetcher(ImageFetcher iF) {
		mLevelImageFetcher = iF;
	}
	
	public void setProfileImageFetcher(ImageFetcher iF) {
		mProfileImageFetcher = iF;
	}
	
	public void setActivity(Activity a) {
		activity = a;
	}
	
	public void setLevelId(long levelId) {
		this.levelId = levelId;
	}
	
	public long getLevelId() {
		return levelId;
	}
	
	public void renderActiveLevel() {
		TextView ratingTextView = (TextView)findViewById(R.id.activeLevel_rating);
		// Joining with "" turns the number into text; passing an int straight to setText would
		// pick the overload that takes a string resource id.
		ratingTextView.setText("" + activeLevel.AvgRate);
		
		TextView statsMoves = (TextView)findViewById(R.id.activeLevel_statsContainer_moves);
		statsMoves.setText("" + activeLevel.AvgMoves);
		
		TextView statsCoins = (TextView)findViewById(R.id.activeLevel_statsContainer_coins);
		statsCoins.setText("" + activeLevel.AvgCoins);
		
		TextView statsPlays = (TextView)findViewById(R.id.activeLevel_statsContainer_plays);
		statsPlays.setText("" + activeLevel.LevelCompletes);
		
		TextView username = (TextView)findViewById(R.id.activeLevel_username);
		TextView levelCreatorInfo = (TextView)findViewById(R.id.activeLevel_creatorStats);
		TextView levelCreatedAt = (TextView)findViewById(R.id.activeLevel_levelCreatedAtText);
		TextView userLevel = (TextView)findViewById(R.id.activeLevel_userLevel);
		
		username.setText(activeLevel.Username);
		// CreatedAtTime holds seconds and Date expects milliseconds, so it is multiplied by 1000L;
		// for 1,400,000,000 s that gives 1,400,000,000,000 ms, and the L keeps the product in long
		// range.
		levelCreatedAt.setText(activity.getResources().getString(R.string.ACTIVE_LEVELS_LEVEL_CREATED) + " " + 
				DateFormat.getMediumDateFormat(activity.getApplicationContext()).format(new Date(activeLevel.CreatedAtTime * 1000L)));
		// Builds text such as "12 <friends suffix> - 3 <created levels suffix>", with both
		// suffixes taken from string resources.
		levelCreatorInfo.setText(activeLevel.UserFriends + " " + activity.getResources().getString(R.string.ACTIVE_LEVELS_FRIENDS_SUFFIX) + 
				" - " + activeLevel.UserCreatedLevels + " " + activity.getResources().getString(R.string.ACTIVE_LEVELS_CREATED_LEVELS_SUFFIX));
		userLevel.setText("" + activeLevel.UserLevel);
		
		renderImages();
		
		// The card becomes visible only after all text is set and the image loads are started.
		setVisibility(VISIBLE);
	}
	
	public void renderImages() {
		ImageViewRounded imageView = (ImageViewRounded)findViewById(R.id.activeLevel_imageView);
		mLevelImageFetcher.loadImage(activeLevel.ImageUrl, imageView);
		
		SquareImage profileImageView = (SquareImage)findViewById(R.id.activeLevel_profileImageView);
		
		// Get image from Zallavio
		if(activeLevel.ProfileImageUrl != null && !activeLevel.ProfileImageUrl.equals("")) {
			mProfileImageFetcher.loadImage(activeLevel.ProfileImageUrl, profileImageView);
		}
		// Get image from Facebook
		else if(activeLevel.UserFacebookId != null && !activeLevel.UserFacebookId.equals("0") && !activeLevel.UserFacebookId.equals("") && !activeLevel.UserFacebookId.equals("(null)"))
		{
			mProfileImageFetcher.loadImage("https://graph.facebook.com/" + activeLevel.UserFacebookId + "/picture?width=200&height=200&redirect=true", profileImageView);
		}
		// Get default image for Zallavio profile
		else {				
			profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.zallavio));
		}
		// A new listener replaces any earlier one each time renderImages runs.
		profileImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The view's context is cast to Activity, so the card must be created with an
				// Activity context or a tap throws ClassCastException.
				Intent profileIntent = new Intent((Activity)getContext(), ProfileActivity.class);
				profileIntent.putExtra("user_id", activeLevel.UserId);
				((Activity)getContext()).startActivity(profileIntent);
			}
		});
	}

}
