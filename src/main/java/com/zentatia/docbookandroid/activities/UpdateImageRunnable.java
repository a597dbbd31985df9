/*
 * Runnable that puts a bitmap into an image view when it runs on the UI thread, and does nothing
 * if the bitmap is null.
 */
package com.zentatia.docbookandroid.activities;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class UpdateImageRunnable implements Runnable {
	private final ImageView mImageView;
	private final Bitmap mBitmap;
	
	public UpdateImageRunnable(ImageView iv,Bitmap b)
	{
		mImageView = iv;
		mBitmap = b;
	}
	
	public void run()
	{
		if(mBitmap != null)
			mImageView.setImageBitmap(mBitmap);
	}		
};
