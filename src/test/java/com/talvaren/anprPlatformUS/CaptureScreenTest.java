package com.talvaren.anprPlatformUS;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

	/** The README's start: the launcher through its lifecycle, and a screenshot of it. */
	@Test
	public void startsAndShowsCaptureScreen() throws Exception {
		TalvarenParkingEnforcer activity = TestSupport.startCapture().get();
		assertNotNull(activity.handler);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.shutter_button).getVisibility());
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/capture-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
