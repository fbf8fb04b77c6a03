/*
 * Static helpers that treat a time of day as a packed decimal "utime" HHMMSS with any fractional
 * seconds kept after the point, and do all arithmetic by converting to plain seconds and back.
 * Besides conversions, addition and differences, they read the local clock as a utime, read today
 * as a packed YYMMDD date, and draw a uniform random double.
 */
package com.sl.gmsjgraphs;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class GmsGraphFunctions
{

////***************************************************************************************************************

	public static double gms_secs_in_utime( double seconds )
	{
		// The fraction is split off first so that the integer modulo steps can pack the whole
		// seconds, and it is then added back unchanged; for example, 3725.5 gives s 5, m 2 and h
		// 1, so the result is 10205.5.
		int secs = (int) seconds;
		double decs = seconds - secs;

		// Hours are not wrapped at 24, so 90000 seconds packs as 250000.
		int s = secs % 60;
		int m = (secs % 3600 ) / 60;
		int h = secs / 3600;
		return (double)((h*10000+m*100+s) + decs);
	}

////***************************************************************************************************************

	public static double gms_utime_in_secs( double utime )
	{
		// The value -1.0 is returned for both negative input and invalid minute or second fields.
		if( utime < 0.0 ) return -1.0;

		int whole_secs = (int) utime;

		double decs = utime - whole_secs;

		int secs = whole_secs % 100;
		int mins = (whole_secs % 10000 ) / 100;
		int hours = whole_secs / 10000;
		// A packed minute or second field of 60 or more is rejected, so 17500 (1:75:00) gives
		// -1.0, while hours have no upper limit.
		if( mins < 0 || mins >= 60 || secs < 0 || secs >= 60 )
				return -1.0;
		return( secs + (mins * 60) + (hours * 3600 ) + decs );
	}

////***************************************************************************************************************

	public static double gms_current_utime()
	{
		GregorianCalendar gc = new GregorianCalendar();
		int hrs = gc.get( Calendar.HOUR_OF_DAY );
		int mins = gc.get( Calendar.MINUTE );
		int secs = gc.get( Calendar.SECOND );
		return (double)( (hrs * 10000) + (mins * 100) + (secs) );
	}

////***************************************************************************************************************

	public static double gms_utime_add( double utime, double seconds_delta )
	{
		double secs;
		// The delta is itself read as a utime, so 130 means 1 minute 30 seconds rather than 130
		// seconds.
		secs = gms_utime_in_secs( utime ) + gms_utime_in_secs( seconds_delta );
		return gms_secs_in_utime( secs );
	}

////***************************************************************************************************************

	public static double gms_utime_add_secs( double utime, double secs )
	{
		double ss = gms_utime_in_secs( utime ) + secs;
		// If the shift would go before midnight, the input utime is returned unchanged.
		if( ss < 0.0 )
			return utime;
		return gms_secs_in_utime( ss );
	}

////***************************************************************************************************************

	public static double gms_utime_delta_in_secs( double utime1, double utime2 )
	{
		// The result is positive when utime1 is the later time.
		double secs = gms_utime_in_secs( utime1 ) - gms_utime_in_secs( utime2 );
		return secs;
	}

////***************************************************************************************************************

	public static double gms_utime_delta( double utime1, double utime2 )
	{
		double secs;
		secs = gms_utime_in_secs( utime1 ) - gms_utime_in_secs( utime2 );
		return gms_secs_in_utime( secs );
	}

////***************************************************************************************************************

	public static double gms_current_delta(double utime1) {
            // The result is how long ago utime1 was, in utime form, computed from the current
            // clock time.
            return(gms_utime_delta (gms_current_utime(), utime1));
        }

////***************************************************************************************************************

	public static double gms_current_udate()
	{
		GregorianCalendar gc = new GregorianCalendar();
		int yr = gc.get( Calendar.YEAR );
		int mnth = gc.get( Calendar.MONTH );
		int dd = gc.get( Calendar.DATE );
		// Calendar.MONTH counts from zero, hence the +1.
		return (double)( ((yr % 100) * 10000) + ((mnth+1) * 100) + dd );
	}

////***************************************************************************************************************

	public static double randomInRange (double low, double high)
	{
		// Math.random is in [0, 1), so the result lies in [low, high) when low is less than high.
		return (low + Math.random() * (high - low));
	}
}
