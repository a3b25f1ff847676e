/*
 * Runs one plate recognition through AsyncTask. doInBackground verifies the licence key natively,
 * makes a one-byte-per-pixel greyscale copy of the image, runs native OCR with the region code and
 * light-on-dark preference, and packs text, confidences and bounding box into an OcrResult.
 * onPostExecute, on the UI thread, posts OCR_SUCCEEDED or OCR_FAILED with that result to the
 * handler and dismisses the progress dialog. A helper thread advances the dialog while OCR runs.
 * The native methods need the static library load first.
 */
package com.talvaren.talvarenANPRsdkProNA;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

public final class TalvarenOCRTask extends AsyncTask<Void, Void, Boolean> {

	static {
		// Runs at class initialisation, before any native method can be called.
		System.loadLibrary("talvarenANPRsdkProNA");
	}

	private Context androidAppContext = null;
	private Handler handler = null;
	private ProgressDialog progressDialog = null;
	private String licensekey = null;
	private Bitmap image = null;
	private Bitmap imageColour = null;
	private OcrResult ocrResult = null;
	private long timeRequired = 0;
	/**
	 * Passed unchanged to native OCR as the region code.
	 */
	String region_code_lstring = "";
	
	public TalvarenOCRTask(Context androidAppContext, Handler handler, ProgressDialog progressDialog, Bitmap image, Bitmap imageCol, String licensekey, String regionCode) {
		super();
		this.androidAppContext = androidAppContext;
		this.handler = handler;
		this.progressDialog = progressDialog;
		this.image = image;
		this.imageColour = imageCol;
		this.licensekey = licensekey;
		this.region_code_lstring = regionCode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	static int getMinPlateLength(Context appContext) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// An unset preference yields "", which fails to parse and falls back to 4.
		String MinPlateLengthStr = prefs.getString("preferences_minplatelength", "");

		int min_plate_length_val = 4; //The default
		try {
			min_plate_length_val = Integer.parseInt( MinPlateLengthStr );
		} catch (NumberFormatException ex) {
			min_plate_length_val = 4; //The default
		}

		// Out-of-range values also fall back: "9" parses to 9 and becomes 4, while "6" stays 6.
		if( (min_plate_length_val < 2) || (min_plate_length_val > 7) )
			min_plate_length_val = 4;

		return min_plate_length_val;
	}

	static boolean getTryLightOnDark(Context appContext) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// False when the preference was never set.
		boolean result = prefs.getBoolean("preferences_trylightondark", false /*defaultValue*/ );
		return result;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		// Created before any check, so every failure path still hands the handler a non-null,
		// empty result.
		this.ocrResult = new OcrResult();

		//Discard an invalid key
		if((this.licensekey != null) && (this.licensekey.length() == TalvarenLicenseServer.VALID_KEY_LENGTH)) {
			// Results below 1 null the key so the next test takes the failure branch; keys not
			// exactly 32 characters skip verification and fail there too.
			int key_valid = verifyLicenseKey(this.androidAppContext, this.licensekey);
			if(key_valid < 1)
				this.licensekey = null;
		}

		if((this.licensekey != null) && (this.licensekey.length() == TalvarenLicenseServer.VALID_KEY_LENGTH)) {
			// Native OCR writes into these: one mean-confidence slot, 20 per-character slots and 4
			// bounding-box values.
			int[] meanConfBuffer = new int[1];
			int[] perCharacterBuffer = new int[20];
			int[] boundingBoxCoord = new int[4];
			String recognizedString;
			try {
				int nWidth = this.image.getWidth(), nHeight = this.image.getHeight();
				// Same size as the source; converttogray fills it.
				Bitmap greyImage = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ALPHA_8);
				converttogray(this.image, greyImage, this.androidAppContext, this.licensekey);
				
				//Advance the progress bar while OCR runs
				if(this.progressDialog != null) {
					this.progressDialog.setProgress(25);
					final Thread t = new Thread(new Runnable() {
						// Adds 15 every 300 ms, waiting 600 ms per step from 60, 900 ms from 75
						// and 1200 ms from 90. From 25: 40, 55, 70, then 85 after 600 ms, then 100
						// after 900 ms.
						final int timeDelay = 300, progressIncrement = 15;
		                public void run() {
							// Stops at 100 or once the dialog is dismissed in onPostExecute,
							// whether or not OCR has finished.
							while((progressDialog != null) && 
								progressDialog.isShowing() &&
								(progressDialog.getProgress() < 100) ) {
								try {
									Thread.sleep(timeDelay);
								if(progressDialog.getProgress() >= (45 + progressIncrement)) {
									Thread.sleep(timeDelay);
									
									if(progressDialog.getProgress() >= ((45 + (2 * progressIncrement))))
										Thread.sleep(timeDelay);
									if(progressDialog.getProgress() >= ((45 + (3 * progressIncrement))))
										Thread.sleep(timeDelay);
								}

								} catch (InterruptedException e) { }

								// An interrupted sleep is ignored and the step still applies.
								progressDialog.setProgress(progressDialog.getProgress() + progressIncrement);
							}
		                }
		            });
		            t.start();
				}

				boolean tryLightOnDark = getTryLightOnDark(this.androidAppContext);
				
				// Returns the text and fills the three arrays.
				recognizedString = TalvarenOCRTask.doOCRfullInfo2(greyImage, meanConfBuffer, perCharacterBuffer, boundingBoxCoord, this.androidAppContext, this.licensekey, this.region_code_lstring, tryLightOnDark);
			} catch(Throwable e) {
				// Any throwable during conversion or OCR fails the task with the empty OcrResult,
				// which then carries no bitmap.
				return false;
			}

