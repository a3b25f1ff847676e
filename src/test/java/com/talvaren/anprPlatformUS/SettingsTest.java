/*
 * Robolectric tests for the settings flow reached from the capture screen's menu: About, the
 * Settings screen, and the folder picker whose result sets where the capture screen writes its
 * log. The helpers pass each screen the intent Robolectric recorded for it, since recorded
 * activities are not launched by themselves. The chosen folder is kept in default shared
 * preferences under PATH, and the preview size also sits in static fields of
 * CameraConfigurationManager. Both outlive an activity, so tests that need the capture screen
 * start it through TestSupport.startCapture, which resets those statics first.
 */
package com.talvaren.anprPlatformUS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvaren.talvarenANPRsdkProNA.OcrResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The same key finds the folder preference on the screen and reads its stored value in
	 * storedFolder.
	 */
	private static final String PATH = PreferencesActivity.PREFERENCES_SAVEIMAGES_PATH;

	/** Opens Settings from the capture screen's menu, with the intent the menu sends. */
	private static PreferencesActivity openSettings(TalvarenParkingEnforcer capture) {
		shadowOf(capture).clickMenuItem(R.id.menu_settings);
		// Robolectric only records the intent, so the activity is built here from that exact
		// intent and gets whatever extras the menu put on it.
		Intent intent = shadowOf(capture).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
	}

	/** Clicks the folder preference and builds the picker it starts. */
	private static DirectoryPicker openPicker(PreferencesActivity settings, Intent[] started) {
		Preference folder = settings.findPreference(PATH);
		// A listener that returns true has consumed the click, so no other handling of the
		// preference takes part.
		assertTrue(folder.getOnPreferenceClickListener().onPreferenceClick(folder));
		ShadowActivity.IntentForResult forResult = shadowOf(settings).getNextStartedActivityForResult();
		// The request code is checked as a literal, so changing the code Settings sends breaks
		// this assertion as well.
		assertEquals(7784421, forResult.requestCode);
		assertEquals(DirectoryPicker.class.getName(), forResult.intent.getComponent().getClassName());
		// The started intent goes out through the array because it is needed again later, when the
		// picker's result is handed back to Settings with receiveResult.
		started[0] = forResult.intent;
		return Robolectric.buildActivity(DirectoryPicker.class, forResult.intent).setup().get();
	}

	/** The rows the picker's list shows, each drawn with its list_item layout. */
	private static List<String> rows(DirectoryPicker picker) {
		ListView list = picker.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as the recycled view makes the adapter inflate a fresh row, so the text
			// read is the text actually drawn.
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.name_text)).getText().toString());
		}
		return names;
	}

	private static String storedFolder() {
		// The null default lets the tests tell an unset folder from a stored one.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(PATH, null);
	}

	@Test
	public void menuOpensAboutWithNameVersionAndCopyright() {
		TalvarenParkingEnforcer capture = TestSupport.startCapture().get();
		shadowOf(capture).clickMenuItem(R.id.menu_about);
		Intent intent = shadowOf(capture).getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		assertEquals(about.getString(R.string.app_name) + ", version " + about.getString(R.string.version_name) + ". "
				+ about.getString(R.string.copyright), ((TextView) about.findViewById(R.id.AboutText)).getText().toString());
	}

	@Test
	public void settingsShowsEverySummaryAndBayNumberingEnablesItsFields() {
		TalvarenParkingEnforcer capture = TestSupport.startCapture().get();
		PreferencesActivity settings = openSettings(capture);
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			// Only the screen's direct children are checked, and the failure message names the key
			// of the preference with the empty summary.
			assertTrue(p.getKey() + " has no summary", p.getSummary() != null && p.getSummary().toString().trim().length() > 0);
		}
		ListPreference size = (ListPreference) settings.findPreference(PreferencesActivity.PREFERENCES_PREVIEWSIZE);
		assertEquals(Arrays.asList("640x480", "320x240"), Arrays.asList(size.getEntries()));

		CheckBoxPreference pbn = (CheckBoxPreference) settings.findPreference(PreferencesActivity.PREFERENCES_PBN_ENABLE);
		String[] fields = { PreferencesActivity.PREFERENCES_PBN_PREFIX, PreferencesActivity.PREFERENCES_PBN_START,
				PreferencesActivity.PREFERENCES_PBN_INCREMENT };
		// Toggling on, off and on again shows the fields follow the checkbox in both directions,
		// not just from its first state.
		for (boolean on : new boolean[] { true, false, true }) {
			pbn.setChecked(on);
			for (String key : fields) {
				assertEquals(key, on, settings.findPreference(key).isEnabled());
			}
		}
	}

	/** Issue 17: a picked preview size stays picked when Settings opens again after a restart. */
	@Test
	public void pickedPreviewSizeStaysPickedWhenSettingsOpensAgain() {
		PreferencesActivity settings = openSettings(TestSupport.startCapture().get());
		((ListPreference) settings.findPreference(PreferencesActivity.PREFERENCES_PREVIEWSIZE)).setValue("320x240");
		// Starting capture again resets CHOSEN_PREVIEW_WIDTH to 0, so the 320 checked below can
		// only come from the stored preference being read on the new start.
		settings = openSettings(TestSupport.startCapture().get());
		assertEquals("320x240", ((ListPreference) settings.findPreference(PreferencesActivity.PREFERENCES_PREVIEWSIZE)).getValue());
		assertEquals(320, CameraConfigurationManager.CHOSEN_PREVIEW_WIDTH);
	}

	@Test
	public void chosenSubfolderBecomesTheDataFolder() {
		TalvarenParkingEnforcer capture = TestSupport.startCapture().get();
		PreferencesActivity settings = openSettings(capture);
		String root = storedFolder();
		assertNotNull(root);
		// Creating zeta before alpha shows that the picker sorts its rows and does not keep the
		// order the directories were made in.
		new File(root, "zeta").mkdirs();
		new File(root, "alpha").mkdirs();

		Intent[] started = new Intent[1];
		DirectoryPicker picker = openPicker(settings, started);
		assertEquals(root, started[0].getStringExtra("initDir"));
		assertEquals(Arrays.asList("..", "alpha", "zeta"), rows(picker));
		// Row 0 is "..", so position 2 is zeta; zeta is empty, so after entering it only ".."
		// remains.
		picker.getListView().performItemClick(null, 2, 2);
		assertEquals(Arrays.asList(".."), rows(picker));
		picker.findViewById(R.id.btnChoose).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent data = shadowOf(picker).getResultIntent();
		String chosen = new File(root, "zeta").getAbsolutePath();
		assertEquals(chosen, data.getStringExtra("selectedDir"));

		// Hands the picker's result to Settings as the system would, matched to the intent that
		// started the picker.
		shadowOf(settings).receiveResult(started[0], Activity.RESULT_OK, data);
		// The summary shows the folder wrapped as " <path>", with a leading space.
		assertEquals(" <" + chosen + ">", settings.findPreference(PATH).getSummary().toString());
		// The capture screen's next good read writes its log in the new folder.
		String log = TalvarenParkingEnforcer.getLogFilename(capture);
		assertEquals(new File(chosen), new File(log).getParentFile());
		// A read is passed straight to the decode handler with no camera frame, which should write
		// the log file into the chosen folder.
		capture.handleOcrDecode(new OcrResult(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888), "ABC123", 95));
		assertTrue(new File(log).isFile());
	}

	@Test
	public void backFromPickerKeepsTheFolder() {
		PreferencesActivity settings = openSettings(TestSupport.startCapture().get());
		String before = storedFolder();
		Intent[] started = new Intent[1];
		DirectoryPicker picker = openPicker(settings, started);
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		// The picker's result intent is passed as it is, even though a cancelled picker may have
		// set none.
		shadowOf(settings).receiveResult(started[0], Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
		assertEquals(before, storedFolder());
		assertEquals(" <" + before + ">", settings.findPreference(PATH).getSummary().toString());
	}

	@Test
	public void pickerWithMissingInitDirOpensAtExternalStorageRootAndGoesUp() {
		File root = Environment.getExternalStorageDirectory().getAbsoluteFile();
		// The initDir extra names a subfolder that is never created, so the picker must fall back
		// to the root.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectoryPicker.class)
				.putExtra("initDir", new File(root, "gone").getPath());
		DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, intent).setup().get();
		// The title shows the directory being listed.
		assertEquals(root.getPath(), picker.getTitle().toString());
		assertEquals("..", rows(picker).get(0));
		// Clicking row 0, "..", moves up one level to the parent of the storage root.
		picker.getListView().performItemClick(null, 0, 0);
		assertEquals(root.getParent(), picker.getTitle().toString());
	}

	@Test
	public void dataFolderEndsWithSeparatorAndFallsBackToExternalStorage() {
		Context context = RuntimeEnvironment.getApplication();
		String root = Environment.getExternalStorageDirectory().toString() + File.separator;
		// With nothing stored, the data folder is the external storage root with a trailing
		// separator, for example "/sdcard" becomes "/sdcard/".
		assertEquals(root, TalvarenParkingEnforcer.getDataFolder(context));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PATH, "default").commit();
		// The stored value "default" is treated the same as having no value.
		assertEquals(root, TalvarenParkingEnforcer.getDataFolder(context));
		String own = new File(root, "own").getPath();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PATH, own).commit();
		// A stored path of its own gets a separator appended, and the assertion after it shows
		// that getDataFolder also creates that directory.
		assertEquals(own + File.separator, TalvarenParkingEnforcer.getDataFolder(context));
		assertTrue(new File(own).isDirectory());
	}
}
