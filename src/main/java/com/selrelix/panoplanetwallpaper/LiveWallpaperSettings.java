package com.selrelix.panoplanetwallpaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Settings of the live wallpaper. 
 * Called from android wallpaper chooser, the settings button next to live
 * wallpaper's name.
 * 
 * This class only implements settings, do not confuse with first setting page
 * to choose the panorama.
 * For that, see {@link PanoPlanetWallpaper}. 
 */
public class LiveWallpaperSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static so MyArrayAdapter can write preferences; it is null until this activity's onCreate
	 * has run.
	 */
	public static PreferenceManager preferenceManager; // To retrieve other members to current preference object.
	public static String images_path = "/sdcard/"; // The directory we browse when getting images from sdcard 
	public static String defaultUrl = "http://panoplanet.example/equirectangular/panoPlanet.php?xml&database&index";
	public static String currentUrl = defaultUrl;
	Browser b; //Custom preference object to pick from sd card.
	URLBrowser ub; //Custom preference object to pick from default dabase.

	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		preferenceManager = getPreferenceManager();
		//get shared preferences file from our own file, not the default one.
		preferenceManager.setSharedPreferencesName("com.selrelix.panoplanetwallpaper");	
		addPreferencesFromResource(R.xml.prefs);

		PreferenceScreen root = getPreferenceScreen();
		// The browser opens in the last directory browsed, stored under "images_path"; the picked
		// file is stored under "image_path".
		images_path = preferenceManager.getSharedPreferences().getString("images_path", images_path);
		
		// Passes the activity itself, because MyArrayAdapter casts its context to Activity.
		b = new Browser(this, null, images_path);
		ub = new URLBrowser(this, null, defaultUrl);
		root.addPreference(b);
		root.addPreference(ub);
		
		PreferenceCategory pc = new PreferenceCategory(this);
		pc.setTitle(getResources().getString(R.string.changeLog));
		root.addPreference(pc);
		
		ChangeLog cl = new ChangeLog(this, null);
		root.addPreference(cl);
		// Unregistered in onDestroy so callbacks stop after the activity ends.
		preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Keeps images_path in sync with the stored preference.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String pref) {

		if (pref.equals("images_path")) {
			images_path = prefs.getString("images_path", images_path);
			Tools.print("preference changed : images_path = "+ images_path);
		}
	}

	/**
	 * Lists the images of images_path.
	 * Returns the list of images paths and the list of images names,
	 * or null if the directory can't be read.
	 */
	  public ArrayList<CharSequence>[] getImages() {
		  // Parallel lists: index 0 holds full paths and index 1 names, in the same order.
		  ArrayList[] array = {new ArrayList<CharSequence>(),new ArrayList<CharSequence>()};
		  File[] f = new File(images_path).listFiles();
		  if (f != null) {
		   // The list is backed by f, so the sort reorders in place by File path order.
		   List<File> l = Arrays.asList(f);
		   Collections.sort(l);
	
		   for (int i = 0; i < l.size(); i++) {
		    File file = l.get(i);
		    if (file.isDirectory()) {
	
		    } else {
		     String name = (file.getName());
		     // Only all-lower or all-upper extensions match; ".Jpg" is skipped.
		     if (name.endsWith(".png") || name.endsWith(".PNG") || name.endsWith(".jpg")
		       || name.endsWith(".JPG") || name.endsWith(".jpeg")
		       || name.endsWith(".JPEG")) {
		      array[0].add(file.getPath());
		      array[1].add(file.getName());
		     }
		    }
	
		   }
		   return (array);
		  }
		  // Returns null when listFiles fails, e.g. when the path is not a directory. An empty
		  // directory gives two empty lists.
		  return null;
		 }
}
