/*
 * Draws a straight horizontal or vertical graph axis through GmsModel line and text calls: the
 * main line, big and small tick marks spaced by value steps scaled to the axis length, and a label
 * at each big tick. It can also return those labels as strings without drawing. The shorter doAxis
 * overloads only fill in defaults and forward to the full one, which picks the orientation,
 * computes tick spacing and hands the labels to doEtimeAxisLabels or gms_do_axis_labels.
 * getAxisLabels repeats the same spacing math for the string-returning helpers. The constraint
 * string picks the label kind: "~etime" treats values as epoch milliseconds formatted by
 * SimpleDateFormat, a leading "~time" token formats packed clock values through a keyword spec,
 * and anything else is numeric.
 */
package com.sl.gmsjgraphs;

import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Holds only static methods and tables, so it keeps no per-call state; each result depends only on
 * the arguments and the model passed in.
 */
public class GmsGraphAxis
{
	
	/**
	 * Values for the flags argument of the full doAxis: 0 draws line, ticks and labels, AXIS_ONLY
	 * stops before the labels, and LABELS_ONLY skips the main line and all ticks.
	 */
	public static final int LABELS_AND_AXIS = 0;
	public static final int AXIS_ONLY = 1;
	public static final int LABELS_ONLY = 2;


	//************************************************************************************************

	public static void doAxis(
		GmsModel model,
		java.awt.Graphics g,
		GmsMatrix trans,
		int style,				// not used at this point.
		int font,
		int fontSize,
		int textStyle,
		int biglineSize,				// line thickness of the main axis line.
		int biglineType,
		int bigtickStartDx,				// offsets of the big tick start points.
		int bigtickStartDy,
		int bigtickEndDx,				// offsets of the big tick end points.
		int bigtickEndDy,
		int bigTickSize,				// line thickness of the big tick marks.
		int bigTickType,
		int smalltickStartDx,
		int smalltickStartDy,
		int smalltickEndDx,
		int smalltickEndDy,
		int smallTickSize,
		int smallTickType,
		int xStart,		// endpoints of the axis line.
		int yStart,
		int xEnd,
		int yEnd,
		double bigTickStep,
		double smallTickStep,
		double startValue,
		double endValue,
		String constraint,
		int label_dx, int label_dy,
		int label_font, int label_size,
		int label_just_x,
		int label_just_y,
		int label_color,
		int label_style)
	{
		// Forwards with a null format, which makes numeric labels fall back to model.fmtstr.
		doAxis(model,g,trans,
			style,font,fontSize,textStyle,
			biglineSize,biglineType,
			bigtickStartDx,bigtickStartDy,bigtickEndDx,bigtickEndDy,
			bigTickSize,bigTickType,
			smalltickStartDx,smalltickStartDy,smalltickEndDx,smalltickEndDy,
			smallTickSize,smallTickType,xStart,yStart,xEnd,yEnd,
			bigTickStep,smallTickStep,startValue,endValue,constraint,
			label_dx,label_dy,label_font,label_size,label_just_x,
			label_just_y,label_color,label_style,null);
	}
	
	//************************************************************************************************

	public static void doAxis(
		GmsModel model,
		java.awt.Graphics g,
		GmsMatrix trans,
		int style,				// not used at this point.
		int font,
		int fontSize,
		int textStyle,
		int biglineSize,				// line thickness of the main axis line.
		int biglineType,
		int bigtickStartDx,				// offsets of the big tick start points.
		int bigtickStartDy,
		int bigtickEndDx,				// offsets of the big tick end points.
		int bigtickEndDy,
		int bigTickSize,				// line thickness of the big tick marks.
		int bigTickType,
		int smalltickStartDx,
		int smalltickStartDy,
		int smalltickEndDx,
		int smalltickEndDy,
		int smallTickSize,
		int smallTickType,
		int xStart,		// endpoints of the axis line.
		int yStart,
		int xEnd,
		int yEnd,
		double bigTickStep,
		double smallTickStep,
		double startValue,
		double endValue,
		String constraint,
		int label_dx, int label_dy,
		int label_font, int label_size,
		int label_just_x,
		int label_just_y,
		int label_color,
		int label_style,
		java.text.DecimalFormat format)
	{
		// Supplies the defaults of the full overload: labels run forward from startValue, flags 0
		// draws everything, 1 is passed as biggestXintervalLabel, and OnXAxis true keeps the
		// caller's label justification for every label.
		doAxis(model,g,trans,
			style,font,fontSize,textStyle,
			biglineSize,biglineType,
			bigtickStartDx,bigtickStartDy,bigtickEndDx,bigtickEndDy,
			bigTickSize,bigTickType,
			smalltickStartDx,smalltickStartDy,smalltickEndDx,smalltickEndDy,
			smallTickSize,smallTickType,xStart,yStart,xEnd,yEnd,
			bigTickStep,smallTickStep,startValue,endValue,constraint,
			label_dx,label_dy,label_font,label_size,label_just_x,
			label_just_y,label_color,label_style,
			format,false,0,1,true);
	}
	
