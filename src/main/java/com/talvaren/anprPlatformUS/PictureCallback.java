/*
 * Receives JPEG-style still pictures and raw preview frames from the legacy Camera API and
 * forwards each buffer, with its width and height, as one message to a registered Handler.
 * setHandler must be called before each capture, because the handler is cleared after a delivery,
 * so further frames are ignored until it is set again. The fromPreview flag chooses the preview
 * resolution instead of the picture resolution for the message arguments.
 */
package com.talvaren.anprPlatformUS;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * PictureCallback sends a captured picture or preview frame, together with
 * its resolution, to the registered Handler.  
 * 
 */

final class PictureCallback implements Camera.PictureCallback,  Camera.PreviewCallback  {

  private final CameraConfigurationManager configManager;
  private Handler previewHandler;
  private int previewMessage;
  private boolean fromPreview = false;

  PictureCallback(CameraConfigurationManager configManager) {
    this.configManager = configManager;
  }

  void setHandler(Handler previewHandler, int previewMessage) {
    this.previewHandler = previewHandler;
    this.previewMessage = previewMessage;
    this.fromPreview = false;
  }

  /**
   * The two-argument overload resets fromPreview to false, so this version sets the flag after
   * calling it.
   */
  void setHandler(Handler previewHandler, int previewMessage, boolean fromPreview) {
	  setHandler(previewHandler, previewMessage);
	  this.fromPreview = fromPreview;
  }  
  
  
  @Override
  public void onPictureTaken(byte[] data, Camera camera) {
    Point cameraResolution = configManager.getCameraPictureResolution();
    
    
    // Preview frames are sized by the preview resolution, so using the picture resolution here
    // would send wrong dimensions.
    if (fromPreview) {
    	cameraResolution = configManager.getCameraResolution();
    }
    
    Handler thePreviewHandler = previewHandler;
    // A null resolution, null handler or empty buffer sends nothing and keeps the handler set.
    if (cameraResolution != null && thePreviewHandler != null && data != null && data.length > 0) {
      Message message = thePreviewHandler.obtainMessage(previewMessage, cameraResolution.x,
          cameraResolution.y, data);
      message.sendToTarget();
      // Clearing the handler limits delivery to one frame per setHandler call.
      previewHandler = null;
    }
  }


	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		onPictureTaken(data, camera);
		
	}  
}
