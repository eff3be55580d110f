/*
 * Shows a full-screen overlay that asks the player which of three words should have a letter
 * revealed. showDialog builds a title, an explanation and a scrolling column holding three word
 * buttons and a close button, then fades the overlay in. A word button reports its number through
 * revealLetterInWord and the close button reports revealLetterCanceled. Either path then runs
 * removeOverlay, which detaches the buttons' click handlers and fades the overlay out before
 * removing it from root. overlay and scrollViewContainer are assigned in showDialog, so it must
 * run before any button path.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;

import java.util.ArrayList;

public class RevealLetterControl {

    /**
     * revealLetterInWord receives 1, 2 or 3, matching the word button that was tapped.
     */
    public interface RevealLetterControlEventListener {
        public void revealLetterCanceled();
        public void revealLetterInWord(int number);
    }

    private Context context;
    private RelativeLayout root;
    private RelativeLayout overlay;
    private RevealLetterControlEventListener eventListener;
    /**
     * Kept as a field so removeOverlay can reach every button it holds and clear their click
     * handlers.
     */
    private LinearLayout scrollViewContainer;

    ArrayList<String> skuList = new ArrayList<String>();

    public RevealLetterControl(Context c, RelativeLayout root){
        context = c;
        this.root = root;
    }

    public void setEventListener(RevealLetterControlEventListener eventListener){
        this.eventListener = eventListener;
    }

    public void showDialog() {
        Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");

        WordsInAPic applicationContext = (WordsInAPic) context.getApplicationContext();

        overlay = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);
        overlay.setClickable(true);
        overlay.setBackgroundColor(0xDD000000);

        // scaledDensity turns the padding values into pixels that follow screen density and the
        // user's font scale: at 2.0, the 10 becomes 20 px on the sides and the 50 becomes 100 px
        // at top and bottom.
        float multiplier = context.getResources().getDisplayMetrics().scaledDensity;

        overlay.setPadding((int)(10*multiplier),(int)(50*multiplier),(int)(10*multiplier),(int)(50*multiplier));

        RelativeLayout purchaseView = new RelativeLayout(context);
        purchaseView.setPadding((int)(10*multiplier),(int)(10*multiplier),(int)(10*multiplier),(int)(10*multiplier));
        // Filling the padded overlay gives the scroll view below the text a fixed remaining height
        // to scroll within.
        RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        purchaseView.setLayoutParams(purchaseViewLP);

        TextView textViewTitle = new TextView(context);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        textViewTitle.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TITLE));
        textViewTitle.setTextColor(0xFFFFFFFF);
        textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        textViewTitle.setTypeface(typefaceHeader);
        // The ids 1001 to 1003 chain the RelativeLayout BELOW rules: the text sits under the title
        // and the scroll view under the text.
        textViewTitle.setId(1001);
        textViewTitle.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
        purchaseView.addView(textViewTitle);
        // The params are read after addView, which assigns the child default
        // RelativeLayout.LayoutParams; before that they would be null.
        RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams)textViewTitle.getLayoutParams();
        textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewTitle.setLayoutParams(textViewTitleLP);

        TextView textViewText = new TextView(context);
        textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textViewText.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TEXT));
        textViewText.setTextColor(0xFFFFFFFF);
        textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
        textViewText.setId(1002);
        textViewText.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        purchaseView.addView(textViewText);
        RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams)textViewText.getLayoutParams();
        textViewTextLP.addRule(RelativeLayout.BELOW, 1001);
        textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewText.setLayoutParams(textViewTextLP);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(5,10,5,5);
        scrollView.setId(1003);
        // The scroll view takes all space below the text, so the four buttons scroll when they do
        // not fit on a short screen.
        RelativeLayout.LayoutParams scrollViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollViewLP.addRule(RelativeLayout.BELOW, 1002);
        scrollView.setLayoutParams(scrollViewLP);
        purchaseView.addView(scrollView);

        // ScrollView holds a single direct child, so the buttons are stacked in this vertical
        // LinearLayout instead.
        scrollViewContainer = new LinearLayout(context);
        scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams scrollViewContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        scrollViewContainer.setLayoutParams(scrollViewContainerLP);
        scrollView.addView(scrollViewContainer);

        Button word1Button = new Button(context);
        word1Button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
        word1Button.setTypeface(typefaceHeader);
        word1Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        word1Button.setTextColor(0xFFFFFFFF);
        word1Button.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        word1Button.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD1));
        word1Button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectWord(1);
            }
        });
        scrollViewContainer.addView(word1Button);
        // Added to a LinearLayout, the button gets LinearLayout.LayoutParams, which the cast
        // relies on. Its 20 px top margin separates it from the text; the later buttons take only
        // a 10 px bottom margin.
        LinearLayout.LayoutParams word1ButtonLP = (LinearLayout.LayoutParams)word1Button.getLayoutParams();
        word1ButtonLP.topMargin = 20;
        word1ButtonLP.bottomMargin = 10;
        word1Button.setLayoutParams(word1ButtonLP);

        Button word2Button = new Button(context);
        word2Button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
        word2Button.setTypeface(typefaceHeader);
        word2Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        word2Button.setTextColor(0xFFFFFFFF);
        word2Button.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        word2Button.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD2));
        word2Button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectWord(2);
            }
        });
        scrollViewContainer.addView(word2Button);
        LinearLayout.LayoutParams word2ButtonLP = (LinearLayout.LayoutParams)word2Button.getLayoutParams();
        word2ButtonLP.bottomMargin = 10;
        word2Button.setLayoutParams(word2ButtonLP);

        Button word3Button = new Button(context);
        word3Button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
        word3Button.setTypeface(typefaceHeader);
        word3Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        word3Button.setTextColor(0xFFFFFFFF);
        word3Button.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        word3Button.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD3));
        word3Button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectWord(3);
            }
        });
        scrollViewContainer.addView(word3Button);
        LinearLayout.LayoutParams word3ButtonLP = (LinearLayout.LayoutParams)word3Button.getLayoutParams();
        word3ButtonLP.bottomMargin = 10;
        word3Button.setLayoutParams(word3ButtonLP);

        // The close button sits in the same column as the word buttons, so removeOverlay clears
        // its handler too.
        Button closeButton = new Button(context);
        closeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
        closeButton.setTypeface(typefaceHeader);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        closeButton.setTextColor(0xFFFFFFFF);
        closeButton.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        closeButton.setText(context.getResources().getString(R.string.STORE_CLOSE));
        closeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                closeButtonClicked();
            }
        });
        scrollViewContainer.addView(closeButton);
        LinearLayout.LayoutParams closeButtonLP = (LinearLayout.LayoutParams)closeButton.getLayoutParams();
        closeButtonLP.bottomMargin = 10;
        closeButton.setLayoutParams(closeButtonLP);

        overlay.addView(purchaseView);
        root.addView(overlay);

        // Fades the overlay in over 500 ms, mirroring the fade-out in removeOverlay.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        overlay.startAnimation(anim);

    }

    /**
     * Notifies the listener before the fade starts, so the caller hears of the choice while the
     * overlay is still on screen.
     */
    private void selectWord(int word){
        if(eventListener!=null){
            eventListener.revealLetterInWord(word);
        }

        removeOverlay();
    }

    private void removeOverlay(){

        // The buttons do nothing more while the overlay fades out.
        for (int i = 0; i < scrollViewContainer.getChildCount(); i++) {
            // Without this, a second tap during the 500 ms fade would call the listener again and
            // start another fade on the same overlay.
            scrollViewContainer.getChildAt(i).setOnClickListener(null);
        }

        // The overlay stays attached, and keeps consuming touches, until this fade-out ends.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaching the overlay here is what frees the views beneath it for touches again.
                root.removeView(overlay);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        overlay.startAnimation(anim);

    }

    /**
     * Reports revealLetterCanceled, then fades out through the same path as a word choice.
     */
    private void closeButtonClicked(){

        if(eventListener!=null){
            eventListener.revealLetterCanceled();
        }

        removeOverlay();
    }
}