	//************************************************************************************************

	public static void doAxis(
		GmsModel model,
		java.awt.Graphics g,
		GmsMatrix trans,
		int style,				// not used at this point.
		int font,
		int fontSize,
		int textStyle,
		int biglineSize,				// line thickness of the main axis line.
		int biglineType,
		int bigtickStartDx,				// offsets of the big tick start points.
		int bigtickStartDy,
		int bigtickEndDx,				// offsets of the big tick end points.
		int bigtickEndDy,
		int bigTickSize,				// line thickness of the big tick marks.
		int bigTickType,
		int smalltickStartDx,
		int smalltickStartDy,
		int smalltickEndDx,
		int smalltickEndDy,
		int smallTickSize,
		int smallTickType,
		int xStart,		// endpoints of the axis line.
		int yStart,
		int xEnd,
		int yEnd,
		double bigTickStep,
		double smallTickStep,
		double startValue,
		double endValue,
		String constraint,
		int label_dx, int label_dy,
		int label_font, int label_size,
		int label_just_x,
		int label_just_y,
		int label_color,
		int label_style,
		java.text.DecimalFormat format,
		boolean stop_at_start)
	{
		// Same defaults as the previous overload, except that the caller chooses stop_at_start.
		doAxis(model,g,trans,
			style,font,fontSize,textStyle,
			biglineSize,biglineType,
			bigtickStartDx,bigtickStartDy,bigtickEndDx,bigtickEndDy,
			bigTickSize,bigTickType,
			smalltickStartDx,smalltickStartDy,smalltickEndDx,smalltickEndDy,
			smallTickSize,smallTickType,xStart,yStart,xEnd,yEnd,
			bigTickStep,smallTickStep,startValue,endValue,constraint,
			label_dx,label_dy,label_font,label_size,label_just_x,
			label_just_y,label_color,label_style,
			format,stop_at_start,0,1,true);
	}

	//************************************************************************************************

