/*
 * Holds one recognition result: text, mean confidence, observation time, optional location, a
 * source bitmap, a separate colour bitmap, and public arrays for per-character confidence and
 * bounding box. The source bitmap can be parked as a PNG byte buffer by compressBitmap and
 * restored by decompressBitmap, so normally only one form is held. getBitmap decodes the buffer on
 * demand.
 */
package com.talvaren.talvarenANPRsdkProNA;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import java.io.ByteArrayOutputStream;

public class OcrResult {
	private String text = null;
	/**
	 * Set to construction time; the three-argument constructor resets it and setTimeObserved
	 * overrides it.
	 */
	private long timeObserved = System.currentTimeMillis(); //Default value
	private int meanConfidence = 0;
	private Bitmap bitmap = null;
	/**
	 * Non-null only while the bitmap is compressed; decompressBitmap clears it again.
	 */
	private byte[] bitmapPNGbuffer = null;
	private Bitmap bitmapColour = null;
	private Location location = null;
    public int[] boundingBoxCoord = null; 
    public int[] perCharacterConf = null; 

	public OcrResult() {
	}

	public OcrResult(Bitmap bmp, String text, int meanConfidence) {
		this.bitmap = bmp;
		this.text = text;
		this.meanConfidence = meanConfidence;
		this.timeObserved = System.currentTimeMillis();
	}

	public boolean isEmpty() {
		// Confidence of exactly 0 also counts as empty, so a result whose confidence was zeroed
		// reads as empty even with text present.
		return ((this.text == null) || this.text.isEmpty() || (this.meanConfidence == 0) );
	}

	// Keeps the bitmap as a PNG buffer to reduce the memory held
	public void compressBitmap() {
		if(this.bitmap != null) {
			try {
				ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				// The quality argument has no effect for lossless PNG.
				this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
				this.bitmapPNGbuffer = byteArrayBitmapStream.toByteArray();
				// Cleared only after the buffer is stored; if anything throws, the throwable is
				// swallowed and the bitmap stays.
				this.bitmap = null; //Dispose off the original buffer
			} catch(Throwable e) {}
		}
	}

	// Restores the bitmap from the PNG buffer
	public void decompressBitmap() {
		try {
			if(this.bitmapPNGbuffer != null) {
				this.bitmap = BitmapFactory.decodeByteArray(this.bitmapPNGbuffer, 0, this.bitmapPNGbuffer.length);
				this.bitmapPNGbuffer = null; //Dispose off the compressed buffer
			}
		} catch(Throwable e) {}
	}
	
	public Bitmap getBitmap() {
		// The first call after compressBitmap restores the bitmap and drops the buffer; if
		// decoding throws, this returns null.
		if(this.bitmap == null && this.bitmapPNGbuffer != null)
			this.decompressBitmap();
		return this.bitmap;
	}

	/**
	 * Never compressed, and recycleBitmap leaves it untouched.
	 */
	public Bitmap getColourBitmap() { //No compression
		return this.bitmapColour;
	}

	public void setColourBitmap(Bitmap imageCol) {
		this.bitmapColour = imageCol;
	}

	public String getText() {
		return this.text;
	}

	public Location getLocation() {
		return this.location;
	}

	public long getTimeObserved() {
		return this.timeObserved;
	}

	public int getMeanConfidence() {
		return this.meanConfidence;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setText(String plateTxt) {
		this.text = plateTxt;
	}

	public void setTimeObserved(long timeObserved) {
		this.timeObserved = timeObserved;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setMeanConfidence(int meanConfidence) {
		this.meanConfidence = meanConfidence;
	}
	
	// Dispose the bitmap
	public void recycleBitmap() {
		if(this.bitmap != null) {
			// Frees the pixel memory; the old bitmap must not be drawn afterwards.
			this.bitmap.recycle();
			this.bitmap = null;
		}
	}

	@Override
	public String toString() {
		// May return null when no text is set.
		return this.text;
	}
}
