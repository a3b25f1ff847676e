/*
 * Lets the user browse and edit two plate lists kept in CSV files, the parking log and the
 * whitelist, shown one at a time in a ListActivity. onCreate reads the files, populate_list copies
 * the chosen map's entries into listData and sorts them by the spinner choice, and setListData
 * wraps listData in an adapter that draws each row. Tapping a row opens an entry dialog filled by
 * setEntryDialog, where plate, details, bay numbers and custom data can be edited and Prev and
 * Next step through listData. Edits set the entry's modified flag and are written back through
 * writeCSV when the dialog closes, moves or is cancelled. The field fromAlerts decides which map
 * and file every later save, export and dialog uses, and only populate_list sets it.
 */
package com.talvaren.anprPlatformUS;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Also listens to the sort spinner, so choosing a sort option calls onItemSelected below.
 */
public class ManageLists extends ListActivity implements
		AdapterView.OnItemSelectedListener {
	
	/**
	 * Parking-log entries read from logfilename. listData holds the same objects, so edits made
	 * through the list reach this map and are saved by writeCSV(false).
	 */
	CustomHashMap <String, ParkingData> plateData = null;
	/**
	 * Whitelist entries read from alertsfilename. The parking view also looks plates up here to
	 * show whether they are already whitelisted. It stays null in onCreate when the log has
	 * already reached the display limit.
	 */
	CustomHashMap <String, ParkingData> alertsData = null;
	/**
	 * Rows of the list now shown, in display order. populate_list replaces it with a fresh list,
	 * and sortList swaps in the list a sort returns.
	 */
	ArrayList<ParkingData> listData = null;
	/**
	 * True while the whitelist is shown. Only populate_list sets it; saving, export, adding
	 * plates, row drawing and the entry dialog read it to pick the map, the file and which
	 * controls to show.
	 */
	boolean fromAlerts = false;
	String logfilename = "";
	String alertsfilename = "";
	/**
	 * Passed unchanged to every readCSV and writeCSV call.
	 */
	long expungePlatesInterval = 0;
	/**
	 * The open entry dialog, kept so buttons inside it and onSaveInstanceState can dismiss it.
	 */
	AlertDialog entryDialog = null;
	/**
	 * Position of the entry the dialog shows now. setEntryDialog updates it on Prev and Next, so
	 * the cancel handler saves the entry last shown rather than the one first tapped.
	 */
	int entryDialogPosition = 0;
	/**
	 * Set on each setEntryDialog call so the whitelist click handler can grey out its own button
	 * after adding.
	 */
	Button addToAlertsButton = null;
    /**
     * Preference key for the last chosen sort index. onCreate reads it and onItemSelected writes
     * it.
     */
    public final String SORT_OPTION = "preferences_listsortoption";

	
	/**
	 * Builds the screen, then loads data in a fixed order: the log first, the whitelist only if
	 * the log is under the display limit, then the shown list. The export handlers are attached
	 * last and read listData and fromAlerts only when clicked, so they export whatever list is
	 * shown at that moment.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.managelists);
		
		ActionBar actionBar = getActionBar();
		// The title bar shows the data folder path.
		actionBar.setTitle(TalvarenParkingEnforcer.getDataFolder(this));

		logfilename = TalvarenParkingEnforcer.getLogFilename(this);
		alertsfilename = TalvarenParkingEnforcer.getAlertsFilename(this);
		expungePlatesInterval = TalvarenParkingEnforcer.getExpungePlatesInterval(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to index 1, which sortList maps to the most-recent-sighting order.
		int lastSortOption = prefs.getInt(SORT_OPTION, 1);

		Spinner spinner = (Spinner) findViewById(R.id.sort_option_spinner);
		String[] sortOpts = getResources().getStringArray(R.array.sort_option_strings);
        // A mutable copy of the string array backs the spinner. The spinner position is the index
        // that sortList switches on, so the array order must match the cases there.
        ArrayAdapter<CharSequence> spinner_adapter = new ArrayAdapter<CharSequence>(
        		this, R.layout.sort_option_spinner_item, new ArrayList<CharSequence>(Arrays.asList(sortOpts)));
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinner_adapter);
        // The saved selection is restored before the listener is attached.
        spinner.setSelection(lastSortOption);
        spinner.setOnItemSelectedListener(this);
        
        Button addtoalerts_button = (Button) findViewById(R.id.addtoalertslist_button);
        // Hidden until the whitelist radio button is chosen; onRadioButtonClicked shows and hides
        // it.
        addtoalerts_button.setEnabled(false);
        addtoalerts_button.setVisibility(View.GONE);
        addtoalerts_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewPlateToAlerts();
			}
        });
        
        // This read passes the display limit. The limit minus one is the threshold checked below.
        plateData = TalvarenParkingEnforcer.readCSV(logfilename, expungePlatesInterval, false, this, plateData, ParkingData.MAX_PLATES_DISPLAY);
        
        // Once the log reaches the threshold the whitelist is not read and alertsData stays null.
        // The test below then short-circuits on its first half and never touches alertsData.
        if(plateData.size() < (ParkingData.MAX_PLATES_DISPLAY-1)) {
	        alertsData = TalvarenParkingEnforcer.readCSV(alertsfilename, expungePlatesInterval, true, this, alertsData, ParkingData.MAX_PLATES_DISPLAY);
        }
        
        if(plateData.size() >= (ParkingData.MAX_PLATES_DISPLAY-1) || alertsData.size() >= (ParkingData.MAX_PLATES_DISPLAY-1)) {
        	// The warning closes the activity only when OK is pressed. The rest of onCreate still
        	// runs before that.
        	new AlertDialog.Builder(ManageLists.this)
            .setTitle("Too many plates")
            .setMessage("Too many list entries for editing or display.")
            .setOnCancelListener(null)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	ManageLists.this.finish();
                }
            })
            .show();
        }
        
		// Reads the chosen file again through the overload that takes no limit, for whichever
		// radio button is checked.
		populate_list();

		// A one-element array lets the anonymous handlers below write the result. Each export
		// click resets it.
		final boolean success[] = new boolean[1];
		success[0] = false;
		Button buttonExport = (Button)findViewById(R.id.export_button);
		
		buttonExport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					LayoutInflater inflater = getLayoutInflater();
					View dialoglayout = inflater.inflate (R.layout.exportdialog, null);

					String fname = "";
					// The default export name comes from the file of the list shown now.
					if(fromAlerts) {
						fname = TalvarenParkingEnforcer.getAlertsFilename(ManageLists.this, true);
					}
					else {
						fname = TalvarenParkingEnforcer.getLogFilename(ManageLists.this, true);
					}
					// Swaps the last extension for .xls. list.csv becomes list.xls and
					// list.backup.csv becomes list.backup.xls. A name with no dot, or whose only
					// dot is its first character, is kept as it is.
					int index = fname.lastIndexOf(".");
					if(index > 0) fname = fname.substring(0, index) + ".xls";

					final TextView exportdata_header = (TextView)dialoglayout.findViewById(R.id.exportdata_header);
					final TextView filenamePrompt = (TextView)dialoglayout.findViewById(R.id.filenamePrompt);
					final EditText filenameEdit = (EditText)dialoglayout.findViewById(R.id.filenameEdit);
					filenameEdit.setText(fname);
					
					final Dialog exportDataDialog = new Dialog (ManageLists.this);
					exportDataDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
					exportDataDialog.setContentView (dialoglayout);
					
					final ProgressBar progbar = (ProgressBar)dialoglayout.findViewById(R.id.exportProgressBar);
					// Hidden until OK or Share replaces the form with it.
					progbar.setVisibility(View.GONE);

					final CheckBox includeImageCheck = (CheckBox)dialoglayout.findViewById(R.id.exportImages);
					
					Button buttonCancel = (Button)dialoglayout.findViewById(R.id.exportdata_buttonCancel);
					buttonCancel.setBackgroundColor(Color.LTGRAY);
					buttonCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							exportDataDialog.dismiss();
						}
					});
					
					final Button buttonOK = (Button)dialoglayout.findViewById(R.id.exportdata_buttonOK);
					buttonOK.setBackgroundColor(Color.LTGRAY);
					buttonOK.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// An empty name only clears the flag; the dialog is still dismissed
							// below.
							final String fname = filenameEdit.getText().toString();
							if(fname.isEmpty()) {
								success[0] = false;
							}
							else {
								try {
									// Disabled first so a second tap cannot queue another export.
									buttonOK.setEnabled(false);
									// The typed name is appended straight to the data folder path,
									// so it names a file inside that folder.
									final String xlsFilepath = TalvarenParkingEnforcer.getDataFolder(ManageLists.this) + fname;
									final boolean includeImages = includeImageCheck.isChecked();
									exportdata_header.setText("Exporting. Please wait...");
									filenamePrompt.setVisibility(View.GONE);
									filenameEdit.setVisibility(View.GONE);
									includeImageCheck.setVisibility(View.GONE);
									buttonCancel.setVisibility(View.GONE);
									buttonOK.setVisibility(View.GONE);
									
									progbar.setVisibility(View.VISIBLE);
									progbar.setIndeterminate(true);
									progbar.bringToFront();
									progbar.setEnabled(true);
									progbar.setVisibility(View.VISIBLE);
				                	Thread thread = new Thread(new Runnable() {
				    		        	@Override
				    		        	public void run() {
				    		        		success[0] = false;
				    		        		// writeXLS gets listData in its current sort order,
				    		        		// plus the list type and the image checkbox value
				    		        		// captured above.
				    		        		success[0] = TalvarenParkingEnforcer.writeXLS (xlsFilepath, listData, fromAlerts, includeImages, ManageLists.this);
							                if(!success[0]) {
								      	   		Toast.makeText (ManageLists.this, "Unable to export list data", Toast.LENGTH_LONG).show();
				    		           		}
				    		        	}
				    		        	});
				                	// post puts this Thread object on the UI thread's queue as a
				                	// Runnable. There Thread.run() calls the inner run(), so
				                	// writeXLS runs on the main thread after this click handler
				                	// has returned.
				                	progbar.post(thread);
								}
								catch(Exception e){ success[0] = false; }
							}
							// Runs whether or not a name was typed. The queued export runs after
							// the dialog is gone.
							exportDataDialog.dismiss();
						}
					});

					// Share runs the same export and then offers the file to other apps.
					Button buttonShare = (Button)dialoglayout.findViewById(R.id.exportdata_buttonShare);
					buttonShare.setBackgroundColor(Color.LTGRAY);
					buttonShare.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final String fname = filenameEdit.getText().toString();
							if(fname.isEmpty()) {
								success[0] = false;
							}
							else {
								try {
									buttonShare.setEnabled(false);
									final String xlsFilepath = TalvarenParkingEnforcer.getDataFolder(ManageLists.this) + fname;
									final boolean includeImages = includeImageCheck.isChecked();
									exportdata_header.setText("Exporting. Please wait...");
									filenamePrompt.setVisibility(View.GONE);
									filenameEdit.setVisibility(View.GONE);
									includeImageCheck.setVisibility(View.GONE);
									buttonCancel.setVisibility(View.GONE);
									buttonShare.setVisibility(View.GONE);
									progbar.setVisibility(View.VISIBLE);
									progbar.setIndeterminate(true);
									progbar.bringToFront();
									progbar.setEnabled(true);
									progbar.setVisibility(View.VISIBLE);
					        		Thread thread = new Thread(new Runnable() {
					    		        @Override
					    		        public void run() {
					    		        	success[0] = false;
					    		        	// Same export call as OK, with the same arguments.
					    		        	success[0] = TalvarenParkingEnforcer.writeXLS (xlsFilepath, listData, fromAlerts, includeImages, ManageLists.this);
					    		        	
					    		        	if(!success[0]) {
								      	   		Toast.makeText (ManageLists.this, "Unable to export list data", Toast.LENGTH_LONG).show();
					    		        	}
					    		        	// Only a successful export whose file is on disk is
					    		        	// shared.
					    		        	if(success[0]) {
								    			Intent intentShareFile = new Intent(Intent.ACTION_SEND); 
										   		File fileWithinMyDir = new File(xlsFilepath);
										   		 
										   		if(fileWithinMyDir.exists()) {
										   			intentShareFile.setType("application/excel");
										   			intentShareFile.putExtra(android.content.Intent.EXTRA_STREAM, 
										        			Uri.parse("file://"+ xlsFilepath));
										            intentShareFile.putExtra(Intent.EXTRA_SUBJECT,
										           			"Share/Upload List... ");
										            intentShareFile.putExtra(Intent.EXTRA_TEXT, "Share/Upload List... ");
										            // createChooser lets the user pick the receiving app
										            // each time.
										            startActivity(Intent.createChooser(intentShareFile, "Share or Upload List"));
										   		}
					    		        	}
					    		        } // run
									}); // Runnable anonymous class
					    		    
									progbar.post(thread);
							    }
								catch(Exception e) { success[0] = false; }
							}
							exportDataDialog.dismiss();
						}
					});

					// The dialog stays open until Cancel, OK or Share dismisses it.
					exportDataDialog.show();
                }
				catch(Exception e){
				}
			}
		});
	}
	
	
	/**
	 * Asks for a plate and adds it to the whitelist as a new entry with full confidence and one
	 * fresh Sighting, then redraws the list and saves the whitelist file. The OK handler does
	 * nothing unless the whitelist is shown. It rejects text of two characters or fewer. Its size
	 * check uses the full limit, not the limit minus one that onCreate uses.
	 */
	void addNewPlateToAlerts() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Add new plate to whitelist");
		alert.setMessage("Plate: ");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// The visible-password variation with no suggestions stops the keyboard from correcting or
		// completing plate text.
		input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | 
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// AllCaps turns letters to upper case as they are entered.
		input.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			if(fromAlerts) {
				String value = input.getText().toString();
				// More than two characters means at least three letters or digits, as the error
				// message states.
				if(value != null && value.length() > 2) {
					if(alertsData.size() >= ParkingData.MAX_PLATES_DISPLAY) {
						showErrorMessage("Too many plates", 
							"This software version does not support editing more "
							+ "than 3000 list entries. Excess observations will be "
							+ "discarded. Please consider upgrading.");
					} else {
						value = value.toUpperCase();
					
						ParkingData pd = new ParkingData();
						pd.plate = value;
						pd.confidence = 100;
						pd.sightings_add(new Sighting());
						// Keyed by the upper-cased plate. The same object is appended to listData
						// so the new row shows without reading the file again.
						alertsData.put(value, pd);
						listData.add(pd);
						// The list is redrawn before the file is written.
						setListData(fromAlerts);
						TalvarenParkingEnforcer.writeCSV (alertsfilename, alertsData, expungePlatesInterval, fromAlerts, ManageLists.this);
					}
				}
				else {
					showErrorMessage("Invalid plate", "Plate string must be upper case and consist of at least 3 letters or numbers.");
				}
			}
		}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled
			}
		});

		alert.show();
	}

	
	/**
	 * Rebuilds the shown list for whichever radio button is checked.
	 */
	void populate_list() {
		RadioButton alertsButton = (RadioButton)findViewById(R.id.radio_alertslist);
		boolean isAlerts = alertsButton.isChecked();
		populate_list(isAlerts);
	}


	/**
	 * Loads one list from its file and shows it. listData and fromAlerts are reset first, so an
	 * empty file name shows an empty list. If readCSV returns null the method returns without
	 * rebuilding the adapter.
	 */
	void populate_list(boolean isAlerts) {
        listData = new ArrayList<ParkingData>();
        fromAlerts = isAlerts;

        final String slogfilename;
        if(isAlerts) { slogfilename = alertsfilename; }
        else {         slogfilename = logfilename; }
		if(slogfilename == null || slogfilename.equals("")) {
			setListData(isAlerts);
			return;
		}
		
		if(!isAlerts) {
			plateData = TalvarenParkingEnforcer.readCSV(slogfilename, expungePlatesInterval, isAlerts, this, plateData);
			if (plateData == null){
				return;
			}
			// The map values are copied into a new ArrayList. Sorting then reorders listData
			// without touching the map, while the entry objects stay shared with it.
			listData = Collections.list(Collections.enumeration(plateData.values()));
		} else {
			alertsData = TalvarenParkingEnforcer.readCSV(slogfilename, expungePlatesInterval, isAlerts, this, alertsData);
			if (alertsData == null) {
				return;
			}
			listData = Collections.list(Collections.enumeration(alertsData.values()));
		}

		Spinner spinner = (Spinner) findViewById(R.id.sort_option_spinner);
		// ArrayAdapter uses positions as ids, so the selected id is the spinner index. The
		// whitelist is sorted by it too, though the spinner is hidden in that view.
		long sortOption = spinner.getSelectedItemId();
		sortList((int)sortOption);
	
		setListData(isAlerts);
	}
	
	
	/**
	 * write the data in listData to the list view
	 */
	void setListData(final boolean isAlerts) {

		// A new adapter over the current listData is made on every call. getView restyles all
		// three text views each time because it may be handed a reused row view.
		ArrayAdapter<ParkingData> adapter = new ArrayAdapter<ParkingData>(this,
			R.layout.anpr_list,
			R.id.anpr_list_text1,
			listData) {
				
		    // Line one is the plate coloured by confidence. Line two is the time since first seen,
		    // or the parked duration. Line three reads GPS when the last sighting has an accurate
		    // fix.
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View view = super.getView(position, convertView, parent);

		    	final ParkingData data = getItem(position);
		        final TextView text1 = (TextView) view.findViewById(R.id.anpr_list_text1);
		        
		        text1.setTextColor (Color.GREEN);
	        	text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	        	text1.setTypeface(Typeface.MONOSPACE);
		        
		        final TextView text2 = (TextView) view.findViewById(R.id.anpr_list_text2);
	        	text2.setTextColor(Color.YELLOW);
	        	text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	        	text2.setTypeface(Typeface.MONOSPACE);
		        
		        final TextView text3 = (TextView) view.findViewById(R.id.anpr_list_text3);
		        text3.setTextColor (Color.CYAN);
		        text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		        text3.setTypeface(Typeface.MONOSPACE);
		        
		        // Padded to at least 17 characters, so the highlight range below always falls
		        // inside the text.
		        String title = String.format("%-17s", data.toString());
		        String subtitle;
		        
		        // Whitelist rows keep 0 here, so they always take the "added" branch.
		        long timeElapsed = 0;
		        if (!isAlerts) {
		        	timeElapsed = data.diffFirstAndLastSightings();
		        }
		        // Under one minute between first and last sighting counts as no duration.
		        // Sightings 30 s apart give 30000 < 60000, so the row reads "added" plus how long
		        // ago. Five minutes apart gives "elapsed:" plus the interval.
		        if (timeElapsed < 60000) {
		        	final String tdiffS = ParkingData.timeIntervalToString (data.firstSeenHowLongAgo(), true);
		        	if (tdiffS.length() > 0) {
						subtitle = "added " + tdiffS;
		        	} else {
		        		// An empty interval string gets a fixed wording.
		        		subtitle = "added recently";
		        	}
		        } else {
	        		subtitle = "elapsed: " + ParkingData.timeIntervalToString (timeElapsed, true);
		        }
		        text1.setText("");
		    	// A throwaway TextView provides a Spannable copy of the title for
		    	// colourPlateString to colour by confidence.
		    	TextView spanbuffer = new TextView(ManageLists.this);
		    	spanbuffer.setText(title, TextView.BufferType.SPANNABLE);
		    	Spannable s = (Spannable) spanbuffer.getText();
		    	final int conf = data.confidence;
		    	final int plen = data.plate.length();
		        TalvarenParkingEnforcer.colourPlateString(s, conf, plen);
		        if(data.details != null && !data.details.isEmpty()) {
			        // extra color highlighting if plate details exist
			        int start = plen+1;
			        // The details follow the plate and one separator character, and the highlight
			        // is clipped to the 17-character column. Plate ABC123 (6) with details "red"
			        // spans 7 to 10. With 20-character details the end, 27, is clipped to 17. A
			        // plate of 16 or more characters leaves nothing to highlight.
			        int end = start + data.details.length();
			        if(end > 17) end = 17;
			        if(start < end)
			        	s.setSpan(new ForegroundColorSpan(0xFFC4C3FF), start, end, 0);
		    	}
		        text1.append(s);
		        // The plate can be copied with a long press; a long-pressable view takes the row's
		        // taps, so it hands them on to the list.
		        registerForContextMenu(text1);
		        text1.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		// performItemClick calls onListItemClick with this row's view and
		        		// position, as a tap on the row would.
		        		getListView().performItemClick(view, position, position);
		        	}
		        });
		        text2.setText(subtitle);
		        text3.setText("");
		        
		        // Rows without sightings skip the GPS check.
		        if(data.sightings == null || data.sightings.size() < 1)
		        	return view;

	            final Sighting lastSighting = data.sightings.get(data.sightings.size()-1);
		        // getAccuracy is in metres; only a fix that reports accuracy of 50 m or better
		        // gets the label.
		        if (lastSighting.location != null && 
		        		lastSighting.location.hasAccuracy() && 
		        		lastSighting.location.getAccuracy() <= 50) {
		        	text3.setText("GPS");
		        }
		        return view;
		    }
		};
		
		adapter.notifyDataSetChanged();
		setListAdapter(adapter);
	}
	
	
	/**
	 * Replaces listData with the list the chosen ParkingData sort returns: 0 longest duration, 1
	 * most recent sighting, 2 plate text, 3 oldest sighting, 4 permit expiry. Other values leave
	 * the order as it is. If a sort throws, listData keeps its old order because the assignment
	 * never happens. Callers must call setListData afterwards for the new order to show.
	 */
	void sortList(final int sortOption) {
		try {
	        switch(sortOption){
	        case 0: {
	        	listData = ParkingData.sortByLongestDuration(listData);
	        	break;
	        }
	        case 1: {
	        	listData = ParkingData.sortByMostRecentSighting(listData);
	        	break;
	        }
	        case 2: {
	        	listData = ParkingData.sortByPlateString(listData);
	        	break;
	        }
	        case 3: {
	        	listData = ParkingData.sortByOldestSighting(listData);
	        	break;
	        }
	        case 4: {
	        	listData = ParkingData.sortByParkingPermitExpiry(listData);
	        	break;
	        }
	        }
	    }
	    catch (Exception E) {}
	}

	
	/**
	 * Saves the map behind the chosen list to its own file. The parameter, not the field, picks
	 * the list, so writeCSV(true) saves the whitelist even while the log is shown.
	 */
	protected void writeCSV(final boolean fromAlerts) {
		if(fromAlerts)
			{ TalvarenParkingEnforcer.writeCSV (alertsfilename, alertsData, expungePlatesInterval, fromAlerts, this); }
		else
			{ TalvarenParkingEnforcer.writeCSV (logfilename, plateData, expungePlatesInterval, fromAlerts, this); }
	}


	/**
	 * Generate list of suggested edits for input char string 'charArray'
	 */
	protected void setEditSuggestions(final List<String> plateEditSuggestions,
									  final char[] charArray,
									  final int p_startIdx,
									  final int p_endIdx,
									  final int max_suggestions) {
		// Refills the caller's list in place, so an adapter holding the same list object sees the
		// new items.
		plateEditSuggestions.clear();
		int len = charArray.length;
		// Both ends are clamped into the string and endIdx is kept at or after startIdx. For
		// length 6, start -2 and end 9 become 0 and 5.
		int startIdx = Math.min(len-1, Math.max(0, p_startIdx));
		int endIdx = Math.min(len-1, Math.max(p_endIdx, startIdx));
		
		// Narrower ranges allow costlier substitutions. A span (endIdx minus startIdx) of 5 or
		// more keeps 2.5; 3 or 4 gives 3.0; 2 gives 3.5; 0 or 1 gives 4.0.
		float maxSingleSubstitutionCost = 2.5f;
		if(endIdx - startIdx <= 4) maxSingleSubstitutionCost += 0.5f;
		if(endIdx - startIdx <= 2) maxSingleSubstitutionCost += 0.5f;
		if(endIdx - startIdx <= 1) maxSingleSubstitutionCost += 0.5f;
		// optimiseMaxSingleSubstitutionCost may then adjust the cap from the characters in range
		// and the wanted count.
		maxSingleSubstitutionCost = CustomHashMap.optimiseMaxSingleSubstitutionCost(
				charArray, maxSingleSubstitutionCost, max_suggestions, startIdx, endIdx);
		
		int numruns = 0;
		boolean quit;
		// At most two passes run. If the first yields nothing, the cap is raised by 15% (2.5
		// becomes 2.875) and the loop repeats. An empty second pass ends it.
		do {
			numruns++;
			// equivalenceClassForChar returns candidate characters and fills costFactors with one
			// cost per candidate, indexed like the characters of the returned string.
			float[] costFactors = {0f, 0f, 0f, 0f, 0f};
			for(int i = startIdx; i <= endIdx; ++i) {
				final char c = charArray[i];
				final String eq = CustomHashMap.equivalenceClassForChar (c, costFactors, true);
				if(eq.length() > 0) {
					final int ieStart = 0;
					for(int ie = ieStart; ie < eq.length(); ++ie) {
						// Skip single substitutions that cost more than allowed
						if(costFactors[ie] > maxSingleSubstitutionCost) { continue; }
						// Once the list holds max_suggestions nothing more is added; the remaining
						// characters only repeat this check.
						if(plateEditSuggestions.size() >= max_suggestions) { break; }
						
						// Each candidate is swapped into the array, copied into a String and
						// swapped back. charArray is unchanged on return, and each suggestion
						// differs from the input in at most one position.
						charArray[i] = eq.charAt(ie);
						final String qstring = new String(charArray);
						plateEditSuggestions.add(qstring);
						charArray[i] = c;
					}
				}
			}
			
			if(plateEditSuggestions.size() == 0) {
				if(numruns == 1) {
				plateEditSuggestions.clear();
				if(numruns == 1) { maxSingleSubstitutionCost *= 1.15f; }
				else if(endIdx < len-1) { ++endIdx; }
				else if(startIdx > 0) { ++startIdx; }
				else { return; }
				quit = false;
				}
				else quit = true;
			}
			else {
				quit = true;			
			}
		} while(!quit);
	}

	
	/**
	 * Fills the entry dialog's layout from the entry at position and wires its controls. Prev and
	 * Next call it again on the same layout with the next position, so their click and editor
	 * listeners replace the old ones. Handlers read the entry from the adapter by position rather
	 * than using item. Field edits only mark the entry modified. Saving happens on Close, Prev,
	 * Next, Add to Whitelist or the dialog's cancel handler.
	 */
	protected void setEntryDialog(final View dialoglayout, 
								  final AlertDialog.Builder adb, 
								  final int position) {
		final ListAdapter lapt = getListAdapter();
		final int nitems = lapt.getCount();
		// An out-of-range position returns without changing the layout.
		if (position < 0 || position > nitems-1) { return; }
		final ParkingData item = (ParkingData)lapt.getItem(position);
		if(item == null) { return; }
		// Recorded for the cancel handler set in onListItemClick.
		entryDialogPosition = position;
		
		final Sighting firstSighting = item.firstSighting();
		// When this returns null, the second sighting row and its bay field are hidden below.
		final Sighting lastSighting = item.lastSightingIfUnique();
		final TextView entrydialog_sighting1 = (TextView)dialoglayout.findViewById(R.id.entrydialog_sighting1);
		entrydialog_sighting1.setTextColor(0xFFDDFFFF);
		entrydialog_sighting1.setText("First seen " + firstSighting.toString());
		entrydialog_sighting1.setTypeface(Typeface.MONOSPACE);
		final EditText entrydialog_PBN1 = (EditText)dialoglayout.findViewById(R.id.entrydialog_PBN1);
		entrydialog_PBN1.setTextColor(0xFF70ECFF);
		entrydialog_PBN1.setText(firstSighting.parkingBay);
		// Bay numbers are limited to 10 characters.
		entrydialog_PBN1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		entrydialog_PBN1.setTypeface(Typeface.MONOSPACE);
		entrydialog_PBN1.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // A bay edit is stored only on Enter or Done. Returning false lets the default
	            // editor action go on.
	            if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
		        	final EditText entrydialog_PBN1 = (EditText)dialoglayout.findViewById(R.id.entrydialog_PBN1);
					final String txt = entrydialog_PBN1.getText().toString();
					final ParkingData item = (ParkingData)lapt.getItem(position);
					if(txt.equals(item.firstSighting().parkingBay) == false) {
						item.modified = true;
						item.firstSighting().parkingBay = txt;
					}
	            }
	            return false;
	        }
		});
        
		if(lastSighting != null) {
			TextView entrydialog_sighting2 = (TextView)dialoglayout.findViewById(R.id.entrydialog_sighting2);
			entrydialog_sighting2.setTextColor(0xFFDDFFFF);
			entrydialog_sighting2.setText("Last seen " + lastSighting.toString());
			entrydialog_sighting2.setTypeface(Typeface.MONOSPACE);
			entrydialog_sighting2.setVisibility(View.VISIBLE);
			final EditText entrydialog_PBN2 = (EditText)dialoglayout.findViewById(R.id.entrydialog_PBN2);
			entrydialog_PBN2.setTextColor(0xFF70ECFF);
			entrydialog_PBN2.setText(lastSighting.parkingBay);
			entrydialog_PBN2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
			entrydialog_PBN2.setTypeface(Typeface.MONOSPACE);
			entrydialog_PBN2.setVisibility(View.VISIBLE);
			entrydialog_PBN2.setOnEditorActionListener(new EditText.OnEditorActionListener() {			
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
					// Same rule for the last sighting's bay.
					if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					 	EditText entrydialog_PBN2 = (EditText)dialoglayout.findViewById(R.id.entrydialog_PBN2);
	                	String txt = entrydialog_PBN2.getText().toString();
			        	ParkingData item = (ParkingData)lapt.getItem(position);
	                	if(txt.equals(item.lastSighting().parkingBay) == false) {
	                		item.modified = true;
	                    	item.lastSighting().parkingBay = txt;
	                	}
					}
					return false;
				}
			});
		}
        else {
        	TextView entrydialog_sighting2 = (TextView)dialoglayout.findViewById(R.id.entrydialog_sighting2);
        	entrydialog_sighting2.setVisibility(View.GONE);
			EditText entrydialog_PBN2 = (EditText)dialoglayout.findViewById(R.id.entrydialog_PBN2);
			entrydialog_PBN2.setVisibility(View.GONE);
        }
        
        Location firstLocation = null;
        if(firstSighting != null) {
        	firstLocation = firstSighting.location;
        }
        Location lastLocation = null;
        if(lastSighting != null) {
        	lastLocation = lastSighting.location;
        }
        Button mapButton = (Button)dialoglayout.findViewById(R.id.map_button);
        // The map button shows only if at least one of the two sightings has a location.
        if(firstLocation == null && lastLocation == null)
		{ mapButton.setVisibility(View.GONE); }
        else {
        	mapButton.setVisibility(View.VISIBLE);
        	mapButton.setOnClickListener(new View.OnClickListener() {
        		@Override
                public void onClick(View arg0) {
				// Locations are read again at click time. The last sighting counts only when its
				// timestamp differs from the first's.
				try {
	                final ParkingData item = (ParkingData)lapt.getItem(position);
                	String firstObs = "";
                	String lastObs = "";
                	float locationDistance = 0; 
		            Sighting firstSighting = item.firstSighting();
                	Location firstLocation = null;
                	if(firstSighting != null) {
                		firstObs = "First observation of " + item.plate;
                		firstLocation = firstSighting.location;
                	}
		            Sighting lastSighting = item.lastSighting();
                	Location lastLocation = null;
                	if(lastSighting != null && lastSighting.timestamp != firstSighting.timestamp) {
                		lastObs = "Last observation of " + item.plate;
                		lastLocation = lastSighting.location;
                    	if(firstLocation != null && lastLocation != null) {
                    		// distanceTo gives metres.
                    		locationDistance = firstLocation.distanceTo(lastLocation);
                        }
                	}
	            	String uri = "";
                	// Picks the map query. With a first location and the last under 3 m away, or
                	// no distinct last, one pin marks the first. With only a last location, that
                	// one is shown. Two points 3 m or more apart open a route from first to last.
                	if(firstLocation != null && locationDistance < 3) {
	                	// Locale.ENGLISH keeps a dot as the decimal separator in the coordinates.
	                	uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%f,%f(%s)", 
	                			firstLocation.getLatitude(), firstLocation.getLongitude(), firstObs);
                	}
                	else if(firstLocation == null && lastLocation != null) {
	                	uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%f,%f(%s)", 
	                			lastLocation.getLatitude(), lastLocation.getLongitude(), lastObs);
                	}
                	else if(firstLocation != null && lastLocation != null) {
                		uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f(%s)&daddr=%f,%f(%s)",
	                			 firstLocation.getLatitude(), firstLocation.getLongitude(), firstObs,
	                			 lastLocation.getLatitude(), lastLocation.getLongitude(), lastObs);
                	}
	                // With no usable location the URI stays empty and nothing opens.
	                if(!uri.isEmpty()) {
		                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		                startActivity(intent);
	                }
                }
				catch(Exception e) { Toast.makeText(ManageLists.this, 
						"Unable to launch mapping application", Toast.LENGTH_LONG).show(); }
                }
            });
        }

	    // The memo flag is refreshed from the files on disk each time an entry is shown. Plate
	    // corrections below rename memos only when it is set.
	    File[] audioFiles = TalvarenParkingEnforcer.audioMemoFiles(item.plate, this);
	    if(audioFiles != null) { item.audioMemoExists = true; }
		else                 { item.audioMemoExists = false; }
		
		final Button dataentryButton = (Button)dialoglayout.findViewById(R.id.dataentry_button2);
		// Opens a second dialog for the three custom data fields and, on the whitelist, the permit
		// expiry. Apply copies them into the entry.
		dataentryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					final ParkingData item = (ParkingData)lapt.getItem(position);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ManageLists.this);
					final String data1prompt = prefs.getString("preferences_data1prompt", "");
					final String data2prompt = prefs.getString("preferences_data2prompt", "");
					final String data3prompt = prefs.getString("preferences_data3prompt", "");
					
			        final DisplayMetrics displaymetrics = new DisplayMetrics();
			        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			        // Portrait keeps the full width and two thirds of the height. Landscape uses
			        // 78% of the width and 90% of the height: 1920x1080 becomes 1497x972.
			        int dialogWidth = displaymetrics.widthPixels;
			        int dialogHeight = displaymetrics.heightPixels;
			        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) 
			        	{ dialogHeight = (int)(0.66f*dialogHeight); }
			        else
			        	{ dialogWidth = (int)(0.78f*dialogWidth); dialogHeight = (int)(0.9f*dialogHeight); }
			        final int dialogWidthF = dialogWidth;
			        final int dialogHeightF = dialogHeight;
			        
					LayoutInflater inflater = getLayoutInflater();
					final View dialoglayout = inflater.inflate (R.layout.customdatadialog, null);
					dialoglayout.setMinimumHeight(dialogHeight);
					dialoglayout.setMinimumWidth(dialogWidth);
					
	    	    	Dialog customDataDialog = new Dialog (ManageLists.this);
	    	    	customDataDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
	    	    	customDataDialog.setContentView (dialoglayout);
	    	    	customDataDialog.getWindow().setBackgroundDrawable (new ColorDrawable(0xAA111155));

					TextView header = (TextView) dialoglayout.findViewById (R.id.customdataentry_header);
					header.setText ("Custom Data for <" + item.plate + ">");

					TextView text1 = (TextView) dialoglayout.findViewById (R.id.data1prompt);
					text1.setText (data1prompt);
					TextView text2 = (TextView) dialoglayout.findViewById (R.id.data2prompt);
					text2.setText (data2prompt);
					TextView text3 = (TextView) dialoglayout.findViewById (R.id.data3prompt);
					text3.setText (data3prompt);

					final EditText data1field = (EditText) dialoglayout.findViewById (R.id.data1field);
					// Null fields become empty strings so Apply's equals checks compare text with
					// text.
					if (item.data1 == null) { item.data1 = ""; }
					data1field.setText (item.data1);

					final EditText data2field = (EditText) dialoglayout.findViewById (R.id.data2field);
					if (item.data2 == null) { item.data2 = ""; }
					data2field.setText (item.data2);

					final EditText data3field = (EditText) dialoglayout.findViewById (R.id.data3field);
					if (item.data3 == null) { item.data3 = ""; }
					data3field.setText (item.data3);
					
					final EditText permitExpiryFieldDate = (EditText) dialoglayout.findViewById (R.id.permitExpiryFieldDate);
					final EditText permitExpiryFieldTime = (EditText) dialoglayout.findViewById (R.id.permitExpiryFieldTime);
					
					// With no expiry set, the two fields show placeholder text. The pickers and
					// Apply compare against these exact strings.
					if (item.parkingPermitExpiry == null) {
						permitExpiryFieldTime.setText ("<expiry time>");
					} else {
						String tmp = Sighting.timeOnlyFormatter.format (item.parkingPermitExpiry);
						permitExpiryFieldTime.setText (tmp);
					}
					permitExpiryFieldTime.setOnClickListener (new View.OnClickListener() {
				        @Override
				        public void onClick (View v) {
				        	// The picker starts from the two fields parsed together when the time
				        	// field is filled, otherwise from the stored expiry, otherwise from
				        	// now. A parse failure also leaves now.
				        	Calendar expDate = Calendar.getInstance();
				        	if (!permitExpiryFieldTime.getText().toString().equals("<expiry time>")) {
								try {
									expDate.setTime (Sighting.expiryFormatter.parse (permitExpiryFieldDate.getText() + " " + permitExpiryFieldTime.getText()));
								} catch (Exception E) {
								}
							} else {
								if (item.parkingPermitExpiry != null) {
									expDate.setTime (item.parkingPermitExpiry);
								}
							}
				        	
				        	int hour = expDate.get (Calendar.HOUR_OF_DAY);
				        	int minute = expDate.get (Calendar.MINUTE);

				        	TimePickerDialog dlg = new TimePickerDialog (ManageLists.this, R.style.AppBaseTheme, new TimePickerDialog.OnTimeSetListener() {
				                @Override
				                public void onTimeSet (TimePicker timePicker, int selectedHour, int selectedMinute) {
				                	// Hour and minute are zero-padded to two digits, so 9 and 5
				                	// become 09:05.
				                	String shour = "" + selectedHour; 
				                	if (selectedHour < 10) {
				                		shour = "0" + selectedHour;
				                	}
				                	String smin = "" + selectedMinute; 
				                	if (selectedMinute < 10) {
				                		smin = "0" + selectedMinute;
				                	}
				                	permitExpiryFieldTime.setText (shour + ":" + smin);
				                	
				                	// Picking a time with no date fills in today's date, so Apply
				                	// sees both fields set. Calendar months start at zero, hence
				                	// the +1.
				                	if (permitExpiryFieldDate.getText().toString().equals("<expiry date>")) {
										Calendar expDate = Calendar.getInstance();
										int month = expDate.get (Calendar.MONTH) + 1;
										String smonth = "" + month; 
										if (month < 10) { 
											smonth = "0" + smonth; 
										}
										int day = expDate.get (Calendar.DAY_OF_MONTH);
										String sday = "" + day; 
										if (day < 10) { 
											sday = "0" + sday; 
										}
										permitExpiryFieldDate.setText (
												expDate.get (Calendar.YEAR) + "." +
												smonth + "." + sday);
									}

				                }
				            }, hour, minute, true);

				        	// The data dialog is hidden while the picker is up and shown again
				        	// when the picker closes, by OK or by cancel.
				        	dlg.setOnDismissListener (new DialogInterface.OnDismissListener() {
				            	@Override
				        		public void onDismiss (DialogInterface dialog) {
				            		customDataDialog.show();
				            	}
				            });
				        	
				        	// The picker gets the same size as the data dialog. Attributes are
				        	// copied from its window so only width and height change.
				        	dlg.create();
				        	dlg.setTitle ("Permit Expiry Time");
				        	dlg.getWindow().setBackgroundDrawable (new ColorDrawable(0xAA111155));
				        	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();             
							lp.copyFrom (dlg.getWindow().getAttributes());
							lp.width = dialogWidthF;
							lp.height = dialogHeightF;
							customDataDialog.hide();
							dlg.show();
							dlg.getWindow().setAttributes (lp);
				        }
				    });
					
					if (item.parkingPermitExpiry == null) {
						permitExpiryFieldDate.setText ("<expiry date>");
					} else {
						String tmp = Sighting.dateOnlyFormatter.format (item.parkingPermitExpiry);
						permitExpiryFieldDate.setText (tmp);
					}
					permitExpiryFieldDate.setOnClickListener (new View.OnClickListener() {
				        @Override
				        public void onClick (View v) {
				        	Calendar expDate = Calendar.getInstance();
				        	if (!permitExpiryFieldDate.getText().toString().equals("<expiry date>")) {
								try {
									expDate.setTime (Sighting.expiryFormatter.parse (permitExpiryFieldDate.getText() + " " + permitExpiryFieldTime.getText()));
								} catch (Exception E) {
								}
							} else {
								if (item.parkingPermitExpiry != null) {
									expDate.setTime (item.parkingPermitExpiry);
								}
							}

				        	// Calendar months start at zero, which is also what DatePickerDialog
				        	// takes; onDateSet adds 1 back for display.
				        	int year = expDate.get (Calendar.YEAR);
				        	int month = expDate.get (Calendar.MONTH);
				        	int day = expDate.get (Calendar.DAY_OF_MONTH);

				        	DatePickerDialog dlg = new DatePickerDialog (ManageLists.this, new DatePickerDialog.OnDateSetListener() {
				                @Override
				                public void onDateSet (DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
				                	int month = selectedMonth + 1;
				                	String smonth = "" + month; 
				                	if (month < 10) { 
				                		smonth = "0" + smonth; 
				                	}
				                	String sday = "" + selectedDay; 
				                	if (selectedDay < 10) { 
				                		sday = "0" + sday; 
				                	}
				                	// Written as year, two-digit month and two-digit day joined by
				                	// dots.
				                	permitExpiryFieldDate.setText (selectedYear + "." + smonth + "." + sday);
				                	
				                	// Picking a date with no time fills in the current time,
				                	// zero-padded the same way.
				                	if (permitExpiryFieldTime.getText().toString().equals("<expiry time>")) {
										Calendar expDate = Calendar.getInstance();
										
										int hour = expDate.get (Calendar.HOUR_OF_DAY);
										String shour = "" + hour; 
										if (hour < 10) { 
											shour = "0" + shour; 
										}
										int min = expDate.get (Calendar.MINUTE);
										String smin = "" + min; 
										if (min < 10) { 
											smin = "0" + smin; 
										}
										permitExpiryFieldTime.setText (shour + ":" + smin);
									}

				                }
				            }, year, month, day);

				        	dlg.setOnDismissListener (new DialogInterface.OnDismissListener() {
				            	@Override
				        		public void onDismiss (DialogInterface dialog) {
				            		customDataDialog.show();
				            	}
				            });

				        	dlg.create();
				        	dlg.setTitle ("Permit Expiry Date");
				        	dlg.getWindow().setBackgroundDrawable (new ColorDrawable(0xAA111155));
				        	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();             
							lp.copyFrom (dlg.getWindow().getAttributes());
							lp.width = dialogWidthF;
							lp.height = dialogHeightF;
							customDataDialog.hide();
							dlg.show();
							dlg.getWindow().setAttributes (lp);
				        }
				    });

					// Permit expiry applies only to the whitelist. INVISIBLE keeps the fields'
					// space so the layout does not shift.
					if (!fromAlerts) {
						TextView permitExpiryLabel = (TextView) dialoglayout.findViewById (R.id.permitExpiryLabel);
						permitExpiryLabel.setVisibility (View.INVISIBLE);
						permitExpiryFieldDate.setVisibility (View.INVISIBLE);
						permitExpiryFieldTime.setVisibility (View.INVISIBLE);
					}

					final Button buttonApply = (Button)dialoglayout.findViewById(R.id.customdataentry_buttonApply);
					buttonApply.setBackgroundColor(Color.LTGRAY);
					buttonApply.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Each custom field is copied only when its text changed, which marks
							// the entry modified. Nothing is written to disk here.
							if (!data1field.getText().toString().equals (item.data1)) {
								item.modified = true;
								item.data1 = data1field.getText().toString();
							}
							if (!data2field.getText().toString().equals (item.data2)) {
								item.modified = true;
								item.data2 = data2field.getText().toString();
							}
							if (!data3field.getText().toString().equals (item.data3)) {
								item.modified = true;
								item.data3 = data3field.getText().toString();
							}
							// The expiry is set only when both fields hold real values, and then
							// the entry is marked modified even if the value is unchanged. Text
							// expiryFormatter cannot parse clears the expiry to null.
							if (!permitExpiryFieldTime.getText().toString().equals ("<expiry time>") &&
									!permitExpiryFieldDate.getText().toString().equals ("<expiry date>")) {
								item.modified = true;
								String svalTime = permitExpiryFieldTime.getText().toString();
								String svalDate = permitExpiryFieldDate.getText().toString();
								if (svalTime == null || svalTime.isEmpty() ||
										svalDate == null || svalDate.isEmpty()){
									item.parkingPermitExpiry = null;
								} else {
									try {
										Date thetime = Sighting.expiryFormatter.parse (svalDate + " " + svalTime);
										item.parkingPermitExpiry = thetime;
									} catch (Exception E) {
										item.parkingPermitExpiry = null;
									}
								}
							}
							
							customDataDialog.dismiss();
						}
					});
											
					// Photo capture is not offered here. The audio button appears, still disabled,
					// only as a label saying a memo exists.
					final Button buttonPic = (Button)dialoglayout.findViewById(R.id.sshutter_button_dataentry);
					buttonPic.setEnabled(false);
					buttonPic.setVisibility(View.INVISIBLE);
					
					final Button buttonAudio = (Button)dialoglayout.findViewById(R.id.customdataentry_recordAudio);
					buttonAudio.setEnabled(false);
					buttonAudio.setVisibility(View.INVISIBLE);
					if(item.audioMemoExists) {
						buttonAudio.setText("Audio recorded");
						buttonAudio.setBackgroundColor(Color.LTGRAY);
						buttonAudio.setVisibility(View.VISIBLE);
					}

					final Button buttonCancel = (Button)dialoglayout.findViewById(R.id.customdataentry_buttonCancel);
					buttonCancel.setBackgroundColor(Color.LTGRAY);
					buttonCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							customDataDialog.dismiss();
						}
					});

		            // Size is applied after show(), from a copy of the window's current
		            // attributes.
		            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();             
					lp.copyFrom(customDataDialog.getWindow().getAttributes());
					lp.width = dialogWidth;
					lp.height = dialogHeight;
					customDataDialog.show();
					customDataDialog.getWindow().setAttributes(lp);
				}
				catch(Exception e) {
				}
			}
		});
		
		// The plate editor starts with the plate coloured by confidence, and offers a drop-down of
		// up to 10 one-character corrections.
		final AutoCompleteTextView entrydialogEditPlate = (AutoCompleteTextView)dialoglayout.findViewById(R.id.entrydialog_editPlate);
		entrydialogEditPlate.setText("");
    	TextView spanbuffer = new TextView(ManageLists.this);
    	spanbuffer.setText(item.plate, TextView.BufferType.SPANNABLE);
    	Spannable s = (Spannable) spanbuffer.getText();
    	final int conf = item.confidence;
    	final int plen = item.plate.length();
        TalvarenParkingEnforcer.colourPlateString(s, conf, plen);
        entrydialogEditPlate.append(s);
		entrydialogEditPlate.setFilters(new InputFilter[]{ new InputFilter.AllCaps() });
		final List<String> plateEditSuggestions = new ArrayList<String>();
		boolean isPortrait;
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) isPortrait = true;
		else                                                                                   isPortrait = false;
		final CustomArrayAdapter<String> plateEditSuggestionsAdapter = new CustomArrayAdapter<String>(this, R.layout.custom_dropdown_layout_singleitem, plateEditSuggestions);
		if(!isPortrait) {
			// In landscape the drop-down is shifted 225 dp right, converted to pixels for the
			// screen density.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 225, getResources().getDisplayMetrics());
			entrydialogEditPlate.setDropDownHorizontalOffset((int)px);
		}
		// Suggestions first cover the whole plate; the watcher below narrows them as the cursor or
		// selection moves.
		setEditSuggestions(plateEditSuggestions, item.plate.toCharArray(), 0, plen-1, 10);
		
		plateEditSuggestionsAdapter.setNotifyOnChange(true);
		plateEditSuggestionsAdapter.originalEditText = item.plate;
        entrydialogEditPlate.setAdapter(plateEditSuggestionsAdapter);
        entrydialogEditPlate.setAllCaps(true);
        // Threshold 0 lets the drop-down open with no typed text.
        entrydialogEditPlate.setThreshold(0);
        
	    // Attached to the plate text, this watcher gets span-change callbacks, including moves of
	    // the cursor and selection spans, and recomputes suggestions from the new range.
	    final SpanWatcher watcher = new SpanWatcher() {
			@Override
			public void onSpanAdded(final Spannable text, final Object what, final int start, final int end) {
		    }

		    @Override
		    public void onSpanRemoved(final Spannable text, final Object what, final int start, final int end) {
		    }

		    @Override
		    public void onSpanChanged(final Spannable text, final Object what, final int ostart, final int oend, final int nstart, final int nend) {
            	final String txt = entrydialogEditPlate.getText().toString();
            	final int len = txt.length();
		    	// A selection (nstart != nend) gets suggestions for exactly the selected
		    	// characters.
		    	if(nstart != nend) {
		            setEditSuggestions(plateEditSuggestions, txt.toCharArray(), nstart, nend-1, 10);
		    	}
		    	else {
		    		// A bare cursor gets the two characters around it. In ABC123, a cursor at 3
		    		// uses 2..3; at 1 it uses 0..1. At the end (6) both indices are out of range
		    		// and move to 4..5. At 0 the range -1..0 is clamped to 0..0 by
		    		// setEditSuggestions.
		    		int start = nstart-1;
	    			int end = nstart;
		    		if(start == 0) { end = 1; }
		    		else if(start >= len || end >= len) {
		    			start = len-2;
	        			end = len-1;
		    		}
		            setEditSuggestions(plateEditSuggestions, txt.toCharArray(), start, end, 10);
		    	}
		        // Points the adapter at the same list object that was just refilled.
		        plateEditSuggestionsAdapter.items = plateEditSuggestions;
		    }
	    };

		// Gates the first drop-down: while it is negative, a touch or focus only counts it up. It
		// starts at 0, so the first touch already shows suggestions.
		final int[] doNotShowDropdownAtfirst = new int[1];
		doNotShowDropdownAtfirst[0] = 0;

		// Hide the suggestions for high confidence (>90) plates
		if (conf > 90) {
        	entrydialogEditPlate.dismissDropDown();
        }
		// The watcher covers indices 0 to plen-1. INCLUSIVE_EXCLUSIVE lets the span grow when text
		// is inserted at its start.
		entrydialogEditPlate.getText().setSpan(watcher, 0, plen-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		entrydialogEditPlate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the suggestions when there are some and they are not open yet. Returning
                // false lets the view still handle the touch itself.
                if(plateEditSuggestions.size() > 0 && !entrydialogEditPlate.isPopupShowing()) {
                	if(doNotShowDropdownAtfirst[0] < 0) 
                		{ ++doNotShowDropdownAtfirst[0]; }
                	else {
                		entrydialogEditPlate.showDropDown();
                    	entrydialogEditPlate.requestFocus();
                	}
                }
                return false;
            }
        });
		
		entrydialogEditPlate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus opens the drop-down under the same rule as a touch; losing focus closes
                // it.
                if(plateEditSuggestions.size() > 0 && hasFocus && !entrydialogEditPlate.isPopupShowing()) {
                	if(doNotShowDropdownAtfirst[0] < 0) 
                		{ ++doNotShowDropdownAtfirst[0]; }
                	else {
                		entrydialogEditPlate.showDropDown();
                    }
                }
                else if(!hasFocus) { entrydialogEditPlate.dismissDropDown(); }
            }
        });
		
		// Choosing a suggestion first renames the plate's files, whose names are built from
		// item.plate. It then changes the plate, sets confidence to 100 and marks the entry
		// modified. A suggestion equal to the current plate changes nothing; one of two characters
		// or fewer shows an error.
		entrydialogEditPlate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(final AdapterView<?> parent, final View arg1, final int pos, final long id) {
		    	final String txt = (String) parent.getItemAtPosition(pos);
            	final ParkingData item = (ParkingData)lapt.getItem(position);
		    	if(txt.equals(item.plate) == false) {
	                if(txt != null && txt.length() > 2) {
	                	final String value = txt.toUpperCase();
	            		// Change the images' names to reflect the corrected plate
	                	if(item.cutoutImageExists) {
		                	synchronized(this) {
			                	try {
			                       	// Images are renamed only when the old file exists and the new
			                       	// name is free, so an existing file for the corrected plate is
			                       	// not overwritten.
			                       	File f1 = new File(TalvarenParkingEnforcer.cutoutImageFilename(item.plate, ManageLists.this));
			                       	File f2 = new File(TalvarenParkingEnforcer.cutoutImageFilename(value, ManageLists.this));
			    	                if(f1.exists() && !f2.exists()) f1.renameTo(f2);
			                   	}
			                   	catch (Exception e) {}
			                	try {
			                       	File f1 = new File(TalvarenParkingEnforcer.contextImageFilename(item.plate, ManageLists.this));
			                       	File f2 = new File(TalvarenParkingEnforcer.contextImageFilename(value, ManageLists.this));
			    	                if(f1.exists() && !f2.exists()) f1.renameTo(f2);
			                   	}
		                    	catch (Exception e){}
		                	}
			            }
	                	if(item.audioMemoExists) {
		                	synchronized(this) {
					        	try {
					        		File[] audioFiles = TalvarenParkingEnforcer.audioMemoFiles(item.plate, ManageLists.this);
				                    for (File memoFile : audioFiles) {
				                       	// Each memo keeps the part of its name after the plate:
				                       	// with ABC123 corrected to A8C123, a file ABC123memo
				                       	// becomes A8C123memo.
				                       	File renamedMemoFile = new File(memoFile.getParent(), value + memoFile.getName().substring(item.plate.length()));
				    	                if(memoFile.exists() && !renamedMemoFile.exists()) memoFile.renameTo(renamedMemoFile);
				                   	}
					        	}
					        	catch (Exception e) {}
		                	}
			            }
		                item.plate = value;
		                item.confidence = 100;
	                	item.modified = true;
	            	}
	                else {
	                	showErrorMessage("Invalid plate", "Plate string must be upper case and consist of at least 3 letters or numbers.");
	                }
		    	}
		    }
		});			
			
		// Enter or Done applies typed text with the same renaming and rules as choosing a
		// suggestion. Prev, Next and Add to Whitelist reach this handler through onEditorAction.
		entrydialogEditPlate.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
				if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || 
	            		(actionId == EditorInfo.IME_ACTION_DONE)) {
				 	final AutoCompleteTextView entrydialogEditPlate = (AutoCompleteTextView)dialoglayout.findViewById(R.id.entrydialog_editPlate);
				 	String txt = entrydialogEditPlate.getText().toString();
	            	final ParkingData item = (ParkingData)lapt.getItem(position);
			    	if(txt.equals(item.plate) == false) {
		                if(txt != null && txt.length() > 2) {
		                	final String value = txt.toUpperCase();
		            		// Change the images' names to reflect the corrected plate
		                	if(item.cutoutImageExists) {
			                	synchronized(this) {
				                	try {
										File f1 = new File(TalvarenParkingEnforcer.cutoutImageFilename(item.plate, ManageLists.this));
				                       	File f2 = new File(TalvarenParkingEnforcer.cutoutImageFilename(value, ManageLists.this));
				    	                if(f1.exists() && !f2.exists()) f1.renameTo(f2);
				                   	}
				                   	catch (Exception e) {}
				                	try {
										File f1 = new File(TalvarenParkingEnforcer.contextImageFilename(item.plate, ManageLists.this));
				                       	File f2 = new File(TalvarenParkingEnforcer.contextImageFilename(value, ManageLists.this));
				    	                if(f1.exists() && !f2.exists()) f1.renameTo(f2);
				                   	}
			                    	catch (Exception e) {}
			                	}
				            }
		                	if(item.audioMemoExists) {
			                	synchronized(this) {
						        	try {
						        		File[] audioFiles = TalvarenParkingEnforcer.audioMemoFiles(item.plate, ManageLists.this);
					                    for (File memoFile : audioFiles) {
					                       	File renamedMemoFile = new File(memoFile.getParent(), value + memoFile.getName().substring(item.plate.length()));
					    	                if(memoFile.exists() && !renamedMemoFile.exists()) memoFile.renameTo(renamedMemoFile);
					                   	}
						        	}
						        	catch (Exception e) {}
			                	}
				            }
		                	item.plate = value;
		                	item.confidence = 100;
		                	item.modified = true;
		            	}
		                else {
		                	showErrorMessage("Invalid plate", "Plate string must be upper case and consist of at least 3 letters or numbers.");
		                }
			    	}
				}
            	return false;
            }
        });
        
        // Posted, so the drop-down is closed only after the pending UI work and stays shut when
        // the dialog first appears.
        entrydialogEditPlate.post(new Runnable() { 
        	@Override 
            public void run() { 
                entrydialogEditPlate.dismissDropDown(); 
            }
        });
	    
		final EditText entrydialogEditDetails = (EditText)dialoglayout.findViewById(R.id.entrydialog_editDetails);
		// A null details field becomes an empty string, so the edit checks compare text with text.
		if (item.details == null) { item.details = ""; }
		entrydialogEditDetails.setText(item.details);
		entrydialogEditDetails.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Details are stored on Enter or Done; Prev, Next and Add to Whitelist also copy
				// the field.
				if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || 
	            		(actionId == EditorInfo.IME_ACTION_DONE)) {
					 final EditText entrydialogEditDetails = (EditText)dialoglayout.findViewById(R.id.entrydialog_editDetails);
					final String txt = entrydialogEditDetails.getText().toString();
					final ParkingData item = (ParkingData)lapt.getItem(position);
					if(txt.equals(item.details) == false) {
						item.modified = true;
						item.details = txt;
					}
				}
				return false;
			}
		});
		
        Button acceptButton = (Button)dialoglayout.findViewById(R.id.accept_button);
	    // Plates at confidence 88 or below get an Accept button. It sets confidence to 100 without
	    // changing the text.
	    if(conf <= 88) {
	        acceptButton.setVisibility(View.VISIBLE);
	        acceptButton.setActivated(true);
	        acceptButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
	            	final ParkingData item = (ParkingData)lapt.getItem(position);
	            	item.confidence = 100;
                	item.modified = true;
  
	                EditText entrydialogEditPlate = (EditText)dialoglayout.findViewById(R.id.entrydialog_editPlate);
	            	String txt = entrydialogEditPlate.getText().toString();
	            	entrydialogEditPlate.setTextColor(Color.GREEN);
	            	// Setting the text again as a plain String drops the confidence colour spans,
	            	// so the plate shows in plain green.
	            	entrydialogEditPlate.setText(txt);
		            
	            	Button acceptButton = (Button)dialoglayout.findViewById(R.id.accept_button);
	            	acceptButton.setVisibility(View.INVISIBLE);
	                acceptButton.setActivated(false);
		        }
			});
        } else {
	        acceptButton.setVisibility(View.INVISIBLE);
	        acceptButton.setActivated(false);
        }
        
		final ImageView plate_cutout_image = (ImageView) dialoglayout.findViewById(R.id.plate_cutout_image);
	    try {
	        // The cutout image is shown only if its file exists; any failure while loading it
	        // hides the view.
	        String fileName = TalvarenParkingEnforcer.cutoutImageFilename(item.plate, this);
	        if(new File(fileName).exists()) {
	            Bitmap cutoutImage = BitmapFactory.decodeFile(fileName);
		    	Display display = getWindowManager().getDefaultDisplay();
		        Point screenResolution = new Point();
		        display.getSize(screenResolution);
		    	// Scaling rules: a width outside three quarters to all of half the screen width is
		    	// set to half the screen width, keeping the height in ratio. A height above a
		    	// fifth of the screen is then clamped the same way. On 1080x1920 the limits are
		    	// 540 and 384, so a 200x50 cutout becomes 540x135 and a 500x60 one is left alone.
		    	final int maxImWidth = screenResolution.x / 2;
		    	final int maxImHeight = screenResolution.y / 5;
		    	int imWidth = cutoutImage.getWidth();
		    	int imHeight = cutoutImage.getHeight();
		    	if(imWidth > maxImWidth || imWidth < (maxImWidth * 3 / 4)) {
		    		final float imScaleFactor = (float)imWidth / (float)maxImWidth;
		    		imHeight /= imScaleFactor;
		    		imWidth = maxImWidth;
		    	}
		    	if(imHeight > maxImHeight) {
		    		final float imScaleFactor = (float)imHeight / (float)maxImHeight;
		    		imWidth /= imScaleFactor;
		    		imHeight = maxImHeight;
		    	}
		    	if(imWidth != cutoutImage.getWidth() || imHeight != cutoutImage.getHeight()) {
		    		// Rescaled without filtering, and only when the size changed.
		    		cutoutImage = Bitmap.createScaledBitmap(cutoutImage, imWidth, imHeight, false);
		    	}
	            // Setting the flag lets plate corrections rename the cutout and context images.
	            item.cutoutImageExists = true;
	            plate_cutout_image.setImageBitmap(cutoutImage);
	            plate_cutout_image.setVisibility(View.VISIBLE);
	        }
	        else {
	        	plate_cutout_image.setVisibility(View.GONE);
	        }
		}
	    catch(Exception e) {
	    	plate_cutout_image.setVisibility(View.GONE);
	    }


		Button closeButton = (Button)dialoglayout.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
            	ListAdapter lapt = getListAdapter();
	            final ParkingData item = (ParkingData)lapt.getItem(position);
            	// Writes only when something changed, then clears the flag so the cancel handler
            	// will not write again.
            	if(item.modified) {
		        	setListData(fromAlerts);
		        	writeCSV(fromAlerts);
            		item.modified = false;
            	}
			    entryDialog.dismiss();
			}
		});

		// Prev is hidden on the first row.
		Button buttonPrev = (Button)dialoglayout.findViewById(R.id.entrydialog_button4);
		if(position <= 0) {
		    buttonPrev.setClickable(false);
		    buttonPrev.setVisibility(View.INVISIBLE);
		    buttonPrev.setActivated(false);
		}
		else {
		    buttonPrev.setText("<-Prev");
		    buttonPrev.setActivated(true);
			buttonPrev.setVisibility(View.VISIBLE);
			buttonPrev.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View arg0) {
	            	// Copies the details and plate fields into the entry, writes the list if
	            	// anything changed, then refills the dialog for position - 1. An invalid plate
	            	// shows an error, but the move still happens.
	            	boolean modified = false;
			    	EditText entrydialogEditDetails = (EditText)dialoglayout.findViewById(R.id.entrydialog_editDetails);
        			String value = entrydialogEditDetails.getText().toString();
			    	final ParkingData item = (ParkingData)lapt.getItem(position);
			    	if(value != null && value.equals(item.details) == false) {
			    		item.details = value;
			    		modified = true;
			    	}
        			EditText entrydialogEditPlate = (EditText)dialoglayout.findViewById(R.id.entrydialog_editPlate);
        			value = entrydialogEditPlate.getText().toString();
        			if(value != null && value.length() > 2) {
        				value = value.toUpperCase();
				    	if(value.equals(item.plate) == false) {    		
				    		// Enter's handler renames the plate's files before the plate changes.
				    		entrydialogEditPlate.onEditorAction(EditorInfo.IME_ACTION_DONE);
				    		item.plate = value;
				    		modified = true;
			                item.confidence = 100;
          			    }
        			}
        			else {
        				showErrorMessage("Invalid plate", "Plate string must be upper case and consist of at least 3 letters or numbers.");
        			}
			    	
			    	if(modified || item.modified) {
			        	setListData(fromAlerts);
			        	writeCSV(fromAlerts);
			        	item.modified = false;
			    	}
			    	if(position <= 0) {
					    entryDialog.dismiss();
			    	}
			    	// Refills the same layout in place; the dialog stays open.
			    	setEntryDialog(dialoglayout, adb, position-1);
			    }
			});
		}
        
		// Delete asks for confirmation. It then removes the entry from its map and from listData,
		// redraws, saves and closes the entry dialog.
		Button buttonDelete = (Button)dialoglayout.findViewById(R.id.entrydialog_button5);
		buttonDelete.setText("Delete");
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
            	final ParkingData item = (ParkingData)lapt.getItem(position);
				AlertDialog.Builder adb = new AlertDialog.Builder (ManageLists.this);
				adb.setTitle ("Delete " + item.plate + "?");
				adb.setMessage (item.toString());
				adb.setNegativeButton ("No", null);
				adb.setPositiveButton ("Delete", new AlertDialog.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						// The entry is removed from the backing map as itself, since its key stays
						// the plate it was read with even after the plate is edited, and from
						// listData by position. The adapter wraps listData, so its position is also
						// the list index.
						if (fromAlerts) {
							alertsData.values().remove (item);
						} else {
							plateData.values().remove (item);
						}
						listData.remove (position);
		        		setListData (fromAlerts);
		        		writeCSV (fromAlerts);
		        		entryDialog.dismiss();
					}
				});
				adb.show();
			}
		});
		
        // In the log view this button adds a copy of the entry to the whitelist; in the whitelist
        // view it is hidden.
        Button buttonAddToAlerts = (Button)dialoglayout.findViewById(R.id.entrydialog_button6);
        addToAlertsButton = buttonAddToAlerts;
        if(!fromAlerts) {
            buttonAddToAlerts.setText("Add to Whitelist");
        	buttonAddToAlerts.setVisibility(View.VISIBLE);
			boolean alreadyInAlerts = false;
        	// Membership is looked up by the entry's current plate text.
        	if(alertsData.get(item.plate) != null) alreadyInAlerts = true;
        	if(alreadyInAlerts) {
        	    buttonAddToAlerts.setClickable (false);
         		buttonAddToAlerts.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
         		buttonAddToAlerts.setText ("Whitelisted");
        	    buttonAddToAlerts.setActivated (false);
        	}
        	else {
                buttonAddToAlerts.getBackground().setColorFilter(null);
                buttonAddToAlerts.setTextColor(Color.parseColor("#303030"));
        	    buttonAddToAlerts.setActivated (true);
                buttonAddToAlerts.setOnClickListener(new View.OnClickListener() {
    	            @Override
    	            public void onClick(View arg0) {
    	            	// Saves pending edits to the log entry first, as Prev and Next do, so the
    	            	// whitelist copy gets the corrected plate and details.
    	            	boolean modified = false;
        			    	EditText entrydialogEditDetails = (EditText)dialoglayout.findViewById(R.id.entrydialog_editDetails);
            			String value = entrydialogEditDetails.getText().toString();
        			    	final ParkingData item = (ParkingData)lapt.getItem(position);
        			    	if(value != null && value.equals(item.details) == false) {
        			    		item.details = value;
        			    		modified = true;
        			    	}
            			EditText entrydialogEditPlate = (EditText)dialoglayout.findViewById(R.id.entrydialog_editPlate);
            			value = entrydialogEditPlate.getText().toString();
            			if(value != null && value.length() > 2) {
            				value = value.toUpperCase();
    				    	if(value.equals(item.plate) == false) {    		
    				    		entrydialogEditPlate.onEditorAction(EditorInfo.IME_ACTION_DONE);
    				    		item.plate = value;
    				    		modified = true;
    			          }
            			}
            			else {
            				showErrorMessage("Invalid plate", "Plate string must be upper case and consist of at least 3 letters or numbers.");
            			}
        			    	
        			    	if(modified || item.modified) {
        			        	setListData(fromAlerts);
        			        	writeCSV(fromAlerts);
        			        	item.modified = false;
        			    	}
    	            	// The whitelist gets a new object with copied plate and details, full
    	            	// confidence and one fresh Sighting, so later edits to the log entry do
    	            	// not change it.
    	            	ParkingData pd = new ParkingData();
    	            	pd.plate = "" + item.plate;
    	            	pd.details = "" + item.details;
    	                pd.confidence = 100;
    	                pd.sightings_add(new Sighting());
    	                addToAlertsButton.setClickable (false);
    	              	addToAlertsButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    	              	addToAlertsButton.setText ("Whitelisted");
    	        	    addToAlertsButton.setActivated (false);
    	                // Stored under the plate, and only the whitelist file is written. The
    	                // whitelist view shows it once populate_list next reads that file.
    	                alertsData.put(item.plate, pd);
    		        	writeCSV(true);
    	            }
    	        });
        	}
        }
        else {
            buttonAddToAlerts.setText("");
            buttonAddToAlerts.setActivated(false);
        	buttonAddToAlerts.setVisibility(View.GONE);
        }
        
        // Next is hidden on the last row.
        Button buttonNext = (Button)dialoglayout.findViewById(R.id.entrydialog_button7);
		if(position >= nitems-1) {
		    buttonNext.setClickable(false);
		    buttonNext.setVisibility(View.INVISIBLE);
		    buttonNext.setActivated(false);
		}
		else {
		    buttonNext.setText("Next->");
		    buttonNext.setActivated(true);
			buttonNext.setVisibility(View.VISIBLE);
			buttonNext.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View arg0) {
			    	boolean modified = false;
			    	EditText entrydialogEditDetails = (EditText)dialoglayout.findViewById(R.id.entrydialog_editDetails);
        			String value = entrydialogEditDetails.getText().toString();
			    	final ParkingData item = (ParkingData)lapt.getItem(position);
			    	if(value != null && value.equals(item.details) == false) {    		
			    		item.details = value;
			    		modified = true;
			    	}
	    			EditText entrydialogEditPlate = (EditText)dialoglayout.findViewById(R.id.entrydialog_editPlate);
	    			value = entrydialogEditPlate.getText().toString();
	    			if(value != null && value.length() > 2) {
	    				value = value.toUpperCase();
				    	if(value.equals(item.plate) == false) {    		
				    		// Enter's handler renames the plate's files before the plate changes.
				    		entrydialogEditPlate.onEditorAction(EditorInfo.IME_ACTION_DONE);
				    		item.plate = value;
				    		modified = true;
			                item.confidence = 100;
	    			    }
	    			}
	    			else {
	    				showErrorMessage("Invalid plate", "Plate string must be upper case and consist of at least 3 letters or numbers.");
	    			}
			    	
			    	if(modified || item.modified) {
			        	setListData(fromAlerts);
			        	writeCSV(fromAlerts);
			        	item.modified = false;
			    	}
		        	
	            	// The count is read again from the current adapter because saving above may
	            	// have replaced it.
	            	ListAdapter lapt = getListAdapter();
	        		final int nitems = lapt.getCount();
			    	if(position >= nitems-1) {
					    entryDialog.dismiss();
			    	}
			    	// Refills the same layout for the next row; an out-of-range position leaves it
			    	// unchanged.
			    	setEntryDialog(dialoglayout, adb, position+1);
			    }
			});
		}
	}
	
	
	/**
	 * Opens the entry dialog for the tapped row. It is sized to 88% of the screen height in
	 * portrait, or 85% of the width by 99% of the height in landscape; 1080x1920 portrait gives
	 * 1080x1689.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		
    	final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        
    	final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int dialogWidth = displaymetrics.widthPixels;
        int dialogHeight = displaymetrics.heightPixels;
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
    	    dialogHeight = (int)(0.88f*dialogHeight);
        }
        else
        {
    	    dialogWidth = (int)(0.85f*dialogWidth);
    	    dialogHeight = (int)(0.99f*dialogHeight);
        }

	    // The export button is hidden while the dialog is built and shown again once it is up.
	    final Button buttonExport = (Button)findViewById(R.id.export_button);
		buttonExport.setVisibility(View.GONE);

		final LayoutInflater inflater = getLayoutInflater();
    	final View dialoglayout = inflater.inflate (R.layout.entrydialog, null);
		dialoglayout.setMinimumHeight(dialogHeight);
	    dialoglayout.setMinimumWidth(dialogWidth);
    	adb.setView (dialoglayout);
    	
    	// Fills the layout before create() and records entryDialogPosition for the cancel handler.
    	setEntryDialog(dialoglayout, adb, position);
    	
        entryDialog = adb.create();
        entryDialog.setView(dialoglayout);
        
        // Back or a tap outside cancels the dialog. The entry shown at that moment, which after
        // Prev or Next may differ from the tapped one, is saved if modified.
        entryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
            	ListAdapter lapt = getListAdapter();
	            final ParkingData item = (ParkingData)lapt.getItem(entryDialogPosition);
            	if(item.modified) {
		        	setListData(fromAlerts);
		        	writeCSV(fromAlerts);
            		item.modified = false;
            	}
			}
		});

	    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom (entryDialog.getWindow().getAttributes());
		lp.width = dialogWidth;
		lp.height = dialogHeight;
	    // Size is applied after show(), as with the other dialogs.
	    entryDialog.show();
	    entryDialog.getWindow().setAttributes(lp);
	    
	    buttonExport.setVisibility(View.VISIBLE);
	    
	}// onListItemClick

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// dismiss() does not run the cancel handler, so modified entries are not written at this
		// point.
		if(entryDialog != null && entryDialog.isShowing()) {
			entryDialog.dismiss();
		}
	}

	
	/**
	 * Switches lists. The log view shows the sort controls and hides the add button, the whitelist
	 * view does the reverse, and populate_list reloads from the chosen file. Clicks that leave a
	 * button unchecked are ignored.
	 */
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    switch(view.getId()) {
	        case R.id.radio_parking:
	        	if (checked) {
		            Spinner spinner = (Spinner) findViewById(R.id.sort_option_spinner);
		            spinner.setEnabled(true);
		            spinner.setVisibility(View.VISIBLE);
		            TextView sorting_txt = (TextView) findViewById(R.id.sorting_txt);
		            sorting_txt.setEnabled(true);
		            sorting_txt.setVisibility(View.VISIBLE);
		            Button addtoalerts_button = (Button) findViewById(R.id.addtoalertslist_button);
		            addtoalerts_button.setEnabled(false);
		            addtoalerts_button.setVisibility(View.GONE);
		            populate_list(false);
	        	}
	            break;
	        case R.id.radio_alertslist:
	            if (checked) {
		            Spinner spinner = (Spinner) findViewById(R.id.sort_option_spinner);
		            spinner.setEnabled(false);
		            spinner.setVisibility(View.GONE);
		            TextView sorting_txt = (TextView) findViewById(R.id.sorting_txt);
		            sorting_txt.setEnabled(false);
		            sorting_txt.setVisibility(View.GONE);
		            Button addtoalerts_button = (Button) findViewById(R.id.addtoalertslist_button);
		            addtoalerts_button.setEnabled(true);
		            addtoalerts_button.setVisibility(View.VISIBLE);
		            populate_list(true);
	            }
	            break;
	    }
	}

	
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
        Spinner spinner = (Spinner) findViewById(R.id.sort_option_spinner);
        // Reads the spinner's selected id rather than pos; for an ArrayAdapter they are equal. The
        // choice is saved with commit(), which writes synchronously, then the list is redrawn. The
        // sort applies to whichever list is shown.
        long sortOption = spinner.getSelectedItemId();
		sortList((int)sortOption);
		
	    // Save SORT_OPTION as default preference
	    SharedPreferences prefs =
	        	PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SORT_OPTION, (int)sortOption);
		editor.commit();  // Apply changes

		setListData(fromAlerts);
	}
	

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	
	/**
	 * A plain OK-only alert used for plate validation and size limits.
	 */
	void showErrorMessage(final String title, final String message) {
		new AlertDialog.Builder(this)
		            .setTitle(title)
		            .setMessage(message)
		            .setOnCancelListener(null)
		            .setPositiveButton("OK", null)
		            .show();
	}
	
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
	  // The copy happens while the menu is built, before any item is chosen. v is a plate view
	  // registered in getView, so the padded plate text is what gets copied.
	  menu.add(0, v.getId(), 0, "Copy to clipboard");
	  TextView textView = (TextView) v;
	  ClipboardManager clipboard = 
	     (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
	  clipboard.setText(textView.getText());
	}  	

	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {

		// Adds the lists menu; items are handled by the platform defaults.
		getMenuInflater().inflate(R.menu.lists, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
}
