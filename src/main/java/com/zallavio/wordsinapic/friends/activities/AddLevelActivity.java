/*
 * Lets the user create a picture level with three words, or change the words of an existing one,
 * and then opens ActivateLevelActivity with the resulting level id. onCreate reads the intent
 * extras. A "level_id" switches to edit mode and loads the current words and image through
 * getEditLevel; otherwise the camera or the gallery is launched, and onActivityResult decodes,
 * rotates and downsizes the returned picture into the shared image field. The save button runs
 * saveImage on a background thread, and the saving flag plus the disabled button keep a second
 * save from overlapping the first. New levels are sent as a hand-built multipart POST that
 * includes the JPEG, while edits send only the words through HttpPostTask.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.image.ImageCache;
import com.loopj.android.image.ImageFetcher;
import com.loopj.android.image.RecyclingImageView;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioUser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddLevelActivity extends SherlockActivity {
	
	/**
	 * Shows the picked or captured bitmap; in edit mode the same view is cast to
	 * RecyclingImageView so the fetcher can load the stored image into it.
	 */
	private ImageView imageView;
	/**
	 * Set at the start of saveImage and cleared on every early return, when the server reply
	 * arrives, or in the failure handlers; while it is true, further calls to saveImage do
	 * nothing.
	 */
	private boolean saving;
	
	/**
	 * Used only in edit mode, to load the existing level's image from its URL in the background.
	 */
	private ImageFetcher mLevelImageFetcher;
	private static final String IMAGE_CACHE_DIR = "cached_images";
	public static final int MEDIA_TYPE_IMAGE = 1;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1001;
	private static final int LIBRARY_IMAGE_ACTIVITY_REQUEST_CODE = 1002;
	/**
	 * One bound used in three places: the fetcher's downsampling, the inSampleSize choice in
	 * getCorrectlyOrientedImage, and the final fit-to-box scaling in imageLoaded.
	 */
	private static final int MAX_IMAGE_DIMENSION = 1000; // max width or height
	/**
	 * The bitmap that saveImage compresses into the upload, set only by onActivityResult; while it
	 * is null, a new-level save throws inside saveImage's try and ends with the failure toast.
	 */
	private Bitmap image;
	/**
	 * Static, so the capture target chosen by getOutputMediaFile is still known to
	 * onActivityResult when the camera app returns.
	 */
	private static File cameraMediaFile;
	private Uri fileUri;
	private boolean isEditing;
	/**
	 * Sent with edit requests; after a successful edit it is overwritten with the id from the
	 * server reply.
	 */
	private long levelId;
	private boolean useCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_level);
		
		// Get passed-in bundle
		Bundle extras = getIntent().getExtras();

		// Initialize image cache
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		mLevelImageFetcher = new ImageFetcher(this, MAX_IMAGE_DIMENSION); // max width/height defined for downsampling image to save memory
		mLevelImageFetcher.setLoadingImage(R.drawable.loading);
		mLevelImageFetcher.addImageCache(cacheParams);
		
		// Process bundle
		if (extras.containsKey("level_id")) {
			this.isEditing = true;
			this.levelId = extras.getLong("level_id");
		}
		// When absent, useCamera stays false, so the gallery is the default image source.
		if (extras.containsKey("use_camera")) {
			this.useCamera = extras.getBoolean("use_camera");
		}
		
		// Setup ActionBar
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// A transparent icon keeps the default home icon from drawing over the custom bar view.
		getSupportActionBar().setIcon(android.R.color.transparent);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.FILL_PARENT,
				ActionBar.LayoutParams.FILL_PARENT);
		View view = getLayoutInflater().inflate(R.layout.action_bar_layout_back, null);
		getSupportActionBar().setCustomView(view, layout);
		// Loaded once here and applied only to the save button.
		Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Kari.ttf");
		
		// Setup back button
		((Button)view.findViewById(R.id.actionBar_iconButton)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				}
				);
		
		((LinearLayout)view.findViewById(R.id.actionBar_coinsButton)).setVisibility(View.GONE);
		
		// Setup objects
        this.imageView = (ImageView) findViewById(R.id.addLevel_imageView);
        ((Button)findViewById(R.id.addLevel_saveButton)).setTypeface(myTypeface);
        
    	// Setup save button
    	((Button)findViewById(R.id.addLevel_saveButton)).setOnClickListener(
    		new View.OnClickListener() {
    			public void onClick(View view) {
    				((Button)findViewById(R.id.addLevel_saveButton)).setEnabled(false);
    		        // saveImage blocks on network I/O for new levels, so it runs off the UI
    		        // thread, and every view change it makes goes through runOnUiThread.
    		        new Thread(new Runnable() {
    		            public void run() {
    		            	saveImage();
    		            }
    		        }).start();
    			}
    		}
    		);
    	
    	// Should get an image?
    	if (!isEditing) {
    		if (useCamera) {
    			getCameraImage();
    		} else {
    			getLibraryImage();
    		}
    	} else {
    		getEditLevel();
    	}
	}
	
	/**
	 * Asks the server for the level's three words and image URL. A reply with an "error" key, or
	 * one that cannot be parsed, closes the screen.
	 */
	private void getEditLevel() {
		PostURL postUrl = new PostURL();
		postUrl.Url = "https://" + ZallavioDB.getHostName() + "/get-edit-level.php";
		postUrl.Params = new ArrayList<NameValuePair>();
		postUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		// Concatenating with an empty string turns the long id into its decimal text, e.g. 42
		// becomes "42".
		postUrl.Params.add(new BasicNameValuePair("l", "" + this.levelId));
		HttpPostTask loadData = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
				public void onTaskComplete(String result, String url) {
				try {
					JSONObject json = new JSONObject(result);
					
					// Only the presence of the key matters; its value is never read.
					if (json.has("error")) {
						// error
						finish();
						return;
					} else {
						final String word1 = json.getString("word1");
						final String word2 = json.getString("word2");
						final String word3 = json.getString("word3");
						final String imageUrl = json.getString("image_url");
						// The text fields and image view are touched only on the UI thread,
						// whichever thread delivers the callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((EditText)findViewById(R.id.addLevel_word1)).setText(word1);
								((EditText)findViewById(R.id.addLevel_word2)).setText(word2);
								((EditText)findViewById(R.id.addLevel_word3)).setText(word3);
								RecyclingImageView levelImage = ((RecyclingImageView)findViewById(R.id.addLevel_imageView));
								// The fetcher shows the loading drawable until the download
								// finishes, downsampled to MAX_IMAGE_DIMENSION.
								mLevelImageFetcher.loadImage(imageUrl, levelImage);
							}
						});
					}
				} catch (Exception exc) {
					//error
					finish();
					return;
				}
			}
		});
		loadData.execute(postUrl);
	}
	
	/**
	 * Runs on the worker thread started by the save button. It validates the words, then sends
	 * either the edit request or the multipart upload. Each failure path clears saving and
	 * re-enables the button.
	 */
	private void saveImage() {
		if (!saving) {
			saving = true;
			
			// Require a current user
			if (ZallavioUser.getCurrentUser() == null) {
				runOnUiThread(new Runnable() {
					public void run() {
						((Button)findViewById(R.id.addLevel_saveButton)).setEnabled(true);
					}
				});
				saving = false;
				return;
			}
			
			// Get installationId
			if (ZallavioInstallation.getCurrentInstallation() == null) {
				runOnUiThread(new Runnable() {
					public void run() {
						((Button)findViewById(R.id.addLevel_saveButton)).setEnabled(true);
					}
				});
				saving = false;
				return;
			}
			
			// Setup params
			final String installationId = ZallavioInstallation.getCurrentInstallation().getInstallationId();
			final String langCode = getResources().getString(R.string.LANGUAGE_CODE);
			String word1 = ((EditText)findViewById(R.id.addLevel_word1)).getText().toString();
			String word2 = ((EditText)findViewById(R.id.addLevel_word2)).getText().toString();
			String word3 = ((EditText)findViewById(R.id.addLevel_word3)).getText().toString();
			// Only the ASCII space is removed, so "ice cream" becomes "icecream" (8 chars) and is
			// accepted; tabs and other whitespace stay.
			word1 = word1.replace(" ", "");
			word2 = word2.replace(" ", "");
			word3 = word3.replace(" ", "");
			
			// Validate word lengths
			if (word1.length() > 10 || word1.length() == 0 || word2.length() > 10 || word2.length() == 0 ||
			    word3.length() > 10 || word3.length() == 0) {
				// invalid
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(AddLevelActivity.this, "All words must be less than 10 chars.", Toast.LENGTH_SHORT).show();
						((Button)findViewById(R.id.addLevel_saveButton)).setEnabled(true);
					}
				});
				saving = false;
				return;
			}
			
			// An edit sends only the words and level id; the picture already on the server is
			// kept.
			if (isEditing) {
				// Editing image
				PostURL postUrl = new PostURL();
				postUrl.Url = "https://" + ZallavioDB.getHostName() + "/edit-level.php";
				postUrl.Params = new ArrayList<NameValuePair>();
				postUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
				postUrl.Params.add(new BasicNameValuePair("l", "" + levelId));
				postUrl.Params.add(new BasicNameValuePair("word1", word1));
				postUrl.Params.add(new BasicNameValuePair("word2", word2));
				postUrl.Params.add(new BasicNameValuePair("word3", word3));
				// Both branches send tags as an empty JSON array.
				postUrl.Params.add(new BasicNameValuePair("tags", "[]"));
				HttpPostTask uploadData = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
					@Override
						public void onTaskComplete(String result, String url) {
						// The flag is cleared as soon as any reply arrives, before it is parsed;
						// the button is re-enabled only on the failure paths, since success leaves
						// the screen.
						saving = false;
						try {
							JSONObject json = new JSONObject(result);
							
							// VALIDATE
							boolean error = json.has("error");
					    	// A missing "success" key makes getBoolean throw, which lands in the
					    	// catch below with the same toast.
					    	if (error || !json.getBoolean("success")) {
					    		runOnUiThread(new Runnable() {
										public void run() {
									    	Toast.makeText(AddLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
						    				((Button)findViewById(R.id.addLevel_saveButton)).setEnabled(true);
					    				}
				    				});
					    	} else {
					    		JSONObject levelJson = json.getJSONObject("level");
					    		levelId = levelJson.getLong("id");
				    			final boolean isPublic;
					    		// Zero means public; any other value marks the level as
					    		// friends-only.
					    		if (levelJson.getInt("only_friends") == 0) {
					    			isPublic = true;
					    		} else {
					    			isPublic = false;
					    		}
				    			final ArrayList<String> selectedFriends = new ArrayList<String>();
				    			// The JSON array is copied into an ArrayList<String> so it can
				    			// travel as a Serializable intent extra.
				    			for (int x = 0; x < levelJson.getJSONArray("friends").length(); ++x) {
				    				selectedFriends.add(levelJson.getJSONArray("friends").getString(x));
				    			}
				    			
					    		runOnUiThread(new Runnable() {
									public void run() {
						    			// Show activate level activity
						    			Intent intent = new Intent(AddLevelActivity.this, ActivateLevelActivity.class);
						    			intent.putExtra("level_id", levelId);
						    			intent.putExtra("is_public", isPublic);
						    			intent.putExtra("selected_friends", selectedFriends);
						    			// Calling finish before startActivity still lets the new
						    			// activity start, and it removes this screen from the back
						    			// stack, so Back from activation does not return here.
						    			finish();
						    			startActivity(intent);
				    				}
			    				});
					    	}
						} catch (Exception exc) {
							// An unreadable reply, such as an error status's message, is a failed
							// save too: the words stay for another try.
				    		runOnUiThread(new Runnable() {
								public void run() {
							    	Toast.makeText(AddLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
				    				((Button)findViewById(R.id.addLevel_saveButton)).setEnabled(true);
			    				}
		    				});
				    	}
					}
				});
				uploadData.execute(postUrl);
			} else {
	            // Set multipart variables
	            String lineEnd = "\r\n";
	            String twoHyphens = "--";
	            // The same literal goes into the Content-Type header below, and the part
	            // separators must match it exactly.
	            String boundary =  "----------DTmnRKLIafsopcx446a1SdcvASgq351";
	            
	            // Get filename for image
	            String fileName = "image.jpg";
	            
	            // Connect 
	            try {
		            // Open a Https URL connection to the image service
		            URL serverIntentUrl = new URL("https://" + ZallavioDB.getHostName() + "/add-level.php");
		            HttpURLConnection serverConn = (HttpURLConnection) serverIntentUrl.openConnection();
		
		            // Post file to web server
		            serverConn.setDoInput(true);
		            serverConn.setDoOutput(true);
		            serverConn.setUseCaches(false);
		            serverConn.setRequestMethod("POST");
		            serverConn.setRequestProperty("Connection", "Keep-Alive");
		            serverConn.setRequestProperty("ENCTYPE", "multipart/form-data");
		            serverConn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
		            // Opening the output stream connects, so every request property has to be set
		            // before this call.
		            DataOutputStream posterSt = new DataOutputStream(serverConn.getOutputStream());
		            
		            // Add installationId
		            posterSt.writeBytes(twoHyphens + boundary + lineEnd);
		            posterSt.writeBytes("Content-Disposition: form-data; name=\"i\"" + lineEnd + lineEnd);
		            // writeBytes keeps only the low byte of each char, so the installation id and
		            // language code are written as single-byte text.
		            posterSt.writeBytes(installationId + lineEnd);

		            // Add languageCode
		            posterSt.writeBytes(twoHyphens + boundary + lineEnd);
		            posterSt.writeBytes("Content-Disposition: form-data; name=\"language_code\"" + lineEnd + lineEnd);
		            posterSt.writeBytes(langCode + lineEnd);

		            // Add tags
		            posterSt.writeBytes(twoHyphens + boundary + lineEnd);
		            posterSt.writeBytes("Content-Disposition: form-data; name=\"tags\"" + lineEnd + lineEnd);
		            posterSt.writeBytes("[]" + lineEnd);

		            // Add word1
		            posterSt.writeBytes(twoHyphens + boundary + lineEnd);
		            posterSt.writeBytes("Content-Disposition: form-data; name=\"word1\"" + lineEnd + lineEnd);
		            // Because writeBytes drops each char's high byte, the words are passed through
		            // WordsInAPic.toUTF8String before being written.
		            posterSt.writeBytes(WordsInAPic.toUTF8String(word1) + lineEnd);
		            
		            // Add word2
		            posterSt.writeBytes(twoHyphens + boundary + lineEnd);
		            posterSt.writeBytes("Content-Disposition: form-data; name=\"word2\"" + lineEnd + lineEnd);
		            posterSt.writeBytes(WordsInAPic.toUTF8String(word2) + lineEnd);

		            // Add word3
		            posterSt.writeBytes(twoHyphens + boundary + lineEnd);
		            posterSt.writeBytes("Content-Disposition: form-data; name=\"word3\"" + lineEnd + lineEnd);
		            posterSt.writeBytes(WordsInAPic.toUTF8String(word3) + lineEnd);
		            
		            // Add file to post
		            posterSt.writeBytes(twoHyphens + boundary + lineEnd);
		            // The file name is always "image.jpg", and the part's Content-Type matches the
		            // JPEG compression below.
		            posterSt.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\""+ fileName + "\";" + lineEnd);
		            posterSt.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd); 
		
		            // Convert bitmap to byte array
		            ByteArrayOutputStream stream = new ByteArrayOutputStream();
		            // The whole JPEG is built in memory at quality 100; imageLoaded has already
		            // capped the bitmap at 1000 px per side.
		            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		            byte[] b = stream.toByteArray();
		
		            // Write byte array to post
					posterSt.write(b);
					posterSt.writeBytes(lineEnd);
		            // The closing delimiter carries trailing hyphens to tell the server that no
		            // more parts follow.
		            posterSt.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

		            // Get response from server
		            int status = serverConn.getResponseCode();
					
		            // Cleared before the reply is parsed; the button is left disabled unless a
		            // failure handler re-enables it.
		            saving = false;
					
		            if (status == HttpURLConnection.HTTP_OK) {
		            	BufferedReader in = new BufferedReader(new InputStreamReader(serverConn.getInputStream()));
						String inputLine;
						StringBuilder total = new StringBuilder();
						// readLine drops line breaks, so a multi-line JSON reply is joined without
						// them, which JSON parsing tolerates.
						while ((inputLine = in.readLine()) != null) {
				            total.append(inputLine);
						}
						String result = total.toString();
						try {
			        		// Parse response as JSON
							JSONObject json = new JSONObject(result);
							
							// VALIDATE
					    	if (json.has("error") || !json.getBoolean("success")) {
					    		runOnUiThread(new Runnable() {
										public void run() {
						    				((Button)findViewById(R.id.addLevel_saveButton)).setEnabled(true);
									    	Toast.makeText(AddLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
					    				}
				    				});
					    	} else {
					    		// Get and view the new level
				    			final long levelId = json.getLong("level_id");
					    		runOnUiThread(new Runnable() {
									@Override
									public void run() {
								    	// Show activate level activity
								    	Intent intent = new Intent(AddLevelActivity.this, ActivateLevelActivity.class);
								    	intent.putExtra("level_id", levelId);
								    	finish();
									    startActivity(intent);
						    		}
					    		});
					    	}
				    	} catch (Exception exc) {
				    		runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((Button)findViewById(R.id.addLevel_saveButton)).setEnabled(true);
							    	Toast.makeText(AddLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
								}
				    		});
				    	}
		            } else {
		            	// An error status goes to the outer catch, which re-enables the button and
		            	// shows the failure toast.
		            	throw new IOException("HTTP " + status);
		            }
		            
					posterSt.flush();
					posterSt.close();
	            } catch (Exception exc) {
	            	saving = false;
	            	runOnUiThread(new Runnable() {
	    					@Override
    					public void run() {
	    						((Button)findViewById(R.id.addLevel_saveButton)).setEnabled(true);
						    	Toast.makeText(AddLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
	    					}
	            	});
	            }
			}
		}
	}
	

	@Override
	public void onStart() {
		super.onStart();

		// Setup Google Analytics
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Add level");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Stop Google Analytics
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Fits image inside a 1000x1000 box while keeping its aspect ratio, then shows it. For
	 * example, 3000x2000 gives ratios 0.333 (width) and 0.5 (height); the smaller is kept, so the
	 * result is 1000x666 after int truncation.
	 */
	private void imageLoaded() {
        int w = image.getWidth();
        int h = image.getHeight();

        if (w > MAX_IMAGE_DIMENSION || h > MAX_IMAGE_DIMENSION) {
	        // Scale image for display
	        float scaleRatio = (float)MAX_IMAGE_DIMENSION / (float)w;
	        // Taking the smaller of the two ratios makes both sides fit; the larger ratio would
	        // leave one side over the limit.
	        if (scaleRatio > ((float)MAX_IMAGE_DIMENSION / (float)h)) {
	        	scaleRatio = (float)MAX_IMAGE_DIMENSION / (float)h;
	        }
	        w = (int)(w * scaleRatio);
	        h = (int)(h * scaleRatio);
	        
	        // Create the modified image
	        image = Bitmap.createScaledBitmap(image, w, h, true);
        } else {
        	image = Bitmap.createScaledBitmap(image, w, h, true);
        }

        // Set the image
        imageView.setImageBitmap(image);		
	}

	private void getLibraryImage() {
		// Create intent to launch the image library
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		
		// Start image picking activity
        startActivityForResult(i, LIBRARY_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * When external storage is unmounted, no EXTRA_OUTPUT is set, and the camera app returns only
	 * a small bitmap in the "data" extra, which onActivityResult also handles.
	 */
	private void getCameraImage() {
		// Create intent to initiate camera to capture a photo
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create a file to save the image
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // Setup a file to save the image to
        }

        // Start image capture activity to capture the image
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/** Create a file Uri for saving an image or video */
	private static Uri getOutputMediaFileUri(int type) {
	      return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type) {
	    // Stays null when storage is unmounted or the folder cannot be created.
	    File mediaFile = null;
	    
	    // Add check to see if external storage is available
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    // This location works best if you want the created images to be shared
		    // between applications and persist after your app has been uninstalled.
		    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
		              Environment.DIRECTORY_PICTURES), "Words for Friends");
	
		    // Create the storage directory if it does not exist
		    if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
		        // Create a media file name
		        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		        // Stored in the static field so onActivityResult can read the full-size photo from
		        // this path.
		        cameraMediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
			    mediaFile = cameraMediaFile;
		    }
	    }
	    return mediaFile;
	}
	
    /**
     * Routes results by request code: camera captures and gallery picks each replace image, and
     * any other code is passed to the active Facebook session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Process image captured using camera
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
        	// The full-size file is preferred; the "data" thumbnail is used only when no capture
        	// file was set.
        	if (cameraMediaFile != null) {
        	    try {
        	        // Get oriented image
        	        Bitmap oldImage = image;
        	        // The new bitmap is decoded before the old one is released, so a decode
        	        // failure leaves the previous picture shown.
        	        this.image = getCorrectlyOrientedImage(this, Uri.fromFile(cameraMediaFile));
        	        imageLoaded();
		            // Dispose of the old bitmap, once the new one is shown
		        	if (oldImage != null) {
		        		// The old bitmap is recycled only after the view holds the new one, so the
		        		// view never draws a recycled bitmap.
		        		oldImage.recycle();
		        	}
        	    } catch (IOException e) {
        	    	// Could not load camera image
        	    }
        	} else if (data != null) {
			    Bundle extras = data.getExtras();
			    if (extras != null && extras.containsKey("data")) {
			    	image = (Bitmap) extras.get("data");
			    	imageLoaded();
			    }
        	}
        }
        // Process image picked from library
        else if (requestCode == LIBRARY_IMAGE_ACTIVITY_REQUEST_CODE) {
            // There is no RESULT_OK check here; a cancelled pick is skipped only because data is
            // null.
            if (data != null) {
            	// Get selected image
                Uri selectedImage = data.getData();
				try {
                	// Create the modified image
                	Bitmap oldImage = image;
                	image = getCorrectlyOrientedImage(this, selectedImage);
                	
	                // Set the image
	                imageLoaded();
	                
		            // Dispose of the old bitmap, once the new one is shown
                	if (oldImage != null) {
                		oldImage.recycle();
                	}
				} catch (Exception e) {}
            }
        } else {
	        // Request codes other than the two image codes are handed to the Facebook session, if
	        // one is active.
	        if (Session.getActiveSession() != null) {
	        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		  	}
        }
    }

    /**
     * Returns the provider's orientation column for photoUri, or -1 when the query gives no cursor
     * or does not return exactly one row.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor == null || cursor.getCount() != 1) {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }

        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }
    
	/**
	 * Decodes photoUri in three steps: read the bounds only, decode with a sample size that brings
	 * it near MAX_IMAGE_DIMENSION, then rotate by the stored orientation. The stream is opened
	 * twice because the bounds pass consumes it.
	 */
	private Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException {
	    InputStream is = context.getContentResolver().openInputStream(photoUri);
	    BitmapFactory.Options dbo = new BitmapFactory.Options();
	    dbo.inJustDecodeBounds = true;
	    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
	    BitmapFactory.decodeStream(is, null, dbo);
	    is.close();
	    
	    int rotatedWidth, rotatedHeight;
	    int orientation = 0;
	    
        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cursor = getApplicationContext().getContentResolver().query(photoUri, projection, null, null, null);

        // Fall back to the EXIF data when the content provider has no orientation
        if (cursor == null || cursor.getCount() == 0) {
        	ExifInterface ei = new ExifInterface(photoUri.getPath());
        	orientation = exifToDegrees(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } else if (cursor.moveToNext()) {
            orientation = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

	    // For 90 or 270 degrees the width and height are swapped, so a 4000x3000 photo rotated by
	    // 90 is checked as 3000x4000.
	    if (orientation != 90 && orientation != 270) {
	        rotatedWidth = dbo.outWidth;
	        rotatedHeight = dbo.outHeight;
	    } else {
	        rotatedWidth = dbo.outHeight;
	        rotatedHeight = dbo.outWidth;
	    }

	    Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
	    if (rotatedWidth > MAX_IMAGE_DIMENSION || rotatedHeight > MAX_IMAGE_DIMENSION) {
	        float widthRatio = ((float) rotatedWidth) / ((float) MAX_IMAGE_DIMENSION);
	        float heightRatio = ((float) rotatedHeight) / ((float) MAX_IMAGE_DIMENSION);
	        float maxRatio = Math.max(widthRatio, heightRatio);

	        // Create the bitmap from file
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // The ratio is truncated, and BitmapFactory rounds inSampleSize down to a power of
	        // two. For 4000x3000 the ratios are 4 and 3, so the sample is 4 and the result is
	        // 1000x750. For 2500x1000 the sample is 2, giving 1250x500, which imageLoaded then
	        // scales to 1000x400.
	        options.inSampleSize = (int)maxRatio;
	        srcBitmap = BitmapFactory.decodeStream(is, null, options);
	    } else {
	        srcBitmap = BitmapFactory.decodeStream(is);
	    }
        is.close();

	    /*
	     * if the orientation is not 0 (or -1, which means we don't know), we
	     * have to do a rotation.
	     */
	    if (orientation > 0) {
	        Matrix matrix = new Matrix();
	        matrix.postRotate(orientation);

	        srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
	                srcBitmap.getHeight(), matrix, true);
	    }

	    return srcBitmap;
	}
	
	/**
	 * Converts the EXIF rotate tags to degrees; normal, flipped and transposed values all map to
	 * 0.
	 */
	private static int exifToDegrees(int exifOrientation) {        
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }            
		return 0;    
	}
}
