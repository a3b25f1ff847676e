package com.talvaren.anprPlatformUS;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the capture screen as the system does, and resets the statics that outlive an activity.
 */
final class TestSupport {

	static ActivityController<TalvarenParkingEnforcer> startCapture() {
		CustomViewfinder.framingRect = null;
		CustomViewfinder.framingRect2 = null;
		CameraConfigurationManager.CHOSEN_PREVIEW_WIDTH = 0;
		CameraConfigurationManager.CHOSEN_PREVIEW_HEIGHT = 0;
		CameraConfigurationManager.MIN_PREVIEW_PIXELS = 320 * 240;
		CameraConfigurationManager.MAX_PREVIEW_PIXELS = 1280 * 720;
		ActivityController<TalvarenParkingEnforcer> controller = Robolectric.buildActivity(TalvarenParkingEnforcer.class).setup();
		TalvarenParkingEnforcer activity = controller.get();
		// Robolectric creates no preview surface, so its callback is called as the system would.
		activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