	public static void doAxis(GmsModel model, java.awt.Graphics g,GmsMatrix trans,		
			int style,				
			int font,
			int fontSize,
			int textStyle,
			int biglineSize,				// line thickness of the main axis line.
			int biglineType,
			int bigtickStartDx,				// offsets of the big tick start points.
			int bigtickStartDy,
			int bigtickEndDx,				// offsets of the big tick end points.
			int bigtickEndDy,
			int bigTickSize,				// line thickness of the big tick marks.
			int bigTickType,
			int smalltickStartDx,
			int smalltickStartDy,
			int smalltickEndDx,
			int smalltickEndDy,
			int smallTickSize,
			int smallTickType,
			int xStart,		// endpoints of the axis line.
			int yStart,
			int xEnd,
			int yEnd,
			double bigTickStep,
			double smallTickStep,
			double startValue,
			double endValue,
			String constraint,
			int label_dx, int label_dy,
			int label_font, int label_size,
			int label_just_x,
			int label_just_y,
			int label_color,
			int label_style,
			java.text.DecimalFormat format,
			boolean stop_at_start,
			int flags,
			int biggestXintervalLabel,
			boolean OnXAxis) {

		// The span of axis values sets the scale: a step of bigTickStep value units covers
		// bigTickStep * deviceLength / timeDelta device units.
		double timeDelta = Math.abs(endValue - startValue);
		long startLong = 0;
		long endLong = 0;
		// The "~etime" test is checked first below, so an etime constraint never takes the "~time"
		// path.
		boolean isTime = constraint.indexOf("~time") >= 0;
		boolean isEtime = constraint.indexOf("~etime") >= 0;

		// Etime values are epoch milliseconds, so the span is converted to seconds and tick steps
		// are then read as seconds; 0 to 3600000 gives a span of 3600, and a step of 600 gives six
		// intervals along the axis.
		if (isEtime) {
			startLong = (long) startValue;
			endLong = (long) endValue;
			timeDelta = Math.abs(endLong - startLong) / 1000.0;
		} else if (isTime) {
			// Packed clock values can't be subtracted directly, so the span in seconds comes from
			// gms_utime_delta_in_secs.
			timeDelta = Math.abs(GmsGraphFunctions.gms_utime_delta_in_secs(endValue, startValue));
		}

		// All-zero endpoints mean no axis geometry has been set, so nothing is drawn.
		if (xStart == 0 && yStart == 0 && xEnd == 0 && yEnd == 0)
			return;

		// Draw the big line.
		if (  (biglineSize >= 0 )&&(flags != LABELS_ONLY) )
			model.do_line( g, trans, xStart, yStart, xEnd, yEnd, biglineSize, biglineType,biggestXintervalLabel );

		double label_start;
		long label_start_long;
		double label_step;

		// With stop_at_start the label values run backwards: the label at the start position shows
		// endValue and each later one subtracts bigTickStep, while device positions still go from
		// start to end. For etime the negated step is passed on too, so times count down.
		if( stop_at_start ){
			label_start = endValue;
			label_start_long = endLong;
			label_step = (double) (-bigTickStep);
		}
		else{
			label_start = startValue;
			label_start_long = startLong;
			label_step = (double) (bigTickStep);
		}

		double bigtick_thick, smalltick_thick;
		// Equal y values make a horizontal axis; if the x values are also equal the axis is a
		// single point and is rejected with a message.
		if (yStart == yEnd) {
			if (xStart == xEnd) {
				System.err.println("Error: axis must be horizontal or vertical.");
				System.err.println("	limits: (" + xStart + "," + yStart + ") ("
					+ xEnd + "," + yEnd + ")");
				return;
			}
			// Ticks and labels closer together than 1/500 of the axis length are skipped; for a
			// 1000-unit axis xtest is 2, so spacing must exceed 2.
			double xtest = (xEnd - xStart) / 500.0;

			// Draw the bigticks
			if((flags != LABELS_ONLY)){
				// Example: axis from x=100 to x=600 with values 0 to 100 and bigTickStep 10 gives
				// 10*500/100 = 50, so ticks land at 100, 150, ..., 600. When startValue equals
				// endValue the division yields infinity, and only the tick at xStart is drawn.
				bigtick_thick = (double) ((bigTickStep * (xEnd - xStart)) / timeDelta);
				if (bigtick_thick > xtest) {
					double t;

					// Positions accumulate in double and are rounded only when drawn, so a spacing
					// like 33.3 doesn't drift; the +1.0 on the bound keeps the last tick at xEnd
					// when accumulated rounding leaves t slightly past it.
					for (t = (double) xStart; t <= (double) xEnd + 1.0; t += bigtick_thick) {
						int xt = (int) Math.round(t);

						// Each tick is vertical at xt, with its ends offset from the axis y by
						// bigtickStartDy and bigtickEndDy, so these offsets choose which side of
						// the line the ticks stand on.
						model.do_line(g, trans, xt, yStart + bigtickStartDy, xt, yEnd + bigtickEndDy,
							bigTickSize, bigTickType,biggestXintervalLabel);
					}
				}

				// Draw the smallticks
				smalltick_thick = (double) ((smallTickStep * (xEnd - xStart)) / timeDelta);
				// Small ticks use the same density test and also start from xStart, so they
				// coincide with big tick positions when the small step divides the big one.
				if (smalltick_thick > xtest) {
					double t;

					for (t = (double) xStart; t <= (double) xEnd + 1.0; t += smalltick_thick) {
						int xt = (int) Math.round(t);

						model.do_line(g, trans, xt, yStart + smalltickStartDy, xt, yEnd + smalltickEndDy,
							smallTickSize, smallTickType,biggestXintervalLabel);
					}
				}
			}
			// Draw the labels
			if (flags == AXIS_ONLY)
				return;
			// Spacing is recomputed because the LABELS_ONLY case skips the block above where it
			// was first set; labels obey the same density threshold as the big ticks.
			bigtick_thick = (double) ((bigTickStep * (xEnd - xStart)) / timeDelta);
			if (!(bigtick_thick > xtest))
				return;
			// Etime labels take the integer millisecond start and a whole-second step; the cast
			// truncates, so a step of 90.7 becomes 90. Both paths put labels on the line yStart +
			// label_dy, with each label's x taken from its tick position.
			if (isEtime)
				doEtimeAxisLabels( model, g, trans, constraint,
					xStart, xEnd, bigtick_thick,
					label_start_long, (int) label_step,
					label_dx, yStart + label_dy, label_font, label_size,
					label_just_x, label_just_y, label_color, label_style );
			else
				gms_do_axis_labels(model, g, trans, true, constraint,
					xStart, xEnd,
					bigtick_thick,
					label_start, label_step,
					label_dx, yStart + label_dy,
					label_font, label_size,
					label_just_x, label_just_y,
					label_color, label_style, format, OnXAxis );
		}
		else if (xStart == xEnd) {	// it's a vertical line
			// Draw the bigticks
			if((flags != LABELS_ONLY)){
				// A vertical axis only needs positive spacing, not the 1/500 threshold, so a yEnd
				// below yStart gives negative spacing and no ticks.
				bigtick_thick = (double) ((bigTickStep * (yEnd - yStart)) / timeDelta);
				if (bigtick_thick > 0) {
					double t;

					for (t = (double) yStart; t <= (double) yEnd + 1.0; t += bigtick_thick) {
						int yt = (int) Math.round(t);

						// Ticks here are horizontal at yt, offset from the axis x by
						// bigtickStartDx and bigtickEndDx.
						model.do_line(g, trans, xStart + bigtickStartDx, yt, xEnd + bigtickEndDx, yt,
							bigTickSize, bigTickType,biggestXintervalLabel);
					}
				}
				// Draw the smallticks
				smalltick_thick = (double) ((smallTickStep * (yEnd - yStart)) / timeDelta);
				if (smalltick_thick > 0) {
					double t;

					for (t = (double) yStart; t <= (double) yEnd + 1.0; t += smalltick_thick) {
						int yt = (int) Math.round(t);

						model.do_line(g, trans, xStart + smalltickStartDx, yt, xEnd + smalltickEndDx, yt,
							smallTickSize, smallTickType,biggestXintervalLabel);
					}
				}
			}
			// Draw the labels
			if (flags == AXIS_ONLY)
				return;
			// Recomputed for the LABELS_ONLY case, as in the horizontal branch.
			bigtick_thick = (double) ((bigTickStep * (yEnd - yStart)) / timeDelta);
			if (!(bigtick_thick > 0))
				return;
			// There is no etime branch here, and gms_do_axis_labels formats time only when doX is
			// true, so vertical labels are always numeric. The label column is xStart + label_dx;
			// label_dy is passed unchanged and only takes part in the zero-offset check.
			gms_do_axis_labels(model, g, trans, false, constraint,
				yStart, yEnd,
				bigtick_thick,
				label_start, label_step,
				xStart + label_dx, label_dy,
				label_font, label_size,
				label_just_x, label_just_y,
				label_color, label_style, format, OnXAxis );
		}
		else {
			// Reached when the endpoints differ in both x and y; by this point the main line has
			// already been drawn by the call above.
			System.err.println("Error: axis must be horizontal or vertical.");
			System.err.println("	limits: (" + xStart + "," + yStart + ") ("
				+ xEnd + "," + yEnd + ")");
		}
	}
	
