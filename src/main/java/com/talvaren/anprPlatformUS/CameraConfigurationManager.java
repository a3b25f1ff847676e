package com.talvaren.anprPlatformUS;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * Reads the screen and camera resolutions and applies the camera parameters the app needs.
 *
 */
final class CameraConfigurationManager
{
	/***
	 * Bounds on the preview pixel count, and the preview size chosen in the settings (0 = none
	 * chosen). PreferencesActivity assigns them.
	 */
	static int 					MIN_PREVIEW_PIXELS 		= 320 * 240;
	static int 					MAX_PREVIEW_PIXELS 		= 1280 * 720;
	static int 					CHOSEN_PREVIEW_WIDTH 	= 0;
	static int 					CHOSEN_PREVIEW_HEIGHT 	= 0;

	private final Context 		context;
	private Point 				screenResolution;
	private Point 				cameraResolution;
	private Point 				cameraPictureResolution;

	CameraConfigurationManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Reads the screen size and chooses the preview and picture resolutions for this camera.
	 */
	void initFromCameraParameters(Camera camera)
	{
		Camera.Parameters parameters = camera.getParameters();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenResolution = size;

		// Preview: the size chosen in the settings when supported; else the supported size within
		// the pixel bounds whose aspect ratio (long side / short side) is nearest the screen's;
		// else the current preview size.
		Point preview = null;
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		if (previewSizes != null)
		{
			if (CHOSEN_PREVIEW_WIDTH > 0 && CHOSEN_PREVIEW_HEIGHT > 0)
			{
				for (Camera.Size s : previewSizes)
				{
					if (s.width == CHOSEN_PREVIEW_WIDTH && s.height == CHOSEN_PREVIEW_HEIGHT)
					{
						preview = new Point(s.width, s.height);
						break;
					}
				}
			}
			if (preview == null)
			{
				float screenRatio = (float) Math.max(size.x, size.y) / Math.max(1, Math.min(size.x, size.y));
				float bestDiff = Float.POSITIVE_INFINITY;
				for (Camera.Size s : previewSizes)
				{
					int pixels = s.width * s.height;
					if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PREVIEW_PIXELS)
					{
						continue;
					}
					float ratio = (float) Math.max(s.width, s.height) / Math.max(1, Math.min(s.width, s.height));
					float diff = Math.abs(ratio - screenRatio);
					// On equal ratios the larger size wins.
					if (diff < bestDiff || (diff == bestDiff && pixels > preview.x * preview.y))
					{
						bestDiff = diff;
						preview = new Point(s.width, s.height);
					}
				}
			}
		}
		cameraResolution = orCurrent(preview, parameters.getPreviewSize());

		// Picture: the largest supported size, else the current one.
		Point picture = null;
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		if (pictureSizes != null)
		{
			for (Camera.Size s : pictureSizes)
			{
				if (picture == null || s.width * s.height > picture.x * picture.y)
				{
					picture = new Point(s.width, s.height);
				}
			}
		}
		cameraPictureResolution = orCurrent(picture, parameters.getPictureSize());
	}

	/** The chosen size, else the camera's current one (null when it has none). */
	private static Point orCurrent(Point chosen, Camera.Size current)
	{
		return chosen != null || current == null ? chosen : new Point(current.width, current.height);
	}

	/**
	 * Applies the chosen sizes, the stored torch state, a supported focus mode and, when
	 * supported, NV21 pictures.
	 */
	void setDesiredCameraParameters(Camera camera)
	{
		Camera.Parameters parameters = camera.getParameters();
		if (cameraResolution != null)
		{
			parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		}
		if (cameraPictureResolution != null)
		{
			parameters.setPictureSize(cameraPictureResolution.x, cameraPictureResolution.y);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		doSetTorch(parameters, prefs.getBoolean(PreferencesActivity.KEY_TOGGLE_LIGHT, false));

		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null)
		{
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			else if (!focusModes.isEmpty() && !focusModes.contains(parameters.getFocusMode()))
			{
				parameters.setFocusMode(focusModes.get(0));
			}
		}

		try
		{
			List<Integer> pictureFormats = parameters.getSupportedPictureFormats();
			if (pictureFormats != null && pictureFormats.contains(ImageFormat.NV21))
			{
				parameters.setPictureFormat(ImageFormat.NV21);
			}
		}
		catch(Exception e)
		{
			// No picture formats listed; keep the current one.
		}

		camera.setParameters(parameters);
	}

	/**
	 * Torch on when listed (else flash on), off when off is listed.
	 */
	static void doSetTorch(Camera.Parameters parameters, boolean on)
	{
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flashModes == null)
		{
			return;
		}
		if (on)
		{
			if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
			{
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}
			else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON))
			{
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}
		}
		else if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
		{
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
	}

	Point getScreenResolution()
	{
		return screenResolution;
	}

	Point getCameraResolution()
	{
		return cameraResolution;
	}

	Point getCameraPictureResolution()
	{
		return cameraPictureResolution;
	}
}
