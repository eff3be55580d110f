/*
 * Binds a mixed list of chat, friend-request and level-puff message items into rows, choosing the
 * layout and the binding by item subclass. Rows are cached per position in a map rather than
 * recycled through convertView, and clearCells empties that map. Friend-request and level-puff
 * rows carry accept and decline buttons. Their taps go to the context through the two nested
 * listener interfaces, but only when the context implements them. Two fetchers from the
 * application object load level pictures and profile pictures separately.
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
import com.zallavio.wordsinapic.friends.controls.ImageViewLeftRounded;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.models.MessageListChatItem;
import com.zallavio.wordsinapic.friends.models.MessageListFriendRequestItem;
import com.zallavio.wordsinapic.friends.models.MessageListItem;
import com.zallavio.wordsinapic.friends.models.MessageListLevelPuffItem;

import java.util.HashMap;
import java.util.List;

public class MessagesListAdapter extends ArrayAdapter<MessageListItem>  {

    Context context;
    private ImageFetcher mLevelImageFetcher;
    private ImageFetcher mProfileImageFetcher;

    /**
     * Cached row views keyed by the position's string. The layout is fixed when the view is first
     * inflated, so if a position later holds an item of another type, it keeps the old layout
     * until clearCells runs.
     */
    HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();

    public MessagesListAdapter(Context context, int resource, List<MessageListItem> items) {
        super(context, resource, items);

        this.context = context;

        mLevelImageFetcher = ((WordsInAPic) context.getApplicationContext()).getImageFetcher(300);
        mProfileImageFetcher = ((WordsInAPic) context.getApplicationContext()).getImageFetcher(200);
    }

    public void clearCells() {

        cells.clear();
    }

    @Override
    public int getViewTypeCount() {

        // Three types, one for each item subclass handled in getView.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        MessageListItem mli = getItem(position);

        // The result starts at 0, so an item of any other MessageListItem subclass is reported
        // with the chat row's type.
        int result = 0;

        if (mli instanceof MessageListChatItem) {

            result = 0;
        } else if (mli instanceof MessageListFriendRequestItem) {

            result = 1;
        } else if (mli instanceof MessageListLevelPuffItem) {

            result = 2;
        }

        return result;
    }

    /**
     * Implemented by the hosting context to receive friend-request decisions; both calls get the
     * item's UserId.
     */
    public interface MessagesListFriendRequestListener {
        public void acceptFriend(long userId);
        public void declineFriend(long userId);
    }

    /**
     * Implemented by the hosting context for level puffs: accept gets both the puff ID and the
     * level ID, decline gets only the puff ID.
     */
    public interface MessagesListLevelPuffListener {
        public void acceptPuff(long levelPuffId, long levelId);
        public void declinePuff(long levelPuffId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MessageListItem mli = getItem(position);

        RelativeLayout messageListItemView;

        // The layout is chosen from the item type at first inflation. An item of none of the three
        // subclasses gets an empty RelativeLayout, and nothing below binds it.
        if (cells.get(position + "") == null) {

            messageListItemView = new RelativeLayout(getContext());

            String inflater = Context.LAYOUT_INFLATER_SERVICE;

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);

            if (mli instanceof MessageListChatItem) {

                vi.inflate(R.layout.message_list_chat_item, messageListItemView, true);
            } else if (mli instanceof MessageListFriendRequestItem) {

                vi.inflate(R.layout.message_list_friend_request_item, messageListItemView, true);
            } else if (mli instanceof MessageListLevelPuffItem) {

                vi.inflate(R.layout.message_list_level_puff_item, messageListItemView, true);
            }

            cells.put(position + "", messageListItemView);

        } else {

            messageListItemView = cells.get(position + "");
        }

        if (mli instanceof MessageListChatItem) {

            // Pictures come from ProfileImageUrl first, then from a Facebook ID other than null,
            // "0", "" or "(null)". With neither, nothing is loaded and the view keeps its earlier
            // picture.
            if (mli.ProfileImageUrl == null || mli.ProfileImageUrl.equals("")) {

                // facebook
                if (mli.FacebookId != null && !mli.FacebookId.equals("0") && !mli.FacebookId.equals("") && !mli.FacebookId.equals("(null)")) {

                    SquareImage profileImageView = (SquareImage) messageListItemView.findViewById(R.id.chatItem_profileImageView);

                    mProfileImageFetcher.loadImage("https://graph.facebook.com/" +
                                    mli.FacebookId + "/picture?width=200&height=200&redirect=true",
                            profileImageView);

                }
            } else {

                SquareImage profileImageView = (SquareImage) messageListItemView.findViewById(R.id.chatItem_profileImageView);

                mProfileImageFetcher.loadImage(mli.ProfileImageUrl, profileImageView);
            }

            TextView userLevelLabel = (TextView) messageListItemView.findViewById(R.id.chatItem_userLevel);

            // UserLevel is appended to an empty string so that setText treats it as text, not as a
            // resource ID.
            userLevelLabel.setText(mli.UserLevel + "");

            TextView usernameLabel = (TextView) messageListItemView.findViewById(R.id.chatItem_username);

            usernameLabel.setText(mli.Username);

            TextView userLocationLabel = (TextView) messageListItemView.findViewById(R.id.chatItem_chatUserLocationText);

            // Only a null location shows the unknown-location string; an empty one is displayed as
            // it is.
            if (((MessageListChatItem)mli).UserLocation == null) {

                userLocationLabel.setText(context.getResources().getString(R.string.FRIENDS_UNKNOWN_LOCATION));
            } else {

                userLocationLabel.setText(((MessageListChatItem)mli).UserLocation);
            }

            TextView unreadCountLabel = (TextView) messageListItemView.findViewById(R.id.chatItem_unreadCount);

            // The badge appears only for a positive count; for example, 3 shows "3", while 0 or a
            // negative count hides it.
            if (((MessageListChatItem)mli).UnreadCount > 0) {

                unreadCountLabel.setVisibility(View.VISIBLE);

                unreadCountLabel.setText(((MessageListChatItem)mli).UnreadCount + "");
            } else {

                unreadCountLabel.setVisibility(View.GONE);
            }

        } else if (mli instanceof MessageListFriendRequestItem) {

            // Same picture order as the chat branch, but into the friend-request layout's image
            // view.
            if (mli.ProfileImageUrl == null || mli.ProfileImageUrl.equals("")) {

                // facebook
                if (mli.FacebookId != null && !mli.FacebookId.equals("0") && !mli.FacebookId.equals("") && !mli.FacebookId.equals("(null)")) {

                    SquareImage profileImageView = (SquareImage) messageListItemView.findViewById(R.id.friendRequestItem_profileImageView);

                    mProfileImageFetcher.loadImage("https://graph.facebook.com/" +
                                    mli.FacebookId + "/picture?width=200&height=200&redirect=true",
                            profileImageView);

                }
            } else {

                SquareImage profileImageView = (SquareImage) messageListItemView.findViewById(R.id.friendRequestItem_profileImageView);

                mProfileImageFetcher.loadImage(mli.ProfileImageUrl, profileImageView);
            }

            TextView userLevelLabel = (TextView) messageListItemView.findViewById(R.id.friendRequestItem_userLevel);

            userLevelLabel.setText(mli.UserLevel + "");

            TextView usernameLabel = (TextView) messageListItemView.findViewById(R.id.friendRequestItem_username);

            usernameLabel.setText(mli.Username);

            TextView friendRequestSentLabel = (TextView) messageListItemView.findViewById(R.id.friendRequestItem_friendRequestSentText);

            friendRequestSentLabel.setText(context.getResources().getString(R.string.CHAT_LIST_FRIEND_REQUEST_DETAILS));

            ImageView acceptButton = (ImageView) messageListItemView.findViewById(R.id.friendRequestItem_acceptButton);

            // Listeners are set again on each bind and capture this item's mli, so a reused cell
            // reports the current item's UserId. If the context does not implement the listener,
            // the tap does nothing.
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (context instanceof MessagesListFriendRequestListener) {

                        ((MessagesListFriendRequestListener)context).acceptFriend(mli.UserId);
                    }
                }
            });

            ImageView declineButton = (ImageView) messageListItemView.findViewById(R.id.friendRequestItem_declineButton);

            // Decline follows the same rule as accept: it reaches the context only if the context
            // implements the friend-request listener.
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (context instanceof MessagesListFriendRequestListener) {

                        ((MessagesListFriendRequestListener)context).declineFriend(mli.UserId);
                    }
                }
            });

        } else if (mli instanceof MessageListLevelPuffItem) {

            ImageViewLeftRounded levelImageView = (ImageViewLeftRounded) messageListItemView.findViewById(R.id.levelPuffItem_levelImageView);

            // Puff rows show the level's picture through the level fetcher rather than a profile
            // picture.
            mLevelImageFetcher.loadImage(((MessageListLevelPuffItem)mli).ImageUrl, levelImageView);

            TextView usernameLabel = (TextView) messageListItemView.findViewById(R.id.levelPuffItem_username);

            usernameLabel.setText(mli.Username);

            TextView levelPuffReceivedLabel = (TextView) messageListItemView.findViewById(R.id.levelPuffItem_levelPuffReceivedText);

            levelPuffReceivedLabel.setText(context.getResources().getString(R.string.CHAT_LIST_PUFF_DETAILS));

            ImageView acceptButton = (ImageView) messageListItemView.findViewById(R.id.levelPuffItem_acceptButton);

            // Accept passes both LevelPuffId and LevelId from the captured item, while decline
            // below passes only LevelPuffId.
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (context instanceof MessagesListLevelPuffListener) {

                        ((MessagesListLevelPuffListener)context).acceptPuff(((MessageListLevelPuffItem)mli).LevelPuffId, ((MessageListLevelPuffItem)mli).LevelId);
                    }
                }
            });

            ImageView declineButton = (ImageView) messageListItemView.findViewById(R.id.levelPuffItem_declineButton);

            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (context instanceof MessagesListLevelPuffListener) {

                        ((MessagesListLevelPuffListener)context).declinePuff(((MessageListLevelPuffItem)mli).LevelPuffId);
                    }
                }
            });
        }

        // The cached view is returned, not convertView, so the list receives the same instance for
        // a position until the cache is cleared.
        return messageListItemView;
    }
}
