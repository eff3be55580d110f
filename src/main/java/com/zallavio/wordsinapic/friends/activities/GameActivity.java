/*
 * Runs a single word puzzle, from fetching the level to reporting its completion. onCreate takes
 * the level id from the intent or the application's active levels, and loadLevel posts it to the
 * server. A good reply makes buildBoard lay out the slots and letter pool, then the image loads in
 * the background. The end of each drag saves the board. Each drop runs checkWord for that word and
 * isSolved for the whole board, and these lead to completeLevel. The reveal dialog follows the
 * same path after spending coins. targets, revealedWith, pool and poolLetters are shared, and
 * saved boards store indexes into pool, so pool's order must match poolLetters.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.CompleteControl;
import com.zallavio.wordsinapic.friends.controls.RevealLetterControl;
import com.zallavio.wordsinapic.friends.controls.SlideController;
import com.zallavio.wordsinapic.friends.controls.SponsoredImageCompleteControl;
import com.zallavio.wordsinapic.friends.controls.StoreControl;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.drag.DragController;
import com.zallavio.wordsinapic.friends.drag.DragLayer;
import com.zallavio.wordsinapic.friends.drag.LetterTarget;
import com.zallavio.wordsinapic.friends.models.GameLevel;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The play screen and, started without "level_id", the home screen, which continues the newest
 * active level. The three words of a level are rows of LetterTargets; their letters, with some
 * fillers, are a shuffled pool of buttons that are dragged into the slots. Letters are compared
 * upper-cased.
 */