	//************************************************************************************************

	/**
	*	Returns the big tick labels of an axis without drawing anything.
	*/

	public static String[] getAxisLabels(GmsModel model, java.awt.Graphics g,GmsMatrix trans,		
		int style,				// not used at this point.
		int font,
		int fontSize,
		int textStyle,
		int biglineSize,				// line thickness of the main axis line.
		int biglineType,
		int bigtickStartDx,				// offsets of the big tick start points.
		int bigtickStartDy,
		int bigtickEndDx,				// offsets of the big tick end points.
		int bigtickEndDy,
		int bigTickSize,				// line thickness of the big tick marks.
		int bigTickType,
		int smalltickStartDx,
		int smalltickStartDy,
		int smalltickEndDx,
		int smalltickEndDy,
		int smallTickSize,
		int smallTickType,
		int xStart,		// endpoints of the axis line.
		int yStart,
		int xEnd,
		int yEnd,
		double bigTickStep,
		double smallTickStep,
		double startValue,
		double endValue,
		String constraint,
			int label_dx, int label_dy,
			int label_font, int label_size,
			int label_just_x,
			int label_just_y,
			int label_color,
			int label_style,
			java.text.DecimalFormat format){

		// Same span calculation as doAxis, so the returned labels match the drawn ones for the
		// same arguments when stop_at_start is false.
		double timeDelta = Math.abs(endValue - startValue);
		long startLong = 0;
		long endLong = 0;
		boolean isTime = constraint.indexOf("~time") >= 0;
		boolean isEtime = constraint.indexOf("~etime") >= 0;

		if (isEtime) {
			startLong = (long) startValue;
			endLong = (long) endValue;
			timeDelta = Math.abs(endLong - startLong) / 1000.0;
		} else if (isTime) {
			timeDelta = Math.abs(GmsGraphFunctions.gms_utime_delta_in_secs(endValue, startValue));
		}

		// Returns null rather than an empty array for unset, single-point or diagonal axes and
		// when big ticks would be too dense, so callers must check for null.
		if (xStart == 0 && yStart == 0 && xEnd == 0 && yEnd == 0)
			return null;

		double bigtick_thick;
		if (yStart == yEnd) {
			if (xStart == xEnd)
				return null;
			double xtest = (xEnd - xStart) / 500.0;
			String [] labels = null;

			bigtick_thick = (double) ((bigTickStep * (xEnd - xStart)) / timeDelta);
			if (!(bigtick_thick > xtest))
				return null;
			// Unlike doAxis, labels always start at startValue and step forward; stop_at_start has
			// no counterpart here.
			if (isEtime)
				labels = getEtimeAxisLabels( constraint,
					xStart, xEnd, bigtick_thick,
					startLong, (int) bigTickStep,
					label_dx, yStart + label_dy );
			else
				labels = gms_do_axis_labels(model, true, constraint,
					xStart, xEnd,
					bigtick_thick,
					startValue, bigTickStep,
					label_dx, yStart + label_dy,
					format);
			return labels;
		}
		else if (xStart == xEnd) {	// it's a vertical line
			String [] labels = null;

			bigtick_thick = (double) ((bigTickStep * (yEnd - yStart)) / timeDelta);
			if (!(bigtick_thick > 0))
				return null;
			// As in doAxis, the vertical branch always yields numeric labels.
			labels = gms_do_axis_labels(model, false, constraint,
				yStart, yEnd,
				bigtick_thick,
				startValue, bigTickStep,
				xStart + label_dx, label_dy,
				format);
			return labels;
		}
		return null;
	}
		
