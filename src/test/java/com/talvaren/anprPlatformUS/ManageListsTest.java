/*
 * Tests the list screen reached from the capture activity's button, together with the CSV,
 * matching and colouring helpers the activity exposes statically. writeLists seeds a parking log
 * and a whitelist, openLists starts the screen exactly as the button does, and shown reads back
 * the plates in on-screen order; clickRow, typeDone and click drive the entry dialogs. The tests
 * cover sort order and its persistence, entry-dialog edits reaching the file, whitelist additions,
 * spreadsheet export read back through jxl, dialog button layout, clipboard copy, expiry pickers,
 * CSV round trips and read rules, and look-alike distance.
 */
package com.talvaren.anprPlatformUS;

import static org.junit.Assert.*;
import static com.talvaren.anprPlatformUS.TalvarenParkingEnforcer.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvaren.talvarenANPRsdkProNA.OcrResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageListsTest {

	/**
	 * DAY is built from HOUR so the whole class uses one scale; DAY is also the maximum sighting
	 * age passed to the CSV calls.
	 */
	static final long MIN = ParkingData.minuteInMillis, HOUR = ParkingData.hourInMillis, DAY = 24 * HOUR;
	final Context app = RuntimeEnvironment.getApplication();

	/** A plate with one sighting per age (ms before now, to the second as the CSV keeps it). */
	static ParkingData entry(String plate, int confidence, Date expiry, long... ages) {
		ParkingData pd = new ParkingData();
		pd.plate = plate;
		pd.confidence = confidence;
		pd.parkingPermitExpiry = expiry;
		// Truncating to whole seconds makes timestamps equal after a round trip, since the CSV
		// keeps seconds: 1234567 ms becomes 1234000.
		long now = System.currentTimeMillis() / 1000 * 1000;
		for (long age : ages) {
			Sighting s = new Sighting();
			s.timestamp = new Date(now - age);
			pd.sightings_add(s);
		}
		return pd;
	}

	static CustomHashMap<String, ParkingData> map(ParkingData... entries) {
		CustomHashMap<String, ParkingData> m = new CustomHashMap<String, ParkingData>(16);
		for (ParkingData pd : entries) {
			m.put(pd.plate, pd);
		}
		return m;
	}

	/** A log whose five sorts give five orders, and a whitelist entry with a permit expiry. */
	void writeLists() throws Exception {
		long now = System.currentTimeMillis();
		// Log: ABC123 seen 3 h and 1 h ago, XYZ789 5 h and 4.5 h ago, MNP456 10 min ago, each with
		// a different confidence and expiry; all are younger than DAY, so all are kept.
		writeCSV(getLogFilename(app), map(
				entry("ABC123", 95, new Date(now + HOUR), 3 * HOUR, HOUR),
				entry("XYZ789", 92, new Date(now + 2 * DAY), 5 * HOUR, 4 * HOUR + 30 * MIN),
				entry("MNP456", 85, new Date(now + DAY), 10 * MIN)), DAY, false, app);
		// The whitelist (true flag) holds one plate with a fixed expiry, which the picker test
		// reads back as 07:05 on 4 March 2031.
		writeCSV(getAlertsFilename(app), map(
				entry("WHT100", 100, Sighting.expiryFormatter.parse("2031.03.04 07:05"), 2 * HOUR)), DAY, true, app);
	}

	CustomHashMap<String, ParkingData> read(boolean whitelist) {
		// The flag picks both the file and the read rules, the same pairing writeCSV uses.
		return readCSV(whitelist ? getAlertsFilename(app) : getLogFilename(app), DAY, whitelist, app, null);
	}

	ManageLists openOnWrittenLists() throws Exception {
		writeLists();
		return openLists(TestSupport.startCapture().get());
	}

	/** Manage Lists as the capture screen's button starts it. */
	static ManageLists openLists(TalvarenParkingEnforcer capture) {
		// The intent must come from the button press, so the screen receives whatever extras the
		// capture activity adds.
		capture.findViewById(R.id.managelists_button).performClick();
		Intent intent = shadowOf(capture).getNextStartedActivity();
		assertEquals(ManageLists.class.getName(), intent.getComponent().getClassName());
		ManageLists lists = Robolectric.buildActivity(ManageLists.class, intent).setup().get();
		// Idling lets the list finish loading before any test reads its rows.
		TestSupport.idle();
		return lists;
	}

	/** The plate of each row (its text up to the details), in the order shown. */
	static List<String> shown(ManageLists lists) {
		ListView lv = lists.getListView();
		ListAdapter adapter = lv.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row's text starts with the plate and a space, so the first token is the plate.
			rows.add(((TextView) adapter.getView(i, null, lv).findViewById(R.id.anpr_list_text1)).getText().toString().split(" ")[0]);
		}
		return rows;
	}

	static AlertDialog clickRow(ManageLists lists, int position) {
		// performItemClick returns false when the row has no click listener, which fails the test
		// here.
		assertTrue(shadowOf(lists.getListView()).performItemClick(position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void typeDone(Dialog dialog, int id, String text) {
		TextView field = (TextView) dialog.findViewById(id);
		field.setText(text);
		// The DONE action commits the value through the field's editor listener, which setText
		// alone does not do.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Idling runs whatever the click posted, such as file writes or dialog changes, before the
		// test checks them.
		TestSupport.idle();
	}

	@Test
	public void listsShowTheirEntriesAndEachSortIsRemembered() throws Exception {
		ManageLists lists = openOnWrittenLists();
		// The log first, newest sighting first.
		assertEquals(Arrays.asList("MNP456", "ABC123", "XYZ789"), shown(lists));
		// One expected order per spinner option; option 0 gives confidences 95, 92, 85 and option
		// 2 is alphabetical.
		String[][] orders = { { "ABC123", "XYZ789", "MNP456" }, { "MNP456", "ABC123", "XYZ789" },
				{ "ABC123", "MNP456", "XYZ789" }, { "XYZ789", "ABC123", "MNP456" }, { "XYZ789", "MNP456", "ABC123" } };
		Spinner spinner = (Spinner) lists.findViewById(R.id.sort_option_spinner);
		for (int option = 0; option < orders.length; option++) {
			spinner.setSelection(option);
			TestSupport.idle();
			assertEquals("sort " + option, Arrays.asList(orders[option]), shown(lists));
		}
		// The last option chosen, 4, is stored under this key.
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("preferences_listsortoption", -1));
		// A newly opened screen comes up in that stored order.
		ManageLists again = openLists(TestSupport.startCapture().get());
		assertEquals(Arrays.asList(orders[4]), shown(again));

		// The radio button switches the list to the whitelist file.
		again.findViewById(R.id.radio_alertslist).performClick();
		assertEquals(Arrays.asList("WHT100"), shown(again));
	}

	@Test
	public void entryDialogEditsReachTheFile() throws Exception {
		ManageLists lists = openOnWrittenLists();
		// Row 0 is MNP456, the newest sighting.
		AlertDialog entry = clickRow(lists, 0);
		AutoCompleteTextView plate = (AutoCompleteTextView) entry.findViewById(R.id.entrydialog_editPlate);
		assertEquals("MNP456", plate.getText().toString());
		// Confidence 85: accept, details with a comma and quotes, a bay and custom data.
		View accept = entry.findViewById(R.id.accept_button);
		assertEquals(View.VISIBLE, accept.getVisibility());
		click(entry, R.id.accept_button);
		assertEquals(View.INVISIBLE, accept.getVisibility());
		// Commas and quotes check that the CSV quotes the details field.
		typeDone(entry, R.id.entrydialog_editDetails, "blue van, \"old\"");
		typeDone(entry, R.id.entrydialog_PBN1, "B7");
		click(entry, R.id.dataentry_button2);
		Dialog custom = ShadowDialog.getLatestDialog();
		((EditText) custom.findViewById(R.id.data1field)).setText("Ford");
		click(custom, R.id.customdataentry_buttonApply);
		// This button saves the shown entry and moves to the next row.
		click(entry, R.id.entrydialog_button7);
		ParkingData saved = read(false).get("MNP456");
		assertEquals(100, saved.confidence);
		assertEquals("blue van, \"old\"", saved.details);
		assertEquals("B7", saved.firstSighting().parkingBay);
		assertEquals("Ford", saved.data1);

		// Next showed ABC123 (confidence 95): look-alike suggestions, a typed plate, the whitelist.
		assertEquals("ABC123", plate.getText().toString());
		assertEquals(View.INVISIBLE, accept.getVisibility());
		List<?> suggestions = ((CustomArrayAdapter<?>) plate.getAdapter()).items;
		// ABC123 brings look-alike suggestions such as A8C123.
		assertTrue(suggestions.toString(), suggestions.contains("A8C123"));
		// The lower-case plate is stored upper-case as ABC128, replacing ABC123 in the log.
		typeDone(entry, R.id.entrydialog_editPlate, "abc128");
		// Whitelisting writes the renamed plate to the whitelist with confidence 100 and relabels
		// the button.
		click(entry, R.id.entrydialog_button6);
		assertEquals("Whitelisted", ((TextView) entry.findViewById(R.id.entrydialog_button6)).getText().toString());
		assertEquals(100, read(true).get("ABC128").confidence);
		assertNotNull(read(false).get("ABC128"));
		assertNull(read(false).get("ABC123"));

		// Prev goes back; then the renamed entry is deleted from the list and the file.
		click(entry, R.id.entrydialog_button4);
		assertEquals("MNP456", plate.getText().toString());
		// Move to ABC128 again, press delete, then confirm in the dialog that follows.
		click(entry, R.id.entrydialog_button7);
		click(entry, R.id.entrydialog_button5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(Arrays.asList("MNP456", "XYZ789"), shown(lists));
		assertNull("deleted after its plate was edited", read(false).get("ABC128"));
		assertEquals(2, read(false).size());
	}

	/** Issue 18: a plate typed before Next takes its files along; Back saves the entry then shown. */
	@Test
	public void nextTakesATypedPlatesFilesAlongAndBackSavesTheEntryShown() throws Exception {
		writeLists();
		// Give MNP456 a cutout, a context image and an audio memo so the rename has files to move.
		try (FileOutputStream out = new FileOutputStream(cutoutImageFilename("MNP456", app))) {
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		new FileOutputStream(contextImageFilename("MNP456", app)).close();
		new FileOutputStream(audioMemoFilename("MNP456", app)).close();
		AlertDialog entry = clickRow(openLists(TestSupport.startCapture().get()), 0);
		((TextView) entry.findViewById(R.id.entrydialog_editPlate)).setText("MNP457");
		click(entry, R.id.entrydialog_button7);
		for (String name : new String[] { cutoutImageFilename("MNP457", app), contextImageFilename("MNP457", app), audioMemoFilename("MNP457", app) }) {
			assertTrue(name, new File(name).exists());
		}
		// The dialog now shows ABC123; cancelling it must save the bay typed here.
		typeDone(entry, R.id.entrydialog_PBN1, "C3");
		entry.cancel();
		TestSupport.idle();
		assertEquals("C3", read(false).get("ABC123").firstSighting().parkingBay);
	}

	@Test
	public void typedPlateIsAddedToTheWhitelistAndTwoCharactersAreRefused() throws Exception {
		ManageLists lists = openOnWrittenLists();
		lists.findViewById(R.id.radio_alertslist).performClick();
		View add = lists.findViewById(R.id.addtoalertslist_button);
		assertEquals(View.VISIBLE, add.getVisibility());
		// Typed in lower case, new777 is stored as NEW777; the two-character AB is refused with an
		// error dialog.
		for (String typed : new String[] { "new777", "AB" }) {
			add.performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(typed);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.idle();
		}
		assertEquals("Invalid plate", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(shown(lists).contains("NEW777"));
		// Two entries: the seeded WHT100 plus NEW777, with nothing for AB.
		assertEquals(2, read(true).size());
		assertEquals(100, read(true).get("NEW777").confidence);
	}

	@Test
	public void exportWritesTheShownRowsWithImagesWhenAsked() throws Exception {
		TalvarenParkingEnforcer capture = TestSupport.startCapture().get();
		Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		for (String read : new String[] { "KLM300", "DEF200", "GHJ400" }) {
			OcrResult result = new OcrResult(frame, read, 95);
			// GHJ400 has no plate box, so no cutout.
			result.boundingBoxCoord = read.startsWith("G") ? null : new int[] { 10, 10, 110, 60 };
			capture.handleOcrDecode(result);
		}
		assertFalse(new File(cutoutImageFilename("GHJ400", app)).exists());
		ManageLists lists = openLists(capture);
		((Spinner) lists.findViewById(R.id.sort_option_spinner)).setSelection(2);
		TestSupport.idle();
		assertEquals(Arrays.asList("DEF200", "GHJ400", "KLM300"), shown(lists));

		File folder = new File(getDataFolder(app));
		// An empty name writes no file and shows no toast.
		export(lists, "", true);
		assertEquals(0, folder.list((dir, name) -> name.endsWith(".xls")).length);
		assertEquals(0, ShadowToast.shownToastCount());
		export(lists, "plain.xls", false);
		// null keeps the offered name parkinglog.xls; that export includes images.
		export(lists, null, true);
		assertEquals(0, Workbook.getWorkbook(new File(folder, "plain.xls")).getSheet(0).getNumberOfImages());
		Sheet sheet = Workbook.getWorkbook(new File(folder, "parkinglog.xls")).getSheet(0);
		// One header row plus the three plates, in the order shown on screen.
		assertEquals(4, sheet.getRows());
		for (int row = 1; row < 4; row++) {
			assertEquals(shown(lists).get(row - 1), sheet.getCell(0, row).getContents());
		}
		// Two images, while GHJ400 has no cutout file.
		assertEquals(2, sheet.getNumberOfImages());
	}

	/** Export with the name typed (null keeps the offered one). */
	static void export(ManageLists lists, String name, boolean images) {
		lists.findViewById(R.id.export_button).performClick();
		TestSupport.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText nameEdit = (EditText) dialog.findViewById(R.id.filenameEdit);
		// Every export dialog first offers parkinglog.xls.
		assertEquals("parkinglog.xls", nameEdit.getText().toString());
		if (name != null) {
			nameEdit.setText(name);
		}
		((CheckBox) dialog.findViewById(R.id.exportImages)).setChecked(images);
		click(dialog, R.id.exportdata_buttonOK);
	}

	@Test
	public void dialogButtonsShowTheirLabelsWholeOnTheDefaultScreen() throws Exception {
		// Robolectric's default screen is 320dp wide. A weak read with a location shows Accept and Map.
		ParkingData weak = entry("WEAK8123", 80, null, MIN);
		weak.sightings.get(0).location = new Location("gps");
		writeCSV(getLogFilename(app), map(weak), DAY, false, app);
		TalvarenParkingEnforcer capture = TestSupport.startCapture().get();
		// A read comes first so the data-entry button has a plate to work on.
		capture.handleOcrDecode(new OcrResult(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), "KLM300", 95));
		capture.findViewById(R.id.dataentry_button).performClick();
		assertButtonsWhole(ShadowDialog.getLatestDialog(), R.id.sshutter_button_dataentry, R.id.customdataentry_recordAudio,
				R.id.customdataentry_buttonCancel, R.id.customdataentry_buttonApply);
		ManageLists lists = openLists(capture);
		AlertDialog entry = clickRow(lists, shown(lists).indexOf("WEAK8123"));
		assertButtonsWhole(entry, R.id.accept_button, R.id.map_button, R.id.close_button,
				R.id.entrydialog_button4, R.id.entrydialog_button5, R.id.entrydialog_button6, R.id.entrydialog_button7);
		TextView plate = (TextView) entry.findViewById(R.id.entrydialog_editPlate);
		// The plate field must be wide enough for the longest plate's text plus its padding.
		assertTrue(plate.getWidth() >= plate.getPaint().measureText("WEAK8123") + plate.getTotalPaddingLeft() + plate.getTotalPaddingRight());
		click(entry, R.id.dataentry_button2);
		assertButtonsWhole(ShadowDialog.getLatestDialog(), R.id.customdataentry_buttonCancel, R.id.customdataentry_buttonApply);
		lists.findViewById(R.id.export_button).performClick();
		assertButtonsWhole(ShadowDialog.getLatestDialog(), R.id.exportdata_buttonOK, R.id.exportdata_buttonShare, R.id.exportdata_buttonCancel);
	}

	/** Each button lies inside its dialog, as tall as its text, its lines broken only between words. */
	static void assertButtonsWhole(Dialog dialog, int... ids) {
		// Idling lets the dialog lay out before positions and sizes are measured.
		TestSupport.idle();
		View decor = dialog.getWindow().getDecorView();
		int[] d = new int[2], b = new int[2];
		decor.getLocationOnScreen(d);
		for (int id : ids) {
			TextView button = (TextView) dialog.findViewById(id);
			button.getLocationOnScreen(b);
			String label = button.getText().toString();
			Layout layout = button.getLayout();
			// The button's bounds must lie inside the dialog window, and its height must hold
			// every line of its text.
			assertTrue(label, b[0] >= d[0] && b[0] + button.getWidth() <= d[0] + decor.getWidth()
					&& b[1] + button.getHeight() <= d[1] + decor.getHeight() && button.getHeight() >= layout.getHeight());
			for (int line = 1; line < layout.getLineCount(); line++) {
				assertEquals(label, ' ', label.charAt(layout.getLineStart(line) - 1));
			}
		}
	}

	@Test
	public void longPressCopiesThePlateAndATapStillOpensTheEntry() throws Exception {
		ManageLists lists = openOnWrittenLists();
		TextView text1 = (TextView) lists.getListView().getChildAt(0).findViewById(R.id.anpr_list_text1);
		// A long press copies the plate; trim allows for spaces around it in the copied text.
		assertTrue(text1.performLongClick());
		ClipboardManager clipboard = (ClipboardManager) lists.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("MNP456", clipboard.getText().toString().trim());

		// A tap on the same text still opens the entry dialog.
		text1.performClick();
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("MNP456", ((TextView) entry.findViewById(R.id.entrydialog_editPlate)).getText().toString());
		// Dismissed so that the next row click's dialog becomes the latest one.
		entry.dismiss();
		entry = clickRow(lists, 1);
		assertEquals("ABC123", ((TextView) entry.findViewById(R.id.entrydialog_editPlate)).getText().toString());
	}

	@Test
	public void expiryPickersOpenAtTheSetExpiryAndApplyStoresANewOne() throws Exception {
		ManageLists lists = openOnWrittenLists();
		lists.findViewById(R.id.radio_alertslist).performClick();
		AlertDialog entry = clickRow(lists, 0);
		click(entry, R.id.dataentry_button2);
		Dialog custom = ShadowDialog.getLatestDialog();

		click(custom, R.id.permitExpiryFieldTime);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The pickers open at the stored expiry of 07:05 on 4 March 2031.
		assertEquals(7, shadowOf(time).getHourOfDay());
		assertEquals(5, shadowOf(time).getMinute());
		time.updateTime(8, 9);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		click(custom, R.id.permitExpiryFieldDate);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2031, shadowOf(date).getYear());
		// DatePicker months count from 0, so March is 2.
		assertEquals(2, shadowOf(date).getMonthOfYear());
		assertEquals(4, shadowOf(date).getDayOfMonth());
		// Month 4 is May, so the stored expiry becomes 2032.05.06 08:09.
		date.updateDate(2032, 4, 6);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		click(custom, R.id.customdataentry_buttonApply);
		click(entry, R.id.close_button);
		assertEquals("2032.05.06 08:09", Sighting.expiryFormatter.format(read(true).get("WHT100").parkingPermitExpiry));
	}

	@Test
	public void csvRoundTripKeepsEveryFieldAndJoinsAPlatesRows() throws Exception {
		String file = getDataFolder(app) + "round.csv";
		// The newer sighting comes first; it has the location and the bay.
		ParkingData pd = entry("QRS321", 87, Sighting.expiryFormatter.parse("2030.01.02 03:04"), 5 * MIN, 50 * MIN);
		pd.details = "red, \"fast\"";
		pd.data1 = "a,b";
		// Fields with commas, quotes and a line break must survive the CSV round trip.
		pd.data2 = "line1\nline2";
		pd.data3 = "plain";
		Location location = new Location("gps");
		location.setLatitude(51.5);
		location.setLongitude(-0.125);
		location.setAccuracy(8);
		pd.sightings.get(0).location = location;
		pd.sightings.get(0).parkingBay = "P1";
		Date newer = pd.sightings.get(0).timestamp, older = pd.sightings.get(1).timestamp;
		writeCSV(file, map(pd, entry("TUV654", 99, null, MIN)), DAY, false, app);

		CustomHashMap<String, ParkingData> back = readCSV(file, DAY, false, app, null);
		assertEquals(2, back.size());
		ParkingData r = back.get("QRS321");
		assertEquals(87, r.confidence);
		assertEquals(Arrays.asList(pd.details, pd.data1, pd.data2, pd.data3, pd.parkingPermitExpiry),
				Arrays.asList(r.details, r.data1, r.data2, r.data3, r.parkingPermitExpiry));
		// Read back, sightings run oldest first, so firstSighting is the older one.
		assertEquals(Arrays.asList(older, newer), Arrays.asList(r.firstSighting().timestamp, r.lastSighting().timestamp));
		assertNull(r.firstSighting().location);
		assertEquals("P1", r.lastSighting().parkingBay);
		// The location is restored with six decimals and the accuracy in metres.
		assertEquals("lat=51.500000, long=-0.125000, acc=8m", r.lastSighting().getLocationString());
		assertNull(back.get("TUV654").parkingPermitExpiry);
	}

	@Test
	public void readCSVDropsExpiredLogSightingsCapsPlatesAndRereadsOnlyChangedFiles() throws Exception {
		String folder = getDataFolder(app), file = folder + "rules.csv";
		// Written as a whitelist; OLD111 was seen 30 hours ago, more than DAY.
		writeCSV(file, map(entry("OLD111", 90, null, 30 * HOUR),
				entry("NEW222", 90, null, MIN), entry("NEW333", 90, null, 2 * MIN)), DAY, true, app);
		// A whitelist read keeps every plate whatever its age.
		CustomHashMap<String, ParkingData> whitelist = readCSV(file, DAY, true, app, null);
		assertEquals(3, whitelist.size());
		// A log read drops sightings older than DAY, and OLD111, having no others, drops out.
		CustomHashMap<String, ParkingData> log = readCSV(file, DAY, false, app, null);
		assertEquals(2, log.size());
		assertNull(log.get("OLD111"));
		// The extra argument caps the number of plates read at 2.
		assertEquals(2, readCSV(file, DAY, true, app, null, 2).size());

		// A missing file gives an empty map; a folder path with a previous map gives null.
		assertEquals(0, readCSV(folder + "missing.csv", DAY, false, app, null).size());
		assertNull(readCSV(folder, DAY, false, app, log));

		// An unchanged file with a previous map returns that same map instead of reading again.
		assertSame(whitelist, readCSV(file, DAY, true, app, whitelist));
		writeCSV(file, map(entry("NEW222", 90, null, MIN)), DAY, true, app);
		// Once the file is rewritten, a new map is read, holding only the one plate now written.
		CustomHashMap<String, ParkingData> changed = readCSV(file, DAY, true, app, whitelist);
		assertNotSame(whitelist, changed);
		assertEquals(1, changed.size());
	}

	@Test
	public void lookAlikesCostLessAndColoursFollowConfidence() throws Exception {
		// Swapping the look-alikes 0 and O costs 0.1; an insertion, a deletion or a plain
		// substitution each cost 1.
		assertEquals(0.1f, computeCustomLevenshteinDistance("AB0123", "ABO123"), 1e-4f);
		assertEquals(1f, computeCustomLevenshteinDistance("AB123", "AB1234"), 1e-4f);
		assertEquals(1f, computeCustomLevenshteinDistance("AB1234", "AB123"), 1e-4f);
		assertEquals(1f, computeCustomLevenshteinDistance("AB123", "AX123"), 1e-4f);
		// A deletion plus S for 5 costs 1.2, within the lenient 1.5 only if the look-alike is cheap.
		CustomHashMap<String, ParkingData> plates = map(entry("KLM4567", 95, null, HOUR));
		assertSame(plates.get("KLM4567"), plates.approximateMatch("KLM4S7", true));
		// A plate far from every logged one matches nothing.
		assertNull(plates.approximateMatch("PQR999", true));

		int[] colours = new int[4];
		for (int i = 0; i < 4; i++) {
			Spannable s = new SpannableString("ABC123  seen for 2h");
			// Confidences 91, 90, 89 and 88 are coloured over the first 6 characters, the plate.
			colourPlateString(s, 91 - i, 6);
			ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
			assertEquals(1, spans.length);
			assertEquals(6, s.getSpanEnd(spans[0]));
			colours[i] = spans[0].getForegroundColor();
		}
		// 91 is green; 90 and 89 share one colour; 88 gets a third colour different from both.
		assertEquals(Color.GREEN, colours[0]);
		assertEquals(colours[1], colours[2]);
		assertNotEquals(colours[0], colours[1]);
		assertNotEquals(colours[1], colours[3]);
		assertNotEquals(colours[0], colours[3]);

		// With no memo file, the lookup returns null rather than an empty array; after one is
		// created it finds exactly one.
		assertNull(audioMemoFiles("ABC123", app));
		assertTrue(new File(audioMemoFilename("ABC123", app)).createNewFile());
		assertEquals(1, audioMemoFiles("ABC123", app).length);
	}
}
