/*
 * Provides a settings entry whose dialog is a ListView over a MyArrayAdapter, and each tapped row
 * is passed to the adapter's click. The adapter does the browsing. When an image is picked, it
 * sets changed and dismisses this dialog. onClick clears changed each time the entry is opened.
 */
package com.selrelix.panoplanetwallpaper;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Custom dialog of settings activity.
 * Used to pick image from sdcard.
 * 
 */
public class Browser extends DialogPreference {

	public static Context context;
	MyArrayAdapter adapter;
	public boolean changed = false;
	
	public Browser(Context context, AttributeSet attrs, String images_path) {
		
		super(context, attrs);
		Browser.context = context ;
	
		// The adapter is built here, so the directory listing and the thumbnail thread start with
		// the settings screen, before the dialog is first shown.
		adapter = new MyArrayAdapter(context, images_path, this);

		setPositiveButtonText(null);
		setDialogTitle(context.getResources().getString(R.string.image_selection));
		setTitle("SDCard");
	    setSummary(context.getResources().getString(R.string.fromSD_summary));
	    
	}
	
  

	@Override
	protected View onCreateDialogView() {
		
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapter.click(position);
				
			}
			});
		return list;
	}
	
	@Override
    protected void onClick() {    
    		changed = false;
    	super.onClick();
    }    
	
	@Override
       protected void onDialogClosed(boolean positiveResult) {
			super.onDialogClosed(positiveResult);
		}
}
