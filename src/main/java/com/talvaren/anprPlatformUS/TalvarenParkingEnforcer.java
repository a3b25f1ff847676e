/*
 * Drives the capture screen through its lifecycle: onResume reloads the parking log and whitelist
 * from CSV and opens the camera once the preview surface exists, and onPause stops the handler,
 * camera, location and USB camera and writes the log back. A scan starts from the shutter button,
 * and each decoded frame returns through handleOcrDecode, which records good reads in plateData
 * via recordPlate, checks them against alertsData and the warning duration, saves images and
 * rewrites the log. The static half holds preference, filename, CSV, spreadsheet and
 * plate-matching helpers for the other screens; readCSV and writeCSV stamp each map with its
 * file's path, size and time, so an unchanged file isn't parsed again.
 */
package com.talvaren.anprPlatformUS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.serenegiant.usb.UVCCamera;
import com.talvaren.talvarenANPRsdkProNA.OcrResult;
import com.talvaren.talvarenANPRsdkProNA.TalvarenLicenseServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The capture screen: camera preview with the viewfinder, the scan buttons and the result of the
 * last read. Also holds the file and plate helpers that the other screens share.
 */
public class TalvarenParkingEnforcer extends Activity implements SurfaceHolder.Callback {

	/**
	 * Preference key under which checkLicenseKey reads and stores the licence key.
	 */
	static final String PREFERENCES_LICENSEKEY = "preferences_licensekey";

	/**
	 * Set in onCreate from the current configuration; being static, it can be read without an
	 * instance.
	 */
	static boolean portraitOrientation = false;
	static boolean enableUVC = false;

	/**
	 * Null until initCamera creates it and again after onPause quits it, so each use in this class
	 * checks for null first.
	 */
	TalvarenParkingEnforcerHandler handler = null;
	String licensekey = null;
	/**
	 * True while a scan runs: the shutter button sets it, and a good read, the scan timeout or
	 * onPause clears it. The USB camera's frame callback forwards frames only while it is set.
	 */
	boolean continuousMode = false;
	boolean acquireSingleShotImage = false;
	boolean useViewfinder = true;
	boolean useViewfinder2 = false;
	boolean whichViewfinderForANPR = false;
	CustomViewfinder viewfinderView;
	/**
	 * Non-null while the USB camera is open; the built-in camera's frame requests are then
	 * skipped.
	 */
	UVCCamera mUVCCamera = null;
	/**
	 * Non-null while a memo is recording, which makes recordAudioMemo ignore further presses.
	 */
	MediaRecorder audioRecorder = null;

	private CameraManager cameraManager;
	private boolean hasSurface = false;
	private SharedPreferences prefs;
	/**
	 * Parking log keyed by plate, loaded in onResume and written back after each recorded plate,
	 * on Apply in the data dialog and in onPause.
	 */
	private CustomHashMap<String, ParkingData> plateData = new CustomHashMap<String, ParkingData>(256);
	/**
	 * Whitelist loaded from the alerts file; recordPlate looks plates up here for their permit
	 * state. This class only reads it.
	 */
	private CustomHashMap<String, ParkingData> alertsData = new CustomHashMap<String, ParkingData>(256);
	/**
	 * Entry of the last recorded plate; the data entry dialog edits this entry.
	 */
	private ParkingData currentPlate = null;
	/**
	 * Last read below the good-read confidence, kept so the force-accept button can record it;
	 * recordPlate clears it.
	 */
	private OcrResult weakRead = null;
	/**
	 * Start of the running scan, compared with the scan timeout in handleOcrDecode.
	 */
	private long scanStartTime = 0;
	/**
	 * Asks for fine accuracy; the same criteria create the LocationHelper and query it for a fix.
	 */
	private final Criteria locationCriteria = new Criteria();
	private LocationHelper locationHelper = null;
	private ToneGenerator toneGenerator = null;
	private EditText pbnPrefixEdit;
	private EditText pbnBaynumberEdit;

