/*
 * Scales images and manages temporary copies on external storage. decodeUri and resizeImageOnDisk
 * both read only the image bounds first, pick a power-of-two inSampleSize from them, then reopen
 * the source to decode the reduced bitmap. getTempDir supplies a "docbook_tmp" folder on external
 * storage, which toTempFile and cloned resizes write into and clearTempFiles empties; it throws
 * FileNotFoundException when storage is not mounted.
 */
package com.zentatia.docbookandroid.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class ImageHelper {
	
	private static final String PHOTO_TEMP_DIR = "docbook_tmp";
	/**
	 * The limit is applied only in power-of-two steps, so results may still be up to twice this
	 * size on the longer side.
	 */
	private static final int MAX_WIDTH = 1200;
	private static final int MAX_HEIGHT = 1200;
	private static final int JPEG_QUALITY_LEVEL = 80;
	
    
    /**
     * Halves while both halves stay at least REQUIRED_SIZE: 1000x800 with 200 gives 500x400 (scale
     * 2), then 250x200 (scale 4), and stops since 125 < 200.
     */
    public static Bitmap decodeUri(Context c, Uri selectedImage, int REQUIRED_SIZE) throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        // A bounds-only decode returns no bitmap but fills outWidth and outHeight; that stream is
        // used up, so the image is opened again for the real decode.
        BitmapFactory.decodeStream(c.getContentResolver().openInputStream(selectedImage), null, opts);

        // Find the correct scale value. It should be the power of 2.
        int scale = 1;
        int widthTmp = opts.outWidth;
        int heightTmp = opts.outHeight; 
        while(true) {
        	if(widthTmp / 2 < REQUIRED_SIZE || heightTmp / 2 < REQUIRED_SIZE) {	
                break;
            }
            widthTmp /= 2;
            heightTmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(c.getContentResolver().openInputStream(selectedImage), null, o2);
    }
    
    
    
    public static File getTempDir() throws FileNotFoundException {
    	String state = Environment.getExternalStorageState();

    	if( !Environment.MEDIA_MOUNTED.equals(state) ) {
    		// Storage that is not mounted is reported as FileNotFoundException, which callers
    		// catch or pass on.
    		throw(new FileNotFoundException());
    		
    	}
    	
    	File tmpDir = new File(Environment.getExternalStorageDirectory(),PHOTO_TEMP_DIR);

    	if( !tmpDir.exists() ) {
    		tmpDir.mkdir();
    		
    	}
    	
    	return tmpDir;
    	
    }
    
    public static File toTempFile(Uri fileUri) throws FileNotFoundException {
    	
    	File storedFile = getTempDir();
    	
    	File tmpImg;
    	
		try {
			// createTempFile picks a unique "attach…jpg" name inside the temp folder.
			tmpImg = File.createTempFile("attach", ".jpg",storedFile);
			
    		// File(URI) accepts only "file" URIs; a content URI throws and the method returns
    		// null.
    		File sourceFile = new File(new URI(fileUri.toString()));
    		FileInputStream fis = new FileInputStream(sourceFile);
    		FileOutputStream fos = new FileOutputStream(tmpImg);
    		FileChannel inChannel = fis.getChannel();
    		FileChannel outChannel = fos.getChannel();
    		// Copies the whole source, from position 0 for its full size, into the temp file.
    		outChannel.transferFrom(inChannel,0,inChannel.size());
    		
    		inChannel.close();
    		outChannel.close();
    		
		} catch (Exception e) {
			L.d("Could not create temp file");
			L.d(e.getMessage());
			// Any failure here gives null rather than an exception.
			tmpImg = null;
		} 
    	
    	return tmpImg;
    	
    }
    
    
    public static void clearTempFiles(Context c) {
    	
    	L.d("Clearing temp image files");
    	
    	try {
    	File myDir = getTempDir();
    	
        if (myDir != null && myDir.exists() && myDir.isDirectory()) {
            String[] children = myDir.list();
            // Only direct entries are deleted; a non-empty subfolder fails delete and is only
            // logged.
            for (String child : children) {
            	File f = new File(myDir, child);
            	L.d("removing " + f.getAbsolutePath());
                if(!f.delete()) L.d("fail?");
            }
        }
    	}
    	catch(FileNotFoundException ex) {
    		L.d("SD card not mounted, not deleting");
    	}
    }
    
    public static Uri resizeImageOnDisk(Context c, Uri inputImage, boolean clone) throws ImageHelperException {
    	
    	// Asks the VM to collect garbage before the large bitmap is decoded.
    	System.gc();
    	
    	L.d("Resizing " + inputImage);
    	
    	InputStream is;
    	try {
			is = c.getContentResolver().openInputStream(inputImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw(new ImageHelperException("Unable to Find Image by URI",e));
		}
    	
    	
    	int scale = 1;
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inJustDecodeBounds = true;
    	
    	// Reads bounds only; the stream is consumed, hence the reopen before decoding.
    	BitmapFactory.decodeStream(is,null,opts);
    	
    	if(opts.outWidth > MAX_WIDTH || opts.outHeight > MAX_HEIGHT) {
    		int widthTmp = opts.outWidth;
    		int heightTmp = opts.outHeight;
    		// The longer side drives halving while its half still exceeds 1200: 4000x3000 gives
    		// 2000x1500 at scale 2 and stops there, since 1000 is not above 1200.
    		if(widthTmp > heightTmp) {
    			while(true) {
    				if(widthTmp / 2 > MAX_WIDTH) {
    					widthTmp/=2;
    					heightTmp/=2;
    					scale*=2;
    				} else {
    					break;
    				}
    			}
    		} else {
    			while(true) {
    				if(heightTmp / 2 > MAX_HEIGHT) {
    					widthTmp/=2;
    					heightTmp/=2;
    					scale*=2;
    				} else {
    					break;
    				}
    			}
    		}
    	}
    	
    	L.d("Scaling Image By Factor of " + scale);
    	
    	BitmapFactory.Options opts2 = new BitmapFactory.Options();
    	opts2.inSampleSize = scale;
    	
    	try {
    		is.close();
    		is = c.getContentResolver().openInputStream(inputImage);
    	}
    	catch(IOException ex) {
    		ex.printStackTrace();
    		throw(new ImageHelperException("Issue Closing / Openning Second IS",ex));
    	}
    	
    	Bitmap bSource = BitmapFactory.decodeStream(is,null,opts2);
    	
    	try {
    		is.close();
    	}
    	catch(IOException ex) {
    		ex.printStackTrace();
    	}
    	
    	if(bSource == null) {
    		throw(new ImageHelperException("Unable to Decode Image"));
    	}
    	
    	L.d("Resulting Image Size is " + bSource.getWidth() + 
    			" x " + bSource.getHeight());
    	
    	File outFile;
    	
    	if(clone) {
    		L.d("Creating new File + Uri");
    		try {
    			// A random UUID name in the temp folder leaves the input image untouched.
    			outFile = new File(getTempDir(),UUID.randomUUID().toString() + ".jpg");
    		} catch(FileNotFoundException ex) {
    			ex.printStackTrace();
    			throw(new ImageHelperException("Could Not Create NEW Output File",ex));
    		}
			
    	} else {
    		L.d("Using Existing File + Uri");
    		// Treats the URI path as a file path and overwrites that file with the JPEG output.
    		outFile = new File(inputImage.getPath());
    	}
    	
    	L.d("Output File: " + outFile.getAbsolutePath());
    		
    	OutputStream os;
    	try {
    		os = new BufferedOutputStream(new FileOutputStream(outFile));
    	} catch (FileNotFoundException ex2) {
    		ex2.printStackTrace();
    		throw(new ImageHelperException("Creating Buffered Output Stream Failed"));
    	}
    	
    	// Writes JPEG at quality 80 whatever the source format was.
    	if(!bSource.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY_LEVEL, os)) {
    		throw(new ImageHelperException("Compression Failed"));
    	}
    	
    	try {
			os.flush();
			os.close();
		} catch (IOException ex2) {
			ex2.printStackTrace();
			throw(new ImageHelperException("Writing Output File Failed",ex2));
		}
    	
    	// Frees the bitmap's pixels; bSource can't be used after this.
    	bSource.recycle();
    	
    	L.d("Compression + Resize Completed");
    	
    	return (clone) ? Uri.fromFile(outFile) : inputImage;
    	
    }

}
