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
import com.zallavio.wordsinapic.friends.controls.CompletedLevelStatisticsBar;
import com.zallavio.wordsinapic.friends.controls.ImageViewLeftRounded;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.models.CompletedLevel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for completed levels that ignores convertView and keeps its own cache of inflated rows:
 * one per position, banner items included.
 */
public class CompletedLevelsAdapter extends ArrayAdapter<CompletedLevel> {

    int resource;
    Context context;
    HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
    private ImageFetcher mLevelImageFetcher;
    private ImageFetcher mProfileImageFetcher;
    private boolean bannerLoaded;

    /**
     * The context must be an Activity whose application object is WordsInAPic. Both casts are
     * unchecked, here and in the profile click handler.
     */
    public CompletedLevelsAdapter(Context _context, int _resource, List<CompletedLevel> items) {
        super(_context, _resource, items);
        resource = _resource;
        context = _context;

        mLevelImageFetcher = (((WordsInAPic) context.getApplicationContext())).getImageFetcher(300);
        mProfileImageFetcher = (((WordsInAPic) context.getApplicationContext())).getImageFetcher(200);
    }

    // Banner cells and level cells use different view types.
    public int getItemViewType(int position) {
        CompletedLevel cl = getItem(position);
        return cl.IsBanner ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CompletedLevel cl = getItem(position);

        // Keys include the position, so position 5 gives "5_LEVEL" or "5_BANNER", and two banner
        // items on screen at once never share one view.
        String cellKey;
        if (cl.IsBanner == true) {
            cellKey = position + "_BANNER";
        } else {
            cellKey = position + "_LEVEL";
        }

        // Keep memory clean by clearing out the cached cells once there are more than 40
        if (cells.size() > 40) {
            // The size check runs before the lookup, so the map can hold 41 entries. The call
            // after that empties it, even for a position already cached, and that row is inflated
            // again.
            cells.clear();
        }

        RelativeLayout createdLevelView = null;
        if (cells.get(cellKey) == null) {
            // Each row is a new RelativeLayout with the layout inflated into it (attachToRoot
            // true), so the container is what gets cached and returned.
            createdLevelView = new RelativeLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            if (cl.IsBanner == true) {
                vi.inflate(R.layout.banner_ad_view, createdLevelView, true);
                bannerLoaded = false;
            } else {
                vi.inflate(R.layout.completed_level_view, createdLevelView, true);
            }
            cells.put(cellKey, createdLevelView);
        } else {
            createdLevelView = cells.get(cellKey);
        }

        if (cl.IsBanner == false) {
            ImageViewLeftRounded levelImageView = (ImageViewLeftRounded) createdLevelView.findViewById(R.id.createdLevel_image);
            mLevelImageFetcher.loadImage(cl.ImageUrl, levelImageView);

            SquareImage profileImageView = (SquareImage) createdLevelView.findViewById(R.id.createdLevel_profileImageView);
            // A non-empty ProfileImageUrl wins. Otherwise the Graph picture is used unless the id
            // is null, "0", "" or the literal "(null)". With neither, the app logo is shown.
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

            // The listener is replaced on every bind, so a click opens the profile of the item
            // currently at this position.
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

            CompletedLevelStatisticsBar coinsStatsBar = (CompletedLevelStatisticsBar) createdLevelView.findViewById(R.id.completedLevel_coinStatsBar);
            coinsStatsBar.setStatValues(cl.AvgCoins, cl.CompleteCoins);

            CompletedLevelStatisticsBar movesStatsBar = (CompletedLevelStatisticsBar) createdLevelView.findViewById(R.id.completedLevel_movesStatsBar);
            movesStatsBar.setStatValues(cl.AvgMoves, cl.CompleteMoves);

            // CreatedAtTime is treated as Unix seconds. 1000L keeps the product in long
            // arithmetic: 1,400,000,000 s becomes 1,400,000,000,000 ms, which would overflow an
            // int.
            levelCreated.setText(DateFormat.getMediumDateFormat(context.getApplicationContext()).format(new Date(cl.CreatedAtTime * 1000L)));
            // Values are turned into Strings because setText(int) would treat a number as a string
            // resource id.
            avgMoves.setText("" + cl.AvgMoves);
            avgCoins.setText("" + cl.AvgCoins);
            plays.setText("" + cl.LevelCompletes);
            levelRanking.setText("" + cl.AvgRate);
            userLevel.setText("" + cl.UserLevel);
        } else {

            // Load the banner ad
            if (bannerLoaded == false) {
                // The flag is set before loading and cleared when a banner view is inflated, so each
                // banner view requests an ad once, including one re-inflated after the cache is
                // cleared. Later binds of a cached view request nothing.
                bannerLoaded = true;
                AdView adView = (AdView) createdLevelView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }


        return createdLevelView;
    }
}
