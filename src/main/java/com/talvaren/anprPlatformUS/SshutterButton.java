/*
 * An image button that reports clicks to one OnShutterButtonListener alongside any normal click
 * listener, and records its last pressed state.
 */
package com.talvaren.anprPlatformUS;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SshutterButton extends ImageView {
    private OnShutterButtonListener mListener;
    private boolean mOldPressed;

    public SshutterButton(Context context) {
    	super(context);
    }

    public SshutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SshutterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    

    /**
     * Sets the callback for shutter button events.
     */
    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Remember the last pressed state.
        final boolean pressed = isPressed();
        if (pressed != mOldPressed) {
            mOldPressed = pressed;
        }
    }

    @Override
    public boolean performClick() {
        // The normal click handling runs first, then the shutter listener; the result still
        // reflects only the normal handling.
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onSingleshotShutterButtonClick(this);
        }
        return result;
    }

    public interface OnShutterButtonListener {
        void onSingleshotShutterButtonClick(SshutterButton b);
    }


}
