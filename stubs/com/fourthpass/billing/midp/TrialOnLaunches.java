/*
 * Stand-in for the trial library, which no registry serves: a trial of a fixed number of
 * launches that is never bought. The launches are counted in a record store of its own.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches
{
	static final int LAUNCHES = 10;
	static final String STORE = "TrialOnLaunches";

	// Answers whether the trial is used up, and if so shows the trial screen. A store that
	// can't be read counts as used up.
	public static boolean expirationOnLaunches( MIDlet midlet )
	{
		if ( launches() < LAUNCHES )
		{
			return false;
		}
		Form screen = new Form( "Trial" );
		screen.append( "The trial is over: the game has been started " + LAUNCHES + " times." );
		Display.getDisplay( midlet ).setCurrent( screen );
		return true;
	}

	// Counts this launch, once the check has passed.
	public static void setIsCheckedExpiration()
	{
		try
		{
			byte[] count = { (byte) ( launches() + 1 ) };
			RecordStore rs = RecordStore.openRecordStore( STORE, true );
			if ( rs.getNumRecords() == 0 )
			{
				rs.addRecord( count, 0, 1 );
			}
			else
			{
				rs.setRecord( 1, count, 0, 1 );
			}
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}

	private static int launches()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( STORE, true );
			int count = rs.getNumRecords() == 0 ? 0 : rs.getRecord( 1 )[0];
			rs.closeRecordStore();
			return count;
		}
		catch ( Exception e )
		{
			return LAUNCHES;
		}
	}
}
