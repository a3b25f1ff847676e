package com.talvaren.anprPlatformUS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

	@Test
	public void startsAndShowsCaptureScreen() throws Exception {
		TalvarenParkingEnforcer activity = Robolectric.buildActivity(TalvarenParkingEnforcer.class).setup().get();
		SurfaceView preview = activity.findViewById(R.id.preview_view);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("handler after setup: " + activity.handler);
		if (activity.handler == null) activity.surfaceCreated(preview.getHolder());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.handler);
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/capture-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
