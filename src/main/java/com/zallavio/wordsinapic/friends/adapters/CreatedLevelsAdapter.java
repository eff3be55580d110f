/*
 * Shows the levels a user created as list rows mixed with banner ads. getView takes each row from
 * a private map keyed by position and kind, and inflates the level or banner layout on a miss. It
 * then fills level rows with the level image, the creator's picture, the creation date, averages,
 * play count, rating, creator level and tags, while banner rows request an ad. The cache and the
 * bannerLoaded flag persist across calls: inflating a banner clears the flag, and the bind right
 * after sets it and loads the ad. The context must be an Activity whose application is
 * WordsInAPic.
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
import com.zallavio.wordsinapic.friends.models.CreatedLevel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Uses the same scheme as the completed-levels list: rows come from a private cache, one per
 * position, banner items included, and convertView is unused.
 */
public class CreatedLevelsAdapter extends ArrayAdapter<CreatedLevel> {

    int resource;
    String response;
    Context context;
    /**
     * Holds inflated rows under keys such as "3_LEVEL" or "3_BANNER". It is emptied whenever it
     * holds more than 40 entries.
     */
    HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
    private ImageFetcher mLevelImageFetcher;
    private ImageFetcher mProfileImageFetcher;
    /**
     * A single flag shared by all banner rows. It is false only between inflating a banner view
     * and binding it.
     */
    private boolean bannerLoaded;

    public CreatedLevelsAdapter(Context _context, int _resource, List<CreatedLevel> items) {
        super(_context, _resource, items);
        resource = _resource;
        context = _context;
        // Both fetchers come from the application object. Level images use the one obtained with
        // 300, and profile pictures use the one obtained with 200.
        mLevelImageFetcher = (((WordsInAPic) context.getApplicationContext())).getImageFetcher(300);
        mProfileImageFetcher = (((WordsInAPic) context.getApplicationContext())).getImageFetcher(200);
    }

    // Banner cells and level cells use different view types.
    public int getItemViewType(int position) {
        CreatedLevel cl = getItem(position);
        // Banner items report type 0 and level items type 1.
        return cl.IsBanner ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CreatedLevel cl = getItem(position);

        // Position 3 gives "3_LEVEL" or "3_BANNER", so no two rows share one view.
        String cellKey;
        if (cl.IsBanner == true) {
            cellKey = position + "_BANNER";
        } else {
            cellKey = position + "_LEVEL";
        }

        // Keep memory clean by clearing out the cached cells once there are more than 40
        if (cells.size() > 40) {
            cells.clear();
        }

        RelativeLayout createdLevelView = null;
        if (cells.get(cellKey) == null) {
            createdLevelView = new RelativeLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            if (cl.IsBanner == true) {
                vi.inflate(R.layout.banner_ad_view, createdLevelView, true);
                // Clearing the flag here makes the banner branch below load an ad into this new
                // view during the same call.
                bannerLoaded = false;
            } else {
                vi.inflate(R.layout.created_level_view, createdLevelView, true);
            }
            cells.put(cellKey, createdLevelView);
        } else {
            createdLevelView = cells.get(cellKey);
        }

        if (cl.IsBanner == false) {
            ImageViewLeftRounded levelImageView = (ImageViewLeftRounded) createdLevelView.findViewById(R.id.createdLevel_image);
            // Runs on every bind, cached or not, so a row asks the fetcher for its level image
            // each time it is shown.
            mLevelImageFetcher.loadImage(cl.ImageUrl, levelImageView);

            SquareImage profileImageView = (SquareImage) createdLevelView.findViewById(R.id.createdLevel_profileImageView);
            // A non-empty ProfileImageUrl comes first, then the Graph picture unless the id is
            // null, "0", "" or "(null)". With neither, the app logo is shown.
            if (cl.ProfileImageUrl != null && cl.ProfileImageUrl.equals("") == false) {
                mProfileImageFetcher.loadImage(cl.ProfileImageUrl, profileImageView);
            } else if (cl.UserFacebookId != null
                    && !cl.UserFacebookId.equals("0")
                    && !cl.UserFacebookId.equals("")
                    && !cl.UserFacebookId.equals("(null)")) {
                mProfileImageFetcher.loadImage("https://graph.facebook.com/" + cl.UserFacebookId + "/picture?width=200&height=200&redirect=true", profileImageView);
            } else {
                profileImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.zallavio));
            }

            // Replaced on every bind. It starts ProfileActivity with the creator's UserId under
            // the "user_id" extra.
            profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent((Activity) context, ProfileActivity.class);
                    profileIntent.putExtra("user_id", cl.UserId);
                    ((Activity) context).startActivity(profileIntent);
                }
            });


            TextView levelCreated = (TextView) createdLevelView.findViewById(R.id.createdLevel_levelCreatedLabel);
            TextView avgMoves = (TextView) createdLevelView.findViewById(R.id.createdLevel_avgMovesLabel);
            TextView avgCoins = (TextView) createdLevelView.findViewById(R.id.createdLevel_avgCoinsLabel);
            TextView plays = (TextView) createdLevelView.findViewById(R.id.createdLevel_playsLabel);
            TextView levelRanking = (TextView) createdLevelView.findViewById(R.id.createdLevel_rating);
            TextView userLevel = (TextView) createdLevelView.findViewById(R.id.createdLevel_userLevel);

            // CreatedAtTime is seconds. Multiplying by 1000L gives milliseconds as a long, which
            // is formatted in the device's medium date style.
            levelCreated.setText(DateFormat.getMediumDateFormat(context.getApplicationContext()).format(new Date(cl.CreatedAtTime * 1000L)));
            avgMoves.setText("" + cl.AvgMoves);
            avgCoins.setText("" + cl.AvgCoins);
            plays.setText("" + cl.LevelCompletes);
            levelRanking.setText("" + cl.AvgRate);
            userLevel.setText("" + cl.UserLevel);

            TagView tagView = (TagView) createdLevelView.findViewById(R.id.createdLevel_levelTags);
            // TagView receives the level's Tags as they are, on every bind.
            tagView.setTags(cl.Tags);
        } else {

            // Load the banner ad
            if (bannerLoaded == false) {
                // Each newly inflated banner view requests an ad once (the flag is cleared when
                // one is inflated). Re-binds of a cached view get none.
                bannerLoaded = true;
                AdView adView = (AdView) createdLevelView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }


        return createdLevelView;
    }
}
