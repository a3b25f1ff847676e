/*
 * Paints a darkened mask over the camera preview with one or two clear windows cut into it, each
 * outlined with a thin border and corner brackets. The window rectangles are computed lazily from
 * the screen resolution by the two getCameraFramingRect methods and cached in static fields, so
 * every instance shares them until setFramingRect replaces one with a clamped, caller-supplied
 * rectangle. Two static flags, set through setDrawViewfinder, decide whether one window, two or
 * none are shown; onDraw reads the flags, fetches the rectangles and paints, and drawViewfinder
 * asks for a repaint. A camera manager (or, with a USB camera, the activity) must be attached
 * before any rectangle can be computed; until then the getters return null and nothing is drawn.
 */
package com.talvaren.anprPlatformUS;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle(s) and partial transparency outside them.
 */
public final class CustomViewfinder extends View {
	/**
	 * Arm length in pixels of each corner bracket; brackets extend this far on both sides of a
	 * frame corner, so they reach outside the frame.
	 */
	private static final int CORNER_SIZE = 12;

	/**
	 * Static, so the flag is shared by every instance; when false, onDraw draws nothing and both
	 * getters return null.
	 */
	private static boolean useViewfinder = true;
	/**
	 * Turns on the second window and also switches the first window to its side-by-side (or
	 * stacked, in portrait) layout.
	 */
	private static boolean useViewfinder2 = false;

	/**
	 * Cached windows in screen pixels; null means not yet computed, and the getters build them on
	 * their next call.
	 */
	protected static Rect framingRect = null;
	protected static Rect framingRect2 = null;
	static Bitmap customBitmap = null;
	/**
	 * Must be set before the getters or setFramingRect run outside the USB path, because they
	 * dereference it.
	 */
	private CameraManager cameraManager; // for getting correct screen size
	private final Paint paint;
	private final int exteriorColour;
	private final int interiorColour;
	private final int frameColour;
	private final int frameColour2;
	private final int frameColour3;
	private final int cornerColour;
	private final int cornerColour2;
	private final int cornerColour3;
	/**
	 * Left null here; once it is set, with UVC enabled and a USB camera open, that camera's
	 * preview size decides readiness instead of cameraManager.camera.
	 */
	protected TalvarenParkingEnforcer activity;

	// This constructor is used when the class is built from an XML resource.
	public CustomViewfinder(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Initialize these once for performance rather than calling them every
			// time in onDraw().
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Resources resources = getResources();
			exteriorColour = resources.getColor(R.color.viewfinder_mask);
			interiorColour = resources.getColor(R.color.viewfinder_interior);
			frameColour = resources.getColor(R.color.viewfinder_frame);
			frameColour2 = resources.getColor(R.color.viewfinder_frame2);
			frameColour3 = resources.getColor(R.color.viewfinder_frame3);
			cornerColour = resources.getColor(R.color.viewfinder_corners);
			cornerColour2 = resources.getColor(R.color.viewfinder_corners2);
			cornerColour3 = resources.getColor(R.color.viewfinder_corners3);
			activity = null;
	}

	/**
	 * The cached rectangles are not cleared here, so a layout computed under the other mode stays
	 * in use until setFramingRect or a null cache replaces it.
	 */
	protected void setDrawViewfinder(boolean drawFrame) {
		useViewfinder = drawFrame;
		useViewfinder2 = false;
	}

	protected void setDrawViewfinder(boolean drawFrame, boolean drawFrame2) {
		useViewfinder = drawFrame;
		useViewfinder2 = drawFrame2;
	}

	public void setCameraManager(CameraManager cameraManager) {
			this.cameraManager = cameraManager;
	}
	
	protected void reInit() {
		  customBitmap = null;
	}

