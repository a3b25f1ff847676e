/*
 * Drives camera frame capture and licence plate OCR for the activity. Shutter clicks ask the
 * camera manager to post a preview frame back as an ocr_decode or singleShot message;
 * handleMessage turns the NV21 bytes into bitmaps, rotates them for portrait, crops to the
 * viewfinder and starts an OCR task whose OCR_SUCCEEDED or OCR_FAILED messages this handler also
 * accepts. The private State field gates capture: restartOcrPreview moves SUCCESS to PREVIEW,
 * capture sets PREVIEW_PAUSED, and quitSynchronously sets DONE so the preview is never re-armed.
 * Single-shot frames are saved as images rather than decoded.
 */
package com.talvaren.anprPlatformUS;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.talvaren.talvarenANPRsdkProNA.TalvarenOCRTask;
import com.talvaren.talvarenANPRsdkProNA.OcrResult;

import java.util.Date;

/**
 * Class to send bitmap data for OCR.
 */

final class TalvarenParkingEnforcerHandler extends Handler {

	private final TalvarenParkingEnforcer activity;
	/**
	 * Only the hardware shutter reads this; the other shutter paths request frames whatever the
	 * state.
	 */
	private State state;
	private final CameraManager cameraManager;
	
    public static final int SHOW_MESSAGE = 3333;


	TalvarenParkingEnforcerHandler(TalvarenParkingEnforcer activity, CameraManager cameraManager,
			boolean isContinuousModeActive) {
		this.activity = activity;
		this.cameraManager = cameraManager;
		// Starts the preview by default; the second constructor lets the caller skip that.
		initHandler(isContinuousModeActive, true);
	}

	TalvarenParkingEnforcerHandler(TalvarenParkingEnforcer activity, CameraManager cameraManager,
			boolean isContinuousModeActive, boolean startPreview) {
		this.activity = activity;
		this.cameraManager = cameraManager;
		initHandler(isContinuousModeActive, startPreview);
	}