	//************************************************************************************************

	// Draws etime labels along a horizontal axis; the date format follows the "~etime" keyword.
	private static void doEtimeAxisLabels(
		GmsModel model,
		java.awt.Graphics g,
		GmsMatrix trans,
		String constraint,
		double xStart,		// dvalues in device coordinates.
		double xEnd,
		double xInterval,
		long etimeStart,	// milliseconds.
		long etimeStep,		// seconds.
		int label_dx, int label_dy,
		int label_font, int label_size,
		int label_just_x,
		int label_just_y,
		int label_color,
		int label_style){

		// Both offsets being zero turns labels off; in the horizontal call label_dy already
		// includes yStart, so the test is on that combined value.
		if (label_dx == 0 && label_dy == 0)
			return;
		String keyword = "~etime";
		String etimeFormat;
		// The date pattern is whatever follows the first seven characters, the keyword plus one
		// separator: "~etime HH:mm" yields "HH:mm", while "~etime" alone yields an empty pattern
		// and therefore empty labels.
		if (constraint.length() > keyword.length())
			etimeFormat = constraint.substring(keyword.length() + 1);
		else
			etimeFormat = "";
		// The step arrives in seconds and label times are in milliseconds, so it is scaled once;
		// 3600 becomes 3600000, putting each label one hour after the previous one.
		long stepMillis = etimeStep * 1000L;
		double xd = xStart;
		long etime = etimeStart;
		// Uses the same position loop and +1.0 bound as the big ticks, so one label lands on each
		// big tick.
		while (xd <= xEnd + 1.0) {
			int x = (int) Math.round(xd);
			model.do_text_just(g, trans, etimeAxisLabel(etime, etimeFormat), x, label_dy, label_font, label_size,
				label_just_x, label_just_y, label_color, label_style);
			xd += xInterval;
			etime += stepMillis;
		}
	}

	//************************************************************************************************

	private static String[] getEtimeAxisLabels(
		String constraint,
		double xStart,		// dvalues in device coordinates.
		double xEnd,
		double xInterval,
		long etimeStart,	// milliseconds.
		long etimeStep,		// seconds.
		int label_dx, int label_dy){

		// Same on/off test and pattern extraction as doEtimeAxisLabels.
		if (label_dx == 0 && label_dy == 0)
			return null;
		String keyword = "~etime";
		String etimeFormat;
		if (constraint.length() > keyword.length())
			etimeFormat = constraint.substring(keyword.length() + 1);
		else
			etimeFormat = "";
		long stepMillis = etimeStep * 1000L;
		int n = 0;
		double xd = xStart;
		// A first pass counts positions with the same loop as the fill pass, so the array is sized
		// exactly; n is zero only when xStart lies beyond xEnd + 1.
		while (xd <= xEnd + 1.0) { xd += xInterval; n++; }
		if (n == 0)
			return null;
		String[] result = new String[ n ];
		n = 0;
		xd = xStart;
		long etime = etimeStart;
		while (xd <= xEnd + 1.0) {
			result[ n ] = etimeAxisLabel(etime, etimeFormat);
			xd += xInterval;
			etime += stepMillis;
			n++;
		}
		return result;
	}

