/*
 * Runs a MIDP application that asks TrialOnLaunches on first start whether the trial's launch
 * limit has expired, stops if so, and otherwise shows one reused PipeCanvas.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class warm extends MIDlet
{
	/**
	 * Static and set only after a passing check, so later startApp calls after a pause skip the
	 * check.
	 */
	private static boolean isMasTrialStarted = false;
	private PipeCanvas mainCanvas;

	public warm()
	{
	}

	protected void startApp() throws MIDletStateChangeException
	{
		// The trial launch limit is checked only on the first start
		if (!isMasTrialStarted)
		{
			if ( TrialOnLaunches.expirationOnLaunches( this) )
			{
				// The flag stays false here, so any later startApp repeats the check.
				return;
			}
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		startAfterTrialCheck();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
			throws MIDletStateChangeException
	{
	}

	void exitApp()
	{
		try
		{
			destroyApp( true );
		}
		catch ( MIDletStateChangeException e1 )
		{
		}

		// Reached even when destroyApp throws, since that exception is swallowed.
		notifyDestroyed();
	}

	protected void startAfterTrialCheck() throws MIDletStateChangeException
	{
		// Created once, so a resume shows the same canvas.
		if (mainCanvas == null)
		{
			mainCanvas = new PipeCanvas(this);
		}
		Display.getDisplay( this ).setCurrent(mainCanvas );
	}
}
