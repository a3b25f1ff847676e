package com.serenegiant.usb;

/**
 * Stand-in for the UVCCamera class of the USB (UVC) camera library, which is not available here
 * (there is no USB device). It keeps the preview size and hands frames given to frameFromDevice
 * to the registered callback.
 */
public class UVCCamera
{
	/**
	 * Receives each preview frame as NV21 bytes of the preview size.
	 */
	public interface FrameCallback
	{
		void onFrame(byte[] frame);
	}

	private boolean opened = false;
	private boolean previewing = false;
	private Size previewSize = null;
	private FrameCallback callback = null;

	public synchronized void open()
	{
		opened = true;
	}

	public synchronized void setPreviewSize(int width, int height)
	{
		previewSize = new Size(width, height);
	}

	/**
	 * The size set by setPreviewSize, or null before one is set.
	 */
	public synchronized Size getPreviewSize()
	{
		return previewSize;
	}

	public synchronized void setFrameCallback(FrameCallback callback)
	{
		this.callback = callback;
	}

	public synchronized void startPreview()
	{
		previewing = true;
	}

	/**
	 * Stops the preview and drops the callback.
	 */
	public synchronized void close()
	{
		previewing = false;
		callback = null;
		opened = false;
	}

	/**
	 * A frame arriving from the device. It is handed to the callback only while open and
	 * previewing with a callback set.
	 */
	public void frameFromDevice(byte[] frame)
	{
		FrameCallback theCallback;
		synchronized (this)
		{
			if (!opened || !previewing || callback == null)
			{
				return;
			}
			theCallback = callback;
		}
		theCallback.onFrame(frame);
	}
}