	//************************************************************************************************

	private static void gms_do_axis_labels(
		GmsModel model,
		java.awt.Graphics g,
		GmsMatrix trans,
		boolean doX,
		String constraint,
		double xStart,		// dvalues in device coordinates.
		double xEnd,
		double xInterval,

		double wxStart,		// value in u, w values.
		double wInterval,
		int label_dx, int label_dy,
		int label_font, int label_size,
		int label_just_x,
		int label_just_y,
		int label_color,
		int label_style,
		java.text.DecimalFormat format, boolean OnXAxis ){
			
		// Zero offsets turn labels off, as for etime labels.
		if (label_dx == 0 && label_dy == 0)
			return;
		boolean first_label = true;
		double xw = wxStart;
		double xd = (double) xStart;
		// StringTokenizer splits on whitespace and only the first two tokens matter: the first
		// must be exactly "~time" to select clock labels, and the second is the spec handed to
		// formatUtime, e.g. "~time ~24hour:~minute".
		StringTokenizer parser = new StringTokenizer( constraint );
		String s;
		String startTime = "";
		String timeSpec = null;
		if( parser.hasMoreTokens() ){
			s = parser.nextToken();
			startTime = s;
		}
		if( parser.hasMoreTokens() )
			timeSpec = parser.nextToken();

		if (startTime.equals("~time") && doX) {
			// A "~time" constraint without a spec draws no labels at all.
			if (timeSpec == null)
				return;
			while (xd <= (double) xEnd + 1.0) {
				int x = (int) Math.round(xd);

				String s2;

				s2 = formatUtime( wxStart, timeSpec );

				model.do_text_just(g, trans, s2, x, label_dy, label_font, label_size,
					label_just_x, label_just_y, label_color, label_style);

				xd += xInterval;
				// Clock labels advance wxStart itself through gms_utime_add_secs instead of adding
				// to xw, since the values are packed clock times.
				wxStart = GmsGraphFunctions.gms_utime_add_secs( wxStart, wInterval );
			}
			return;
		}

		if( doX ){
			// alignx saves the caller's justification, so middle labels can return to it after the
			// first label overrides it.
			int alignx = label_just_x;
			// Does alignment dependent on first/last labels

			while (xd <= (double) xEnd + 1.0) {
				int x = (int) Math.round(xd);
				String s2;

				// xw grows by repeated addition of wInterval, so steps such as 0.1 pick up tiny
				// rounding errors that only the format or fmtstr output hides.
				if (format == null)
					s2 = model.fmtstr(xw, null, null, null, 5);
				else
					s2 = format.format(xw);
				// This is cheating to get rid of that '-0' display.
				if (xw < 0.0 && s2.equals("-0"))
					s2 = "0";

				// Off the X axis, the first label gets justification 1 and the last gets 3; the
				// last is found by checking whether the next step would pass xEnd + 1. A lone
				// label counts as first and gets 1.
				if (!OnXAxis) {
					if (first_label) {
						label_just_x = 1;
						first_label = false;
					}
					else if (xd + xInterval > (double) xEnd + 1.0)
						label_just_x = 3;
					else
						label_just_x = alignx;
				}

				model.do_text_just(g, trans, s2, x, label_dy, label_font, label_size,
					label_just_x, label_just_y, label_color, label_style);

				xd += xInterval;
				xw += wInterval;
			}
		}
		else {
			// Vertical labels use the same scheme on label_just_y, with 4 for the first label and
			// 2 for the last; here x is a y position along the axis.
			int alignx = label_just_y;
			while (xd <= (double) xEnd + 1.0) {
				int x = (int) Math.round(xd);
				String s2;

				if (format == null)
					s2 = model.fmtstr(xw, null, null, null, 5);
				else
					s2 = format.format(xw);

				// Does alignment dependent on first/last labels

				if (!OnXAxis) {
					if (first_label) {
						label_just_y = 4;
						first_label = false;
					}
					else if (xd + xInterval > (double) xEnd + 1.0)
						label_just_y = 2;
					else
						label_just_y = alignx;
				}

				// Text goes at the fixed column label_dx and at the tick's y position.
				model.do_text_just(g, trans, s2, label_dx, x, label_font, label_size,
					label_just_x, label_just_y, label_color, label_style);

				xd += xInterval;
				xw += wInterval;
			}
		}
	}
	
	//************************************************************************************************

