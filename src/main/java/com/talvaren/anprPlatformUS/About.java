package com.talvaren.anprPlatformUS;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/***
 * This class holds all the necessary functionalities for displaying the About screen.
 * 
 *
 */
public class About extends Activity
{
	/** 
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);			// Display the about.xml layout.
		
		TextView aboutText = (TextView)findViewById(R.id.AboutText);
		String spAboutText = this.getString(R.string.app_name) + ", version " + 
								this.getString(R.string.version_name) + ". " +
								this.getString(R.string.copyright);
		aboutText.setText(spAboutText);
		
		Button btnWeb = (Button)findViewById(R.id.VisitSite);
		btnWeb.setOnClickListener(        	
				new View.OnClickListener() 
		        {
		            public void onClick(View v) 
		            { 
		            	try
		            	{
		            		// ACTION_VIEW with an http URI lets the system choose an app. If none
		            		// can handle it, startActivity throws, and the catch below leaves the
		            		// screen as it was.
		            		Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));  
		            		startActivity(openUrl);
		            	}
		            	catch(Exception e)
		            	{
		            	}
		            }
		        }
				);
	}
}
