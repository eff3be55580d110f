/*
 * Puzzle level holding an image URL and three words; loadImage downloads the image into Image and
 * then notifies the given listener.
 */
package com.zallavio.wordsinapic.friends.models;

import android.graphics.Bitmap;

import com.zallavio.wordsinapic.friends.dataaccess.DownloadImageCallbackTask;

import java.io.File;

public class GameLevel
{
	public String ImageUrl;
	public String Word1;
	public String Word2;
	public String Word3;
	public Bitmap Image;
	
	public void loadImage(File cacheDir, final LoadGameLevelImageListener listener)
	{
		DownloadImageCallbackTask dit = new DownloadImageCallbackTask(cacheDir, new DownloadImageCallbackTask.DownloadImageCallbackTaskListener()
		{
			@Override
			public void bitmapResult(Bitmap bmp)
			{
				Image = bmp;
				listener.imageLoaded();	
			}
		}, 320, 640);
		
		// Image stays null until bitmapResult runs, which is also when the listener's imageLoaded
		// is called.
		dit.execute(new String[] {ImageUrl});
	}
	
	public interface LoadGameLevelImageListener
	{
	    public void imageLoaded();
	}		
}