	private static String[] gms_do_axis_labels(
		GmsModel model,
		boolean doX,
		String constraint,
		double xStart,		// dvalues in device coordinates.
		double xEnd,
		double xInterval,

		double wxStart,		// value in u, w values.
		double wInterval,
		int label_dx, int label_dy,
		java.text.DecimalFormat format){
			
		// Mirrors the drawing version but collects strings, so the array holds one entry per big
		// tick.
		String[] result = null;
		if (label_dx == 0 && label_dy == 0)
			return null;
		int n = 0;
		double xw = wxStart;
		double xd = (double) xStart;
		StringTokenizer parser = new StringTokenizer( constraint );
		String s;
		String startTime = "";
		String timeSpec = null;
		if( parser.hasMoreTokens() ){
			s = parser.nextToken();
			startTime = s;
		}
		if( parser.hasMoreTokens() )
			timeSpec = parser.nextToken();

		double xc = xd;
		// Counting happens before the "~time" check, so the same size serves both time and numeric
		// labels.
		while (xc <= (double) xEnd + 1.0) { xc += xInterval; n++; }
		if( n == 0 )
			return null;
		if (startTime.equals("~time") && doX) {
			if (timeSpec == null)
				return null;
			result = new String[ n ];
			n = 0;
			while( xd <= (double) xEnd + 1.0 ){
				String s2;
				s2 = formatUtime( wxStart, timeSpec );
				result[ n++ ] = s2;
				xd += xInterval;
				wxStart = GmsGraphFunctions.gms_utime_add_secs( wxStart, wInterval );
			}
			return result;
		}

		// The two branches below fill the array the same way, since placement plays no part when
		// only text is returned.
		result = new String[ n ];
		if( doX ){
			n = 0;
			while( xd <= (double) xEnd + 1.0 ){
				if (format == null)
					result[n++] = model.fmtstr(xw, null, null, null, 5);
				else
					result[n++] = format.format(xw);
				xd += xInterval;
				xw += wInterval;
			}
		}
		else {
			n = 0;
			while( xd <= (double) xEnd + 1.0 ){
				if (format == null)
					result[n++] = model.fmtstr(xw, null, null, null, 5);
				else
					result[n++] = format.format(xw);
				xd += xInterval;
				xw += wInterval;
			}
		}
		return result;
	}

	//************************************************************************************************

		// The big giant test array to set up the different dates and times
		public static final int NUM_FORMAT_STRINGS = 32;

		/**
		 * Type codes stored in formatKeywordTypes; in formatUtime only HOUR_24, HOUR_12, MINUTE,
		 * SECOND and AMPM add text, and other keywords are consumed without output.
		 */
		public static final int NUMERIC = 1;
		public static final int TIME = 2;
		public static final int DAILY = 3;
		public static final int MONTHLY = 4;
		public static final int QUARTERLY = 5;
		public static final int YEARLY = 6;
		public static final int HOUR_24 = 7;
		public static final int HOUR_12 = 8;
		public static final int MINUTE = 9;
		public static final int SECOND = 10;
		public static final int SECOND_REAL = 11;
		public static final int AMPM = 12;
		public static final int DAY_NUMBER = 13;
		public static final int DAY_NAME = 14;
		public static final int MONTH_NUMBER = 15;
		public static final int MONTH_NAME = 16;
		public static final int QUARTER = 17;
		public static final int YEAR = 18;

		/**
		 * Keywords recognised after a tilde in a "~time" spec; the arrays below are parallel and
		 * indexed alike, so a new keyword needs its own type and isWD entry and a larger
		 * NUM_FORMAT_STRINGS.
		 */
		private static String [] formatKeywords =
		{
			"~numeric", "~time", "~daily", "~monthly", "~quarterly", "~yearly",
			"~workdaily", "~wdmonthly", "~wdquarterly", "~wdyearly",
			"~hour", "~12hour", "~24hour",
			"~minute", "~second", "~realsecond",
			"~ampm", "~AMPM",
			"~daynumber","~dayname","~monthnumber", "~monthname", "~quarternumber",
			"~yearnumber", "~DAYNAME", "~MONTHNAME", "~day_number", "~day_name",
			"~month_number", "~month_name", "~DAY_NAME", "~MONTH_NAME"
		};

		private static int [] formatKeywordLengths = new int[ NUM_FORMAT_STRINGS ];

		/**
		 * "~hour" and "~12hour" both map to HOUR_12 and "~24hour" to HOUR_24; the "~wd" keywords
		 * share the types of their plain forms.
		 */
		private static int [] formatKeywordTypes = { 1, 2, 3, 4, 5, 6, 3, 4, 5, 6,
			8, 8, 7, 9, 10, 11, 12, 12, 13, 14, 15, 16, 17, 18, 14, 16, 13, 14, 15, 16, 14, 16 };