	/**
	 * Builds the screen once: default preferences are written before anything reads them, the
	 * viewfinder is tied to the camera manager, and the buttons are wired. The camera itself is
	 * opened later, from onResume or surfaceCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		// With readAgain false the XML defaults are applied only if they were never applied
		// before, so stored values are kept and later reads find a value.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		portraitOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);

		cameraManager = new CameraManager(getApplication(), this);
		viewfinderView = (CustomViewfinder) findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);
		viewfinderView.activity = this;
		viewfinderView.setOnTouchListener(new View.OnTouchListener() {
			// Kept between events, so each later event is measured from the last ACTION_DOWN
			// position.
			int startX, startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A drag sets a new frame from where the finger went down to where it is now.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = (int) event.getX();
					startY = (int) event.getY();
				} else {
					viewfinderView.setFramingRect(startX, startY, (int) event.getX(), (int) event.getY());
					viewfinderView.drawViewfinder();
				}
				// Returning true for ACTION_DOWN is what makes the view receive the following move
				// and up events of the same gesture.
				return true;
			}
		});

		findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a key of the valid length, the key dialog opens and no scan starts.
				if (!checkLicenseKey()) {
					return;
				}
				// The scan clock starts at the press, so the timeout in handleOcrDecode counts
				// from here.
				continuousMode = true;
				scanStartTime = System.currentTimeMillis();
				// The USB camera's frames are sent while continuousMode is on.
				if (mUVCCamera == null && handler != null) {
					handler.shutterButtonClick();
				}
			}
		});
		((SshutterButton) findViewById(R.id.sshutter_button)).setOnShutterButtonListener(new SshutterButton.OnShutterButtonListener() {
			public void onSingleshotShutterButtonClick(SshutterButton b) {
				singleShot();
			}
		});
		findViewById(R.id.torch_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cameraManager.toggleLight();
			}
		});
		findViewById(R.id.uvc_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleUVCCamera();
			}
		});
		findViewById(R.id.dataentry_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDataEntryDialog();
			}
		});
		findViewById(R.id.managelists_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(TalvarenParkingEnforcer.this, ManageLists.class));
			}
		});
		findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSettings();
			}
		});
		findViewById(R.id.forceaccept_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a read shown as weak can be forced; recordPlate then clears weakRead, so a
				// second press does nothing.
				if (weakRead != null) {
					recordPlate(weakRead);
				}
			}
		});

		pbnPrefixEdit = (EditText) findViewById(R.id.pbnPrefixEdit);
		pbnBaynumberEdit = (EditText) findViewById(R.id.pbnBaynumberEdit);
		// The bay fields start from the stored prefix and start number (default "1");
		// stepBayNumber changes the number from there.
		pbnPrefixEdit.setText(prefs.getString(PreferencesActivity.PREFERENCES_PBN_PREFIX, ""));
		pbnBaynumberEdit.setText(prefs.getString(PreferencesActivity.PREFERENCES_PBN_START, "1"));
		findViewById(R.id.pbn_plus_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stepBayNumber(1);
			}
		});
		findViewById(R.id.pbn_minus_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stepBayNumber(-1);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings may change while another screen is open, so each resume reads them again before
		// the buttons and lists are set up.
		useViewfinder = prefs.getBoolean(PreferencesActivity.PREFERENCES_VIEWFINDER, true);
		viewfinderView.setDrawViewfinder(useViewfinder);
		enableUVC = prefs.getBoolean(PreferencesActivity.PREFERENCES_SHOWUVC, false);
		findViewById(R.id.pbn_view).setVisibility(prefs.getBoolean(PreferencesActivity.PREFERENCES_PBN_ENABLE, false) ? View.VISIBLE : View.GONE);
		setButtonVisibility(true);
		// The helper is made once per resume; if its constructor throws, location stays off until
		// the next onResume.
		if (locationHelper == null && usesLocation()) {
			try {
				locationHelper = new LocationHelper((LocationManager) getSystemService(Context.LOCATION_SERVICE), locationCriteria, 60000);
			} catch (Exception e) {
				locationHelper = null;
			}
		}

		// A file that can't be read keeps the lists already held.
		long expungePlatesInterval = getExpungePlatesInterval(this);
		// Passing the held map lets readCSV hand it back unparsed when the file is unchanged since
		// it was last read or written, so returning from another screen costs little.
		CustomHashMap<String, ParkingData> data = readCSV(getLogFilename(this), expungePlatesInterval, false, this, plateData);
		if (data != null) {
			plateData = data;
		}
		// The whitelist is read with isAlerts true, so its sightings are not expunged by age.
		data = readCSV(getAlertsFilename(this), expungePlatesInterval, true, this, alertsData);
		if (data != null) {
			alertsData = data;
		}

		// On first start the surface doesn't exist yet and surfaceCreated opens the camera once it
		// does; when the surface survived the pause, the camera is opened here directly.
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Cleared first so the USB frame callback stops forwarding frames before the handler goes
		// away.
		continuousMode = false;
		if (handler != null) {
			// The handler is stopped before closeDriver below releases the camera it works with.
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();
		// onResume makes a new helper, which listens again.
		if (locationHelper != null) {
			locationHelper.endListenForLocation(null);
			locationHelper = null;
		}
		if (mUVCCamera != null) {
			mUVCCamera.close();
			mUVCCamera = null;
		}
		// The callback is removed only while no surface exists, the case in which onResume added
		// it and surfaceCreated hasn't yet run.
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		// The log is saved on every pause, so recorded sightings outlast the activity.
		writeLog();
		super.onPause();
	}

	/**
	 * Rewrites the whole log file from plateData, leaving out sightings older than the expunge
	 * interval.
	 */
	private void writeLog() {
		writeCSV(getLogFilename(this), plateData, getExpungePlatesInterval(this), false, this);
	}

	/**
	 * If opening the driver throws, no handler is created and only a toast appears; buttons that
	 * need the handler then do nothing.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			cameraManager.openDriver(surfaceHolder);
			handler = new TalvarenParkingEnforcerHandler(this, cameraManager, continuousMode);
			viewfinderView.drawViewfinder();
		} catch (Exception e) {
			Toast.makeText(this, "Unable to open the camera", Toast.LENGTH_LONG).show();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only on the first creation, so a repeated callback doesn't open it
		// twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for surfaceCreated instead of opening the camera on a
		// surface that is gone.
		hasSurface = false;
	}

	CameraManager getCameraManager() {
		return cameraManager;
	}

	ParkingData getCurrentValidPlateObservation() {
		return currentPlate;
	}

	/**
	 * True when a licence key of the valid length is stored. Otherwise asks for the key, which is
	 * stored on OK, and returns false.
	 */
	boolean checkLicenseKey() {
		// Read again on every call, so a key entered in the dialog counts from the next press.
		licensekey = prefs.getString(PREFERENCES_LICENSEKEY, "");
		// Only the key's length is checked here.
		if (licensekey.length() == TalvarenLicenseServer.VALID_KEY_LENGTH) {
			return true;
		}
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
			.setTitle("Licence key")
			.setMessage("Enter your licence key:")
			.setView(input)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The key is trimmed before it is stored, so spaces around a pasted key don't
					// break the length check.
					prefs.edit().putString(PREFERENCES_LICENSEKEY, input.getText().toString().trim()).commit();
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
		// Returns false even if a key is entered next; the user has to press again to start a
		// scan.
		return false;
	}

