package com.selrelix.panoplanetwallpaper;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Class permettant de remplir une liste d'icone representant les image du serveur
 * Le parsage du fichier .xml est realise dans la classe {@link XmlParser} et l'affichage dans la classe {@link URLArrayAdapter}
 * 
 */
public class URLBrowser extends DialogPreference{

	URLArrayAdapter adapter;
	
	/**
	 * if the chosen preference has changed or not
	 */
	public boolean changed=false;

	/**
	 * Static, so it holds the context of the most recently constructed browser.
	 */
	public static Context context;

	/**
	 * Constructer qui assemble le nessecaire, et set les informations d'affichage <br>
	 * !!! pas d'affichage dans cette fonction (voir {@link URLBrowser#onCreateDialogView})
	 * @param context
	 * @param attrs
	 * @param url
	 */
	public URLBrowser(Context context, AttributeSet attrs, String url) {
		super(context, attrs);
		this.context=context;
		adapter= new URLArrayAdapter(context, url, this);
		//enlever le bouton oui
		this.setPositiveButtonText(null);
		this.setDialogTitle(context.getResources().getString(R.string.image_selection));   //Название в верхней части окна
		this.setTitle(context.getResources().getString(R.string.server));              //Название в области с настройками
		this.setSummary(context.getResources().getString(R.string.server_summary));    //Описание в области с настройками
	}

	
	/**
	 * display the preference
	 */
	@Override
	protected View onCreateDialogView(){
		ListView lv = new ListView(context);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {

				// position is the raw list position, with the ".." row at 0; click() shifts it.
				adapter.click(position);
			}
		});


		return lv;
	}

	/**
	 * prepare the preference (load first url and unvalid the preference)
	 */
	@Override 
	protected void onClick(){

		// Each opening reloads the default url and resets changed before super.onClick shows the
		// dialog.
		adapter.init();
		changed=false;
		super.onClick();
	}

	@Override 
	protected void onDialogClosed(boolean positiveResult){

		super.onDialogClosed(positiveResult);
	}

	
}