	/**
	 * Returns the cached first window, or builds and caches one once the camera is ready; returns
	 * null when the flag is off or the camera or screen size is not available.
	 */
	protected Rect getCameraFramingRect() {
		Rect rect = null;
		if (useViewfinder) {
			if (framingRect != null) {
				rect = framingRect;
			} else {
				if ((activity != null) && TalvarenParkingEnforcer.enableUVC
						&& (activity.mUVCCamera != null)) {
					com.serenegiant.usb.Size sz = activity.mUVCCamera
							.getPreviewSize();
					// A USB preview counts as ready only when both sides exceed 40 pixels;
					// otherwise null is returned without caching, so the next call tries again.
					if ((sz != null) && (sz.width > 40) && (sz.height > 40)) {
					} else
						return rect;
				} else if (cameraManager.camera == null) {
					return rect;
				}
				Point screenResolution = cameraManager.configManager
						.getScreenResolution();
				if (screenResolution == null) {
					return rect;
				}
				int framingWidth = 0;
				int framingHeight = 0;
				int left = 0;
				int top = 0;
				// Single-window layout, e.g. 1280x720 landscape: width 1280*3/7 = 548 and height
				// 720/4 = 180 (assuming both lie within the CameraManager bounds), left
				// (1280-548)/2 = 366, top (720-180)*2/3 = 360.
				if (!useViewfinder2) {
					framingWidth = (screenResolution.x * 3) / 7;
					if (TalvarenParkingEnforcer.portraitOrientation)
						framingWidth = (screenResolution.x * 5) / 7; // larger in
					// portrait
					if (framingWidth < CameraManager.MIN_FRAME_WIDTH)
						framingWidth = CameraManager.MIN_FRAME_WIDTH;
					else if (framingWidth > CameraManager.MAX_FRAME_WIDTH)
						framingWidth = CameraManager.MAX_FRAME_WIDTH;

					framingHeight = (screenResolution.y * 1) / 4;
					if (framingHeight < CameraManager.MIN_FRAME_HEIGHT)
						framingHeight = CameraManager.MIN_FRAME_HEIGHT;
					else if (framingHeight > CameraManager.MAX_FRAME_HEIGHT)
						framingHeight = CameraManager.MAX_FRAME_HEIGHT;

					left = (screenResolution.x - framingWidth) / 2;
					// Top sits at two thirds of the spare vertical space, placing the window below
					// centre.
					top = ((screenResolution.y - framingHeight) * 2) / 3;

				} else {
					framingWidth = (screenResolution.x * 3) / 8;
					if (TalvarenParkingEnforcer.portraitOrientation)
						framingWidth = (screenResolution.x * 5) / 7; // larger in
					// portrait
					if (framingWidth < CameraManager.MIN_FRAME_WIDTH)
						framingWidth = CameraManager.MIN_FRAME_WIDTH;
					else if (framingWidth > CameraManager.MAX_FRAME_WIDTH)
						framingWidth = CameraManager.MAX_FRAME_WIDTH;

					framingHeight = (screenResolution.y * 1) / 4;
					if (framingHeight < CameraManager.MIN_FRAME_HEIGHT)
						framingHeight = CameraManager.MIN_FRAME_HEIGHT;
					else if (framingHeight > CameraManager.MAX_FRAME_HEIGHT)
						framingHeight = CameraManager.MAX_FRAME_HEIGHT;

					if (TalvarenParkingEnforcer.portraitOrientation) {
						left = (screenResolution.x - framingWidth) / 2;
						top = (screenResolution.y / 6);
					} else {
						// In two-window landscape the first window starts one ninth across, e.g.
						// 1280/9 = 142, spanning 142 to 622 for a width of 1280*3/8 = 480.
						left = (screenResolution.x / 9);
						top = ((screenResolution.y - framingHeight) * 2) / 3;
					}
				}
				framingRect = new Rect(left, top, left + framingWidth, top
						+ framingHeight);
				rect = framingRect;
			}
		}
		return rect;
	}