		/**
		 * Marks the four "~wd" keywords among the 32 entries.
		 */
		private static boolean [] isWD = { false, false, false, false, false, false,
			true, true, true, true, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false
		};

		static {
			// Caches each keyword length so formatUtime can match with regionMatches and then skip
			// past the keyword.
			for( int i = 0 ; i < NUM_FORMAT_STRINGS; ++i )
				formatKeywordLengths[ i ] = formatKeywords[ i ].length();
		}

		/**
		*	When doing ETimes, the 'format' is expected to be a Java
		*	Simple Date Format. Every literal backslash-n sequence in
		*	the formatted text is replaced with a line break, which
		*	allows for multi-line labels.
		*
		*/

		public static String etimeAxisLabel( long etime, String format ){
			// A null or empty pattern yields an empty label.
			if( format == null || format.length() == 0 )
				return "";
			// A new formatter is built on each call; Locale.US fixes month and day names, and the
			// JVM's default time zone applies.
			java.text.DateFormat dateFormat = new java.text.SimpleDateFormat( format, Locale.US);
			String tstr = dateFormat.format( new java.util.Date( etime ) );
			int index = 0;
			int newindex;
			String finalstr = "";
			// Each two-character sequence, a backslash followed by n, becomes one line break and
			// the scan resumes after it, so "10:00", that sequence, then "01 Jan" turns into a
			// two-line label.
			while( (newindex = tstr.indexOf( "\\n", index ))  >= 0 ){
				finalstr += tstr.substring( index, newindex ) + '\n';
				index = newindex + 2;
			}
			// Appends whatever follows the last sequence; when there is none, the whole text is
			// copied.
			if( index < tstr.length() )
				finalstr += tstr.substring( index );
			return finalstr;
		}

		private static String formatUtime( double utime, String spec )
		{
			StringBuffer sb = new StringBuffer();
			// utime packs a clock time as HHMMSS plus a fraction: 143507.25 gives secs 7, mins 35
			// and hrs 14, and the fraction is dropped when v is truncated into secs.
			double v = (utime - (int) utime) + (double) (((int) utime) % 100);
			int secs = (int) v;
			int mins = (((int) utime) % 10000) / 100;
			int hrs = ((int) utime ) / 10000;
			// Out-of-range parts are forced into range: minutes by modulo, so 96500 gives 9 hours
			// and 5 minutes; seconds are capped at 59; negative values become 0.
			if( mins < 0 ) mins = 0;
			else if( mins >= 60 ) mins = mins % 60;
			if( secs < 0 ) secs = 0;
			else if( secs >= 60 ) secs = 59;
			int pos = 0;
			int index;
			// Text before each tilde is copied as is; at a tilde the table is searched in order
			// and the first case-sensitive match wins, so "~24hour:~minute" with 143507 gives
			// "14:35".
			while( (index = spec.indexOf('~',pos)) >= 0 ){
				if( index > pos ){
					sb.append( spec.substring( pos,index) );
					pos = index;
				}
				else if( index == pos ){
					int i;
					for( i = 0; i < NUM_FORMAT_STRINGS; ++i ){
						if( spec.regionMatches( index, formatKeywords[i], 0, formatKeywordLengths[i] ) ){
							switch( formatKeywordTypes[ i ] ){
								case HOUR_24:
									sb.append( twoDigits( hrs ) );
									break;
								case HOUR_12:
									// Hours up to 12 print unchanged, so 0 shows as "00"; hours 13
									// to 23 lose 12.
									if( hrs <= 12 )
										sb.append( twoDigits( hrs ) );
									else
										sb.append( twoDigits( hrs - 12)  );
									break;
								case MINUTE:
									sb.append( twoDigits( mins ) );
									break;
								case SECOND:
									sb.append( twoDigits( secs ) );
									break;
								case AMPM:
									// Hours up to 12 give "AM" and later hours "PM".
									if( hrs <= 12 )
										sb.append( "AM" );
									else
										sb.append( "PM" );
									break;
								default:
									break;
							}
							break;
						}
					}
					// After a match pos skips the whole keyword; an unknown keyword keeps its
					// tilde in the output and scanning resumes one character later.
					if( i < NUM_FORMAT_STRINGS )
						pos = index + formatKeywordLengths[i];
					else{
						sb.append( '~' );
						pos = index + 1;
					}
				}
			}
			return sb.toString();
		}

		/**
		 * Pads single-digit values with a leading zero, so 5 becomes "05" and 14 stays "14".
		 */
		private static String twoDigits( int v ){
			if( v < 10 )
				return "0" + v;
			else
				return "" + v;
		}

	//************************************************************************************************

}