			// The original image is stored, not the greyscale copy.
			ocrResult.setBitmap(this.image);

			//Add the colour image only if a valid OCR
			if( (this.imageColour != null) &&
				(recognizedString.length() > 1) && (meanConfBuffer[0] > 50) )
				ocrResult.setColourBitmap(this.imageColour);

			//Read the min plate length from preferences
			int minLength = TalvarenOCRTask.getMinPlateLength(this.androidAppContext);

			// Short reads become "" with confidence 0, which OcrResult.isEmpty reports as empty,
			// yet the task still returns true.
			if( recognizedString.length() < minLength ) {
				recognizedString   = "";
				meanConfBuffer[0] = 0;
			}

			ocrResult.setText(recognizedString);
			int meanConfidence = meanConfBuffer[0];
			ocrResult.setMeanConfidence(meanConfidence);
            // The arrays are handed over by reference, not copied.
            ocrResult.perCharacterConf = perCharacterBuffer;
            ocrResult.boundingBoxCoord = boundingBoxCoord;

			result = true;
		} else {
			result = false;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(this.handler != null) {
			// True only when the key passed and OCR finished without throwing.
			if(result == true) {
				Message message = Message.obtain(this.handler, TalvarenOCRTask.OCR_SUCCEEDED, this.ocrResult);
				message.sendToTarget();
			} else {
				Message message = Message.obtain(this.handler, TalvarenOCRTask.OCR_FAILED, this.ocrResult);
				message.sendToTarget();
			}
			// Dismissed only when a handler is set.
			if(this.progressDialog != null)
				this.progressDialog.dismiss();
		}
	}

	/**
	 * Message what-codes for the handler.
	 */
	public static final int OCR_SUCCEEDED = 1111;
	public static final int OCR_FAILED = 2222;

	// ---------- Native Functions (this requires the library loading)---------
	protected static native void converttogray(Bitmap image, Bitmap outimage, Context appContext, String licensekey);
	protected static native String doOCR(Bitmap image, int[] meanConfidenceBuffer, int[] perCharacterBuffer, Context appContext, String licensekey);
	protected static native String doOCRfullInfo(Bitmap image, int[] meanConfidenceBuffer, int[] perCharacterBuffer, int[] boundingBoxCoord, Context appContext, String licensekey, String region_code_lstring);
	/**
	 * The OCR variant doInBackground calls; it also takes the light-on-dark flag.
	 */
	protected static native String doOCRfullInfo2(Bitmap image, int[] meanConfidenceBuffer, int[] perCharacterBuffer, int[] boundingBoxCoord, Context appContext, String licensekey, String region_code_lstring, boolean try_light_on_dark);
	protected static native String doOCRregion(Bitmap image, int[] meanConfidenceBuffer, int[] perCharacterBuffer, Context appContext, String licensekey, String region_code_lstring);
	/**
	 * doInBackground treats results below 1 as an invalid key.
	 */
	public static native int verifyLicenseKey(Context appContext, String licensekey);
    public static native String getUniqueDeviceID(Context appContext, int[] meanConfidenceBuffer);
    public static native float version();
}
