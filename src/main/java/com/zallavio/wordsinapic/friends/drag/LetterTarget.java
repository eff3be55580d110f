/*
 * A fixed-size slot in the word being spelled, taking one letter button by drag and drop or from
 * setButton, and showing that button's text while the button itself is hidden. Dropping a letter
 * hides the dragged button, shows the slot's previous button again, and asks the listener to check
 * the word. Touching a filled, unlocked slot clears it and starts a new drag of the same button,
 * so letters can move between slots. The isLocked flag, set by reveal or lockLetter, freezes the
 * slot: drags no longer change it and a flash no longer alters it.
 */
package com.zallavio.wordsinapic.friends.drag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;

/**
 * The current button and the expected letter are public fields, so other code can read them
 * directly as well as through isSet and isCorrect.
 */
public class LetterTarget extends LinearLayout implements DropTarget {
	public Button currentLetter;
	public char letter;
	private LetterTargetListener listener;
	private Context context;
	private TextView letterTextView;
	private DragController mDragController;
	private DragLayer mDragLayer;
	private boolean isLocked;
	public LetterTarget(Context c, DragController _mDragController, DragLayer _mDragLayer) {
		super(c);
		context = c;
		mDragController = _mDragController;
		mDragLayer = _mDragLayer;
		setBackgroundDrawable(c.getResources().getDrawable(R.drawable.target_letter_bg));
		float scale = this.getResources().getDisplayMetrics().density;	
		// The width is one tenth of the screen width less 30 pixels, rounded, and the height is
		// 1.17 times that. For example, 1080 pixels gives (1050 / 10 + 0.5) = 105 wide and (int)
		// 122.85 = 122 high.
		int size = (int) (((this.getResources().getDisplayMetrics().widthPixels)-30)/10f + 0.5f);
		this.setLayoutParams(new LinearLayout.LayoutParams(size,(int)(size*1.17)));
		Typeface typefaceHeader = Typeface.createFromAsset(c.getAssets(),"fonts/LilitaOne-Regular.ttf");
		letterTextView = new TextView(c);
		letterTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		letterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		letterTextView.setTypeface(typefaceHeader);
		letterTextView.setGravity(Gravity.CENTER);
		letterTextView.setTextColor(Color.BLACK);
		letterTextView.setShadowLayer(1,1,1, Color.WHITE);
		letterTextView.setOnTouchListener(new OnTouchListener()  {
			@Override
	        public boolean onTouch(View v, MotionEvent ev) {
				boolean handledHere = false;
				final int action = ev.getAction();
				if(action == MotionEvent.ACTION_DOWN){
					// Returning false leaves the touch unconsumed when there is nothing to pick
					// up.
					if(isLocked || currentLetter == null)
						return handledHere;
					letterTextView.setText("");
					currentLetter.setVisibility(VISIBLE);
					setDefaultBg();
					// The button is both the dragged view and the drag info, so the target's
					// onDrop receives it as dragInfo. The button is made visible first, so if the
					// drop lands outside any slot it stays back in the pool.
					mDragController.startDrag (currentLetter, mDragLayer, currentLetter, DragController.DRAG_ACTION_MOVE);
					handledHere = true;
					// Cleared after startDrag, so this slot no longer counts the button as its own
					// while it is being dragged.
					currentLetter = null;
					
				} 
				return handledHere;
			}
		});
		addView(letterTextView);
	}
	
	private void setDefaultBg() {
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));
	}
	public void setEventListener(LetterTargetListener l) {
		listener = l;
	}
	public boolean isSet() {
		return currentLetter != null;
	}
	/**
	 * Shows the expected letter in blue for 1300 ms, then restores the normal look. The delay runs
	 * on a background thread, and the restore goes back to the UI thread through the context,
	 * which must therefore be an Activity.
	 */
	public void flash() {
		if(!isLocked){
			letterTextView.setText(letter+"");
			letterTextView.setTextColor(0xFF5285FB);	
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
	
			new Thread(new Runnable(){
				public void run() {
					try {
						Thread.sleep(1300);
						((Activity)context).runOnUiThread(new Runnable() {
							public void run() {	
								// A slot locked meanwhile (revealed, or its word solved) keeps its look.
								if(isLocked)
									return;
								letterTextView.setTextColor(Color.BLACK);	
								// The background and text follow what the slot holds when the flash
								// ends, not when it started.
								if(currentLetter == null)
									setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));
								else
									setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
								letterTextView.setText(currentLetter == null ? "" : currentLetter.getText());
							}
						});	
					} catch (InterruptedException e1) {	
					}
				}
			}).start();
		}
	}
	public boolean isCorrect() {
		// The check is an exact, case-sensitive match of the button's whole text against the
		// single expected character.
		return currentLetter != null && currentLetter.getText().equals(letter+"");
	}
	/**
	 * Passing null empties the slot. Any button held before is made visible again, so exactly one
	 * of slot or button shows the letter.
	 */
	public void setButton(Button b) {
		try {
			if(currentLetter != null)
				currentLetter.setVisibility(VISIBLE);
			currentLetter = b;
			if(currentLetter == null){
				letterTextView.setText("");
				setDefaultBg();
			} else {
				currentLetter.setVisibility(GONE);
				letterTextView.setText(currentLetter.getText());
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
			}
		} catch(Exception ex){}
	}
	public void setLetter(char l) {
		letter = l;
	}
	public void reveal() {
		letterTextView.setText(letter+"");
		lockLetter();
	}
	public void lockLetter(){
		isLocked = true;
		letterTextView.setTextColor(0xFF5285FB);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
	}
	public boolean isLocked() {
		return isLocked;
	}
	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// A locked slot takes nothing: showing the dragged button again sends it back to the pool.
		if(isLocked){
			((Button)dragInfo).setVisibility(VISIBLE);
			return;
		}
		if(currentLetter != null)
			currentLetter.setVisibility(VISIBLE);
		currentLetter = (Button) dragInfo;
		currentLetter.setVisibility(GONE);
		letterTextView.setText(currentLetter.getText());
		if(((WordsInAPic)context.getApplicationContext()).getGameSounds(context) == true)
			((WordsInAPic)context.getApplicationContext()).playDrop();
		// Called after currentLetter is updated, so isCorrect in the listener already sees the new
		// letter.
		if(listener!= null)
			listener.checkCorrect();
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
	}

	@Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		if(isLocked) 
			return;
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_hover));
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		if(isLocked) 
			return;
		if(currentLetter == null)
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));
		else
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
	}

	/**
	 * Every drop is accepted, even on locked slots; onDrop does the rejecting by handing the
	 * button back.
	 */
	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		return true;
	}

	@Override
	public Rect estimateDropLocation(DragSource source, int x, int y,
			int xOffset, int yOffset, DragView dragView, Object dragInfo,
			Rect recycle) {
		return null;
	}
	
	/**
	 * Implemented by whoever owns the slots; notified after each drop on an unlocked slot.
	 */
	public interface LetterTargetListener {
		public void checkCorrect();
	}
	
	
}
