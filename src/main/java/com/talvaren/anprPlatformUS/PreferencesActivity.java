/*
 * A settings screen built from the preferences XML resource, storing every value in the default
 * SharedPreferences under the key constants declared here. onCreate seeds XML defaults, makes sure
 * a storage folder path is stored, wires the folder row to a DirectoryPicker round trip finished
 * in onActivityResult, caps text field lengths and fills the preview size list from an intent
 * extra. While the screen is resumed it listens for changes, and updatePreference refreshes
 * summaries and enabled states. Picking a preview size also writes static size fields on
 * CameraConfigurationManager.
 */
package com.talvaren.anprPlatformUS;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PreferencesActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

	static final String KEY_TOGGLE_LIGHT = "preference_toggle_light";
	static final String PREFERENCES_SHOWSINGLESHOT = "preferences_showsingleshot";
	static final String PREFERENCES_SAVESINGLESHOTINCOLOUR = "preferences_saveSingleshotInColour";
	public static final String PREFERENCES_TRYLIGHTONDARK = "preferences_trylightondark";
	static final String PREFERENCES_SHOWTORCH = "preferences_showtorch";
	public static final String PREFERENCES_VIEWFINDER = "preferences_viewfinder";
	static final String PREFERENCES_SAVEIMAGES = "preferences_saveimages";
	static final String PREFERENCES_SAVEIMAGES_PATH = "preferences_saveimages_path";
	static final String PREFERENCES_PLAYSOUND = "preferences_playsound";
	static final String PREFERENCES_USELOCATION = "preferences_uselocation";
	static final String PREFERENCES_LOCATIONMINACCURACY = "preferences_locationMinAccuracy";
	static final String PREFERENCES_AUDIOMAX = "preferences_audiomax";

	static final String PREFERENCES_PBN_ENABLE = "preferences_pbn_enable";
	static final String PREFERENCES_PBN_PREFIX = "preferences_pbn_prefix";
	static final String PREFERENCES_PBN_START = "preferences_pbn_start";
	static final String PREFERENCES_PBN_INCREMENT = "preferences_pbn_increment";
	public static final String PREFERENCES_MINPLATELENGTH = "preferences_minplatelength";

	static final String PREFERENCES_DATA1PROMPT = "preferences_data1prompt";
	static final String PREFERENCES_DATA2PROMPT = "preferences_data2prompt";
	static final String PREFERENCES_DATA3PROMPT = "preferences_data3prompt";

	static final String PREFERENCES_SAVECUTOUTS = "preferences_savecutouts";
	static final String PREFERENCES_SAVECONTEXTIMAGES = "preferences_savecontextimages";
	static final String PREFERENCES_SAVECONTEXTIMAGESCOLOUR = "preferences_savecontextimagescolour";

	static final String PREFERENCES_SCANTIMEOUT = "preferences_scanTimeout";
	static final String PREFERENCES_CONFGOODREAD = "preferences_confGoodread";
	static final String PREFERENCES_REGION = "preferences_region";

	static final String PREFERENCES_EXPUNGEPLATESINTERVAL = "preferences_expungePlatesAfterNhours";
	static final String PREFERENCES_WARNDURATION = "preferences_warnAfterNmins";
	static final String PREFERENCES_ALERTSFILENAME = "preferences_alertsfilename";
	static final String PREFERENCES_PREVIEWSIZE = "preferences_previewsize";
	static final String PREFERENCES_ENCOUNTERSFILENAME = "preferences_vehiclesfilename";
	static final String PREFERENCES_SHOWUVC = "preferences_showUVC";

	/**
	 * Keys whose summaries onResume refreshes through updatePreference; a key left out here keeps
	 * its XML summary until the user changes it. The save path key is absent, so its summary is
	 * set by hand in onCreate and onActivityResult.
	 */
	static final List<String> allKeys = Arrays.asList(PREFERENCES_SHOWUVC,
		    PREFERENCES_SAVEIMAGES,PREFERENCES_SAVECONTEXTIMAGES,PREFERENCES_SAVECONTEXTIMAGESCOLOUR,PREFERENCES_SAVECUTOUTS,
		    PREFERENCES_USELOCATION,PREFERENCES_LOCATIONMINACCURACY,
		    PREFERENCES_ENCOUNTERSFILENAME,PREFERENCES_ALERTSFILENAME,
		    PREFERENCES_EXPUNGEPLATESINTERVAL,PREFERENCES_WARNDURATION,PREFERENCES_CONFGOODREAD,PREFERENCES_SCANTIMEOUT,
		    PREFERENCES_PLAYSOUND,PREFERENCES_SHOWSINGLESHOT,PREFERENCES_SAVESINGLESHOTINCOLOUR,
		    PREFERENCES_SHOWTORCH,PREFERENCES_PREVIEWSIZE, PREFERENCES_REGION,
		    PREFERENCES_TRYLIGHTONDARK,PREFERENCES_VIEWFINDER,
		    PREFERENCES_PBN_ENABLE,PREFERENCES_PBN_PREFIX,PREFERENCES_PBN_START,PREFERENCES_PBN_INCREMENT,
		    PREFERENCES_DATA1PROMPT,PREFERENCES_DATA2PROMPT,PREFERENCES_DATA3PROMPT,
		    PREFERENCES_AUDIOMAX,PREFERENCES_MINPLATELENGTH
		);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, XML defaults are written only the first time, so values the user
		// already chose are kept.
		PreferenceManager.setDefaultValues(this,R.xml.preferences,false);
		addPreferencesFromResource(R.xml.preferences);

		Preference dirPreference = findPreference(PREFERENCES_SAVEIMAGES_PATH);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String ppath = prefs.getString(PREFERENCES_SAVEIMAGES_PATH, null);
		// A missing, empty or "default" path is replaced with the external storage root and
		// committed at once, so the summary and the picker below see a real folder.
		if (ppath==null || ppath.isEmpty() || ppath.equals("default")) {
			ppath = Environment.getExternalStorageDirectory().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFERENCES_SAVEIMAGES_PATH, ppath);
			editor.commit();
		}
		dirPreference.setTitle("Folder for data and images...");
		dirPreference.setSummary(" <"+ppath+">");

		dirPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, DirectoryPicker.class);

                String ppath = PreferenceManager.getDefaultSharedPreferences(PreferencesActivity.this).getString(PREFERENCES_SAVEIMAGES_PATH, null);
                // The start folder and token are passed only for a stored path longer than one
                // character, so the picker opens at its own default for a bare root such as "/".
                if (ppath!=null && ppath.length()>1 && !ppath.equals("default")) {
                    intent.putExtra("initDir", ppath);
                    intent.putExtra("token", PREFERENCES_SAVEIMAGES_PATH);
                }
                // This request code must match the one tested in onActivityResult, or the chosen
                // folder is never saved.
                PreferencesActivity.this.startActivityForResult(intent, 7784421);
				return true;
			}

		});

		
		EditTextPreference pbnPrefixPref = (EditTextPreference)findPreference(PREFERENCES_PBN_PREFIX);
		EditText pbnPrefixText = pbnPrefixPref.getEditText();
		// The length filter only caps how many characters can be typed into the dialog; values
		// already stored are not trimmed. The prefix and start fields take 5 characters, the
		// increment 3 and the three prompts 20.
		pbnPrefixText.setFilters(new InputFilter[] {
		    new InputFilter.LengthFilter(5)
		});

		EditTextPreference pbnStartPref = (EditTextPreference)findPreference(PREFERENCES_PBN_START);
		EditText pbnStartText = pbnStartPref.getEditText();
		pbnStartText.setFilters(new InputFilter[] {
		    new InputFilter.LengthFilter(5)
		});

		EditTextPreference pbnIncPref = (EditTextPreference)findPreference(PREFERENCES_PBN_INCREMENT);
		EditText pbnIncText = pbnIncPref.getEditText();
		pbnIncText.setFilters(new InputFilter[] {
		    new InputFilter.LengthFilter(3)
		});

		EditTextPreference customData1Pref = (EditTextPreference)findPreference(PREFERENCES_DATA1PROMPT);
		EditText customData1Text = customData1Pref.getEditText();
		customData1Text.setFilters(new InputFilter[] {
		    new InputFilter.LengthFilter(20)
		});

		EditTextPreference customData2Pref = (EditTextPreference)findPreference(PREFERENCES_DATA2PROMPT);
		EditText customData2Text = customData2Pref.getEditText();
		customData2Text.setFilters(new InputFilter[] {
		    new InputFilter.LengthFilter(20)
		});

		EditTextPreference customData3Pref = (EditTextPreference)findPreference(PREFERENCES_DATA3PROMPT);
		EditText customData3Text = customData3Pref.getEditText();
		customData3Text.setFilters(new InputFilter[] {
		    new InputFilter.LengthFilter(20)
		});

		// If the "cameraResolutions" extra is missing, toArray throws and the list keeps whatever
		// the XML defined; if it is empty, entries[0] throws and the list is left empty.
		try {
            ArrayList<String>resolutions = getIntent().getStringArrayListExtra("cameraResolutions");

            ListPreference lp = (ListPreference)findPreference(PREFERENCES_PREVIEWSIZE);
            CharSequence[] entries = resolutions.toArray(new CharSequence[resolutions.size()]);
            lp.setEntries(entries);
            lp.setEntryValues(entries);
            // Entries double as values, so the stored value is the text itself, for example
            // "640x480". The first entry is stored only when the stored value is not listed.
            lp.setDefaultValue(entries[0]);
            lp.setSummary(entries[0]);
            if (lp.findIndexOfValue(lp.getValue()) < 0)
                lp.setValueIndex(0);
        }
        catch (Exception e){

        }

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the folder picker is handled; a cancelled pick leaves the
		// stored path and summary as they were.
		if (requestCode == 7784421 && resultCode == RESULT_OK) {
            String path = (String)data.getExtras().get("selectedDir");
		   Preference dirPreference = findPreference(PREFERENCES_SAVEIMAGES_PATH);
		   dirPreference.setTitle("Folder for data and images...");
		   dirPreference.setSummary(" <"+path+">");

		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		   SharedPreferences.Editor editor = prefs.edit();
		   editor.putString(PREFERENCES_SAVEIMAGES_PATH, path);
		   // commit writes synchronously, so the new path is stored before the screen resumes and
		   // before any later read of the preference.
		   editor.commit();

		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Called only while registered, that is between onResume and onPause.
		updatePreference(key);
	}

	private void setEditTextPreference(EditTextPreference pref, String val)
	{
		pref.setSummary(val);
	}

	private void setCheckBoxSummary(CheckBoxPreference pref)
	{
		if (pref.isChecked())
			pref.setSummary("Enabled");
		else
			pref.setSummary("Disabled");
	}

	private void updatePreference(String key)
	{
		// A key with no matching preference on this screen yields null, which fails every
		// instanceof test below, so nothing happens.
		Preference preference = findPreference(key);
        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            setEditTextPreference(editTextPreference, editTextPreference.getText());
        }
        else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
            // Changing the list also pushes the chosen size into CameraConfigurationManager, so
            // the preview is sized from this setting and not from the min and max pixel range.
            if (key.startsWith(PREFERENCES_PREVIEWSIZE)) {
                    try {
                        // Parse an entry of the form "<width>x<height>"
                        CharSequence res =listPreference.getEntry();
                        String val = "";
                        int pos = 0;
                        int width =0;
                        int height =0;
                        // The loop runs one step past the end so the last segment is flushed: for
                        // "640x480" the 'x' stores width 640 and the end stores height 480, giving
                        // 307200 pixels for both the min and max.
                        while(pos<=res.length()){
                            if (pos==res.length() || res.charAt(pos)=='x'){
                                if (width==0)
                                    width=Integer.parseInt(val);
                                else
                                    height=Integer.parseInt(val);
                                val="";
                            }
                            else
                                val += res.charAt(pos);
                            pos += 1;
                        }
                        // Sizes with either side under 2, or text that fails to parse (the
                        // exception is swallowed), leave the camera fields untouched; "0x480" sets
                        // width to 480 and leaves height 0, so it is skipped too.
                        if (width>1 && height >1) {
                            CameraConfigurationManager.MIN_PREVIEW_PIXELS = width*height;
                            CameraConfigurationManager.MAX_PREVIEW_PIXELS = width*height;
                            CameraConfigurationManager.CHOSEN_PREVIEW_WIDTH =width;
                            CameraConfigurationManager.CHOSEN_PREVIEW_HEIGHT =height;
                        }
                    }
                    catch (Exception E){

                    }
			}
		}
		else if (preference instanceof CheckBoxPreference) {
			CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
			// The numbering options can only be edited while this box is ticked.
			if (key.startsWith(PREFERENCES_PBN_ENABLE)) {
                if (checkBoxPreference.isChecked()) {
                    findPreference(PREFERENCES_PBN_PREFIX).setEnabled(true);
                    findPreference(PREFERENCES_PBN_START).setEnabled(true);
                    findPreference(PREFERENCES_PBN_INCREMENT).setEnabled(true);
                }
                else {
                    findPreference(PREFERENCES_PBN_PREFIX).setEnabled(false);
                    findPreference(PREFERENCES_PBN_START).setEnabled(false);
                    findPreference(PREFERENCES_PBN_INCREMENT).setEnabled(false);
                }
			}
			else if (key.startsWith(PREFERENCES_VIEWFINDER)) {
				// the viewfinder option keeps its own summary
			}
			else if (key.startsWith(PREFERENCES_SHOWUVC)) {
                if (checkBoxPreference.isChecked())
                    checkBoxPreference.setSummary("Enabled");
                else
                    checkBoxPreference.setSummary("Disabled");
			}
			else {
                if (checkBoxPreference.isChecked())
                    checkBoxPreference.setSummary("Enabled");
                else
                    checkBoxPreference.setSummary("Disabled");
            }

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering before the refresh loop keeps change callbacks live for the whole resumed
		// period; the loop brings every summary in line with stored values.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		for(String key: allKeys)
			updatePreference(key);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must pair with the registration in onResume so no callbacks arrive while the screen is
		// paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