	/**
	 * Same readiness checks and caching as the first window, but gated by the second flag.
	 */
	protected Rect getCameraFramingRect2() {
		Rect rect = null;
		if (useViewfinder2) {
			if (framingRect2 != null) {
				rect = framingRect2;
			} else {
				if ((activity != null) && TalvarenParkingEnforcer.enableUVC
						&& (activity.mUVCCamera != null)) {
					com.serenegiant.usb.Size sz = activity.mUVCCamera
							.getPreviewSize();
					if ((sz != null) && (sz.width > 40) && (sz.height > 40)) {
					} else
						return rect;
				} else if (cameraManager.camera == null) {
					return rect;
				}

				Point screenResolution = cameraManager.configManager
						.getScreenResolution();
				if (screenResolution == null) {
					return rect;
				}

				int framingWidth = 0;
				int framingHeight = 0;
				framingWidth = (screenResolution.x * 3) / 8;
				if (TalvarenParkingEnforcer.portraitOrientation)
					framingWidth = (screenResolution.x * 5) / 7; // larger in
				// portrait
				if (framingWidth < CameraManager.MIN_FRAME_WIDTH)
					framingWidth = CameraManager.MIN_FRAME_WIDTH;
				else if (framingWidth > CameraManager.MAX_FRAME_WIDTH)
					framingWidth = CameraManager.MAX_FRAME_WIDTH;
				framingHeight = (screenResolution.y * 1) / 4;
				if (framingHeight < CameraManager.MIN_FRAME_HEIGHT)
					framingHeight = CameraManager.MIN_FRAME_HEIGHT;
				else if (framingHeight > CameraManager.MAX_FRAME_HEIGHT)
					framingHeight = CameraManager.MAX_FRAME_HEIGHT;
				int left = 0;
				int top = 0;
				if (TalvarenParkingEnforcer.portraitOrientation) {
					left = (screenResolution.x - framingWidth) / 2;
					top = ((screenResolution.y * 5) / 6) - framingHeight;
				} else {
					// Right edge at eight ninths of the width mirrors the first window, e.g.
					// 1280*8/9 = 1137, so left = 1137 - 480 = 657.
					left = ((screenResolution.x * 8) / 9) - framingWidth;
					top = ((screenResolution.y - framingHeight) * 2) / 3;
				}
				framingRect2 = new Rect(left, top, left + framingWidth, top
						+ framingHeight);
				rect = framingRect2;
			}
		}
		return rect;
	}

	protected synchronized void setFramingRect(int left, int top, int right,
			int bottom) {
		setFramingRect(left, top, right, bottom, 0);
	}

	/**
	 * whichOne of zero or less targets the first window, anything positive the second.
	 */
	protected synchronized void setFramingRect(int left, int top, int right,
			int bottom, int whichOne) {
		Point screenResolution = cameraManager.configManager
				.getScreenResolution();
		// Calling the getter first guarantees a base rectangle exists; if it returns null, because
		// the camera is not ready or that window's flag is off, the request is ignored and the
		// cache for that window is left null.
		if (whichOne > 0) {
			framingRect2 = getCameraFramingRect2();
		} else {
			framingRect = getCameraFramingRect();
		}
		if (!((whichOne <= 0) && (framingRect == null)
				|| ((whichOne > 0) && (framingRect2 == null)))) {
			int MINSIZE = 50;
			int xMax = screenResolution.x - MINSIZE;
			int xMin = MINSIZE;
			int yMax = screenResolution.y - MINSIZE;
			int yMin = MINSIZE;
			int l = left;
			int t = top;
			int r = right;
			int b = bottom;
			// Swapping puts the edges in order whatever direction the caller dragged.
			if (l > r) {
				r = l;
				l = right;
			}
			// Widens symmetrically to at least MINSIZE, e.g. l=100, r=120 gives del 30, so l=85,
			// r=135.
			if ((r - l) < MINSIZE) {
				int del = MINSIZE - (r - l);
				l = l - (del / 2);
				r = r + (del / 2);
			}
			if (t > b) {
				b = t;
				t = bottom;
			}
			if ((b - t) < MINSIZE) {
				int del = MINSIZE - (b - t);
				t = t - (del / 2);
				b = b + (del / 2);
			}
			// Each edge is then kept at least MINSIZE pixels inside the screen border.
			l = Math.min(xMax, Math.max(xMin, l));
			r = Math.min(xMax, Math.max(xMin, r));
			t = Math.min(yMax, Math.max(yMin, t));
			b = Math.min(yMax, Math.max(yMin, b));
			if (whichOne > 0) {
				framingRect2 = new Rect(l, t, r, b);
			} else {
				framingRect = new Rect(l, t, r, b);
			}
		}
	}

