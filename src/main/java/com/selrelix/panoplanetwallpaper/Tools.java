package com.selrelix.panoplanetwallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class with static useful tools
 */
public class Tools {
		
	/**
	 * Print informations to debug layer (INFO level)
	 * @param text
	 */
	public static void print(String text) {
		Log.v("INFO" , text);
	}

	/**
	 * Round a number to x decimal after coma
	 * @param what : number to round
	 * @param howmuch : decimal after coma
	 * @return
	 */
	public static double round(double what, int howmuch)
	{
		// Worked example: round(3.14159, 2) scales to 314.159, adds 0.5 to get 314.659, floors
		// to 314 and divides back to 3.14; round(-3.14159, 2) floors -313.659 to -314, so -3.14.
		return Math.floor(what * Math.pow(10, howmuch) + 0.5)
				/ Math.pow(10, howmuch);
	}
	
		
	/**
	 * Charge une image en fonction d'un chemin
	 * @param path : chemin vers l'image
	 * @param width : largeur de l'image finale en pixel
	 * @param height : hauteur de l'image finale en pixel
	 * @return
	 */
	public static Bitmap getBitmap(String path,int width, int height){
				
		Matrix m = null;
		int w,h;
		float ratiox, ratioy;
		double max;
		
		//1-resize
		Bitmap b = null;
		BitmapFactory.Options optionBmp =new BitmapFactory.Options();
		// This first pass only reads outWidth and outHeight and allocates no pixels, so the sample
		// size can be picked before the real decode.
		optionBmp.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, optionBmp);
		max=(double)optionBmp.outHeight*optionBmp.outWidth;
		// The sample size is the square root of the source-to-target pixel ratio, so each axis
		// shrinks by about that factor. For a 4000x2000 file and an 800x400 target, 8,000,000 /
		// 320,000 = 25, giving a sample size of 5. The decoder uses a power of two, so it decodes
		// at 1000x500. A ratio below 1 gives 0, which is treated as 1.
		optionBmp.inSampleSize=(int) Math.sqrt(max / (width*height));
		// This must be reset, otherwise the second decode would again return only bounds and no
		// bitmap.
		optionBmp.inJustDecodeBounds = false;
		b=BitmapFactory.decodeFile(path, optionBmp);
		
