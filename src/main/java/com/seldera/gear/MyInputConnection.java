package com.seldera.gear;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Passes text the keyboard commits to the game's OSK text while the keyboard is shown. Enter and
 * Del come as key events, which GearActivity handles.
 */
public class MyInputConnection extends BaseInputConnection
{
    public MyInputConnection(View targetView, boolean fullEditor)
    {
	super(targetView, fullEditor);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition)
    {
	// Text committed while the OSK is hidden is dropped, but it is still reported as handled.
	if (GameLoop.s_theLoop != null && GameLoop.s_theLoop.IsOSKVisible())
	{
	    GameLoop.s_strTextOSK += text;
	}
	// Returning true tells the keyboard the commit was accepted.
	return true;
    }
}
