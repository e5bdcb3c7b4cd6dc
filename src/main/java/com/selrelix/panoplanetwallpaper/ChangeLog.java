package com.selrelix.panoplanetwallpaper;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;

/**
 * Custom preference that is just a button to display app's change log.
 * 
 * Displayed in settings menu.
 */

public class ChangeLog extends DialogPreference{

	Context context ;
	
	public ChangeLog(Context context, AttributeSet att) {
		
		super (context, att);
		this.context = context ;

		setTitle(context.getResources().getString(R.string.changeLog));
		setDialogTitle(context.getResources().getString(R.string.changeLog));
		// The change log resource is parsed as HTML, so its tags show as formatting.
		setDialogMessage(Html.fromHtml(context.getResources().getString(R.string.changeLogValue)));
		// With both buttons removed, the dialog only displays the text.
		setNegativeButtonText(null);
		setPositiveButtonText(null);

	}
	

	
}
