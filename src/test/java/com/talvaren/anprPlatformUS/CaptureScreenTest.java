/*
 * Drives the capture activity under Robolectric through its lifecycle, its buttons and
 * handleOcrDecode, and checks what each read writes to the parking log CSV, what it shows, and
 * which toasts, tones, files and dialogs follow. Each test calls start(), which builds the
 * activity through TestSupport.startCapture and keeps it in the field a that every helper reads.
 * Settings go into the default SharedPreferences through put: when put runs before start, onCreate
 * sees the value; when it runs after start, the value only matters if it is read at decode time.
 * captureTasks holds the OCR tasks in a list instead of running them, so a test can run them by
 * hand and count them with nextFrame.
 */
package com.talvaren.anprPlatformUS;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.talvaren.anprPlatformUS.PreferencesActivity.*;
import static com.talvaren.anprPlatformUS.TalvarenParkingEnforcer.*;
import static com.talvaren.anprPlatformUS.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.serenegiant.usb.UVCCamera;
import com.talvaren.talvarenANPRsdkProNA.OcrResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

	/** A key of the valid length, typed as a user would; the SDK stand-in refuses every key. */
	private static final String KEY = "0123456789ABCDEF0123456789ABCDEF";
	/**
	 * The activity under test, replaced on each start() call; every helper reads it, so start must
	 * run first.
	 */
	private TalvarenParkingEnforcer a;
	/**
	 * Runnables handed to the AsyncTask executor once captureTasks has run; nothing executes them
	 * unless a test does, so size() counts the OCR tasks started.
	 */
	private final List<Runnable> tasks = new ArrayList<Runnable>();

	/** The README's start: the launcher through its lifecycle, and a screenshot of it. */
	@Test
	public void startsAndShowsCaptureScreen() throws Exception {
		TalvarenParkingEnforcer activity = TestSupport.startCapture().get();
		assertNotNull(activity.handler);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.shutter_button).getVisibility());
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the screenshot is only meaningful
		// after the lifecycle has run; the target folder must already exist or FileOutputStream
		// throws.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/capture-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void showsTheButtonsTheSettingsAskFor() {
		start();
		// The values follow the order of shown(): torch, single shot, UVC, bay-number panel.
		assertArrayEquals(new int[] { VISIBLE, VISIBLE, GONE, GONE }, shown());
		put(PREFERENCES_SHOWTORCH, false, PREFERENCES_SHOWSINGLESHOT, false, PREFERENCES_SHOWUVC, true, PREFERENCES_PBN_ENABLE, true);
		// A second start builds a new activity, so onCreate reads the four settings just stored.
		start();
		assertArrayEquals(new int[] { GONE, GONE, VISIBLE, VISIBLE }, shown());
	}

	@Test
	public void scanAsksForTheKeyThenTheRefusedLicenceEndsTheOcrTask() throws Exception {
		start();
		// Capture before the shutter is pressed, or the OCR task would run on the executor at
		// once.
		captureTasks();
		enterKey();
		assertEquals(KEY, prefs().getString(PREFERENCES_LICENSEKEY, ""));
		click(R.id.shutter_button);
		// One preview frame while scanning starts exactly one OCR task.
		assertEquals(1, nextFrame());
		tasks.get(0).run();
		// The held FutureTask ends with false under the refused licence.
		assertEquals(Boolean.FALSE, ((FutureTask<?>) tasks.get(0)).get());
		idle();
		// Once that task has finished, scanning is off, the result view stays hidden and nothing
		// is logged.
		assertFalse(a.continuousMode);
		assertEquals(GONE, a.findViewById(R.id.result_view).getVisibility());
		assertTrue(log().isEmpty());
	}

	@Test
	public void goodReadRecordsPlateWithLocationAndBayAndNearSpellingAddsSighting() {
		put(PREFERENCES_PBN_ENABLE, true, PREFERENCES_PBN_INCREMENT, "5");
		start();
		click(R.id.pbn_plus_button);
		click(R.id.pbn_plus_button);
		click(R.id.pbn_minus_button);
		assertEquals("6", text(R.id.pbnBaynumberEdit));
		setLocation(10f);
		a.handleOcrDecode(read("ABC1234", 95));
		assertTrue(text(R.id.ocr_result_text_view).startsWith("ABC1234  first sighting"));
		assertEquals(0, ShadowToast.shownToastCount());
		setLocation(500f); // worse than preferences_locationMinAccuracy: not stored
		// A8C1234 differs from ABC1234 only by the look-alike 8 for B, so it joins the logged
		// plate as a second sighting instead of becoming a new key.
		a.handleOcrDecode(read("A8C1234", 95));
		assertEquals(Arrays.asList("ABC1234"), new ArrayList<String>(log().keySet()));
		List<Sighting> sightings = log().get("ABC1234").sightings;
		assertEquals(2, sightings.size());
		assertEquals(40.7128, sightings.get(0).location.getLatitude(), 1e-6);
		// The second sighting keeps no location because its accuracy was 500 m.
		assertNull(sightings.get(1).location);
		assertEquals("A6", sightings.get(1).parkingBay);
	}

	@Test
	public void overstayWarnsUnlessWhitelistedWithUnexpiredPermit() {
		Context app = RuntimeEnvironment.getApplication();
		put(PREFERENCES_WARNDURATION, "10");
		// Time steps in milliseconds, taken from ParkingData so they match what the CSV code uses.
		long now = System.currentTimeMillis(), day = ParkingData.dayInMillis, min = ParkingData.minuteInMillis;
		// Three logged plates, each first sighted 30 minutes before now; the false flag writes the
		// log format.
		writeCSV(getLogFilename(app), ManageListsTest.map(ManageListsTest.entry("OVER111", 0, null, 30 * min),
				ManageListsTest.entry("WHITE22", 0, null, 30 * min), ManageListsTest.entry("EXPRD33", 0, null, 30 * min)), day, false, app);
		// The whitelist (true flag): WHITE22 holds a permit expiring a day from now, EXPRD33 one
		// that expired a day ago.
		writeCSV(getAlertsFilename(app), ManageListsTest.map(ManageListsTest.entry("WHITE22", 0, new Date(now + day), 0),
				ManageListsTest.entry("EXPRD33", 0, new Date(now - day), 0)), day, true, app);
		start();
		a.handleOcrDecode(read("OVER111", 95));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Overstay: OVER111"));
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		// Only the latest tone is checked, since earlier reads in the same run may also have
		// played tones.
		assertEquals(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, tones.get(tones.size() - 1).type());
		a.handleOcrDecode(read("WHITE22", 95));
		// The count stays at 1: a whitelisted plate with a permit still valid raises no overstay
		// toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(text(R.id.ocr_result_text_view).endsWith("Whitelisted"));
		a.handleOcrDecode(read("EXPRD33", 95));
		// An expired permit does not shield EXPRD33, so a second toast appears.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(text(R.id.ocr_result_text_view).contains("permit expired"));
	}

	@Test
	public void emptyAndWeakReadsAreNotRecordedUntilForceAccepted() {
		start();
		// An OcrResult with nothing read leaves the result view hidden.
		a.handleOcrDecode(new OcrResult());
		assertEquals(GONE, a.findViewById(R.id.result_view).getVisibility());
		// Confidence 50 is shown but not stored; the reads at 95 elsewhere are stored at once.
		a.handleOcrDecode(read("WEAK123", 50));
		assertTrue(text(R.id.ocr_result_text_view).startsWith("WEAK123"));
		assertEquals(VISIBLE, a.findViewById(R.id.forceaccept_button).getVisibility());
		assertTrue(log().isEmpty());
		click(R.id.forceaccept_button);
		assertNotNull(log().get("WEAK123"));
	}

	@Test
	public void savesCutoutAndContextImagesAsSet() throws Exception {
		start();
		// Stored after start, so this setting is read at decode time.
		put(PREFERENCES_SAVECONTEXTIMAGES, true);
		a.handleOcrDecode(read("ABC1234", 95));
		Bitmap cutout = image(cutoutImageFilename("ABC1234", a));
		// The cutout is the bounding box from read(): 110-10 = 100 wide and 60-20 = 40 high.
		assertEquals(new Point(100, 40), new Point(cutout.getWidth(), cutout.getHeight()));
		// The context image is the whole 200-pixel-wide frame.
		assertEquals(200, image(contextImageFilename("ABC1234", a)).getWidth());
		// With image saving off, neither file is written, even though context images are still
		// switched on.
		put(PREFERENCES_SAVEIMAGES, false);
		a.handleOcrDecode(read("XYZ9876", 95));
		assertFalse(new File(cutoutImageFilename("XYZ9876", a)).exists());
		assertFalse(new File(contextImageFilename("XYZ9876", a)).exists());
	}

	@Test
	public void scanStopsOnGoodReadOrTimeoutAndWeakReadAsksForNextFrame() throws Exception {
		start();
		captureTasks();
		enterKey();
		click(R.id.shutter_button);
		assertEquals(1, nextFrame());
		// A weak read while scanning asks for another frame, so the next frame starts a second
		// task.
		a.handleOcrDecode(read("WEAK123", 50));
		assertEquals(2, nextFrame());
		// A good read stops scanning, so the next frame starts no task and the count stays at 2.
		a.handleOcrDecode(read("GOOD123", 95));
		assertEquals(2, nextFrame());
		assertFalse(a.continuousMode);

		// A timeout of "0" plus the 5 ms sleep means the scan has timed out when the weak read
		// arrives, so it asks for no further frame.
		put(PREFERENCES_SCANTIMEOUT, "0");
		click(R.id.shutter_button);
		assertEquals(3, nextFrame());
		Thread.sleep(5);
		a.handleOcrDecode(read("WEAK123", 50));
		assertEquals(3, nextFrame());
		assertFalse(a.continuousMode);
	}

	@Test
	public void singleShotWritesJpegWithGpsTags() throws Exception {
		start();
		setLocation(10f);
		// A good read comes first so that the single shot has a plate for its file name,
		// anpr_ABC1234_*.jpg.
		a.handleOcrDecode(read("ABC1234", 95));
		click(R.id.sshutter_button);
		// The single shot takes the next preview frame the camera delivers.
		shadowOf(camera()).invokePreviewCallback(frame());
		idle();
		File[] shots = new File(getDataFolder(a)).listFiles((dir, name) -> name.matches("anpr_ABC1234_.*\\.jpg"));
		assertEquals(1, shots.length);
		float[] latLong = new float[2];
		assertTrue(new ExifInterface(shots[0].getPath()).getLatLong(latLong));
		// The EXIF tags must carry the location from setLocation, within a tolerance of 1e-3
		// degrees.
		assertEquals(40.7128, latLong[0], 1e-3);
		assertEquals(-74.0060, latLong[1], 1e-3);
	}

	@Test
	public void dataEntryStoresFieldsAndRecordsAudioMemoForAudiomaxSeconds() {
		start();
		// An audio memo may last at most 5 seconds.
		put(PREFERENCES_AUDIOMAX, "5");
		a.handleOcrDecode(read("ABC1234", 95));
		click(R.id.dataentry_button);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.data1field)).setText("Ford");
		((TextView) d.findViewById(R.id.data2field)).setText("Blue");
		((TextView) d.findViewById(R.id.data3field)).setText("Dent, rear");
		d.findViewById(R.id.customdataentry_recordAudio).performClick();
		ShadowMediaRecorder recorder = shadowOf(a.audioRecorder);
		assertEquals(audioMemoFilename("ABC1234", a), recorder.getOutputPath());
		// After 4 seconds the recorder is still running; after 6 in all it has been released, so
		// it stopped at the 5-second limit without a click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// Apply stores the three fields on the plate's log entry and closes the dialog.
		d.findViewById(R.id.customdataentry_buttonApply).performClick();
		ParkingData pd = log().get("ABC1234");
		assertEquals(Arrays.asList("Ford", "Blue", "Dent, rear"), Arrays.asList(pd.data1, pd.data2, pd.data3));
		assertFalse(d.isShowing());
	}

	@Test
	public void uvcButtonSendsUsbFramesToTheHandlerWhileScanningAndSwitchesBack() {
		put(PREFERENCES_SHOWUVC, true);
		start();
		captureTasks();
		enterKey();
		// The UVC button opens the USB camera; its frames are not posted for decoding until
		// scanning starts.
		click(R.id.uvc_button);
		UVCCamera usb = a.mUVCCamera;
		usb.frameFromDevice(frame());
		assertFalse(a.handler.hasMessages(R.id.ocr_decode));
		click(R.id.shutter_button);
		usb.frameFromDevice(frame());
		assertTrue(a.handler.hasMessages(R.id.ocr_decode));
		// Idling handles the ocr_decode message, which submits one task to the held list.
		idle();
		assertEquals(1, tasks.size());
		// A second click closes the USB camera and clears the field, so frames from the old
		// instance are dropped.
		click(R.id.uvc_button);
		assertNull(a.mUVCCamera);
		usb.frameFromDevice(frame());
		assertFalse(a.handler.hasMessages(R.id.ocr_decode));
	}

	@Test
	public void menuStartsSettingsWithCameraResolutionsManageListsAndAbout() {
		start();
		Intent settings = menu(R.id.menu_settings, PreferencesActivity.class);
		// The settings intent carries the preview sizes as "WxH" strings.
		assertEquals(Arrays.asList("640x480", "320x240"), settings.getStringArrayListExtra("cameraResolutions"));
		menu(R.id.menu_managelists, ManageLists.class);
		menu(R.id.menu_about, About.class);
	}

	/** Issue 4: the preview size, the torch, and a preview size picked in Settings. */
	@Test
	public void cameraOpensAtSupportedSizeTorchTogglesAndPickedSizeReopensIt() throws Exception {
		// The controller is kept so the activity can be paused and resumed around the settings
		// screen.
		ActivityController<TalvarenParkingEnforcer> controller = start();
		Camera.Parameters p = camera().getParameters();
		assertTrue(p.getSupportedPreviewSizes().contains(p.getPreviewSize()));
		click(R.id.torch_button);
		assertEquals("on", camera().getParameters().getFlashMode());
		click(R.id.torch_button);
		assertEquals("off", camera().getParameters().getFlashMode());

		click(R.id.settings_button);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Pausing releases the camera, so the resume below reopens it with the size picked in
		// settings.
		controller.pause();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		((ListPreference) settings.findPreference(PREFERENCES_PREVIEWSIZE)).setValue("320x240");
		controller.resume();
		Camera.Size size = camera().getParameters().getPreviewSize();
		assertEquals(new Point(320, 240), new Point(size.width, size.height));

		// Issue 17: a camera closed while it previews previews again once reopened.
		CameraManager manager = a.getCameraManager();
		// Closing while previewing and then reopening must leave the camera previewing again after
		// startPreview.
		manager.closeDriver();
		manager.openDriver(((SurfaceView) a.findViewById(R.id.preview_view)).getHolder());
		manager.startPreview();
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	/** Issue 17: a still picture asked for after a preview frame is sent with the picture size. */
	@Test
	public void pictureAfterAPreviewFrameIsSentWithThePictureSize() {
		start();
		CameraConfigurationManager config = a.getCameraManager().configManager;
		Point[] sent = new Point[1];
		// Records arg1 and arg2 of the last message, which carry the width and height of the frame
		// sent.
		Handler receiver = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message message) {
				sent[0] = new Point(message.arg1, message.arg2);
			}
		};
		PictureCallback callback = new PictureCallback(config);
		// The three-argument form with true sends preview frames, which go out with the camera's
		// preview resolution.
		callback.setHandler(receiver, 1, true);
		callback.onPreviewFrame(new byte[1], camera());
		idle();
		assertEquals(config.getCameraResolution(), sent[0]);
		// The two-argument form covers still pictures, which go out with the picture resolution
		// instead.
		callback.setHandler(receiver, 1);
		callback.onPictureTaken(new byte[1], camera());
		idle();
		assertEquals(config.getCameraPictureResolution(), sent[0]);
	}

	/** Issue 17: location updates stop while the capture screen is paused and start again on resume. */
	@Test
	public void locationUpdatesStopOnPauseAndStartAgainOnResume() {
		ActivityController<TalvarenParkingEnforcer> controller = start();
		ShadowLocationManager location = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		// Resuming registers a location listener, pausing removes all of them, and resuming again
		// registers one once more.
		assertFalse(location.getLocationUpdateListeners().isEmpty());
		controller.pause();
		assertTrue(location.getLocationUpdateListeners().isEmpty());
		controller.resume();
		assertFalse(location.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void viewfinderFrameSitsWhereDocumentedAndDragSetsNewFrame() {
		start();
		Point screen = a.getCameraManager().getScreenResolution();
		assertEquals(portraitOrientation, screen.y > screen.x);
		// The default frame is 5/7 of the width in portrait or 3/7 in landscape, and a quarter of
		// the height; it is centred across and sits two-thirds of the way down the free height.
		// For a 320x470 portrait screen: w = 228, h = 117, left = 46, top = 353*2/3 = 235.
		int w = screen.x * (portraitOrientation ? 5 : 3) / 7, h = screen.y / 4;
		int left = (screen.x - w) / 2, top = (screen.y - h) * 2 / 3;
		assertEquals(new Rect(left, top, left + w, top + h), a.viewfinderView.getCameraFramingRect());
		// Dragged right to left beyond the 50-pixel margin: ordered and clamped.
		int[][] drag = { { MotionEvent.ACTION_DOWN, 250, 300 }, { MotionEvent.ACTION_MOVE, 10, 120 }, { MotionEvent.ACTION_UP, 10, 120 } };
		for (int[] e : drag) {
			a.viewfinderView.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[2], 0));
		}
		// Dragging from (250,300) to (10,120) orders the corners into left 10 and right 250, then
		// clamps left to the 50-pixel margin; top and bottom become 120 and 300.
		assertEquals(new Rect(50, 120, 250, 300), a.viewfinderView.getCameraFramingRect());
	}

	// ---------- helpers ----------

	private ActivityController<TalvarenParkingEnforcer> start() {
		ActivityController<TalvarenParkingEnforcer> controller = TestSupport.startCapture();
		a = controller.get();
		return controller;
	}

	/** Stores settings as Settings does: key, value, key, value... */
	private static void put(Object... kv) {
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < kv.length; i += 2) {
			// Boolean values are stored as booleans and anything else is cast to String, so
			// another type throws ClassCastException and an odd argument count throws
			// ArrayIndexOutOfBoundsException.
			e = kv[i + 1] instanceof Boolean ? e.putBoolean((String) kv[i], (Boolean) kv[i + 1]) : e.putString((String) kv[i], (String) kv[i + 1]);
		}
		// commit writes synchronously, so the activity sees the value on its next read.
		e.commit();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int[] shown() {
		int[] ids = { R.id.torch_button, R.id.sshutter_button, R.id.uvc_button, R.id.pbn_view };
		for (int i = 0; i < ids.length; i++) {
			// The id array is reused to hold each view's visibility in the same order.
			ids[i] = a.findViewById(ids[i]).getVisibility();
		}
		return ids;
	}

	private Intent menu(int item, Class<?> screen) {
		shadowOf(a).clickMenuItem(item);
		// getNextStartedActivity returns null if the menu item started nothing, and the next line
		// then throws.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** A read of a 200x100 image whose plate lies at left 10, top 20, right 110, bottom 60. */
	private static OcrResult read(String plate, int confidence) {
		OcrResult result = new OcrResult(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), plate, confidence);
		// The box is left, top, right, bottom inside the 200x100 frame.
		result.boundingBoxCoord = new int[] { 10, 20, 110, 60 };
		return result;
	}

	/** BitmapFactory.decodeFile needs java.io opened to Robolectric; the bytes decode the same. */
	private static Bitmap image(String path) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(path).toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private CustomHashMap<String, ParkingData> log() {
		// A maximum age of Long.MAX_VALUE keeps every sighting, and with no previous map the file
		// is always read again.
		return readCSV(getLogFilename(a), Long.MAX_VALUE, false, a, null);
	}

	private Camera camera() {
		return a.getCameraManager().camera;
	}

	private byte[] frame() {
		Camera.Size s = camera().getParameters().getPreviewSize();
		// An NV21 frame has a full-size luma plane plus chroma at half size, so width*height*3/2
		// bytes; 640x480 gives 460800.
		return new byte[s.width * s.height * 3 / 2];
	}

	/** Hands the camera an NV21 frame; returns how many OCR tasks have started so far. */
	private int nextFrame() {
		shadowOf(camera()).invokePreviewCallback(frame());
		// Idling delivers the decode message, so any task it starts has been added to tasks before
		// the count is taken.
		idle();
		return tasks.size();
	}

	/** Each OCR task's Runnable (its FutureTask) is held, so a test decides when it runs. */
	private void captureTasks() {
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	/** The shutter without a key opens the licence dialog; the key is typed and OK pressed. */
	private void enterKey() {
		click(R.id.shutter_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((TextView) shadowOf(dialog).getView()).setText(KEY);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void setLocation(float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.7128);
		location.setLongitude(-74.0060);
		location.setAccuracy(accuracy);
		// The fix is stamped with the current time so the activity treats it as fresh.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}
}
