package com.selrelix.panoplanetwallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.FutureTask;

/**
 * Class aidant le remplissage d'une liste par des fichiers xml de server
 * Utiliser en tant qu'interface graphique pour le {@link URLBrowser}
 */
public class URLArrayAdapter extends ArrayAdapter<String>{

	//URL du dossier courant
	String url;
	//history contains url path to browse without forward and back
	ArrayList<String> history ;
	/**
	 * urlImage and names are filled together by the parser, so index k in one matches index k in
	 * the other.
	 */
	ArrayList<String> urlImage ;
	ArrayList<String> urlThumb ;
	ArrayList<String> urlPreview ;
	ArrayList<String> urlLink ;
	ArrayList<String> names ;
	ArrayList<String> linkNames;
	Vector<Bitmap> thumbs = new Vector<Bitmap>();
	URLBrowser d;
	Context context;
	/**
	 * Holds the clicked row index, already shifted past the ".." row, for bitmapLoader, which runs
	 * on another thread.
	 */
	private static int clickedIndex;
	Dialog loadingDialog;

	LoadThumbnails thumbLoader;

	/**
	 * Runnable qui charge le dossier courant puis les images miniatures des images contenues dans {@link URLArrayAdapter#urlThumb}
	 * Elles sont stockees dans {@link URLArrayAdapter#thumbs}
	 */
	Runnable loader = new Runnable() {

		@Override
		public void run() {

			loadUrl();
			// The folder XML is parsed on this worker thread, then thumbnails load in a further
			// thread and report back through h.
			thumbLoader = new LoadThumbnails(urlThumb, thumbs, h, true);
			new Thread(thumbLoader).start();

		}
	};

	/**
	 * Runnable qui permet le chargement de l'image selectionner par l'utilsateur
	 * L'url - contenu dans {@link URLArrayAdapter#urlImage} - de l'image en pleine resolution est ensuite entre dans les preferences du live wallpaper avec pour cle : image_path
	 */
	Runnable bitmapLoader = new Runnable() {

		@Override
		public void run() {

			h.sendEmptyMessage(3); //loading image msg
			Dialog dialog=d.getDialog();
			if(dialog!=null){
				d.getDialog().dismiss();
			}
			
			d.changed=true;
			// Rows are ordered as "..", then links, then pictures. With 3 links, list position 5
			// gives clickedIndex 4 and picture index 4-3 = 1.
			LiveWallpaperSettings.preferenceManager.getSharedPreferences().edit().putString("image_path",urlImage.get(clickedIndex-urlLink.size())).commit();
			h.sendEmptyMessage(6);



		}
	};

