package com.selrelix.panoplanetwallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * We launch this alias to go to the android Live wallpaper chooser.
 */
public class Launcher extends Activity {
	/**
	 * Only opens the live wallpaper chooser with a hint toast, then finishes so no screen of its
	 * own stays.
	 */
	protected void onCreate(Bundle s) {
		super.onCreate(s);
		startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
		Toast.makeText(this, R.string.scroll, Toast.LENGTH_LONG).show();
		finish();
	}
}
