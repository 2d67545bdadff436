/*
 * Provides the SurfaceView that hosts the game: the first surface creation starts a GameLoop, and
 * later surface events only resize it or switch its rendering on or off. Touches go to native code
 * as flat coordinate arrays, the view presents itself as a text editor with a null input type so a
 * soft keyboard can attach, and a Back press while the keyboard is visible only hides the
 * keyboard.
 */
package com.seldera.gear;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class GearView extends SurfaceView implements SurfaceHolder.Callback {

	public GameLoop m_loop = null;

	public GearView(Context context) {
		super(context);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.RGBA_8888);
		setId(1337);
        setFocusable(true);
        setFocusableInTouchMode(true);
	}

    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	if (m_loop != null)
    		m_loop.SetSize(width, height);
	}

    @Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surfaceCreated");

		// The loop is created once and kept when the surface is destroyed; later surfaces only
		// re-enable rendering on it.
		if (m_loop == null) {
    		m_loop = new GameLoop(holder);
    		m_loop.start();
    	}

    	m_loop.CanRender(true);
	}

    @Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("surfaceDestroyed");
		m_loop.CanRender(false);
	}

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	boolean res;
    	
    	if (m_loop == null) {
    		res = super.onTouchEvent(event);
    	} else {
    		res = true;
    		float[] xy;
    		// Every pointer's x,y are packed flat as [x0,y0,x1,y1,...]. ACTION_UP and ACTION_CANCEL
    		// send an empty array to mean no touches. Other actions are consumed without an update.
    		switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    		case MotionEvent.ACTION_MOVE:
    			xy = new float[event.getPointerCount() * 2];
    			for (int i = 0; i < event.getPointerCount(); i++) {
    				xy[i * 2] = event.getX(i);
    				xy[i * 2 + 1] = event.getY(i);
    			}
    			m_loop.nativeUpdateTouchData(xy);
    			break;
    		case MotionEvent.ACTION_UP:
    		case MotionEvent.ACTION_CANCEL:
    			xy = new float[0];
    			m_loop.nativeUpdateTouchData(xy);
    			break;
    		}
    	}
        return res;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets the input method attach a soft keyboard to this view.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    	System.out.println("onCreateInputConnection");
        outAttrs.actionLabel = "";
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return new MyInputConnection(this, false);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    	boolean res;
    	// The Back key is consumed here only while the game is not paused and the on-screen
    	// keyboard is showing; all other keys go to the default handling.
    	if (GameLoop.s_theLoop != null
    			&& !GameLoop.s_theLoop.m_abPaused.get()
    			&& GameLoop.s_theLoop.IsOSKVisible() 
    			&& event.getAction() == KeyEvent.ACTION_DOWN
    			&& keyCode == KeyEvent.KEYCODE_BACK) {
    		GameLoop.s_theLoop.HideOSK();
    		res = true;
    	} else {
    		res = super.onKeyPreIme(keyCode, event);
    	}
    	return res;
    }
}
