/*
 * Runs a live wallpaper that reads its settings from shared preferences, sets static input flags
 * on GLRenderer, decodes a panorama bitmap at the chosen size and returns a GL engine bound to one
 * renderer and Sphere. Changes to those preferences arrive in onSharedPreferenceChanged, which
 * updates the same fields and flags and then reloads the bitmap, restarts the sensors or changes
 * the sphere quality. Before every bitmap load, CRASH_TEST is committed as true, and it is cleared
 * only after Sphere.setBitmap succeeds. If the flag is still set when the next engine is created,
 * image quality drops to 512x256. The view position (x, y, angle) is read back on engine creation
 * and written by saveXY and onDestroy.
 */
package com.selrelix.panoplanetwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.service.wallpaper.WallpaperService;
import android.widget.Toast;

import java.io.FileOutputStream;

import net.rbgrn.gl.GLWallpaperService;

public class PanoPlanetWallpaper extends GLWallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private GLRenderer renderer;
	/**
	 * Static, so one Sensors instance is shared by every engine; it stays null until "Orientation"
	 * input is chosen.
	 */
	public static Sensors sensors=null;
	public static Context context;

	// VARIABLES POUR LE MODE TEST
	// Mettre TEST_VERSION=false & EXPIRE_DATE=0 pour supprimer le mode test
	public static boolean loadingBitmap=false;
	public static boolean TEST_VERSION=false;
	public static long EXPIRE_DATE=1283292000000l;
	public static boolean EXPIRED=false;
	/**
	 * Decode size taken from imageQuality; a quality string matching none of the three sizes
	 * leaves the previous values.
	 */
	int newWidth, newHeight;
	String imageQuality, imagePath, input;
	private Sphere sphere;
	public static final String PREFERENCES="com.selrelix.panoplanetwallpaper";
	public static final String PREFERENCE_IMAGE_PATH="image_path";
	public static final String PREFERENCE_IMAGES_PATH="images_path";
	public static final String PREFERENCE_IMAGE_QUALITY="image_quality";
	public static final String PREFERENCE_INPUT="preference_input";
	public static final String PREFERENCE_MULTITOUCH="multitouch_zoom";
	public static final String PREFERENCE_PROJECTION="proj_quality";
	public static final String CRASH_TEST="crash_test";
	/**
	 * Static so saveXY can reach it without an instance; it is null until onCreateEngine runs.
	 */
	public static SharedPreferences prefs;
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		context=this;
		
		// TEST VERSION
		if(EXPIRE_DATE>0 && System.currentTimeMillis()>EXPIRE_DATE)
		{
			EXPIRED=true;
			Toast.makeText(context,"NEW VERSION AVAILABLE ON MARKET",Toast.LENGTH_LONG).show();
		}
		else if(TEST_VERSION)
		{
			Tools.print("TEST VERSION");
			Toast.makeText(context,"[TEST VERSION] the real app in available on the market",Toast.LENGTH_LONG).show();
		}
		
		// LOAD PREFERENCES
		prefs=getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		imagePath=prefs.getString(PREFERENCE_IMAGE_PATH,"default1");
		imageQuality=prefs.getString(PREFERENCE_IMAGE_QUALITY,"1024x512");
		input=prefs.getString(PREFERENCE_INPUT,"Touch");
		// "multitouch" sets only multitouch and "tap" sets only tapNSlide; any other value clears
		// both.
		String value=prefs.getString(PREFERENCE_MULTITOUCH,"multitouch");
		GLRenderer.multitouch=value.equals("multitouch");
		GLRenderer.tapNSlide=value.equals("tap");
		
		// The flag is still true only when an earlier setBitmap never reached its final commit.
		if(prefs.getBoolean(CRASH_TEST,false))
		{ //crash detected
			Toast.makeText(context,"CRASH DETECTED",Toast.LENGTH_LONG).show();
			prefs.edit().putString(PREFERENCE_IMAGE_QUALITY,"512x256").commit();
			prefs.edit().putBoolean(CRASH_TEST,false).commit();
			imageQuality="512x256";
		}
		
		renderer=new GLRenderer();
		
		//resume last position
		try
		{
			GLRenderer.x=prefs.getFloat("x",0);
			GLRenderer.y=prefs.getFloat("y",0);
			GLRenderer.angle=prefs.getFloat("angle",120);
		}
		catch (Exception e)
		{
			Tools.print("CANNOT FIND PREFERENCES x & y");
			e.printStackTrace();
		}
		
		//input
		if(input.equals("Orientation"))
		{
			// An earlier engine's sensors stop before this engine's start.
			if(sensors!=null)
				sensors.stop();
			sensors =new Sensors(this);
			sensors.activate(Sensor.TYPE_MAGNETIC_FIELD);
			sensors.activate(Sensor.TYPE_ACCELEROMETER);
			sensors.start();
			GLRenderer.orientation=true;
		}
		else
			GLRenderer.orientation=false;
		// With "Orientation", touch and screen are both false, so the sensors alone drive the
		// view.
		GLRenderer.touch=input.equals("Touch");
		GLRenderer.screen=input.equals("Screen");
		
		//image
		newWidth=2048;
		newHeight=1024;
		if(imageQuality.equals("512x256"))
		{
			newWidth=512;
			newHeight=256;
		}
		else if(imageQuality.equals("1024x512"))
		{
			newWidth=1024;
			newHeight=512;
		}	
		else if(imageQuality.equals("2048x1024"))
		{
			newWidth=2048;
			newHeight=1024;
		}
		
		// parseInt throws NumberFormatException if the stored projection is not numeric.
		sphere=new Sphere(Integer.parseInt(prefs.getString(PREFERENCE_PROJECTION,"2")));
		// With reason 0, a non-default path skips decoding and writing, so only Sphere.setBitmap
		// runs.
		this.setBitmap(0);	

		//init renderer
		renderer.setSphere(sphere);
		
		// SET RENDERER
		return new GLEngine() {
			{ setRenderer(renderer); }
		};
	}

	/**
	 * reason 2 with an http path only shows a toast and keeps the current bitmap. The crash flag is
	 * set first, so a crash while decoding leaves it set for the next onCreateEngine.
	 */
	public void setBitmap(int reason) // 0=engine creation, 1=image path changed, 2=user changed image quality
	{
		if(reason==2 && imagePath.startsWith("http:"))
			Toast.makeText(context,context.getResources().getString(R.string.re_download),Toast.LENGTH_LONG).show();
		else
		{
			// flag stays set if loading the image crashes the app
			prefs.edit().putBoolean(CRASH_TEST,true).commit();
			Sphere.recycleBitmaps();
			Bitmap bmp=null;
			
			// "default1" to "default3" pick i1 to i3; any other "default…" string, such as the
			// "default" fallback in onSharedPreferenceChanged, picks i4.
			if(imagePath.startsWith("default"))
			{
				if(imagePath.equals("default1"))
					bmp=Tools.getBitmap(this,R.drawable.i1,newWidth,newHeight);
				else if(imagePath.equals("default2"))
					bmp=Tools.getBitmap(this,R.drawable.i2,newWidth,newHeight);
				else if(imagePath.equals("default3"))
					bmp=Tools.getBitmap(this,R.drawable.i3,newWidth,newHeight);
				else
					bmp=Tools.getBitmap(this,R.drawable.i4,newWidth,newHeight);
				try
				{
					// MODE_PRIVATE replaces the previous "image" file. The JPEG is written at
					// quality 80.
					FileOutputStream out=openFileOutput("image", Context.MODE_PRIVATE);
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(reason!=0)
			{
				if(imagePath.startsWith("http:"))
					bmp=Tools.getBitmapFromUrl(imagePath,newWidth,newHeight);
				else
					bmp=Tools.getBitmap(imagePath,newWidth,newHeight);
				
				// A failed decode or download falls back to drawable i2.
				if(bmp==null)
					bmp=Tools.getBitmap(this,R.drawable.i2,newWidth,newHeight);
				
				try
				{
					FileOutputStream out=openFileOutput("image", Context.MODE_PRIVATE);
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			// On failure the process exits before the flag is cleared, so the next engine starts
			// at 512x256.
			if(!Sphere.setBitmap())
			{
				Toast.makeText(context,"CORRUPT CONFIG FILE, RESTARTING...",Toast.LENGTH_LONG).show();
				System.exit(0);
			}
			prefs.edit().putBoolean(CRASH_TEST,false).commit();
		}
	}
	
	/**
	 * Writes all three values in one commit; prefs must already be set by onCreateEngine.
	 */
	public static void saveXY()
	{
		SharedPreferences.Editor editor=prefs.edit();
		editor.putFloat("angle",GLRenderer.angle)
			.putFloat("x",GLRenderer.x).putFloat("y",GLRenderer.y).commit();
	}
	
	@Override
	public void onDestroy()
	{
		// Saves the view before the sensors stop, so the next onCreateEngine resumes from here.
		SharedPreferences.Editor editor=prefs.edit();
		editor.putFloat("angle",GLRenderer.angle)
			.putFloat("x",GLRenderer.x).putFloat("y",GLRenderer.y).commit();
		if(sensors!=null)
			sensors.stop();
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key)
	{
		if (key.equals(PREFERENCE_IMAGE_PATH))	
		{
			// The fallback "default" matches none of the numbered names, so it leads to drawable
			// i4.
			imagePath=prefs.getString(PREFERENCE_IMAGE_PATH,"default");
			setBitmap(1);
		}
		else if(key.equals(PREFERENCE_INPUT))
		{
			// The fallback here is "Screen", unlike the "Touch" default in onCreateEngine.
			input=prefs.getString(PREFERENCE_INPUT,"Screen");
			if(input.equals("Orientation"))
			{
				Toast.makeText(this,getResources().getString(R.string.battery),Toast.LENGTH_LONG).show();
				// The old instance is unregistered before being replaced, so the discarded
				// instance keeps no registered listener.
				if(sensors!=null)
					sensors.stop();
				sensors =new Sensors(this);
				sensors.activate(Sensor.TYPE_MAGNETIC_FIELD);
				sensors.activate(Sensor.TYPE_ACCELEROMETER);
				sensors.start();
				GLRenderer.orientation=true;
			}
			else
			{
				// The instance is kept but unregistered, so its last readings stay in the static
				// arrays.
				if(sensors!=null)
					sensors.stop();
				GLRenderer.orientation=false;
			}
			GLRenderer.touch=input.equals("Touch");
			GLRenderer.screen=input.equals("Screen");
		}
		else if(key.equals(PREFERENCE_MULTITOUCH))
		{
			String value=prefs.getString(key,"multitouch");
			GLRenderer.multitouch=value.equals("multitouch");
			GLRenderer.tapNSlide=value.equals("tap");
		}
		else if(key.equals(PREFERENCE_IMAGE_QUALITY))	
		{
			// An empty or unknown value keeps the current size, but the bitmap is still reloaded
			// at reason 2.
			imageQuality=prefs.getString(key, "");

			if(imageQuality.equals("512x256"))
			{
				newWidth=512;
				newHeight=256;
			}
			else if(imageQuality.equals("1024x512"))
			{
				newWidth=1024;
				newHeight=512;
			}	
			else if(imageQuality.equals("2048x1024"))
			{
				newWidth=2048;
				newHeight=1024;
			}
			setBitmap(2);
		}
		else if(key.equals(PREFERENCE_PROJECTION))
		{
			// Only the sphere quality changes; the bitmap is not reloaded.
			sphere.setQuality(Integer.parseInt(prefs.getString(key,"2")));
		}
	}
}
