/*
 * Renders a chat thread as list rows, picking the sent or received layout from each item's FromMe
 * flag. getView does not recycle convertView. It builds one RelativeLayout per position, keeps it
 * in the cells map and re-binds it on every call with the sender's name, the send date, the
 * message and a profile picture. Tapping the picture opens ProfileActivity for the sender, so the
 * context must be an Activity, and its application must be WordsInAPic.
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

import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.ProfileActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.models.ConversationItem;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ConversationAdapter extends ArrayAdapter<ConversationItem> {

    Context context;
    HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
    private final ImageFetcher mProfileImageFetcher;


    public ConversationAdapter(Context _context, int _resource, List<ConversationItem> items) {
        super(_context, _resource, items);
        context = _context;
        mProfileImageFetcher = (((WordsInAPic) context.getApplicationContext())).getImageFetcher(200);
    }

    /**
     * Empties the per-position cache. Until then, a position keeps the layout first inflated for
     * it, even if the item there now has the other FromMe value.
     */
    public void clearCells() {
        cells.clear();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }


    @Override
    public int getItemViewType(int position) {
        final ConversationItem ci = getItem(position);
        // Sent items report type 0 and received items type 1.
        return ci.FromMe ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ConversationItem ci = getItem(position);

        RelativeLayout conversationItemView = null;
        // The key is the bare position, such as "7", so each position maps to one cached row.
        if (cells.get("" + position) == null) {
            conversationItemView = new RelativeLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            if (ci.FromMe == true) {
                vi.inflate(R.layout.conversation_item_from_me, conversationItemView, true);
            } else {
                vi.inflate(R.layout.conversation_item_from_other, conversationItemView, true);
            }

            cells.put("" + position, conversationItemView);
        } else {
            conversationItemView = cells.get("" + position);
        }


        TextView messageSent = (TextView) conversationItemView.findViewById(R.id.conversationItem_messageSentDateTextView);
        TextView message = (TextView) conversationItemView.findViewById(R.id.conversationItem_messageTextView);
        TextView username = (TextView) conversationItemView.findViewById(R.id.conversationItem_fromUsername);

        SquareImage profileImageView = (SquareImage) conversationItemView.findViewById(R.id.conversationItem_profileImageView);
        // A non-empty ProfileImageUrl comes first, then a 100x100 Graph picture for a FacebookId
        // other than null, "0", "" or "(null)". With neither, no image is set, and the view keeps
        // whatever it last showed.
        if (ci.ProfileImageUrl != null && ci.ProfileImageUrl.equals("") == false) {
            mProfileImageFetcher.loadImage(ci.ProfileImageUrl, profileImageView);
        } else if (ci.FacebookId != null
                && !ci.FacebookId.equals("0")
                && !ci.FacebookId.equals("")
                && !ci.FacebookId.equals("(null)")) {
            mProfileImageFetcher.loadImage("https://graph.facebook.com/" + ci.FacebookId + "/picture?width=100&height=100&redirect=true", profileImageView);
        }

        // A new listener replaces the old one on every bind, so a reused row opens the profile of
        // the item it now shows.
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent((Activity) context, ProfileActivity.class);
                profileIntent.putExtra("user_id", ci.UserId);
                ((Activity) context).startActivity(profileIntent);
            }
        });


        username.setText(ci.Username);
        // MessageSentTime is read as seconds. Multiplying by 1000L gives milliseconds in long
        // arithmetic, so 86400 becomes 86,400,000, one day after the epoch.
        messageSent.setText(DateFormat.getMediumDateFormat(context.getApplicationContext()).format(new Date(ci.MessageSentTime * 1000L)));
        message.setText(ci.Message);

        return conversationItemView;
    }
}