		//2-scale to image max
		if(b!=null){
			w=b.getWidth();
			h=b.getHeight();
			
			// The x and y scales are independent, so the result fills width x height exactly and
			// the aspect ratio of the source is not kept.
			ratiox=(float)width/w;
			ratioy=(float)height/h;
			
			m=new Matrix();
			m.postScale(ratiox, ratioy);
			// Passing true for filter gives smoothed scaling instead of nearest-pixel scaling.
			b = Bitmap.createBitmap(b, 0, 0, w, h, m, true);
			
		}
		return b;
	}
	
	/**
	 * Charge une image en fonction de son ID
	 * @param c
	 * @param resources : id de l'image
	 * @param width : largeur de l'image finale en pixel
	 * @param height : hauteur de l'image finale en pixel
	 * @return
	 */
	public static Bitmap getBitmap(Context c,int resources,int width, int height){

		Matrix m;
		int w, h;
		float ratiox;
		float ratioy;
		double max;
		
		//1-resize
		Bitmap b= null;
		BitmapFactory.Options optionBmp =new BitmapFactory.Options();
		optionBmp.inJustDecodeBounds = true;
		// This is the same two-pass decode as the path variant, but it reads from a resource id.
		BitmapFactory.decodeResource(c.getResources(),resources, optionBmp);
		max=(double)optionBmp.outHeight*optionBmp.outWidth;
		optionBmp.inSampleSize=(int) Math.sqrt(max / (width*height));
		optionBmp.inJustDecodeBounds = false;
		b=BitmapFactory.decodeResource(c.getResources(), resources, optionBmp);
		
		//2-scale to image max
		if(b!=null){
			w=b.getWidth();
			h=b.getHeight();
			
			ratiox=(float)width/w;
			ratioy=(float)height/h;
			
			m=new Matrix();
			m.postScale(ratiox, ratioy);
			b = Bitmap.createBitmap(b, 0, 0, w, h, m, true);
			
		}
		return b;
	}
	
	/**
	 * Charge une image en fonction d'un lien internet
	 * @param path : le lien vers l'image
	 * @param width : largeur de l'image finale en pixel
	 * @param height : hauteur de l'image finale en pixel
	 * @return
	 */
	public static Bitmap getBitmapFromUrl(String path,int width, int height) {
		Bitmap bmItem = null;
		URL url = null;
		int w,h;
		float ratiox, ratioy;
		double max;
		
		try {
			url = new URL(path);
			HttpGet httpRequest = null;

			try {

				httpRequest = new HttpGet(url.toURI());

			} catch (Exception e) {
				e.printStackTrace();
				// A URL that cannot be converted to a URI gives null.
				return null;
			}

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient
					.execute(httpRequest);

			HttpEntity entity = response.getEntity();
			// The buffer holds the whole body in memory, so getContent can be opened twice: once
			// for the bounds and once for the pixels.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			// The body is in memory now, so the client and its connection can go.
			httpclient.getConnectionManager().shutdown();
			InputStream instream = bufHttpEntity.getContent();			
			//1-resize
			BitmapFactory.Options optionBmp =new BitmapFactory.Options();
			optionBmp.inJustDecodeBounds = true;
			bmItem = BitmapFactory.decodeStream(instream, null, optionBmp);
			
			max=(double)optionBmp.outHeight*optionBmp.outWidth;
			optionBmp.inSampleSize=(int) Math.sqrt(max / (width*height));
			optionBmp.inJustDecodeBounds = false;
			// The stream is reopened from the buffer because the bounds pass has already consumed
			// the first one.
			instream=bufHttpEntity.getContent();
			bmItem = BitmapFactory.decodeStream(instream, null, optionBmp);

			//2-scale to image max
			w=bmItem.getWidth();
			h=bmItem.getHeight();
			
			ratiox=(float)width/w;
			ratioy=(float)height/h;
			
			Matrix m=new Matrix();
			m.postScale(ratiox, ratioy);
			bmItem = Bitmap.createBitmap(bmItem, 0, 0, w, h, m, true);
			return bmItem;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns whatever bmItem held at that point, which may be null or a
			// decoded but not yet scaled bitmap.
			return bmItem;
		}
	}
	
	/**
	 * Charge une image en fonction d'un lien internet et redimensionne celle ci de maniere carre
	 * @param path : le lien vers l'image
	 * @param max : grandeur desire pour un piteau de l'image
	 * @return
	 */
	public static Bitmap getBitmapFromUrl(String path, int max) {
		Bitmap bmItem = null;
		URL url = null;
		int w,h;
		float ratiox, ratioy;
		double z;
		
		try {
			url = new URL(path);
			HttpGet httpRequest = null;

			try {
				httpRequest = new HttpGet(url.toURI());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);

			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			httpclient.getConnectionManager().shutdown();
			InputStream instream = bufHttpEntity.getContent();
			
			//1-resize
			BitmapFactory.Options optionBmp =new BitmapFactory.Options();
			optionBmp.inJustDecodeBounds = true;
			bmItem = BitmapFactory.decodeStream(instream, null, optionBmp);
			
			z=(double)optionBmp.outHeight*optionBmp.outWidth;
			// The target is a max x max square. For example, 2000x1000 with max 250 gives
			// 2,000,000 / 62,500 = 32, sqrt of which is about 5.66, cast to 5, and decoded at 4,
			// which is 500x250.
			optionBmp.inSampleSize=(int) Math.sqrt(z / Math.pow(max,2));
			optionBmp.inJustDecodeBounds = false;
			instream=bufHttpEntity.getContent();
			bmItem = BitmapFactory.decodeStream(instream, null, optionBmp);

			//2-scale to image max
			w=bmItem.getWidth();
			h=bmItem.getHeight();
			
			// Scaling by the shorter side makes the cropped square come out max x max. For 500x250
			// with max 250 the ratio is 1.
			if(w>h){
				ratiox=(float)max/h;
				ratioy=(float)max/h;
			}
			else{
				ratiox=(float)max/w;
				ratioy=(float)max/w;
			}
			
			Matrix m=new Matrix();
			m.postScale(ratiox, ratioy);
			if(w>h){
				// This is a center crop. For 500x250 it starts at x = (500-250)/2 = 125 and keeps
				// a 250x250 square.
				bmItem = Bitmap.createBitmap(bmItem, (w-h)/2, 0, h,h, m, true);
			}
			else{
				bmItem = Bitmap.createBitmap(bmItem, 0, (h-w)/2, w, w, m, true);
			}
			return bmItem;
		} catch (Exception e) {
			e.printStackTrace();
			return bmItem;
		}
	}
	
	/**
	 * Charge une image en fonction d'un chemin et la redimmensionne de maniere carre
	 * @param path : lien de l'image
	 * @param max : grandeur desire pour un piteau de l'image
	 * @return
	 */
	public static Bitmap getBitmap(String path, int max) {
		Bitmap bmItem = null;
		int w,h;
		float ratiox, ratioy;
		double z;
		
		//1-resize
		BitmapFactory.Options optionBmp =new BitmapFactory.Options();
		optionBmp.inJustDecodeBounds = true;
		bmItem = BitmapFactory.decodeFile(path, optionBmp);
		
		z=(double)optionBmp.outHeight*optionBmp.outWidth;
		optionBmp.inSampleSize=(int) Math.sqrt(z / Math.pow(max,2));
		optionBmp.inJustDecodeBounds = false;
		// This is the same square crop as the URL variant, read from a file, and it returns null
		// when the file cannot be decoded.
		bmItem = BitmapFactory.decodeFile(path, optionBmp);

		//2-scale to image max
		if(bmItem!=null){
			w=bmItem.getWidth();
			h=bmItem.getHeight();
			
			if(w>h){
				ratiox=(float)max/h;
				ratioy=(float)max/h;
			}
			else{
				ratiox=(float)max/w;
				ratioy=(float)max/w;
			}
			
			Matrix m=new Matrix();
			m.postScale(ratiox, ratioy);
			if(w>h){
				bmItem = Bitmap.createBitmap(bmItem, (w-h)/2, 0, h,h, m, true);
			}
			else{
				bmItem = Bitmap.createBitmap(bmItem, 0, (h-w)/2, w, w, m, true);
			}
			
		}
		
		return bmItem;
	}
	
	/**
	 * Charge une image en fonction de son ID et la redimmensionne de maniere carre
	 * @param c
	 * @param resources : ID de l'image
	 * @param max : grandeur desire pour un piteau de l'image
	 * @return
	 */
	public static Bitmap getBitmap(Context c, int resources, int max) {
		Bitmap bmItem = null;
		int w,h;
		float ratiox, ratioy;
		double z;
		
		//1-resize
		BitmapFactory.Options optionBmp =new BitmapFactory.Options();
		optionBmp.inJustDecodeBounds = true;
		bmItem = BitmapFactory.decodeResource(c.getResources(), resources, optionBmp);
		
		z=(double)optionBmp.outHeight*optionBmp.outWidth;
		optionBmp.inSampleSize=(int) Math.sqrt(z / Math.pow(max,2));
		optionBmp.inJustDecodeBounds = false;
		// This is the same square crop, read from a resource id.
		bmItem = BitmapFactory.decodeResource(c.getResources(), resources, optionBmp);

		//2-scale to image max
		if(bmItem!=null){
			w=bmItem.getWidth();
			h=bmItem.getHeight();
			
			if(w>h){
				ratiox=(float)max/h;
				ratioy=(float)max/h;
			}
			else{
				ratiox=(float)max/w;
				ratioy=(float)max/w;
			}
			
			Matrix m=new Matrix();
			m.postScale(ratiox, ratioy);
			if(w>h){
				bmItem = Bitmap.createBitmap(bmItem, (w-h)/2, 0, h,h, m, true);
			}
			else{
				bmItem = Bitmap.createBitmap(bmItem, 0, (h-w)/2, w, w, m, true);
			}
			
		}
		
		return bmItem;
	}
}
