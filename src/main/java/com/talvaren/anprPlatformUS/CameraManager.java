/*
 * Wraps the android.hardware.Camera object: it opens the camera lazily, applies settings through
 * CameraConfigurationManager, starts and stops the preview, and sends captured frames to one
 * PictureCallback that reports to a Handler. The expected order is openDriver, then startPreview;
 * both capture requests do nothing unless previewing is true. closeDriver releases the camera and
 * clears the camera, initialized and previewing fields, so the next openDriver reopens and
 * reinitialises. The driver, preview, capture, focus and zoom methods are synchronized on the
 * instance. It also lists preview sizes, toggles the flash mode while saving that state in
 * preferences, and steps the zoom.
 */
package com.talvaren.anprPlatformUS;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class for handling the camera watching functionality of the application.
 * 
 *
 */
public final class CameraManager
{
	// Class fields
	
	/**
	 * The objects used for the camera operation.
	 */
	protected Camera 							camera;
	/**
	 * True from startPreview until stopPreview or closeDriver. It stops start and stop from
	 * repeating and gates both capture requests.
	 */
	private boolean 							previewing;
	protected final CameraConfigurationManager 	configManager;
	/**
	 * Set by the first openDriver so initFromCameraParameters runs once per opened camera;
	 * closeDriver clears it.
	 */
	protected boolean							initialized 		= false;
	private final Context 						context;
	private final PictureCallback 				pictureCallback;
	/**
	 * Time in milliseconds of the last zoom step applied, which setZoom uses to drop steps that
	 * arrive within 50 ms.
	 */
	long 										lastZoomEvent 		= 0;

	/***
	 * The minimal and maximum size for the frame.
	 */
	protected static final int 					MIN_FRAME_WIDTH 	= 180;
	protected static final int 					MIN_FRAME_HEIGHT 	= 50;
	protected static final int 					MAX_FRAME_WIDTH 	= 3000;
	protected static final int 					MAX_FRAME_HEIGHT 	= 2000;

	/***
	 *  Class methods.
	 */
	public CameraManager(Context context, TalvarenParkingEnforcer activity) 
	{
		 this.context 		= context;
		 this.configManager = new CameraConfigurationManager(context);
		 // Built once and reused for every capture; each request only replaces its handler and
		 // message.
		 pictureCallback 	= new PictureCallback(configManager);
		 initialized 		= false;
	}
	
	/***
	 * Initialize the camera object.
	 * @throws Exception 
	 */
	private void initCamera() throws Exception
	{
		// Camera.open() can return null when there is no back-facing camera; that case becomes a
		// plain Exception for the caller.
		Camera theCamera = Camera.open();
		if(theCamera == null)
		{
			throw new Exception();
		}
		
		camera = theCamera;
		// In portrait mode the preview display is rotated 90 degrees and the 'orientation'
		// parameter is set to match.
		if(TalvarenParkingEnforcer.portraitOrientation)
		{
			Camera.Parameters params = camera.getParameters();
			params.set("orientation", "portrait");
			camera.setParameters(params);
			camera.setDisplayOrientation(90);
		}
	}
	
	/**
	 * Overload that always attaches the preview surface.
	 */
	protected synchronized void openDriver(SurfaceHolder holder) throws Exception 
	{
		openDriver(holder, true);
	}
	
	/**
	 * Opens the camera driver and initializes the hardware parameters.
	 * 
	 * @param holder
	 *            The surface object which the camera data is pushed into.
	 * @throws Exception 
	 */
	protected synchronized void openDriver(SurfaceHolder holder, boolean setPreviewDisplay) throws Exception 
	{
		if (camera == null) 
		{
			initCamera();
		}

		if(setPreviewDisplay)
		{
			// With false the camera is opened and configured but no surface is attached, so no
			// preview is drawn anywhere.
			camera.setPreviewDisplay(holder);
		}
		if (!initialized) 
		{
			initialized = true;
			configManager.initFromCameraParameters(camera);
		}

		// Runs on every call, not only the first, so parameters are applied again whenever the
		// driver is reopened.
		configManager.setDesiredCameraParameters(camera);
	}

	/**
	 * Close the camera driver if it is used.
	 */
	protected synchronized void closeDriver() 
	{
		if (camera != null) 
		{
			// stopPreview or clearing the callback may throw; catching here makes sure release
			// still runs and the hardware is freed.
			try
			{
				camera.stopPreview();
				camera.setPreviewCallback(null);
			}
			catch(Exception e)
			{
			}
			camera.release();
			camera = null;
			// Clearing both flags makes the next openDriver rerun initFromCameraParameters and
			// lets startPreview start again.
			initialized = false;
			previewing = false;
		}
	}
	