	/**
	 * Order matters: fill the mask, punch holes with CLEAR, then restore SRC_OVER before the
	 * outlines, or the outlines would erase pixels instead of painting them.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (useViewfinder) {
			Rect frame = getCameraFramingRect();
			if (frame != null) {
				Rect frame2 = null;
				if (useViewfinder2) {
					frame2 = getCameraFramingRect2();
				}

				int width = canvas.getWidth();
				int height = canvas.getHeight();

				// Draw the exterior (i.e. outside the framing rect) darkened
				paint.setColor(exteriorColour);
				// Covers the whole canvas, including the window areas, which are cleared next.
				canvas.drawRect(0, 0, width, height, paint);

				paint.setColor(0);

				paint.setStyle(Paint.Style.FILL);
				paint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
				paint.setAntiAlias(true);
				canvas.drawRect(frame.left, frame.top, frame.right, frame.bottom,
						paint);
				if (frame2 != null){
					canvas.drawRect(frame2.left, frame2.top, frame2.right,
							frame2.bottom, paint);
				}
				paint.setAlpha(0);
				// The paint is reused, so the transfer mode must be reset here or every later draw
				// would also clear.
				paint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.SRC_OVER));
				paint.setStyle(Paint.Style.FILL);
				int rsize = 0;

				// The first window's colours change when two windows are shown.
				if (useViewfinder2) {
					paint.setColor(frameColour2);
				} else {
					paint.setColor(frameColour);
				}
				// top
				canvas.drawRect(frame.left, frame.top, frame.right + 1,
						frame.top + 2, paint);
				// left
				canvas.drawRect(frame.left, frame.top + 2, frame.left + 2,
						frame.bottom - 1, paint);
				// right
				canvas.drawRect(frame.right - 1, frame.top, frame.right + 1,
						frame.bottom - 1, paint);
				// bottom
				canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1,
						frame.bottom + 1, paint);

				// Each corner is an L of two rectangles reaching CORNER_SIZE beyond the frame.
				rsize = CORNER_SIZE;
				if (rsize > 1) {
					if (useViewfinder2) {
						paint.setColor(cornerColour2);
					} else {
						paint.setColor(cornerColour);
					}
					
					// top-left
					canvas.drawRect(frame.left - rsize, frame.top - rsize,
							frame.left + rsize, frame.top, paint);
					canvas.drawRect(frame.left - rsize, frame.top, frame.left,
							frame.top + rsize, paint);

					// top-right
					canvas.drawRect(frame.right - rsize, frame.top - rsize,
							frame.right + rsize, frame.top, paint);
					canvas.drawRect(frame.right, frame.top - rsize, frame.right
							+ rsize, frame.top + rsize, paint);

					// bottom-left
					canvas.drawRect(frame.left - rsize, frame.bottom,
							frame.left + rsize, frame.bottom + rsize, paint);
					canvas.drawRect(frame.left - rsize, frame.bottom - rsize,
							frame.left, frame.bottom, paint);

					// bottom-right
					canvas.drawRect(frame.right - rsize, frame.bottom,
							frame.right + rsize, frame.bottom + rsize, paint);
					canvas.drawRect(frame.right, frame.bottom - rsize,
							frame.right + rsize, frame.bottom + rsize, paint);
				}
				// The second window always uses its own frame and corner colours.
				if (frame2 != null){
					paint.setColor(frameColour3);
					// top
					canvas.drawRect(frame2.left, frame2.top, frame2.right + 1,
							frame2.top + 2, paint);
					// left
					canvas.drawRect(frame2.left, frame2.top + 2, frame2.left + 2,
							frame2.bottom - 1, paint);
					// right
					canvas.drawRect(frame2.right - 1, frame2.top, frame2.right + 1,
							frame2.bottom - 1, paint);
					// bottom
					canvas.drawRect(frame2.left, frame2.bottom - 1, frame2.right + 1,
							frame2.bottom + 1, paint);
					
					rsize = CORNER_SIZE;
					if (rsize > 1) {
						paint.setColor(cornerColour3);
						// top-left
						canvas.drawRect(frame2.left - rsize, frame2.top - rsize,
								frame2.left + rsize, frame2.top, paint);
						canvas.drawRect(frame2.left - rsize, frame2.top, frame2.left,
								frame2.top + rsize, paint);

						// top-right
						canvas.drawRect(frame2.right - rsize, frame2.top - rsize,
								frame2.right + rsize, frame2.top, paint);
						canvas.drawRect(frame2.right, frame2.top - rsize, frame2.right
								+ rsize, frame2.top + rsize, paint);

						// bottom-left
						canvas.drawRect(frame2.left - rsize, frame2.bottom,
								frame2.left + rsize, frame2.bottom + rsize, paint);
						canvas.drawRect(frame2.left - rsize, frame2.bottom - rsize,
								frame2.left, frame2.bottom, paint);

						// bottom-right
						canvas.drawRect(frame2.right - rsize, frame2.bottom,
								frame2.right + rsize, frame2.bottom + rsize, paint);
						canvas.drawRect(frame2.right, frame2.bottom - rsize,
								frame2.right + rsize, frame2.bottom + rsize, paint);
					}
				}
			}
		}
	}

	/**
	 * invalidate only schedules onDraw; it must be called on the UI thread.
	 */
	public void drawViewfinder() {
		invalidate();
	}
}