	/**
	 * Hides the main buttons, or shows them subject to the settings for the single shot and torch
	 * buttons and to enableUVC, which onResume must set before calling this.
	 */
	void setButtonVisibility(boolean visible) {
		showView(R.id.shutter_button, visible);
		showView(R.id.sshutter_button, visible && prefs.getBoolean(PreferencesActivity.PREFERENCES_SHOWSINGLESHOT, true));
		showView(R.id.torch_button, visible && prefs.getBoolean(PreferencesActivity.PREFERENCES_SHOWTORCH, true));
		showView(R.id.uvc_button, visible && enableUVC);
		showView(R.id.dataentry_button, visible);
		showView(R.id.managelists_button, visible);
		showView(R.id.settings_button, visible);
	}

	void setShutterButtonClickable(boolean clickable) {
		findViewById(R.id.shutter_button).setClickable(clickable);
		findViewById(R.id.sshutter_button).setClickable(clickable);
	}

	private void showView(int id, boolean show) {
		findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Records a good read, shows a weak one with the force-accept button, and asks for the next
	 * frame while a scan runs without a good read and within its timeout.
	 */
	void handleOcrDecode(OcrResult ocrResult) {
		boolean goodRead = false;
		if (ocrResult != null && !ocrResult.isEmpty()) {
			// Mean confidence is compared with the good-read setting, 80 by default: a read at 85
			// is recorded, one at 72 is shown as weak with the force-accept button.
			if (ocrResult.getMeanConfidence() >= getIntPreference(this, PreferencesActivity.PREFERENCES_CONFGOODREAD, 80)) {
				recordPlate(ocrResult);
				goodRead = true;
			} else {
				weakRead = ocrResult;
				showResult(ocrResult.getText() + "  weak read (" + ocrResult.getMeanConfidence() + "%)",
						ocrResult.getMeanConfidence(), ocrResult.getText().length(), true);
			}
		}
		// With the built-in camera the next frame is requested here, one per result; with the USB
		// camera, frames keep coming from its callback while continuousMode is set.
		if (continuousMode) {
			// The timeout setting is in seconds: the default 10 gives 10000 ms, counted from
			// scanStartTime.
			long scanTimeout = getIntPreference(this, PreferencesActivity.PREFERENCES_SCANTIMEOUT, 10) * 1000L;
			if (goodRead || System.currentTimeMillis() - scanStartTime > scanTimeout) {
				continuousMode = false;
			} else if (mUVCCamera == null && handler != null) {
				handler.shutterButtonClick();
			}
		}
		// Back to PREVIEW after a result, so the hardware shutter acquires again.
		if (handler != null) {
			handler.sendEmptyMessage(R.id.restart_preview);
		}
	}

	/**
	 * Adds a sighting to the plate's log entry, builds the result text with how long it has been
	 * seen, its whitelist state and any overstay, then beeps, saves images and writes the log.
	 */
	private void recordPlate(OcrResult ocrResult) {
		final String plate = ocrResult.getText();
		// A fuzzy match, so a read that differs only in look-alike characters joins the existing
		// entry, keeping that entry's plate text and confidence.
		ParkingData pd = plateData.approximateMatch(plate, true);
		if (pd == null) {
			pd = new ParkingData();
			pd.plate = plate;
			pd.confidence = ocrResult.getMeanConfidence();
			plateData.put(plate, pd);
		}
		Sighting sighting = new Sighting();
		sighting.location = currentLocation();
		if (prefs.getBoolean(PreferencesActivity.PREFERENCES_PBN_ENABLE, false)) {
			// The bay is the prefix followed by the current number, e.g. prefix "A" and number 12
			// give "A12".
			sighting.parkingBay = pbnPrefixEdit.getText().toString() + pbnBaynumberEdit.getText().toString();
		}
		pd.sightings_add(sighting);
		currentPlate = pd;
		weakRead = null;

		String text = pd.plate;
		// When timeIntervalToString returns an empty string, the text reports a first sighting.
		long seenForMillis = pd.firstSeenHowLongAgo();
		String seenFor = ParkingData.timeIntervalToString(seenForMillis, false);
		text += seenFor.isEmpty() ? "  first sighting" : "  seen for " + seenFor;
		ParkingData whitelisted = alertsData.approximateMatch(pd.plate, true);
		long expiredFor = (whitelisted == null) ? 0 : whitelisted.timeSincePermitExpiry();
		if (whitelisted != null) {
			text += (expiredFor > 0) ? "\nWhitelisted, permit expired " + ParkingData.timeIntervalToString(expiredFor, false) + " ago" : "\nWhitelisted";
		}
		long warnAfter = getIntPreference(this, PreferencesActivity.PREFERENCES_WARNDURATION, 120) * ParkingData.minuteInMillis;
		// Both conditions are needed: seen longer than the warning setting (minutes, 120 by
		// default) and either not whitelisted or whitelisted with an expired permit. A plate seen
		// 150 minutes whose permit expired an hour ago is an overstay; a whitelisted plate with
		// expiredFor 0 is not.
		boolean overstay = seenForMillis > warnAfter && (whitelisted == null || expiredFor > 0);
		if (overstay) {
			text += "\nOVERSTAY";
		}
		// The plate length limits the colouring to the plate's characters, not the status text
		// added after it.
		showResult(text, ocrResult.getMeanConfidence(), pd.plate.length(), false);
		if (overstay) {
			Toast.makeText(this, "Overstay: " + pd.plate + " seen for " + seenFor, Toast.LENGTH_LONG).show();
			// Type 2 is the overstay tone, played even when the sound setting is off.
			playAnnoyingBeep(2);
		} else if (prefs.getBoolean(PreferencesActivity.PREFERENCES_PLAYSOUND, true)) {
			playAnnoyingBeep(1);
		}
		saveImages(ocrResult, pd.plate);
		writeLog();
	}

	/**
	 * Used for both good and weak reads, so showing a good read also hides a force-accept button
	 * left over from a weak one.
	 */
	private void showResult(String text, int confidence, int plateLength, boolean weak) {
		Spannable s = new SpannableString(text);
		colourPlateString(s, confidence, plateLength);
		((TextView) findViewById(R.id.ocr_result_text_view)).setText(s);
		findViewById(R.id.result_view).setVisibility(View.VISIBLE);
		showView(R.id.forceaccept_button, weak);
	}

	private void saveImages(OcrResult ocrResult, String plate) {
		if (!prefs.getBoolean(PreferencesActivity.PREFERENCES_SAVEIMAGES, true)) {
			return;
		}
		Bitmap image = ocrResult.getBitmap();
		int[] box = ocrResult.boundingBoxCoord;
		if (prefs.getBoolean(PreferencesActivity.PREFERENCES_SAVECUTOUTS, true) && image != null && box != null) {
			// The box is left, top, right, bottom in the OCR image.
			Rect cutout = new Rect(box[0], box[1], box[2], box[3]);
			// intersect clips the box to the image and returns false when the two don't overlap,
			// so createBitmap only gets a region inside the bitmap.
			if (cutout.intersect(0, 0, image.getWidth(), image.getHeight())) {
				writeBitmap(Bitmap.createBitmap(image, cutout.left, cutout.top, cutout.width(), cutout.height()),
						cutoutImageFilename(plate, this), Bitmap.CompressFormat.PNG);
			}
		}
		// The colour frame is used for the context image when there is one; otherwise the OCR
		// image is used.
		Bitmap context = (ocrResult.getColourBitmap() != null) ? ocrResult.getColourBitmap() : image;
		// Context images are off by default, while cutouts are on by default.
		if (prefs.getBoolean(PreferencesActivity.PREFERENCES_SAVECONTEXTIMAGES, false) && context != null) {
			writeBitmap(context, contextImageFilename(plate, this), Bitmap.CompressFormat.JPEG);
		}
	}

	/**
	 * Returns whether compress succeeded; a failure to open or close the file also gives false.
	 * Quality 90 matters for JPEG, while PNG ignores it.
	 */
	private static boolean writeBitmap(Bitmap bitmap, String filename, Bitmap.CompressFormat format) {
		try {
			FileOutputStream out = new FileOutputStream(filename);
			try {
				return bitmap.compress(format, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes a single shot as a JPEG to the data folder, with the current location in its EXIF GPS
	 * tags when one is known.
	 */
	void saveImage(String prefix, ParkingData pd, Bitmap image, Date date) {
		// The name is the data folder, the prefix, the plate and "_" when an entry is given, then
		// local time to the second, e.g. prefix "shot_" with plate ABC123 gives
		// shot_ABC123_yyyyMMdd_HHmmss.jpg.
		String filename = getDataFolder(this) + prefix + ((pd != null) ? pd.plate + "_" : "")
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(date) + ".jpg";
		if (!writeBitmap(image, filename, Bitmap.CompressFormat.JPEG)) {
			return;
		}
		Location location = currentLocation();
		if (location != null) {
			try {
				// EXIF is edited in the file already written, so this must come after writeBitmap;
				// a failure leaves the image without GPS tags.
				ExifInterface exif = new ExifInterface(filename);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Sighting.DMSconv(location.getLatitude()));
				// The hemisphere comes from the sign: a negative latitude gives S, a negative
				// longitude gives W.
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, (location.getLatitude() < 0) ? "S" : "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Sighting.DMSconv(location.getLongitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, (location.getLongitude() < 0) ? "W" : "E");
				exif.saveAttributes();
			} catch (IOException e) {
			}
		}
	}

	private void singleShot() {
		acquireSingleShotImage = true;
		if (handler != null) {
			handler.singleShotShutterButtonClick();
		}
	}

	/**
	 * 0 is the single shot's beep, 1 a read, 2 the overstay warning.
	 */
	void playAnnoyingBeep(int type) {
		// Indexed by type, so only 0, 1 and 2 select a tone; any other type throws inside the try
		// and is swallowed like a tone failure.
		final int[] tones = { ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD };
		try {
			if (toneGenerator == null) {
				// Created on first use and reused for later beeps.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			}
			toneGenerator.startTone(tones[type], 500);
		} catch (RuntimeException e) {
		}
	}

	private boolean usesLocation() {
		// Any value other than "never" counts as on, including the default "always" when nothing
		// is stored.
		return !"never".equals(prefs.getString(PreferencesActivity.PREFERENCES_USELOCATION, "always"));
	}

	/**
	 * The current location when location use is on and it is within the minimum accuracy, else
	 * null.
	 */
	private Location currentLocation() {
		if (locationHelper == null || !usesLocation()) {
			return null;
		}
		Location location = locationHelper.getCurrentLocation(locationCriteria);
		// Accuracy is a radius in metres; a fix with no accuracy or with one above the setting (50
		// by default) is dropped, so 30 m passes and 80 m gives null.
		if (location != null && location.hasAccuracy()
				&& location.getAccuracy() <= getIntPreference(this, PreferencesActivity.PREFERENCES_LOCATIONMINACCURACY, 50)) {
			return location;
		}
		return null;
	}

	private void stepBayNumber(int direction) {
		// Text that isn't a number counts as 0, so "+" on "abc" with increment 1 gives 1.
		int bay = 0;
		try {
			bay = Integer.parseInt(pbnBaynumberEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
		}
		// The step is the increment setting times the direction, e.g. 12 with increment 2 and "-"
		// gives 10; the result may go below zero.
		bay += direction * getIntPreference(this, PreferencesActivity.PREFERENCES_PBN_INCREMENT, 1);
		pbnBaynumberEdit.setText(String.valueOf(bay));
	}

	private void openSettings() {
		Intent intent = new Intent(this, PreferencesActivity.class);
		// Passes the camera's preview sizes to the settings screen so it can list them.
		intent.putStringArrayListExtra("cameraResolutions", cameraManager.previewSizes());
		startActivity(intent);
	}

	/**
	 * Switches scanning to the USB camera and back. Its frames go to the handler while a scan
	 * runs, at the preview size of the built-in camera, which the handler maps the viewfinder to.
	 */
	private void toggleUVCCamera() {
		if (mUVCCamera != null) {
			mUVCCamera.close();
			mUVCCamera = null;
		} else if (handler != null) {
			final UVCCamera camera = new UVCCamera();
			final Point size = cameraManager.getCameraResolution();
			camera.open();
			camera.setPreviewSize(size.x, size.y);
			camera.setFrameCallback(new UVCCamera.FrameCallback() {
				public void onFrame(byte[] frame) {
					// Copied to a local so the null check and the send use the same handler even
					// if the field changes in between.
					TalvarenParkingEnforcerHandler theHandler = handler;
					if (continuousMode && theHandler != null) {
						// Width and height go in arg1 and arg2 and the frame bytes as obj, under
						// the same decode message id.
						theHandler.obtainMessage(R.id.ocr_decode, size.x, size.y, frame).sendToTarget();
					}
				}
			});
			camera.startPreview();
			mUVCCamera = camera;
		}
		CustomViewfinder.framingRect = null;
		viewfinderView.drawViewfinder();
	}

	/**
	 * The custom data of the current plate, as in ManageLists, with the photo and audio memo
	 * buttons enabled.
	 */
	private void showDataEntryDialog() {
		// Captured once, so Apply writes to the plate shown even if a new read replaces
		// currentPlate while the dialog is open.
		final ParkingData item = currentPlate;
		if (item == null) {
			Toast.makeText(this, "No plate has been read yet", Toast.LENGTH_SHORT).show();
			return;
		}
		final View dialoglayout = LayoutInflater.from(this).inflate(R.layout.customdatadialog, null);
		final Dialog customDataDialog = new Dialog(this);
		customDataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDataDialog.setContentView(dialoglayout);

		((TextView) dialoglayout.findViewById(R.id.customdataentry_header)).setText("Custom Data for <" + item.plate + ">");
		((TextView) dialoglayout.findViewById(R.id.data1prompt)).setText(prefs.getString(PreferencesActivity.PREFERENCES_DATA1PROMPT, ""));
		((TextView) dialoglayout.findViewById(R.id.data2prompt)).setText(prefs.getString(PreferencesActivity.PREFERENCES_DATA2PROMPT, ""));
		((TextView) dialoglayout.findViewById(R.id.data3prompt)).setText(prefs.getString(PreferencesActivity.PREFERENCES_DATA3PROMPT, ""));
		final EditText data1field = (EditText) dialoglayout.findViewById(R.id.data1field);
		final EditText data2field = (EditText) dialoglayout.findViewById(R.id.data2field);
		final EditText data3field = (EditText) dialoglayout.findViewById(R.id.data3field);
		data1field.setText(item.data1);
		data2field.setText(item.data2);
		data3field.setText(item.data3);
		// The permit expiry belongs to the whitelist, not to the parking log.
		dialoglayout.findViewById(R.id.permitExpiryLabel).setVisibility(View.INVISIBLE);
		dialoglayout.findViewById(R.id.permitExpiryFieldDate).setVisibility(View.INVISIBLE);
		dialoglayout.findViewById(R.id.permitExpiryFieldTime).setVisibility(View.INVISIBLE);

		dialoglayout.findViewById(R.id.sshutter_button_dataentry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				singleShot();
			}
		});
		final Button buttonAudio = (Button) dialoglayout.findViewById(R.id.customdataentry_recordAudio);
		buttonAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recordAudioMemo(item.plate, buttonAudio);
			}
		});
		dialoglayout.findViewById(R.id.customdataentry_buttonApply).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fields are copied into the entry only on Apply, and the log is rewritten at
				// once; Cancel discards the edits.
				item.data1 = data1field.getText().toString();
				item.data2 = data2field.getText().toString();
				item.data3 = data3field.getText().toString();
				writeLog();
				customDataDialog.dismiss();
			}
		});
		dialoglayout.findViewById(R.id.customdataentry_buttonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				customDataDialog.dismiss();
			}
		});
		customDataDialog.show();
	}

	/**
	 * Records an audio memo for the plate, stopped after preferences_audiomax seconds.
	 */
	private void recordAudioMemo(String plate, final Button buttonAudio) {
		// Presses during a recording are ignored.
		if (audioRecorder != null) {
			return;
		}
		try {
			audioRecorder = new MediaRecorder();
			audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// Each memo for a plate uses the same name, so a new memo replaces the last one;
			// audioMemoFiles still finds any file whose name starts with the plate and "_memo".
			audioRecorder.setOutputFile(audioMemoFilename(plate, this));
			// MediaRecorder needs source, format, encoder and output set before prepare, and
			// prepare before start.
			audioRecorder.prepare();
			audioRecorder.start();
			buttonAudio.setText("Recording...");
			// The delay is the audiomax setting in seconds, 30 by default, which gives 30000 ms.
			buttonAudio.postDelayed(new Runnable() {
				public void run() {
					audioRecorder.stop();
					audioRecorder.release();
					audioRecorder = null;
					buttonAudio.setText("Audio recorded");
				}
			}, getIntPreference(this, PreferencesActivity.PREFERENCES_AUDIOMAX, 30) * 1000L);
		} catch (Exception e) {
			// On any setup failure the reference is cleared, so the next press can try again.
			audioRecorder = null;
			Toast.makeText(this, "Unable to record audio", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Zoom, camera and focus keys are consumed here; other keys get the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_ZOOM_IN:
			cameraManager.setZoom(true);
			return true;
		case KeyEvent.KEYCODE_ZOOM_OUT:
			cameraManager.setZoom(false);
			return true;
		case KeyEvent.KEYCODE_CAMERA:
			if (handler != null) {
				handler.hardwareShutterButtonClick();
			}
			return true;
		case KeyEvent.KEYCODE_FOCUS:
			cameraManager.autoFocus();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.capture, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			openSettings();
			return true;
		case R.id.menu_managelists:
			startActivity(new Intent(this, ManageLists.class));
			return true;
		case R.id.menu_about:
			startActivity(new Intent(this, About.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------- Files and lists, shared with the other screens ----------

	static int getIntPreference(Context context, String key, int defaultValue) {
		// Int settings are stored as strings: " 15 " gives 15, while a missing, empty or
		// non-numeric value gives defaultValue.
		try {
			return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The folder chosen in Settings (the external storage root when unset), ending with a
	 * separator; created if missing.
	 */
	static String getDataFolder(Context context) {
		String path = PreferenceManager.getDefaultSharedPreferences(context).getString(PreferencesActivity.PREFERENCES_SAVEIMAGES_PATH, null);
		// An empty value and "default" both mean the external storage root.
		if (path == null || path.isEmpty() || path.equals("default")) {
			path = Environment.getExternalStorageDirectory().toString();
		}
		// The trailing separator lets callers append a file name directly.
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		// The result of mkdirs is ignored; it returns false both when the folder already exists
		// and when it can't be made.
		new File(path).mkdirs();
		return path;
	}

	static String getLogFilename(Context context) {
		return getLogFilename(context, false);
	}

	/**
	 * nameOnly gives the bare name from the settings, parkinglog.csv by default; otherwise the
	 * data folder is put in front.
	 */
	static String getLogFilename(Context context, boolean nameOnly) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PreferencesActivity.PREFERENCES_ENCOUNTERSFILENAME, "parkinglog.csv");
		return nameOnly ? name : getDataFolder(context) + name;
	}

	static String getAlertsFilename(Context context) {
		return getAlertsFilename(context, false);
	}

	/**
	 * Same as for the log, with whitelist.csv as the default name.
	 */
	static String getAlertsFilename(Context context, boolean nameOnly) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PreferencesActivity.PREFERENCES_ALERTSFILENAME, "whitelist.csv");
		return nameOnly ? name : getDataFolder(context) + name;
	}

	static long getExpungePlatesInterval(Context context) {
		// The setting is in hours, 24 by default, turned into milliseconds with
		// ParkingData.hourInMillis.
		return getIntPreference(context, PreferencesActivity.PREFERENCES_EXPUNGEPLATESINTERVAL, 24) * ParkingData.hourInMillis;
	}

	/**
	 * The names are fixed per plate, so a later save for the same plate replaces the earlier
	 * cutout or context image.
	 */
	static String cutoutImageFilename(String plate, Context context) {
		return getDataFolder(context) + plate + "_cutout.png";
	}

	static String contextImageFilename(String plate, Context context) {
		return getDataFolder(context) + plate + "_context.jpg";
	}

	static String audioMemoFilename(String plate, Context context) {
		return getDataFolder(context) + plate + "_memo.3gp";
	}

	/**
	 * The plate's audio memo files, or null when there are none.
	 */
	static File[] audioMemoFiles(final String plate, Context context) {
		// listFiles gives null when the folder can't be listed, which is treated like no match.
		File[] files = new File(getDataFolder(context)).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(plate + "_memo");
			}
		});
		return (files == null || files.length == 0) ? null : files;
	}

	static CustomHashMap<String, ParkingData> readCSV(String filename, long expungePlatesInterval, boolean isAlerts,
			Context context, CustomHashMap<String, ParkingData> map) {
		// Caps the number of distinct plates at ParkingData.MAX_PLATES.
		return readCSV(filename, expungePlatesInterval, isAlerts, context, map, ParkingData.MAX_PLATES);
	}

	/**
	 * Reads one row per sighting into one ParkingData per plate. A missing file gives an empty
	 * map, a file that can't be read gives null, and the map passed in comes back unread when the
	 * file is unchanged since that map was read or written. Rows that don't parse are skipped.
	 */
	static CustomHashMap<String, ParkingData> readCSV(String filename, long expungePlatesInterval, boolean isAlerts,
			Context context, CustomHashMap<String, ParkingData> map, int maxPlates) {
		File file = new File(filename);
		// Compares the path, length and modification time recorded on the map by an earlier
		// readCSV or writeCSV; a change in any of them forces a full read.
		if (map != null && filename.equals(map.originalFilepath) && file.length() == map.originalFileSize
				&& file.lastModified() == map.originalFileModifiedTime) {
			return map;
		}
		// A new map is built, so the caller's map is left as it was when the read fails and null
		// comes back.
		CustomHashMap<String, ParkingData> platedata = new CustomHashMap<String, ParkingData>(256);
		if (!file.exists()) {
			return platedata;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				List<String> row;
				// Columns: 0 plate, 1 date, 2 time, 3 latitude, 4 longitude, 5 accuracy, 6 parking
				// bay, 7 confidence, 8 details, 9 to 11 custom data, 12 permit expiry, in the
				// order writeCSV writes them.
				while ((row = readCSVRow(reader)) != null) {
					// An exception in a row, such as fewer than 13 fields or a bad number, drops
					// only that row; a new entry that fails before put is not added.
					try {
						// Later rows of a plate only add sightings; the plate-level columns come
						// from its first row.
						ParkingData pd = platedata.get(row.get(0));
						if (pd == null) {
							// Past maxPlates, rows of new plates are dropped, while plates already
							// held still gain sightings.
							if (platedata.size() >= maxPlates) {
								continue;
							}
							pd = new ParkingData();
							pd.plate = row.get(0);
							pd.confidence = Integer.parseInt(row.get(7));
							pd.details = row.get(8);
							pd.data1 = row.get(9);
							pd.data2 = row.get(10);
							pd.data3 = row.get(11);
							if (!row.get(12).isEmpty()) {
								pd.parkingPermitExpiry = Sighting.expiryFormatter.parse(row.get(12));
							}
						}
						Location location = null;
						// An empty latitude means no location; otherwise latitude, longitude and
						// accuracy must all parse.
						if (!row.get(3).isEmpty()) {
							location = new Location(LocationManager.GPS_PROVIDER);
							location.setLatitude(Double.parseDouble(row.get(3)));
							location.setLongitude(Double.parseDouble(row.get(4)));
							location.setAccuracy(Float.parseFloat(row.get(5)));
						}
						pd.sightings_add(new Sighting(row.get(1), row.get(2), location, row.get(6)));
						platedata.put(pd.plate, pd);
					} catch (Exception e) {
					}
				}
			} finally {
				reader.close();
			}
			// The whitelist keeps its entries however old their sighting.
			ParkingData.filterAndSortSightings(platedata, isAlerts ? Long.MAX_VALUE : expungePlatesInterval);
		} catch (Exception e) {
			// Null, rather than an empty map, tells the caller that the file exists but couldn't
			// be read.
			return null;
		}
		// The stamp is taken after reading, so a later call with this map gets it back unparsed
		// until the file changes.
		platedata.originalFilepath = filename;
		platedata.originalFileSize = file.length();
		platedata.originalFileModifiedTime = file.lastModified();
		return platedata;
	}

	/**
	 * One CSV record; a quoted field may hold commas, doubled quotes and line breaks.
	 */
	private static List<String> readCSVRow(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if (line == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		// At the end of a line inside quotes, the next line is appended after a newline and
		// scanning restarts at its first character (i = -1, then i++); if the file ends inside
		// quotes, the record ends there.
		for (int i = 0; ; i++) {
			if (i == line.length()) {
				String next = quoted ? reader.readLine() : null;
				if (next == null) {
					break;
				}
				field.append('\n');
				line = next;
				i = -1;
				continue;
			}
			char c = line.charAt(i);
			// Inside quotes a doubled quote is one literal quote, so the field "a""b" reads as
			// a"b.
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"') {
				// A single quote toggles quoting wherever it appears, and the quote itself is not
				// kept.
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// The last field is always added, so n unquoted commas give n + 1 fields and an empty line
		// gives one empty field, which readCSV then skips as too short.
		fields.add(field.toString());
		return fields;
	}

	/**
	 * Null becomes an empty field; a value with a comma, quote or newline is wrapped in quotes
	 * with its quotes doubled, which readCSVRow undoes, e.g. a,b is written "a,b".
	 */
	private static String csvField(String value) {
		if (value == null) {
			return "";
		}
		if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * Writes one row per sighting in the form readCSV reads, leaving out the parking log's expired
	 * sightings, and records the written file in the map.
	 */
	static void writeCSV(String filename, CustomHashMap<String, ParkingData> map, long expungePlatesInterval,
			boolean isAlerts, Context context) {
		if (map == null) {
			return;
		}
		File file = new File(filename);
		// One clock reading for the whole write, so every sighting is judged against the same
		// time.
		final long tNow = System.currentTimeMillis();
		try {
			// The file is truncated and rewritten in full.
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				for (ParkingData pd : map.values()) {
					if (pd.sightings == null) {
						continue;
					}
					String expiry = (pd.parkingPermitExpiry == null) ? "" : Sighting.expiryFormatter.format(pd.parkingPermitExpiry);
					for (Sighting s : pd.sightings) {
						// Only the parking log leaves out old sightings: with a 24-hour interval,
						// a sighting 25 hours old is not written.
						if (!isAlerts && tNow - s.timestamp.getTime() > expungePlatesInterval) {
							continue;
						}
						// The fields follow readCSV's column order, and the plate-level values
						// repeat on every row of that plate.
						String[] fields = { pd.plate, Sighting.dateOnlyFormatter.format(s.timestamp),
								Sighting.timeOnlyFormatter.format(s.timestamp), s.getLatitudeString(), s.getLongitudeString(),
								s.getLocationAccuracyString(), s.parkingBay, "" + pd.confidence, pd.details, pd.data1,
								pd.data2, pd.data3, expiry };
						for (int i = 0; i < fields.length; i++) {
							writer.write(((i > 0) ? "," : "") + csvField(fields[i]));
						}
						writer.write("\n");
					}
				}
			} finally {
				writer.close();
			}
			// The stamp is set only after a successful write and close, so after a failed write
			// the next readCSV reads the file again.
			map.originalFilepath = filename;
			map.originalFileSize = file.length();
			map.originalFileModifiedTime = file.lastModified();
		} catch (IOException e) {
		}
	}

	/**
	 * Writes the list, in its order, as an .xls workbook, with each entry's cutout image when
	 * asked. Returns false when the file can't be written.
	 */
	static boolean writeXLS(String path, ArrayList<ParkingData> list, boolean fromAlerts, boolean includeImages, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			WritableWorkbook workbook = Workbook.createWorkbook(new File(path));
			// Row 0 holds the headers, and each entry fills the next row.
			WritableSheet sheet = workbook.createSheet(fromAlerts ? "Whitelist" : "Parking log", 0);
			// The three custom columns take their headers from the data prompt settings.
			List<String> header = new ArrayList<String>(Arrays.asList("Plate", "Details", "Sightings", "Duration", "Parking bays",
					"Location", prefs.getString(PreferencesActivity.PREFERENCES_DATA1PROMPT, ""),
					prefs.getString(PreferencesActivity.PREFERENCES_DATA2PROMPT, ""),
					prefs.getString(PreferencesActivity.PREFERENCES_DATA3PROMPT, "")));
			if (fromAlerts) {
				header.add("Permit expiry");
			}
			for (int col = 0; col < header.size(); col++) {
				sheet.addCell(new Label(col, 0, header.get(col)));
			}
			int row = 1;
			for (ParkingData pd : list) {
				// An insertion-ordered set, so each bay appears once, in sighting order.
				LinkedHashSet<String> bays = new LinkedHashSet<String>();
				for (Sighting s : pd.sightings) {
					if (!TextUtils.isEmpty(s.parkingBay)) {
						bays.add(s.parkingBay);
					}
				}
				// The location column uses the last sighting's location string only when
				// lastSeenWhere is non-null.
				List<String> cells = new ArrayList<String>(Arrays.asList(pd.plate, pd.getDetails(), pd.getSightings(),
						ParkingData.timeIntervalToString(pd.diffFirstAndLastSightings(), false), TextUtils.join(", ", bays),
						(pd.lastSeenWhere() == null) ? "" : pd.lastSighting().getLocationString(), pd.data1, pd.data2, pd.data3));
				if (fromAlerts) {
					cells.add((pd.parkingPermitExpiry == null) ? "" : Sighting.expiryFormatter.format(pd.parkingPermitExpiry));
				}
				for (int col = 0; col < cells.size(); col++) {
					sheet.addCell(new Label(col, row, (cells.get(col) == null) ? "" : cells.get(col)));
				}
				File image = new File(cutoutImageFilename(pd.plate, context));
				if (includeImages && image.exists()) {
					// The image is placed one cell wide and high in the entry's row, in the column
					// just after the last text column.
					sheet.addImage(new WritableImage(cells.size(), row, 1, 1, Files.readAllBytes(image.toPath())));
				}
				row++;
			}
			workbook.write();
			workbook.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Colours the plate's characters by read confidence: green above 90, yellow down to 89, red
	 * at or below 88.
	 */
	static void colourPlateString(Spannable s, int confidence, int plateLength) {
		// With these thresholds 95 is green, 89 yellow (the only whole number in that band) and 70
		// red.
		int colour = (confidence > 90) ? Color.GREEN : ((confidence <= 88) ? 0xFFFF5050 : Color.YELLOW);
		// The span's end is clamped to the text length, so a plate length longer than the text
		// can't make setSpan throw.
		s.setSpan(new ForegroundColorSpan(colour), 0, Math.min(plateLength, s.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	// Groups of characters that OCR confuses, as CustomHashMap.equivalenceClassForChar expects.
	static boolean isODQ0U(char c) { return "ODQ0U".indexOf(c) >= 0; }

	static boolean isYVU(char c) { return "YVU".indexOf(c) >= 0; }

	static boolean isHKR(char c) { return "HKR".indexOf(c) >= 0; }

	static boolean isI1(char c) { return "I1".indexOf(c) >= 0; }

	static boolean isZ2(char c) { return "Z2".indexOf(c) >= 0; }

	static boolean isA4(char c) { return "A4".indexOf(c) >= 0; }

	static boolean isS56(char c) { return "S56".indexOf(c) >= 0; }

	static boolean isB8(char c) { return "B8".indexOf(c) >= 0; }

	static boolean isEF(char c) { return "EF".indexOf(c) >= 0; }

	/**
	 * Edit distance where an insertion, a deletion or an unrelated substitution costs 1, and a
	 * look-alike substitution costs the scaled table cost of the fuzzy search (0.4 times the cost
	 * from equivalenceClassForChar, exhaustive).
	 */
	static float computeCustomLevenshteinDistance(String a, String b) {
		// Two rolling rows of the distance table: prev is row i - 1 and cur is row i, and they
		// swap after each row, so the answer ends in prev.
		float[] prev = new float[b.length() + 1];
		float[] cur = new float[b.length() + 1];
		// equivalenceClassForChar fills this with costs read at the index of the compared
		// character within the returned class string.
		float[] costVector = { 0, 0, 0, 0, 0 };
		for (int j = 0; j <= b.length(); j++) {
			// Row 0: turning an empty prefix of a into the first j characters of b takes j
			// insertions.
			prev[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			char ca = a.charAt(i - 1);
			String eq = CustomHashMap.equivalenceClassForChar(ca, costVector, true);
			for (int j = 1; j <= b.length(); j++) {
				char cb = b.charAt(j - 1);
				int ie = eq.indexOf(cb);
				// If the class of O holds 0 with a cost of 1.5, O against 0 costs min(1, 0.6) =
				// 0.6; the cap keeps a look-alike from costing more than an unrelated
				// substitution.
				float substitution = (ca == cb) ? 0f : ((ie >= 0) ? Math.min(1f, 0.4f * costVector[ie]) : 1f);
				// The cheapest of a substitution from the diagonal, or a deletion or insertion
				// plus 1 from above or the left; e.g. "AB" against "AB" gives 0 and "AB" against
				// "A" gives 1.
				cur[j] = Math.min(prev[j - 1] + substitution, Math.min(prev[j], cur[j - 1]) + 1);
			}
			float[] swap = prev;
			prev = cur;
			cur = swap;
		}
		return prev[b.length()];
	}
}