	/**
	 * Overwrites vidResXY in place with the supported preview size whose pixel count is closest to
	 * width*height. It returns false if the camera cannot be opened or lists no sizes, and it
	 * leaves the camera open. Example: a request of 1000x700 (700000) against 1280x720 (921600)
	 * and 800x600 (480000) gives differences 221600 and 220000, so 800x600 wins.
	 */
	boolean findClosestMatchingResolution(int[] vidResXY)
	{
		if(camera == null)
		{
			try
			{
				initCamera();
			}
			catch(Throwable t)
			{
				return false;
			}
		}
	    Camera.Parameters parameters = camera.getParameters();
	    int res = vidResXY[0]*vidResXY[1];
	    List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(parameters.getSupportedPreviewSizes());
	    // Sorted largest first. Because the loop only replaces on a strictly smaller difference, a
	    // tie keeps the larger size.
	    Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>()
        {
            public int compare(final Camera.Size a, final Camera.Size b)
            {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels)
                {
                    return -1;
                }
                if (bPixels > aPixels)
                {
                    return 1;
                }
                return 0;
            }
        });
	    
	    float diff = Float.POSITIVE_INFINITY;
	    Point bestSize = null;
	    for ( Camera.Size supportedPreviewSize : supportedPreviewSizes)
	    {
	        int realWidth = supportedPreviewSize.width;
	        int realHeight = supportedPreviewSize.height;
	        int pixels = realWidth * realHeight;
	        float newDiff = Math.abs(pixels - res);
	        if (newDiff < diff )
	        {
	            diff = newDiff;
	            bestSize = new Point(realWidth, realHeight);
	        }
	    }
	    
	    if(bestSize == null)
	    {
	    	return false;
	    }
	    
	    vidResXY[0] = bestSize.x;
	    vidResXY[1] = bestSize.y;
	    return true;
	}
	
	/**
	 * Builds 'WxH' strings for the supported preview sizes, largest first, with the current
	 * preview size moved to the front. The list is empty when no camera is open.
	 */
	protected ArrayList<String> previewSizes()
	{
		ArrayList<String> resolutions = new ArrayList<String>();
		// Reads the field once so the null check and the calls after it use the same object.
		Camera camera = this.camera;
		
		try
		{
			if (camera != null) 
			{
				Camera.Parameters parameters = camera.getParameters();
				List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(parameters.getSupportedPreviewSizes());
				Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>()
	            {
	                public int compare(final Camera.Size a, final Camera.Size b)
	                {
	                    int aPixels = a.height * a.width;
	                    int bPixels = b.height * b.width;
	                    if (bPixels < aPixels)
	                    {
	                        return -1;
	                    }
	                    if (bPixels > aPixels)
	                    {
	                        return 1;
	                    }
	                    return 0;
	                }
	            });
			    
				int idx = 0;
				int idxChosen = -1;
				Camera.Size p = getPreviewSize();
				for (Camera.Size supportedPreviewSize : supportedPreviewSizes)
				{
					int realWidth = supportedPreviewSize.width;
					int realHeight = supportedPreviewSize.height;
					// The matching size is held back rather than added, so it appears only once,
					// at index 0.
					if(p.width == realWidth && p.height == realHeight)
					{
						idxChosen = idx;
					}
					else
					{
						resolutions.add(realWidth + "x" + realHeight);
					}
					idx++;
				}
				
				// The current preview size goes first in the list
				if(idxChosen != -1)
				{
					resolutions.add(0, p.width + "x" + p.height);
				}
			}
		}
		catch(Exception e)
		{
		}
		return resolutions;
	}
	
	/**
	 * Switches the flash based on its current mode: off asks doSetTorch for on, and any other mode
	 * asks for off. The new state is stored under preference_toggle_light. If getFlashMode returns
	 * null on a camera without flash, the exception is caught and nothing changes.
	 */
	protected void toggleLight()
	{
		try
		{
			SharedPreferences prefs 	= PreferenceManager.getDefaultSharedPreferences(context);
			
			if(camera != null) 
			{ 
				Camera.Parameters parameters = camera.getParameters(); 
				if(parameters != null)
				{
					if(parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) 
					{ 
						// Light is off, turn it on....
						prefs.edit().putBoolean("preference_toggle_light", true).commit();
						// The preference is committed before the parameters are applied, so it is
						// saved even if setParameters throws.
						CameraConfigurationManager.doSetTorch(parameters, true); 
						camera.setParameters(parameters); 
					} 
					else 
					{
						// Light is on, turn it off....
						prefs.edit().putBoolean("preference_toggle_light", false).commit();
						CameraConfigurationManager.doSetTorch(parameters, false);
						camera.setParameters(parameters);
					}
				}  
			}
		}
		catch(Exception e)
		{
			// If we fail to carry this out, just fail.
		}
	}

	/**
	 * Asks the camera hardware to begin drawing preview frames to the screen.
	 */
	protected synchronized void startPreview() 
	{
		Camera theCamera = camera;
		if (theCamera != null && !previewing) 
		{
			theCamera.startPreview();
			previewing = true;
		}
	}

	/**
	 * Tells the camera to stop drawing preview frames.
	 */
	protected synchronized void stopPreview() 
	{
		if (camera != null && previewing) 
		{
			camera.stopPreview();
			previewing = false;
		}
	}
	
	/**
	 * Takes a full picture. The same callback is passed as both the raw and the JPEG callback, so
	 * it receives both data arrays and reports to handler with the given message code.
	 */
	protected synchronized void requestOcrDecode(Handler handler, int message) 
	{
		Camera theCamera = camera;
		if (theCamera != null && previewing) 
		{
			try
			{
				pictureCallback.setHandler(handler, message);
				theCamera.takePicture(null, pictureCallback, null, pictureCallback);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Grabs the next preview frame instead of taking a picture, and setHandler gets an extra true
	 * argument. A one-shot callback delivers at most one frame, so each further frame needs
	 * another call.
	 */
	protected synchronized void requestOcrDecodeContinuous(Handler handler, int message) 
	{
		Camera theCamera = camera;
		if (theCamera != null && previewing) 
		{
			try
			{
				pictureCallback.setHandler(handler, message, true);
				theCamera.setOneShotPreviewCallback(pictureCallback);
			}
			catch(Exception e)
			{
			}
		}
	}

	Point getCameraPictureResolution() 
	{
		return configManager.getCameraPictureResolution();
	}
	
	Point getCameraResolution() 
	{
		return configManager.getCameraResolution();
	}
	
	Point getScreenResolution() 
	{
		return configManager.getScreenResolution();
	}
	
	/**
	 * Needs an open camera; if camera is null this throws NullPointerException, which previewSizes
	 * catches.
	 */
	protected Camera.Size getPreviewSize()
	{
		Camera.Parameters params = camera.getParameters();
		return params.getPreviewSize();
	}
	
	protected int getPreviewFormat()
	{
		Camera.Parameters params = camera.getParameters();
		return params.getPreviewFormat();
	}
	
	protected synchronized void autoFocus() 
	{
		if (camera != null) 
		{
			try
			{
				// A null callback starts focusing without reporting when it finishes.
				camera.autoFocus(null);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	protected synchronized boolean setZoom(boolean zoomin)
	{
		if (camera != null) 
		{
			try
			{
				Camera.Parameters params = camera.getParameters();
				// Zoom is refused unless the camera supports zoom and the device reports a
				// hardware zoom-in key.
				if(params == null || params.isZoomSupported() == false || !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_ZOOM_IN))
				{
					return false;
				}
				
				// Ignore zoom events arriving too quickly after the previous one
				long timeT = System.currentTimeMillis();
				// A step arriving within 50 ms of the last applied step is dropped but still
				// reported as handled.
				if(timeT - lastZoomEvent < 50)
				{
					return true;
				}
				lastZoomEvent = timeT;
				
				int zoomVal = params.getZoom();
				int maxZoom = params.getMaxZoom();
				if(zoomin)
				{
					zoomVal += 1;
				}
				else
				{
					zoomVal -= 1;
				}
				
				// A step past 0 or getMaxZoom is ignored, yet true is still returned; for example,
				// zooming in at maxZoom stays at maxZoom.
				if(zoomVal >= 0 && zoomVal <= maxZoom)
				{				
					params.setZoom(zoomVal);
					camera.setParameters(params);
				}
			}
			catch(Exception e)
			{
				return false;
			}
			return true;
		}
		return false;
	}
}
