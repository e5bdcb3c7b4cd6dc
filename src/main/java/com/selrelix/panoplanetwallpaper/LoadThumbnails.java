/*
 * Builds one thumbnail per local file or per URL into a Vector shared with the list adapter,
 * asking Tools for size 72. A failed or empty entry gets the bundled image drawable, so the vector
 * keeps one entry per source, in order. It sends empty message 1 to the handler once at start,
 * after each URL item or every fifth file, and once at the end. stop ends the loop after the
 * current item.
 */
package com.selrelix.panoplanetwallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class LoadThumbnails implements Runnable{
	
	Vector<Bitmap> thumbs ;
	ArrayList<File> files ;
	ArrayList<String> url = null;
	Handler h ; 
	boolean stopNow = false ;
	boolean fromUrl = false ;
	
	    
	public LoadThumbnails(ArrayList<File> files, Vector<Bitmap> thumbs, Handler h) {
		this.thumbs = thumbs ;
		this.files = files ;
		this.h = h ;
	}
	
	/**
	 * The unused boolean only sets this signature apart from the file constructor, because both
	 * list types erase to ArrayList.
	 */
	public LoadThumbnails(ArrayList<String> url, Vector<Bitmap> thumbs, Handler h, boolean nothing) {
		fromUrl = true ;
		this.url = url ;
		this.thumbs = thumbs ;
		this.h = h ;
	}
	
	public void run() {
		stopNow = false ;
		thumbs.clear();
		
		
		h.sendEmptyMessage(1);

		int position;
		Bitmap b = null;
		int total = 5;
		
		int size ;
		if (fromUrl) {
			size = url.size();
		} else {
			size = files.size();
		}
		
		for(position = 0; position < size; position++) {
			
			if (!fromUrl) {
				try {
					b = Tools.getBitmap(files.get(position).getAbsolutePath(), 72);
				} catch (Exception e) {}
				if (b == null) {
					b = BitmapFactory.decodeResource(PanoPlanetWallpaper.context.getResources(), R.drawable.image);
				} 
				
				thumbs.add(b);
			} else {
				String f = url.get(position);
				if (f != null) {if (f != "") {
					try {
						b = Tools.getBitmapFromUrl(f, 72);
					} catch (Exception e) {}
					}
				}
				if (b == null) {
					b = BitmapFactory.decodeResource(PanoPlanetWallpaper.context.getResources(), R.drawable.image);
				} 
				
				thumbs.add(b);
				}
				// Reset so that a failed decode on the next item falls back to the placeholder
				// instead of repeating this bitmap.
				b = null ;
				
				
			
			// Refresh the list on every url thumbnail, or every few file thumbnails.
			if (url != null) {
				h.sendEmptyMessage(1);
			} else if (position % total == 0) {
				h.sendEmptyMessage(1);
			}
			
			if (stopNow) {
				break;
			}
		}
		h.sendEmptyMessage(1);
	}
	
	/*
	 * Stop current loading, next time it's run() will be called, it'll erase current array.
	 */
	public void stop() {
		stopNow = true ;
	}

	public Bitmap resizeRatio(Bitmap bm, float wsize, float hsize) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth; 
		float scaleHeight;

		// Scales by whichever side overflows more, keeping the aspect ratio: 400x200 into 72x72
		// gives 5.56 > 2.78, a scale of 0.18, so 72x36.
		if ((width/wsize) > (height/hsize)) {
			scaleWidth = wsize / width ;
			scaleHeight = scaleWidth  ;
		} else { 
			scaleWidth = hsize / height ;
			scaleHeight =scaleWidth  ;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, true);
		return resizedBitmap;
	}

}