	/**
	 * {@link Handler} permettant l'incorporation des images miniatures dans la liste de lien/images
	 */
	private Handler h = new Handler() {
		// Message codes: 1 refreshes the list, 2 and 3 open a progress dialog, 4 and 6 close it,
		// and 5 and 7 show a toast. Worker threads reach the UI only through these messages.
		public void handleMessage(Message msg) {

			if(msg.what==1){

				notifyDataSetChanged();
			}
			else if(msg.what==2){ //opening progress dialog

				loadingDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading),context.getResources().getString(R.string.loading_xml));
			}
			else if(msg.what==3){ //opening progress dialog

				loadingDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading),context.getResources().getString(R.string.loading_image));
			}
			else if(msg.what==4){ //closing progress dialog

				if(loadingDialog!=null)
					loadingDialog.dismiss();
			}
			else if(msg.what==5){

				Toast.makeText(context, "Bitmap loading error", Toast.LENGTH_SHORT).show();
			}
			else if(msg.what==6){

				if(loadingDialog!=null)
					loadingDialog.dismiss();
			}
			else if(msg.what==7){

				Toast.makeText(context, "Xml error", Toast.LENGTH_SHORT).show();
			}

		};
	};

	/**
	 * Constructor
	 * @param context
	 * @param url : first url to set
	 * @param d : URLBrowser which use this adapter
	 */
	public URLArrayAdapter(Context context, String url, URLBrowser d){
		super(context, R.layout.customlist);

		this.d=d;
		this.context=context;
		this.url=url;
		history = new ArrayList<String>();
		urlImage = new ArrayList<String>();
		urlThumb = new ArrayList<String>();
		urlPreview = new ArrayList<String>();
		urlLink = new ArrayList<String>();
		names = new ArrayList<String>();
		linkNames=new ArrayList<String>();

	}

	public void init(){
		// The previous opening's thumbnails stop loading.
		if(thumbLoader!=null)
			thumbLoader.stop();
		url=LiveWallpaperSettings.defaultUrl;
		new Thread(loader).start();
	}

	/**
	 * Number of files at the current url, or 2 with nothing loaded: ".." and the retry row
	 */
	@Override
	public int getCount(){

		if(urlImage.isEmpty() && urlLink.isEmpty())
			return 2;
		else
			return urlImage.size()+urlLink.size()+1;
	}

	/**
	 * Filling the list with the current url
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Position 0 is the back entry, so i indexes links first and then pictures.
		int i = position-1;

		LayoutInflater inflater =((Activity)context).getLayoutInflater();
		View rowView = inflater.inflate(R.layout.customlist, null);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);


		if(i<0){ //Return
			textView.setText("..");
			imageView.setImageResource(R.drawable.back);
		}
		else{

			if(urlImage.isEmpty() && urlLink.isEmpty() ){

				final TextView t=new TextView(context);
				t.setText("can't connect to server ...\nCLICK TO RETRY");
				rowView = t;
			}
			else{
				if(i<urlLink.size()){ //Link
					textView.setText(linkNames.get(i));
					imageView.setImageResource(R.drawable.folder);
				}
				else{ //Picture
					// Thumbnails arrive asynchronously, so this one may not exist yet; the
					// placeholder icon is shown until it does.
					try{
						imageView.setImageBitmap(thumbs.get(i-urlLink.size()));
					}
					catch(Exception e){
						imageView.setImageResource(R.drawable.image);
					}
					textView.setText(names.get(i-urlLink.size()));
				}
			}
		}

		return rowView;
	}

	/**
	 * Back to the last url
	 */
	public void backUrl(){

		// With an empty history there is nothing to go back to, and no reload happens.
		if(!history.isEmpty()){
			url=history.get(history.size()-1);
			history.remove(history.size()-1);
			
			// The running thumbnail loader is stopped before the lists are replaced for the new
			// url.
			thumbLoader.stop();
			new Thread(loader).start();
		}
	}

	/**
	 * Detect which line is clicked <br>
	 * is it a link ? is it a image ? is the back button ? <br>
	 * do nessesary operation on it
	 * @param i
	 */
	public void click(int i){

		i--;
		if(i<0){
			backUrl();
		}
		else{

			if(urlLink.isEmpty() && names.isEmpty() ){ //connexion error
				new Thread(loader).start();
			}
			else
				if(i<urlLink.size()){
					// The current url is saved first so that backUrl can return to it.
					history.add(url);
					url=urlLink.get(i);
					
					thumbLoader.stop();
					new Thread(loader).start();

				}
				else{
					if(i-urlLink.size()<urlImage.size()){
						d.changed=true;
						clickedIndex=i;
						new Thread(bitmapLoader).start();

					}
	
				}
		}
	}


	/**
	 * Load the xml of the current url
	 * The method used to parse xml is {@link XmlParser#parse}
	 */
	public void loadUrl(){

		LiveWallpaperSettings.currentUrl=url; //setting current Url for better focus

		//1-load xml
		Tools.print("ready to load "+url);
		h.sendEmptyMessage(2); //loading xml msg
		// The parse fills new lists on this thread. The list reads the adapter's lists on the UI
		// thread, so they are swapped in there, with the refresh, while this thread waits.
		final ArrayList<String> newImage = new ArrayList<String>(), newThumb = new ArrayList<String>(),
				newPreview = new ArrayList<String>(), newLink = new ArrayList<String>(),
				newNames = new ArrayList<String>(), newLinkNames = new ArrayList<String>();

		//Грузим xml
		XmlParser xml = new XmlParser(url,h);
		xml.parse(newLinkNames, newNames, newThumb, newPreview, newImage, newLink);

		FutureTask<Void> swap = new FutureTask<Void>(new Runnable() {
			public void run() {
				urlImage = newImage;
				urlThumb = newThumb;
				urlPreview = newPreview;
				urlLink = newLink;
				names = newNames;
				linkNames = newLinkNames;
				thumbs = new Vector<Bitmap>();
				notifyDataSetChanged(); //syncro the adapter with the new lists
			}
		}, null);
		h.post(swap);
		try { swap.get(); } catch (Exception e) { e.printStackTrace(); }
		
		//loading xml --end
		h.sendEmptyMessage(6);

	}
	
}