	/**
	 * initialise the handler
	 * @param continuousModeActive currently ignored
	 * @param startPreview Should we start the preview now?
	 */
	private void initHandler(boolean continuousModeActive, boolean startPreview) {
		if (startPreview) {
			cameraManager.startPreview();
		}
		// SUCCESS must be set before restartOcrPreview, which only moves SUCCESS to PREVIEW;
		// without it the hardware shutter would stay disabled.
		state = State.SUCCESS;
		activity.setButtonVisibility(true);
		restartOcrPreview();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.restart_preview:
			restartOcrPreview();
			break;
		case TalvarenOCRTask.OCR_SUCCEEDED:
			// OCR result delivered
			state = State.SUCCESS;
			// State stays SUCCESS, not PREVIEW, so the hardware shutter does nothing until a
			// restart_preview message re-arms it.
			activity.setShutterButtonClickable(true);
			activity.handleOcrDecode((OcrResult) message.obj);
			break;
		case TalvarenOCRTask.OCR_FAILED:
			// OCR refused (no valid licence) or failed: the scan ends and the preview is ready
			// for the next acquisition.
			activity.continuousMode = false;
			// Forcing SUCCESS first lets restartOcrPreview re-arm from PREVIEW_PAUSED.
			state = State.SUCCESS;
			restartOcrPreview();
			break;
		case R.id.ocr_decode:
			ocrDecodeContinuous((byte [])message.obj, message.arg1,	message.arg2);
			break;
		case R.id.quit:
			// Quits the looper of the calling thread, which is the thread this handler dispatches
			// on.
			Looper.myLooper().quit();
			break;
		case R.id.singleShot:
			storeSingleShotImage((byte [])message.obj, message.arg1, message.arg2);
			break;
		default:
			break;
		}
	}

	void stop() {
		// Drops only frames still queued; an OCR task already started still reports back.
		removeMessages(R.id.ocr_decode);
	}

	void quitSynchronously() {
		// DONE keeps a later restartOcrPreview from returning to PREVIEW.
		state = State.DONE;
		if (cameraManager != null) {
			cameraManager.stopPreview();
		}
		removeMessages(R.id.ocr_decode);
	}

	private void restartOcrPreview() {
		activity.setButtonVisibility(true);
		
		// PREVIEW_PAUSED and DONE are left unchanged, so a frame in flight or a shut-down handler
		// is not re-armed.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
		}
	}
	
	private enum State {
		PREVIEW, PREVIEW_PAUSED, SUCCESS, DONE
	}

	private void acquireImage() {
		// Pausing before the request blocks a second hardware click while this frame is pending.
		state = State.PREVIEW_PAUSED;
		cameraManager.requestOcrDecode(this, R.id.ocr_decode);
	}
	private void acquireImageContinuous() {
		state = State.PREVIEW_PAUSED;
		cameraManager.requestOcrDecodeContinuous(this, R.id.ocr_decode);
	}
	
	/**
	 * called when an external button is push to initiate a single image acquisition
	 */
	void hardwareShutterButtonClick() {
		if (activity.checkLicenseKey()) {
			// Hardware clicks need a valid licence and an idle preview.
			if (state == State.PREVIEW) {
				acquireImage();
			}
		}
	}
	void shutterButtonClick() {
		if (activity.checkLicenseKey()) {
			// No state check, so repeated clicks can queue several frame requests.
			acquireImageContinuous();
		}
	}
	
	void singleShotShutterButtonClick() {
		// No licence check: the frame is only saved, not decoded.
		state = State.PREVIEW_PAUSED;
		cameraManager.requestOcrDecodeContinuous(this, R.id.singleShot);
	}
	

	/**
	 * Converts camera preview byte array as YUV colour space to greyscale bitmap.
	 */
	Bitmap createGreyscaleBitmapFromYUV(byte[] data, int width, int height) {
		// Reads just the first width*height bytes, the luma plane, so any trailing chroma is
		// ignored; any Throwable, including running out of memory, yields null.
		Bitmap bitmap = null;
		try {
			// Create greyscale bitmap.
			int[] pixels = new int[width * height];
			byte greyByte;
			int yIndex = 0;
			for (int y = 0; y < height; y++) {
				int pixelY = y * width;
				for (int x = 0; x < width; x++) {
					byte yByte = data[yIndex + x];
					greyByte = (byte) (yByte & 0xFF);
					// Multiplying by 65793 (0x010101) copies the byte into all three colour bytes,
					// so Y 0x80 becomes 0xFF808080.
					pixels[pixelY + x] = 0xFF000000 | ((greyByte & 0xFF) * 65793);
				} // for x
				yIndex += width;
			} // for y
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (Throwable e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Convert from y,u,v to rgb value
	 */
	private static int convertYUVtoRGB(int y, int u, int v) {
		// u and v arrive already centred on zero; each channel is clamped to 0..255 before
		// packing.
		int r, g, b;
		r = y + (int) (1.402f * v);
		g = y - (int) (0.344f * u + 0.714f * v);
		b = y + (int) (1.772f * u);
		r = r > 255 ? 255 : r < 0 ? 0 : r;
		g = g > 255 ? 255 : g < 0 ? 0 : g;
		b = b > 255 ? 255 : b < 0 ? 0 : b;
		// Packs blue into bits 16-23 and red into the low byte, with full alpha.
		return 0xff000000 | (b << 16) | (g << 8) | r;
	}
	
	/**
	 * Expects width*height luma bytes followed by interleaved chroma pairs, one pair per 2x2 pixel
	 * block; rgb must hold width*height ints and is filled in place and returned.
	 */
	public static int[] convertYUV420_NV21toRGB8888(int [] rgb, byte [] data, int width, int height) {
	    int offset = width*height;
	    int u, v, y1, y2, y3, y4;

	    // i walks the Y values and the output pixels
	    // k walks the interleaved chroma values
	    for(int i=0, k=0; i < offset; i+=2, k+=2) {
	        // Each pass handles two pixels in the current row and the two directly below, all
	        // sharing one chroma pair.
	        y1 = data[i  ]&0xff;
	        y2 = data[i+1]&0xff;
	        y3 = data[width+i  ]&0xff;
	        y4 = data[width+i+1]&0xff;

	        u = data[offset+k  ]&0xff;
	        v = data[offset+k+1]&0xff;
	        u = u-128;
	        v = v-128;

	        rgb[i  ] = convertYUVtoRGB(y1, u, v);
	        rgb[i+1] = convertYUVtoRGB(y2, u, v);
	        rgb[width+i  ] = convertYUVtoRGB(y3, u, v);
	        rgb[width+i+1] = convertYUVtoRGB(y4, u, v);

	        // At the end of a row pair, skips the row already written. With width 4: i=0 covers
	        // pixels 0,1,4,5, i=2 covers 2,3,6,7, then i becomes 6 and the loop step makes it 8,
	        // the start of row 2.
	        if (i!=0 && (i+2)%width==0)
	            i+=width;
	    }
	    return rgb;
	}

	/**
	 * Converts camera preview byte array as YUV colour space to colour bitmap.
	 */
	Bitmap createColourBitmapFromYUV(byte[] data, int width, int height) {
		Bitmap bitmap = null;
		try {
			int [] pixels = new int[width * height];
			// Fills pixels in place; the returned array is the same one.
			convertYUV420_NV21toRGB8888(pixels, data, width, height);

	    	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    	bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			
		} catch (Throwable e) {
			bitmap = null;
		}
		return bitmap;
	}
	/**
	 * Convert camera preview data to bitmap and send it for OCR processing.
	 * A colour copy is made as well when colour context images are enabled.
	 */
	private void ocrDecodeContinuous(byte[] data, int width, int height) {
		try {
			
			// The greyscale image is always the one sent for OCR; colour is only an extra copy.
			Bitmap img = createGreyscaleBitmapFromYUV(data, width, height);

	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	        boolean do_savecontextimagesColour = prefs.getBoolean("preferences_savecontextimagescolour", false);
	        Bitmap imgCol = null;
	        if( do_savecontextimagesColour )
	        	imgCol = createColourBitmapFromYUV(data, width, height);
	        
			// A null greyscale bitmap starts no OCR and sends no message.
			if( img!=null )
				ocrDecodeContinuous(img, imgCol);

		} catch (Throwable t) {
			// A frame that can't be processed ends the scan as a failed read does.
			sendEmptyMessage(TalvarenOCRTask.OCR_FAILED);
		}
	}
	private void ocrDecodeContinuous(Bitmap img, Bitmap imgCol) {
		if (img != null) {
			try {
				
				int width = img.getWidth();
				int height = img.getHeight();
				
		        String regionCode = "";

		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		        String regionChoice = prefs.getString("preferences_region", "");
		        try {
		        	// Prefix matching in this order: any choice starting with "New" maps to NY,
		        	// and "All regions" or an unmatched choice leaves the code empty.
		        	if (regionChoice.startsWith("All regions")) regionCode = "";
		        	else if (regionChoice.startsWith("Quebec")) regionCode = "QB";
		        	else if (regionChoice.startsWith("Alberta")) regionCode = "AB";
		        	else if (regionChoice.startsWith("Ontario")) regionCode = "ON";
		        	else if (regionChoice.startsWith("Pennsylvania")) regionCode = "PA";
		        	else if (regionChoice.startsWith("Mexico")) regionCode = "MX";
		        	else if (regionChoice.startsWith("Maryland") || regionChoice.startsWith("DC")) regionCode = "MD";
		        	else if (regionChoice.startsWith("New")) regionCode = "NY";
		        	else if (regionChoice.startsWith("Florida")) regionCode = "FL";
		        	else if (regionChoice.startsWith("Idaho")) regionCode = "ID";
		        }
		        catch (Exception e) {}
				
				// rotate landscape camera frames when the display is in portrait
				if( activity.portraitOrientation && width > height ) {
					Matrix mat = new Matrix();
					mat.postRotate(90);
					// A 90 degree turn swaps the sides, e.g. 1280x720 becomes 720x1280; the colour
					// copy gets the same turn.
					Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, width, height, mat, true);
					img = rotatedImg;
					if( imgCol!=null ) {
						rotatedImg = Bitmap.createBitmap(imgCol, 0, 0, width, height, mat, true);
						imgCol = rotatedImg;
					}
                    width = img.getWidth();
				    height = img.getHeight();
				}
				
				
				if (activity.useViewfinder) {
			        // limit image to viewfinder ROI

					CameraManager cmanager = activity.getCameraManager();
					Rect vrect = activity.viewfinderView.getCameraFramingRect();
					if( activity.useViewfinder2 ) {
						// alternate between the two viewfinders on successive frames
						if( activity.whichViewfinderForANPR ) {
							// With two viewfinders, successive frames alternate between them
							// because the flag flips every time.
							vrect = activity.viewfinderView.getCameraFramingRect2();
						}
						activity.whichViewfinderForANPR = !activity.whichViewfinderForANPR;
					}
					// Without a framing rect the frame is dropped with no result message.
					if( vrect==null )
						return;
			        Rect roi = new Rect(vrect);

			        Point cameraPreviewResolution = cmanager.getCameraResolution();
			       

			        int previewX = cameraPreviewResolution.x;
                    int previewY = cameraPreviewResolution.y;
                    // Preview and screen sizes are swapped to portrait so they match the rotated
                    // image.
                    if(activity.portraitOrientation && cameraPreviewResolution.x > cameraPreviewResolution.y )  {
                        previewY = cameraPreviewResolution.x;
                        previewX = cameraPreviewResolution.y;
                    }
			        Point screenResolution = cmanager.getScreenResolution();
			        int screenX = screenResolution.x;
			        int screenY = screenResolution.y;
                    if(activity.portraitOrientation && screenResolution.x > screenResolution.y )  {
                        screenY = screenResolution.x;
                        screenX = screenResolution.y;
                    }
			        // expand roi a bit to get around rounding errors
			        int maxXInflate = (int)(0.08f*screenX); 
			        int maxYInflate = (int)(0.08f*screenY);
                    int minXInflate = 30;
                    int minYInflate = 30;
                    if(activity.portraitOrientation )  {
                        maxXInflate = (int)(0.12f*screenX);
                        maxYInflate = (int)(0.08f*screenY);
                        minXInflate = 60;
                        minYInflate = 60;
                    }
			        // Margin is min(75, percentage of screen) but at least the minimum. Landscape
			        // 1920 wide: 0.08*1920=153, capped to 75; a 480-wide screen gives 38.
			        // Vertically, a 1080 tall landscape screen gives 86, capped to 60.
			        int movex = Math.max(minXInflate, Math.min(75, maxXInflate) ); // to try to catch more of plate
			        int movey = Math.max(minYInflate, Math.min(60, maxYInflate) );
			        roi.left = Math.max(0, roi.left-movex);
			        roi.right = Math.min(screenX-1, roi.right+movex);
			        roi.top = Math.max(0, roi.top-movey);
				    roi.bottom = Math.min(screenY-1, roi.bottom+movey);
			       
			        // map screen coordinates to preview coordinates
			        float xrat = (float)previewX/(float)screenX;
			        float yrat = (float)previewY/(float)screenY;
			        roi.set((int)(roi.left*xrat), (int)(roi.top*yrat), (int)(roi.right*xrat), (int)(roi.bottom*yrat));
	
			        // crop to viewfinder + a bit extra
			        if( roi.left <= 0 ) roi.left = 1;
			        if( roi.top <= 0 ) roi.top = 1;
			        if( roi.right >= previewX ) roi.right = previewX-1;
			        if( roi.bottom >= previewY ) roi.bottom = previewY-1;
			        
			        // Right and bottom are inclusive, hence the +1.
			        int newwidth = (roi.right-roi.left)+1;
			        int newheight = (roi.bottom-roi.top)+1;
			        // Crops the possibly rotated greyscale image; the colour copy stays uncropped.
			        img = Bitmap.createBitmap(img, roi.left, roi.top, newwidth, newheight, null, false);
					
			} // useviewfinder
				
			// Results go to the activity's handler as OCR_SUCCEEDED or OCR_FAILED.
			new TalvarenOCRTask(activity, activity.handler, null, img, imgCol, activity.licensekey,
					regionCode).execute();
	
		} catch (Throwable t) {
			// Any failure is reported as OCR_FAILED, which ends continuous mode and re-arms the
			// preview.
			sendEmptyMessage(TalvarenOCRTask.OCR_FAILED);
		}
		}
	}

	private synchronized void storeSingleShotImage(byte[] data, int width, int height) {

		// Empty frames are ignored and no further frame is requested.
		if( data==null || width==0 || height==0 ) {
			return;
		}

		try {
			CameraManager cmanager = activity.getCameraManager();
	        cmanager.getPreviewSize();
	        
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			boolean saveInColour = prefs.getBoolean("preferences_saveSingleshotInColour", false);
			Bitmap img = null;
			
			// The saved image is colour or greyscale by preference, independent of the OCR path.
			if( !saveInColour ) 
				img = createGreyscaleBitmapFromYUV(data, width, height);
			else 
				img = createColourBitmapFromYUV(data, width, height);
				
			
	        {
				if( img!=null ) {
			        boolean playSound = prefs.getBoolean("preferences_playsound", false);
			        if( playSound ) {
			    		activity.playAnnoyingBeep(0);
			        }
		            // Unlike the OCR path, rotation here does not check that the frame is
		            // landscape.
		            if( activity.portraitOrientation ) {
		    			Matrix mat = new Matrix();
		    			mat.postRotate(90);
		            	Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, width, height, mat, true);
		            	img = rotatedImg;
		    		}

	                // The flag is cleared before saving so the activity treats the shot as taken.
	                activity.acquireSingleShotImage = false;
		            activity.saveImage("anpr_", activity.getCurrentValidPlateObservation(), img, new Date());
				}
	        }
		
			
			// In continuous mode the next frame is requested once the shot is stored.
			if( activity.continuousMode ) {
				acquireImageContinuous();
			}
		} catch (Throwable t) {
		}
	}

}
