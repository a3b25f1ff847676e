package com.serenegiant.usb;

/**
 * Stand-in for the Size class of the USB (UVC) camera library, which is not available here: a
 * plain preview size.
 */
public class Size
{
	public int width;
	public int height;

	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