public class GameActivity extends SherlockActivity implements StoreControl.StoreControlEventListener
{
	/**
	 * Coins taken per revealed letter. It is also the smallest balance showReveal accepts before
	 * opening the dialog, and the amount added to the level's coin tally that completeLevel
	 * reports.
	 */
	private static final int REVEAL_COST = 10;
	/**
	 * Fillers are drawn uniformly from these upper-case letters, so they compare like the
	 * upper-cased words.
	 */
	private static final String FILLER_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * -1 means no level. It is the key for every per-level value kept by the application object
	 * (state, moves, coins, time).
	 */
	private long levelId = -1;
	/**
	 * Set only after a successful load. completeLevel reads the optional sponsor fields from it.
	 */
	private JSONObject levelJson;
	private GameLevel level;
	private StoreControl store;
	private DragController dragController;
	private DragLayer dragLayer;
	private Typeface typeface;
	/** Letter slots per word. */
	private LetterTarget[][] targets;
	/** The pool button a revealed slot used up, per slot; null for others. */
	private Button[][] revealedWith;
	/**
	 * Holds one button per character of poolLetters, in the same order. saveBoard stores positions
	 * in this list, so the order must stay fixed once built.
	 */
	private ArrayList<Button> pool = new ArrayList<Button>();
	/**
	 * Saved unchanged, so a restored board rebuilds its buttons in the same order and the stored
	 * indexes point at the same letters.
	 */
	private String poolLetters;
	/**
	 * Set by completeLevel. Afterwards saveBoard writes nothing and showReveal ignores taps, so
	 * the reset level state is not written over.
	 */
	private boolean completed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);

		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		View view = getLayoutInflater().inflate(R.layout.action_bar_layout_back, null);
		getSupportActionBar().setCustomView(view, layout);

		// The back button closes the screen with a slide-out animation.
		Button actionBarButton = (Button) view.findViewById(R.id.actionBar_iconButton);
		actionBarButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GameActivity.this.finish();
				overridePendingTransition(R.anim.anim_left_to_right_in, R.anim.anim_left_to_right_out);
			}
		});

		// Tapping the coin counter opens the store dialog.
		LinearLayout coinLayout = (LinearLayout) view.findViewById(R.id.actionBar_coinsButton);
		coinLayout.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GameActivity.this.showStore();
			}
		});

		findViewById(R.id.game_revealButton).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GameActivity.this.showReveal();
			}
		});

		// Font used for the pool buttons built in buildBoard.
		typeface = Typeface.createFromAsset(getAssets(), "fonts/LilitaOne-Regular.ttf");
		dragLayer = (DragLayer) findViewById(R.id.game_dragLayer);
		dragController = new DragController(this);
		dragLayer.setDragController(dragController);
		// Every drag changes the board (a letter placed, moved or taken back), so it is saved then.
		dragController.setDragListener(new DragController.DragListener()
		{
			public void onDragEnd()
			{
				GameActivity.this.saveBoard();
			}
		});

		// The default is computed even when the extra is present, but it is used only without it.
		// The home screen therefore gets the newest active level, or -1 when there is none.
		levelId = getIntent().getLongExtra("level_id", newestActiveLevel());
		if (levelId == -1)
		{
			showNoLevel();
		}
		else
		{
			loadLevel();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics session and screen view for this screen.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Game");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes the coin counter each time the screen comes back to the front.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
		this.updateCoins();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The home screen follows the newest active level, which the screens it opened may have
		// finished or changed: it then starts afresh.
		if (!getIntent().hasExtra("level_id") && levelId != newestActiveLevel())
		{
			// Opens a new home screen and closes this one, so onCreate picks the level again.
			startActivity(new Intent(this, GameActivity.class));
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only the home screen has the menu.
		if (getIntent().hasExtra("level_id"))
		{
			return false;
		}
		getSupportMenuInflater().inflate(R.menu.menu_game, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each item opens another screen and reports it as handled. Other ids go to the
		// superclass.
		switch (item.getItemId())
		{
			case R.id.game_menu_profile:
				startActivity(new Intent(this, ProfileActivity.class));
				return true;
			case R.id.game_menu_levels:
				startActivity(new Intent(this, SelectLevelActivity.class));
				return true;
			case R.id.game_menu_toplists:
				startActivity(new Intent(this, ToplistActivity.class));
				return true;
			case R.id.game_menu_createCamera:
			case R.id.game_menu_createGallery:
				// Both create items open the same screen. "use_camera" is true only for the camera
				// item.
				startActivity(new Intent(this, AddLevelActivity.class).putExtra("use_camera", item.getItemId() == R.id.game_menu_createCamera));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes the last element of the application's active levels as the newest. For example, [12,
	 * 40, 7] gives 7, and null or an empty array gives -1.
	 */
	private long newestActiveLevel()
	{
		long[] activeLevels = ((WordsInAPic) getApplicationContext()).getActiveLevels();
		return (activeLevels == null || activeLevels.length == 0) ? -1 : activeLevels[activeLevels.length - 1];
	}

	private void showNoLevel()
	{
		// Hides the board and shows the no-level text in its place.
		dragLayer.setVisibility(View.GONE);
		findViewById(R.id.game_noLevelText).setVisibility(View.VISIBLE);
	}

	private void loadLevel()
	{
		PostURL postUrl = new PostURL();
		// Posts the installation id as "i" and the level id as "l". The reply is handled on
		// completion below.
		postUrl.Url = "https://" + ZallavioDB.getHostName() + "/get-play-level.php";
		postUrl.Params = new ArrayList<NameValuePair>();
		postUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postUrl.Params.add(new BasicNameValuePair("l", "" + levelId));
		HttpPostTask loadData = new HttpPostTask(new AsyncTaskCompleteListener<String>()
		{
			@Override
			public void onTaskComplete(String result, String url)
			{
				try
				{
					// A bad reply, a missing word or any other exception below reaches the empty
					// catch and then the failure path. A reply with "error" goes to the same path.
					JSONObject json = new JSONObject(result);
					if (!json.has("error"))
					{
						levelJson = json;
						level = new GameLevel();
						level.ImageUrl = json.getString("image_url");
						level.Word1 = json.getString("word1");
						level.Word2 = json.getString("word2");
						level.Word3 = json.getString("word3");
						// Needs level's words, so it runs after they are set. The image is
						// requested afterwards and shown only if loading produced a bitmap.
						buildBoard();
						level.loadImage(getCacheDir(), new GameLevel.LoadGameLevelImageListener()
						{
							@Override
							public void imageLoaded()
							{
								if (level.Image != null)
								{
									((ImageView) findViewById(R.id.game_imageView)).setImageBitmap(level.Image);
								}
							}
						});
						// Success returns here, so the failure path below runs only for an error
						// reply or an exception.
						return;
					}
				}
				catch (Exception e)
				{
				}
				// A level that can't be had: the play screen closes, the home screen shows its prompt.
				if (getIntent().hasExtra("level_id"))
				{
					finish();
				}
				else
				{
					showNoLevel();
				}
			}
		});
		// Runs the request in the background. onTaskComplete then does all the remaining setup.
		loadData.execute(postUrl);
	}

	/**
	 * Lays out the word rows and the pool, then puts back the saved board, if any.
	 */
	private void buildBoard()
	{
		final WordsInAPic wordsInAPic = (WordsInAPic) getApplicationContext();
		// Upper-cased here so slots compare with pool letters, which are built from these same
		// strings.
		String[] words = { level.Word1.toUpperCase(), level.Word2.toUpperCase(), level.Word3.toUpperCase() };
		// Ten buttons share the screen width minus 30 px, rounded to the nearest pixel. For
		// example, 720 px gives (690 / 10) + 0.5 = 69.5, so 69.
		int size = (int) ((getResources().getDisplayMetrics().widthPixels - 30) / 10f + 0.5f);

		JSONObject state = null;
		try
		{
			// A missing or unparsable state, or one without "pool", throws. The catch then builds
			// a new pool.
			state = new JSONObject(wordsInAPic.getLevelState(levelId));
			poolLetters = state.getString("pool");
		}
		catch (Exception e)
		{
			// No saved board: the words' letters and fillers up to the next full row of ten, shuffled.
			state = null;
			ArrayList<Character> letters = new ArrayList<Character>();
			for (String word : words)
			{
				for (char c : word.toCharArray())
				{
					letters.add(c);
				}
			}
			Random random = new Random();
			// The bound is the next multiple of ten strictly above the letter count, so at least
			// one filler is added. 14 letters become 20 (6 fillers), and 20 letters become 30 (10
			// fillers).
			for (int i = letters.size() / 10 * 10 + 10; letters.size() < i; )
			{
				letters.add(FILLER_LETTERS.charAt(random.nextInt(FILLER_LETTERS.length())));
			}
			// Shuffled once per level. Later launches reuse the saved order.
			Collections.shuffle(letters);
			StringBuilder sb = new StringBuilder();
			for (char c : letters)
			{
				sb.append(c);
			}
			poolLetters = sb.toString();
		}

		LinearLayout wordsContainer = (LinearLayout) findViewById(R.id.game_wordsContainer);
		// A level always has exactly three words, each getting one slot array and one reveal array
		// of its own length.
		targets = new LetterTarget[3][];
		revealedWith = new Button[3][];
		for (int w = 0; w < 3; w++)
		{
			// Final copy of w for the listener, which must know which word to check.
			final int word = w;
			LinearLayout row = newRow(wordsContainer);
			targets[w] = new LetterTarget[words[w].length()];
			revealedWith[w] = new Button[words[w].length()];
			for (int i = 0; i < words[w].length(); i++)
			{
				LetterTarget target = new LetterTarget(this, dragController, dragLayer);
				target.setLetter(words[w].charAt(i));
				target.setEventListener(new LetterTarget.LetterTargetListener()
				{
					@Override
					public void checkCorrect()
					{
						// Runs on each drop into a slot. It counts a move, checks only this slot's
						// word, then the whole board.
						wordsInAPic.incLevelMoves(levelId);
						GameActivity.this.checkWord(word, true);
						if (GameActivity.this.isSolved())
						{
							GameActivity.this.completeLevel();
						}
					}
				});
				// Registers the slot so drags can drop into it.
				dragController.addDropTarget(target);
				row.addView(target);
				targets[w][i] = target;
			}
		}

		LinearLayout poolContainer = (LinearLayout) findViewById(R.id.game_poolContainer);
		LinearLayout row = null;
		for (int i = 0; i < poolLetters.length(); i++)
		{
			// Starts a new row every ten buttons, matching the width computed for size.
			if (i % 10 == 0)
			{
				row = newRow(poolContainer);
			}
			Button b = new Button(this);
			b.setText("" + poolLetters.charAt(i));
			// Buttons are 1.17 times taller than they are wide.
			b.setLayoutParams(new LinearLayout.LayoutParams(size, (int) (size * 1.17)));
			b.setPadding(0, 0, 0, 0);
			b.setBackgroundDrawable(getResources().getDrawable(R.drawable.target_letter_bg_contains));
			b.setTypeface(typeface);
			b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
			b.setTextColor(Color.BLACK);
			// Only ACTION_DOWN starts a drag, passing the button itself as the dragged view and
			// its data. Other events are not consumed.
			b.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent ev)
				{
					if (ev.getAction() != MotionEvent.ACTION_DOWN)
					{
						return false;
					}
					dragController.startDrag(v, dragLayer, v, DragController.DRAG_ACTION_MOVE);
					return true;
				}
			});
			row.addView(b);
			pool.add(b);
		}

		// A restored board gets its placements back. A fresh one is saved at once, so the shuffled
		// pool survives until the next launch.
		if (state != null)
		{
			restoreBoard(state);
		}
		else
		{
			saveBoard();
		}
	}

	/**
	 * Adds a centred row with 2 px of vertical padding to the container and returns it.
	 */
	private LinearLayout newRow(LinearLayout container)
	{
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_HORIZONTAL);
		row.setPadding(0, 2, 0, 2);
		container.addView(row);
		return row;
	}

	/**
	 * The saved board: the pool's letters, and per slot (all words in a row) the index of the pool
	 * button it holds ("slots") or that its reveal used up ("revealed"), -1 for none.
	 */
	private void saveBoard()
	{
		// Does nothing before the board exists, since a drag may end before the level loads, and
		// nothing after completion.
		if (completed || targets == null)
		{
			return;
		}
		try
		{
			JSONArray slots = new JSONArray();
			JSONArray revealed = new JSONArray();
			for (int w = 0; w < 3; w++)
			{
				for (int i = 0; i < targets[w].length; i++)
				{
					// indexOf gives -1 for an empty slot or an unused reveal. Entries run flat,
					// word after word. For words of 4, 5 and 3 letters there are 12 entries, and
					// entry 5 is the second slot of the second word.
					slots.put(pool.indexOf(targets[w][i].currentLetter));
					revealed.put(pool.indexOf(revealedWith[w][i]));
				}
			}
			JSONObject state = new JSONObject();
			state.put("pool", poolLetters);
			state.put("slots", slots);
			state.put("revealed", revealed);
			((WordsInAPic) getApplicationContext()).saveLevelState(levelId, state.toString());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the flat arrays in the same word-then-slot order saveBoard wrote them. An exception
	 * stops the restore at that slot and leaves the later slots empty, but the word check below
	 * still runs.
	 */
	private void restoreBoard(JSONObject state)
	{
		try
		{
			JSONArray slots = state.getJSONArray("slots");
			JSONArray revealed = state.getJSONArray("revealed");
			int k = 0;
			for (int w = 0; w < 3; w++)
			{
				for (int i = 0; i < targets[w].length; i++, k++)
				{
					// A reveal wins over a placed button for the same slot.
					if (revealed.getInt(k) >= 0)
					{
						// The used-up button is hidden, just as revealLetterInWord hides it.
						revealedWith[w][i] = pool.get(revealed.getInt(k));
						revealedWith[w][i].setVisibility(View.GONE);
						targets[w][i].reveal();
					}
					else if (slots.getInt(k) >= 0)
					{
						// Puts the saved pool button back into its slot.
						targets[w][i].setButton(pool.get(slots.getInt(k)));
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		// Words solved before lock again.
		for (int w = 0; w < 3; w++)
		{
			// false keeps the restore silent, with no sounds or animation.
			checkWord(w, false);
		}
	}

	/**
	 * A word whose every slot is filled is locked when all its letters are right; otherwise it
	 * stays open. Revealed and locked slots count as right.
	 */
	private void checkWord(int word, boolean sounds)
	{
		WordsInAPic wordsInAPic = (WordsInAPic) getApplicationContext();
		boolean open = false;
		boolean full = true;
		boolean correct = true;
		// Only unlocked slots are counted. If every slot is already locked, open stays false and
		// nothing happens.
		for (LetterTarget target : targets[word])
		{
			if (!target.isLocked())
			{
				open = true;
				full = full && target.isSet();
				correct = correct && target.isCorrect();
			}
		}
		// A word with an empty open slot is left alone, with no sound.
		if (!open || !full)
		{
			return;
		}
		if (correct)
		{
			for (LetterTarget target : targets[word])
			{
				// Locks every slot of the word, including those already locked.
				target.lockLetter();
			}
			if (sounds)
			{
				wordsInAPic.playCorrect();
				// The row holding the word briefly grows by 10%.
				SlideController.enlargeAnimation((View) targets[word][0].getParent(), 1.1f);
			}
		}
		else if (sounds)
		{
			// A full but wrong word only plays a sound. Its letters stay in place.
			wordsInAPic.playIncorrect();
		}
	}

	/** All three words solved: every slot is locked. */
	private boolean isSolved()
	{
		for (LetterTarget[] word : targets)
		{
			for (LetterTarget target : word)
			{
				if (!target.isLocked())
				{
					return false;
				}
			}
		}
		return true;
	}

	private void showReveal()
	{
		// Ignored before the board is built and after completion.
		if (targets == null || completed)
		{
			return;
		}
		// Too few coins opens the store instead of the dialog.
		if (((WordsInAPic) getApplicationContext()).getCoins() < REVEAL_COST)
		{
			showStore();
			return;
		}
		RevealLetterControl reveal = new RevealLetterControl(this, (RelativeLayout) findViewById(R.id.rootLayout));
		reveal.setEventListener(new RevealLetterControl.RevealLetterControlEventListener()
		{
			@Override
			public void revealLetterCanceled()
			{
			}

			@Override
			public void revealLetterInWord(int number)
			{
				// The dialog's number is one higher than the word index used here.
				GameActivity.this.revealLetterInWord(number - 1);
			}
		});
		reveal.showDialog();
	}

	/**
	 * Reveals the first open slot of the word that does not hold its right letter, using up a pool
	 * button with that letter, and charges for it. A solved word costs nothing.
	 */
	private void revealLetterInWord(int word)
	{
		WordsInAPic wordsInAPic = (WordsInAPic) getApplicationContext();
		// Stops at the first slot that is neither locked nor already correct. If none qualifies,
		// nothing is charged.
		for (int i = 0; i < targets[word].length; i++)
		{
			LetterTarget target = targets[word][i];
			if (target.isLocked() || target.isCorrect())
			{
				continue;
			}
			target.setButton(null);
			Button button = takeLetter(target.letter);
			// With no matching button anywhere, nothing is charged, but the slot stays emptied.
			if (button == null)
			{
				return;
			}
			button.setVisibility(View.GONE);
			revealedWith[word][i] = button;
			target.reveal();
			// Takes the coins from the balance and adds them to the level's tally, which
			// completeLevel reports.
			wordsInAPic.increaseCoins(-REVEAL_COST);
			wordsInAPic.incLevelCoins(levelId, REVEAL_COST);
			updateCoins();
			checkWord(word, true);
			if (isSolved())
			{
				completeLevel();
			}
			else
			{
				// Saved only when unsolved. Once completeLevel has run, saveBoard would do nothing
				// anyway.
				saveBoard();
			}
			return;
		}
	}

	/** A button with the letter: one in the pool, else one taken out of an open slot. */
	private Button takeLetter(char letter)
	{
		// Only visible buttons count, which excludes those hidden by earlier reveals.
		for (Button button : pool)
		{
			if (button.getVisibility() == View.VISIBLE && button.getText().charAt(0) == letter)
			{
				return button;
			}
		}
		for (LetterTarget[] word : targets)
		{
			for (LetterTarget target : word)
			{
				Button button = target.currentLetter;
				// Locked slots are skipped, so solved words keep their letters.
				if (!target.isLocked() && button != null && button.getText().charAt(0) == letter)
				{
					target.setButton(null);
					return button;
				}
			}
		}
		return null;
	}

	/**
	 * Reports the level's moves, coins and time to the server, marks it completed and frees its
	 * active slot, then shows the sponsor's offer (once per sponsor) and the completion overlay.
	 */
	private void completeLevel()
	{
		final WordsInAPic wordsInAPic = (WordsInAPic) getApplicationContext();
		// Set first, so any later save or reveal is ignored.
		completed = true;

		PostURL postUrl = new PostURL();
		postUrl.Url = "https://" + ZallavioDB.getHostName() + "/complete-level.php";
		postUrl.Params = new ArrayList<NameValuePair>();
		postUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postUrl.Params.add(new BasicNameValuePair("l", "" + levelId));
		postUrl.Params.add(new BasicNameValuePair("moves", "" + wordsInAPic.getLevelMoves(levelId)));
		postUrl.Params.add(new BasicNameValuePair("coins", "" + wordsInAPic.getLevelCoins(levelId)));
		postUrl.Params.add(new BasicNameValuePair("time", "" + wordsInAPic.getLevelTime(levelId)));
		// Sent with no listener, so the reply is not read.
		new HttpPostTask().execute(postUrl);

		wordsInAPic.setLevelCompleted(levelId);
		wordsInAPic.resetLevel(levelId);
		wordsInAPic.playLevelCompleted();

		// Without "sponsor_id", or when this sponsor has been seen, the completion dialog shows
		// directly.
		final long sponsorId = levelJson.optLong("sponsor_id", -1);
		if (sponsorId == -1 || wordsInAPic.hasSeenSponsoredImage(sponsorId))
		{
			showComplete();
			return;
		}
		SponsoredImageCompleteControl sponsored = new SponsoredImageCompleteControl(this, (RelativeLayout) findViewById(R.id.rootLayout),
				levelJson.optString("sponsor_title"), levelJson.optString("sponsor_message"),
				levelJson.optString("sponsor_yes"), levelJson.optString("sponsor_no"));
		sponsored.setEventListener(new SponsoredImageCompleteControl.SponsoredImageCompleteControlEventListener()
		{
			@Override
			public void complete(boolean goToTarget)
			{
				// Marked as seen whichever answer is chosen, so each sponsor's offer appears once.
				wordsInAPic.setSeenSponsoredImage(sponsorId);
				if (goToTarget)
				{
					// A yes answer opens "sponsor_url" before the completion dialog.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(levelJson.optString("sponsor_url"))));
				}
				GameActivity.this.showComplete();
			}
		});
		sponsored.showDialog();
	}

	private void showComplete()
	{
		CompleteControl complete = new CompleteControl(this, (RelativeLayout) findViewById(R.id.rootLayout));
		complete.setEventListener(new CompleteControl.CompleteControlEventListener()
		{
			@Override
			public void rateWordsInAPic()
			{
				// The store page for this app's own package.
				GameActivity.this.leave("https://play.google.com/store/apps/details?id=" + getPackageName());
			}

			@Override
			public void likeOnFacebook()
			{
				GameActivity.this.leave("https://www.facebook.com/" + getResources().getString(R.string.facebook_app_id));
			}
		});
		complete.showDialog();
	}

	/**
	 * Opens the page and leaves the finished level. The home screen stays, and on return onRestart
	 * starts it afresh (the next active level or the prompt).
	 */
	private void leave(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// Only the play screen closes. The home screen stays, as the comment above says.
		if (getIntent().hasExtra("level_id"))
		{
			finish();
		}
	}

	private void showStore()
	{
		// A new store each time. The field keeps it for handlePurchaseResponse.
		this.store = new StoreControl(this, (RelativeLayout) findViewById(R.id.rootLayout));
		this.store.setEventListener(this);
		this.store.showDialog();
	}

	@Override
	public void coinsPurchased()
	{
		// Rereads the coins a second later, without holding the UI thread meanwhile.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				GameActivity.this.updateCoins();
			}
		}, 1000);
	}

	@Override
	public void coinPurchaseCancelled()
	{

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A purchase result is consumed first. Any other result goes to the superclass and to an
		// open Facebook session.
		if (!this.handlePurchaseResponse(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
			if (Session.getActiveSession() != null)
			{
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}

	@Override
	public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data)
	{
		// False when the store was never opened or its helper is null.
		return (this.store != null && this.store.mHelper != null && this.store.mHelper.handleActivityResult(requestCode, resultCode, data));
	}

	/**
	 * Shows the coin count in the action bar. Ad adapters call it from their own threads.
	 */
	public void updateCoins()
	{
		// Posted to the UI thread. Any exception, such as a missing custom view, leaves the old
		// text.
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					WordsInAPic wordsInAPic = (WordsInAPic) getApplicationContext();
					View customView = getSupportActionBar().getCustomView();
					TextView tv = (TextView) customView.findViewById(R.id.actionBar_coinsText);
					tv.setText("" + wordsInAPic.getCoins());
				}
				catch (Exception e)
				{

				}
			}
		});
	}
}
