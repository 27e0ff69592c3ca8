/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves. It takes the
 * whole screen, so the soft keys reach keyPressed as -6 and -7 instead of driving commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, no KEY_SOFTKEY constants, and addCommand doesn't throw
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode( true );
	}
}
