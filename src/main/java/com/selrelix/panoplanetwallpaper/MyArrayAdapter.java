/*
 * Lists one folder as rows: a '..' row, then subfolders, then png or jpg files with thumbnails,
 * each group sorted. loadDirectory refills the dir and files lists and records path as
 * images_path. click moves into a folder, climbs up, or stores the chosen file as image_path and
 * closes the Browser dialog. Each folder change stops the running LoadThumbnails and starts a new
 * one on a new thumbs vector. That loader's messages to h redraw the list on the thread that built
 * the adapter.
 */
package com.selrelix.panoplanetwallpaper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Custom array adapter that contain the GUI to browse storage and pick an image.
 * 
 */
public class MyArrayAdapter extends ArrayAdapter<String> {
	Context context;
	ArrayList<File> files;
	ArrayList<File> dir;
	/**
	 * Index-aligned with files while the loader fills it, and getView may run before an entry
	 * exists.
	 */
	Vector<Bitmap> thumbs = new Vector<Bitmap>();
	LoadThumbnails thumbLoader ;
	String path;
	Browser d;
	
	public MyArrayAdapter(Context context, String path, Browser d) {

		super(context, R.layout.customlist);
		this.d = d ;
		this.context = context ;
		this.path = path ;
		files = new ArrayList<File>();
		dir = new ArrayList<File>();
		loadDirectory();
		// The loader shares files and thumbs. Each directory change refills files and starts a new
		// loader on a new thumbs, so a loader that is stopping adds to no list that is shown.
		thumbLoader = new LoadThumbnails(files, thumbs, h);
		new Thread(thumbLoader).start();
		
	}
	
	@Override
	public int getCount() {

		// Row 0 is always the '..' row, so 2 folders and 3 images give 6 rows, and an empty or
		// unread folder gives 1.
		if (files.isEmpty() && dir.isEmpty()) {
		return 1;
		} else {
		return files.size() + dir.size() + 1;
		}
		}
	
	@Override
	public View getView(int i, View view, ViewGroup v){

		// With 2 folders, i 1 and 2 are folders, and i 3 is files[0] with thumbs[0].
		int pos = i - 1; //Correction with the i.e. ../ folder)
			
		LayoutInflater inflater =((Activity) context).getLayoutInflater();
		View row = inflater.inflate(R.layout.customlist, null);
		TextView textView = (TextView) row.findViewById(R.id.label);
		ImageView img = (ImageView) row.findViewById(R.id.icon);
		
		if (pos < 0) {
			textView.setText("..");
			img.setImageResource(R.drawable.back);
		} else {
			if(pos < dir.size())
			{
				textView.setText(dir.get(pos).getName());
				img.setImageResource(R.drawable.folder);
			}
			else {
				
				// A thumbnail not yet loaded makes get throw, and the row shows the placeholder
				// until the next refresh.
				try {
					img.setImageBitmap(thumbs.get(pos - dir.size()));
				} catch (Exception e) {
					img.setImageResource(R.drawable.image);
				}
				textView.setText(files.get(pos - dir.size()).getName());
			}}
			return row;
		}

	//-------------------------------------------------------------------------------------
	//Browser Functions
	//-------------------------------------------------------------------------------------
	
	
	public void parentDirectory() {
		
		String parent = new File(path).getParent();
		// Never climbs to the filesystem root: from /sdcard/Pictures it goes to /sdcard, and from
		// /sdcard the parent is / so nothing happens.
		if (parent != null && !parent.equals("/")) {
			path = parent ;
			// Stop the running load before reloading; the new loader fills a new thumbs.
			thumbLoader.stop();
			loadDirectory();
			thumbs = new Vector<Bitmap>();
			thumbLoader = new LoadThumbnails(files, thumbs, h);
			new Thread(thumbLoader).start();
		}
        
    }

	public void click(int pos) {

		pos--; //Correction for selection (since first element is parent dir) 
		
		if (pos < 0) {
			parentDirectory();
		} else if (pos < dir.size()) {
		path = dir.get(pos).getPath();
		thumbLoader.stop();	
		loadDirectory();
		thumbs = new Vector<Bitmap>();
		thumbLoader = new LoadThumbnails(files, thumbs, h);
		new Thread(thumbLoader).start();
		} else
			
		if (pos - dir.size() < files.size()) {
			// Stores the picked file under image_path, a different key from the browsed folder's
			// images_path, then tells the Browser a choice was made.
			LiveWallpaperSettings.preferenceManager.getSharedPreferences().edit().putString("image_path", files.get(pos - dir.size()).getAbsolutePath()).commit();
			d.changed = true ;
			d.getDialog().dismiss();
		}
		
	}
	
	public void loadDirectory() {

		LiveWallpaperSettings.images_path = path;
		LiveWallpaperSettings.preferenceManager.getSharedPreferences().edit().putString("images_path", path).commit();
		  
		File[] f = new File(path).listFiles();
		// An unreadable folder returns here with the old lists kept, though path and the stored
		// images_path already name the new one.
		if (f == null) { return ; }
		List<File> l = Arrays.asList(f);
			   Collections.sort(l);
		       // Cleared in place rather than replaced because the running loader holds this same
		       // files list.
		       dir.clear();
		       files.clear();
			   for (int i = 0; i < l.size(); i++) {
			    File file = l.get(i);
			    if (file.isDirectory() && !file.getName().startsWith(".")) {
			     dir.add(file);
			     } else {
			     String name = (file.getName());
			     // Only all-lower or all-upper extensions match, so a name ending in .Jpg is
			     // skipped.
			     if (name.endsWith(".png") || name.endsWith(".PNG") || name.endsWith(".jpg")
			       || name.endsWith(".JPG") || name.endsWith(".jpeg")
			       || name.endsWith(".JPEG")) {
			      files.add(file);
			     }
			    }
		
			   }

		  Collections.sort(files);
		  Collections.sort(dir);
		  this.notifyDataSetChanged();
		 }
	
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyArrayAdapter.this.notifyDataSetChanged();
		}
	};

}
