/*
 * Keeps a bounded series of data points for one graph trace and draws it as a line, as point
 * markers, as both, or as bars, through the GmsModel drawing calls. Points come in through the
 * dyn_plotdata overloads, which map each value to pixels against the current value limits and clip
 * box, drop the oldest point once capacity is reached, and keep per-point line and marker colors
 * and styles in parallel arrays. The dyn_call entries set those per-point attributes and add
 * colored threshold levels to a five-slot table whose first slot is preset. doTrace reads all of
 * this at paint time and splits line segments where they cross thresholds. Value limits must be
 * set before plotting, because points that arrive while the x range is empty or reversed, or the y
 * range is zero, are ignored; later limit changes recompute the stored pixels from the stored
 * values.
 */
package com.sl.gmsjgraphs;

import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsObject;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Inherits objname, userData, userWord and vars from GmsObject; the full constructor assigns those
 * directly after calling the default one.
 */
public class GmsGraphTrace extends GmsObject {

    /**
     * Compared by exact string in doTrace: "Line", "Point", "LinePoint" and "Bar" select a drawing
     * mode, and any other value, including null, draws nothing.
     */
    private String traceType;

    /**
     * Pixel box of the trace. X pixels are absolute because toXPixel adds clipLeft, while y pixels
     * run from zero over clipBottom-clipTop, so the two axes use different origins.
     */
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    /**
     * Value ranges mapped onto the clip box. They start at zero, so dyn_plotdata ignores every
     * point until the dyn_xvalimits and dyn_yvalimits calls give nonempty ranges.
     */
    private double xValueMin;
    private double xValueMax;
    private double yValueMin;
    private double yValueMax;

    /**
     * hasPerPointStyle makes line drawing use the per-point color and style arrays, and
     * hasPerPointMarker does the same for markers. dyn_call sets them and only resetMultiMode
     * clears them; doTrace also sets hasPerPointStyle whenever thresholds exist.
     */
    private boolean hasPerPointStyle = false;
    private boolean hasPerPointMarker = false;

    private int barWidth;

    /**
     * Logical number of points kept. dyn_tracelength can set it below the array lengths, which it
     * rounds up to multiples of 100.
     */
    private int capacity;

    private int lineColor;
    private int lineStyle;
    private int lineWidth;

    private int pointColor;
    private int pointStyle;

    /**
     * Parallel per-point arrays indexed 0..pointCount-1 in insertion order, oldest first;
     * dyn_plotdata shifts all eight together when it drops the oldest point.
     */
    private int xPixels[];
    private int yPixels[];
    private double xValues[];
    private double yValues[];
    private int pointLineColors[];
    private int pointLineStyles[];
    private int pointMarkerColors[];
    private int pointMarkerStyles[];
    private int pointCount;
    /**
     * Last point appended, replayed by dyn_plotclear(true).
     */
    private double lastXValue;
    private double lastYValue;
    /**
     * Raised on each append and lowered on each drop of the oldest point, so adding to a full
     * buffer leaves it unchanged; dyn_plotshiftx(double) reads it and resets it to zero.
     */
    private int shiftCount = 0;

    /**
     * thresholdPixels and thresholdColors hold up to five levels kept in ascending pixel order by
     * the sort in dyn_call. thresholdIndexes and thresholdCrossings are rebuilt on each draw by
     * buildThresholdSegments.
     */
    private int thresholdCount;
    private int thresholdIndexes[];
    private int thresholdCrossings[];
    private int thresholdPixels[];
    private int thresholdColors[];
    private boolean hasThresholds = false;

    /**
     * Polyline with threshold-crossing vertices inserted, built by buildThresholdSegments and
     * released again at the end of doTrace.
     */
    private int expandedXPixels[];
    private int expandedYPixels[];
    private int expandedColors[];
    private int expandedStyles[];
    private int expandedCount;

    /**
     * Leaves every array null and capacity at zero; only the full constructor allocates storage.
     */
    public GmsGraphTrace()
    {
        super("GmsGraphTrace", null, null, 0, null, 0, 0, 0, 0);

    }

    /**
     * Uses the line color and style as the marker color and style as well.
     */
    public GmsGraphTrace(String newTraceType, String newName, String newUserData, int newUserWord,
            String newVars, int newClipLeft, int newClipTop, int newClipRight, int newClipBottom,
            int newLineColor, int newLineStyle, int newCapacity, int newBarWidth)
    {

        this(newTraceType, newName, newUserData, newUserWord,
              newVars, newClipLeft, newClipTop, newClipRight, newClipBottom,
              newLineColor, newLineStyle, newLineColor, newLineStyle,
              newCapacity, newBarWidth);

        lineWidth = 1;
    }

    /**
     * Allocates every per-point array at exactly newCapacity and fills each slot with the given
     * line and marker defaults, so points plotted without dyn_call overrides draw in the trace
     * colors.
     */
    public GmsGraphTrace(String newTraceType, String newName, String newUserData, int newUserWord,
              String newVars, int newClipLeft, int newClipTop, int newClipRight, int newClipBottom,
              int newLineColor, int newLineStyle, int newPointColor, int newPointStyle,
              int newCapacity, int newBarWidth)
    {

        this();

        traceType = newTraceType;

        objname = newName;
        userData = newUserData;
        userWord = newUserWord;
        vars = newVars;

        clipLeft = newClipLeft;
        clipTop = newClipTop;
        clipRight = newClipRight;
        clipBottom = newClipBottom;

        lineColor = newLineColor;
        lineStyle = newLineStyle;
        lineWidth = 1;

        pointColor = newPointColor;
        pointStyle = newPointStyle;

        capacity = newCapacity;
        barWidth = newBarWidth;

        xPixels = new int[capacity];
        yPixels = new int[capacity];
        xValues = new double[capacity];
        yValues = new double[capacity];
        pointLineColors = new int[capacity];
        pointLineStyles = new int[capacity];
        pointMarkerColors = new int[capacity];
        pointMarkerStyles = new int[capacity];

        for(int i=0; i < capacity; i++)
        {
            pointLineColors[i] = newLineColor;
            pointLineStyles[i] = newLineStyle;
            pointMarkerColors[i] = newPointColor;
            pointMarkerStyles[i] = newPointStyle;
        }

        pointCount = 0;

        // Slot 0 is the base level at pixel 0 in the line color, so new thresholds start at slot
        // 1, and a line point lying above no higher level keeps the line color.
        thresholdPixels = new int[5];
        thresholdColors = new int[5];
        thresholdPixels[0] = 0;
        thresholdColors[0] = newLineColor;
        thresholdCount = 1;

    }

    /**
     * Recomputes only the axis whose limits moved, from the stored values, so a horizontal resize
     * leaves the y pixels untouched and a vertical one leaves the x pixels untouched.
     */
    public void setTraceLimits(int newClipLeft,
            int newClipTop,
            int newClipRight,
            int newClipBottom)
    {

        if((newClipLeft != clipLeft) || (newClipRight != clipRight))
        {
            clipLeft = newClipLeft;
            clipRight = newClipRight;

            updateExtentFromPoints();
        }

        if((newClipTop != clipTop) || (newClipBottom != clipBottom))
        {
            clipTop = newClipTop;
            clipBottom = newClipBottom;

            updateYPixels();
        }

    }

    /**
     * Also updates width and marker color and style before the common drawing path; these values
     * persist for later calls.
     */
    public void doTrace(GmsModel model, Graphics g, GmsMatrix m,
            int newLineColor, int newLineStyle, int newLineWidth,
            int newPointColor, int newPointStyle)
    {

        lineWidth = newLineWidth;
        pointColor = newPointColor;
        pointStyle = newPointStyle;

        doTrace(model, g, m, newLineColor, newLineStyle);
    }

    /**
     * The line color and style passed in become the trace defaults. The prior clip is read first
     * and restored with GmsModel.setClip at the end, so the trace clip does not leak into later
     * painting.
     */
    public void doTrace(GmsModel model, Graphics g, GmsMatrix m,
            int newLineColor, int newLineStyle)
    {

        lineColor = newLineColor;
        lineStyle = newLineStyle;

        int traceTypeCode = 0;
        int doThreshFlags = 0;

        Rectangle oldClip = g.getClipBounds();

        // No extra clip is applied for a matrix of type 3. Otherwise the trace box is converted
        // through the model and widened by one pixel on each side, so a stroke lying on the box
        // edge still shows.
        if((m == null) || (m.type != 3))
        {
            // Set clip region
            Rectangle clip = new Rectangle(clipLeft, clipTop,
                    (clipRight-clipLeft), (clipBottom-clipTop));
            model.convertRect(m, clip);
            g.clipRect(clip.x-1, clip.y-1, clip.width+2, clip.height+2);
        }

        // The codes act as bit flags for buildThresholdSegments: 1 is line, 2 is markers, 3 is
        // both. Bar (4) sets neither bit, and an unknown type stays 0, so no branch below draws.
        if("Line".equals(traceType)) traceTypeCode = 1;
        else if("Point".equals(traceType)) traceTypeCode = 2;
        else if("LinePoint".equals(traceType)) traceTypeCode = 3;
        else if("Bar".equals(traceType)) traceTypeCode = 4;

        // Once thresholds exist, per-point line styling is switched on for this draw and every
        // later one, because nothing here turns it off again.
        if(hasThresholds)
        {
            doThreshFlags = buildThresholdSegments(traceTypeCode);
            hasPerPointStyle = true;
        }

        if(traceTypeCode == 1) // line
        {

            // Bit 1 means crossing vertices were inserted, so the expanded polyline replaces the
            // stored one. Otherwise the per-point arrays are used, or the single trace style when
            // no per-point style is active.
            if((doThreshFlags&1) != 0)
            {
                model.do_pline(g, m,
                        expandedXPixels, expandedYPixels,
                        expandedCount, expandedColors, expandedStyles);
            }
            else if(hasPerPointStyle)
            {
                model.do_pline(g, m, xPixels, yPixels,
                        pointCount, pointLineColors, pointLineStyles);
            }
            else
            {
                model.do_pline(g, m, xPixels, yPixels,
                        pointCount, lineColor, lineStyle, lineWidth,
                        0, false);
            }
        }        
        else if(traceTypeCode == 2) // point
        {
            for(int i=0; i < pointCount; i++)
            {
                int ptStyle = pointStyle;
                if(hasPerPointMarker) ptStyle = pointMarkerStyles[i];

                // Style 0 or below hides the marker. Styles 1, 3, 4 and 5 pick their own glyphs,
                // and every other positive style draws a plus.
                if(ptStyle <= 0) continue;
                String text = "+";
                switch(ptStyle)
                {
                    case 1:
                        text = ".";
                        break;
                    case 3:
                        text = "*";
                        break;
                    case 4:
                        text = "o";
                        break;
                    case 5:
                        text = "x";
                        break;
                    default:
                        text = "+";
                        break;
                };
                int tx = xPixels[i];
                // This mode checks only the horizontal extent; points outside the box vertically
                // are still passed to the model.
                if((tx < clipLeft) || (tx > clipRight)) continue;
                int ty = yPixels[i];

                // The per-point color is used when markers are per-point or when thresholds
                // recolored them (bit 2); otherwise pointColor is used.
                model.do_text_just(g, m, text, tx, ty,
                        140, 
                        ((hasPerPointMarker || (doThreshFlags&2) != 0) ? pointMarkerColors[i] :  pointColor),
                        2, 3, 3);
            }

        }
        else if(traceTypeCode == 3) // line w/ markers
        {
            if((doThreshFlags&1) != 0)
            {
               model.do_pline(g, m,
                        expandedXPixels, expandedYPixels,
                        expandedCount, expandedColors, expandedStyles);
            }
            else if(hasPerPointStyle)
            {
                model.do_pline(g, m, xPixels, yPixels,
                        pointCount, pointLineColors, pointLineStyles);
            }
            else
            {
                model.do_pline(g, m, xPixels, yPixels,
                        pointCount, lineColor, lineStyle, lineWidth,
                        0, false);
            }

            for(int i=0; i < pointCount; i++)
            {
                // The per-point glyph is used only with hasPerPointMarker. Threshold recoloring
                // (bit 2) changes the color but keeps the trace glyph.
                int ptStyle = pointStyle;
                int color = pointColor;
                if(hasPerPointMarker)
                {
                    ptStyle = pointMarkerStyles[i];
                    color = pointMarkerColors[i];
                }
                else if((doThreshFlags&2) != 0) color = pointMarkerColors[i];

                if(ptStyle <= 0) continue;

                int ptX = xPixels[i];
                int ptY = yPixels[i];

                if(ptStyle <= 0) continue;

                String text = "+";

                int offset = 0;

                if(ptStyle <= 0) continue;
                // Unlike the point-only mode, markers outside the box on either axis are skipped.
                if((ptX < clipLeft) || (ptX > clipRight)) continue;
                if((ptY < clipTop) || (ptY > clipBottom)) continue;

                // Each glyph adds its own vertical offset to the point's y before drawing.
                switch(ptStyle)
                {
                    case 1:
                        text = ".";
                        offset += 44;
                        break;
                    case 3:
                        text = "*";
                        offset -= 4;
                        break;
                    case 4:
                        text = "o";
                        offset += 17;
                        break;
                    case 5:
                        text = "x";
                        offset += 14;
                        break;
                    default:
                        text = "+";
                        offset += 10;
                        break;
                };

                model.do_text_just(g, m, text, ptX, ptY+offset,
                        140, 
                        color, 2, 3, 3);
            }
        }
        else if(traceTypeCode == 4) // bar
        {
            // Only bars that fit strictly inside the box horizontally are drawn, each barWidth
            // wide starting at the point's x pixel.
            for(int i=0; i < pointCount; i++)
            {
                int x = xPixels[i];
                int y = yPixels[i];
                if((x > clipLeft) && ((x+barWidth) < clipRight))
                {
                    // With reversed y limits the bar spans from the point's pixel to the full box
                    // height. Otherwise it spans from pixel 0 to the point's pixel, so its height
                    // equals the y pixel.
                    if(yValueMin > yValueMax)
                    {
                        // Inverted y range
                        model.do_rect(g, m, x, y,
                                barWidth, (clipBottom-clipTop)-y,
                                0, 0, 0, lineColor, true);
                    }
                    else
                    {
                        // Normal y range
                        model.do_rect(g, m, x, 0,
                                barWidth, y,
                                0, 0, 0, lineColor, true);
                    }
                }
            }
        }

        // The expanded arrays are valid only for this draw; the next draw rebuilds them from the
        // current points.
        if((doThreshFlags&1) != 0)
        {
            expandedXPixels = null;
            expandedYPixels = null;
            expandedColors = null;
            expandedStyles = null;
        }

        GmsModel.setClip(g, oldClip);
    }

    /**
     * Returns bit 2 when marker colors were set from thresholds and bit 1 when an expanded
     * polyline was built. Level scans rely on thresholdPixels being ascending, which the sort in
     * dyn_call keeps.
     */
    private int buildThresholdSegments(int traceTypeCode)
    {

        int doThreshFlags = 0;

        // Each marker takes the color of the highest level whose pixel lies below its own,
        // scanning down from the top slot, or pointColor if there is none. Example: levels
        // [0,50,120] with colors c0,c1,c2; y=80 fails 120 and passes 50, giving c1, while y=0
        // passes none because 0>0 is false.
        if((traceTypeCode&2) != 0) // 2: point or line w/ points
        {
            for(int i=0; i < pointCount; i++)
            {
                pointMarkerColors[i] = pointColor;
                for(int j=(thresholdCount-1); j >= 0; j--)
                {
                    if(yPixels[i] > thresholdPixels[j])
                    {
                        pointMarkerColors[i] = thresholdColors[j];
                        break;
                    }
                }
            }
            doThreshFlags |= 2;
        }

        // Starts at the plain point count; crossing vertices are added to it below.
        expandedCount = pointCount;

        if((traceTypeCode&1) != 0) // 1: line or line w/ points
        {

            thresholdIndexes = new int[pointCount];
            thresholdCrossings = new int[pointCount];

            // thresholdCrossings[i] counts the levels from slot 1 up that lie below the point, and
            // thresholdIndexes[i] keeps the highest of them. That level's color becomes the
            // point's line color, overwriting any value set by gms_trace_ecolor.
            for(int i=0; i < pointCount; i++)
            {
                thresholdIndexes[i] = 0;
                thresholdCrossings[i] = 0;
                pointLineColors[i] = lineColor;
                for(int j=1; j < thresholdCount; j++)
                {
                    if(yPixels[i] > thresholdPixels[j])
                    {
                        thresholdCrossings[i]++;
                        thresholdIndexes[i] = j;
                        pointLineColors[i] = thresholdColors[j];
                    }
                }
            }

            // The number of levels crossed between each point and the one before it; crossings of
            // 0 then 2 give two vertices to insert.
            int expandNums[] = new int[pointCount];
                    
            if(pointCount > 0) expandNums[0] = 0;
            for(int i=1; i < pointCount; i++)
            {
                expandNums[i] = Math.abs(thresholdCrossings[i]-thresholdCrossings[i-1]);
                expandedCount += expandNums[i];
            }

            // With no crossings the arrays are not built and bit 1 stays clear. The first point is
            // copied as is, and each later point is preceded by its crossing vertices.
            if(expandedCount > pointCount)
            {
                expandedXPixels = new int[expandedCount];
                expandedYPixels = new int[expandedCount];
                expandedColors = new int[expandedCount];
                expandedStyles = new int[expandedCount];

                int threshIndex;
                expandedXPixels[0] = xPixels[0];
                expandedYPixels[0] = yPixels[0];
                expandedColors[0] = pointLineColors[0];
                expandedStyles[0] = pointLineStyles[0];
                for(int i=1, k=1; i < pointCount; i++,k++)
                {
                    if(expandNums[i] > 0)
                    {

                        threshIndex = thresholdIndexes[i];
                        // Rising segment: the levels from threshIndex-(n-1) up to threshIndex are
                        // inserted in ascending order, each colored by its own level. Example:
                        // (100,20) to (220,140) with levels [0,50,120] inserts (130,50) in c1 and
                        // then (200,120) in c2, with x found by integer interpolation. A nonzero
                        // crossing difference means the two y pixels differ, so the divisor is
                        // never zero.
                        if(yPixels[i] > yPixels[i-1])
                        {
                            for(int j=(expandNums[i]-1); j >= 0; j--,k++)
                            {
                                expandedYPixels[k] = thresholdPixels[threshIndex-j];
                                expandedXPixels[k] = xPixels[i-1]+
                                        (expandedYPixels[k]-yPixels[i-1])*(xPixels[i]-xPixels[i-1])/
                                        (yPixels[i]-yPixels[i-1]);
                                expandedColors[k] = thresholdColors[threshIndex-j];
                                expandedStyles[k] = lineStyle;
                            }
                        }
                        else
                        {
                            // Falling segment: threshIndex belongs to the lower point, so the
                            // levels from threshIndex+n down to threshIndex+1 are inserted, each
                            // colored by the level below it. Example: (100,140) to (220,20)
                            // inserts (120,120) in c1 and then (190,50) in c0.
                            for(int j=(expandNums[i]-1); j >= 0; j--,k++)
                            {
                                expandedYPixels[k] = thresholdPixels[threshIndex+1+j];
                                expandedXPixels[k] = xPixels[i-1]+
                                        (expandedYPixels[k]-yPixels[i-1])*(xPixels[i]-xPixels[i-1])/
                                        (yPixels[i]-yPixels[i-1]);
                                expandedColors[k] = thresholdColors[threshIndex+j];
                                expandedStyles[k] = lineStyle;
                            }
                        }
                    }
                    // The point itself follows its crossing vertices; the outer loop then moves k
                    // past it.
                    if(k < expandedCount)
                    {
                        expandedXPixels[k] = xPixels[i];
                        expandedYPixels[k] = yPixels[i];
                        expandedColors[k] = pointLineColors[i];
                        expandedStyles[k] = pointLineStyles[i];
                    }
                }
            }
            if(expandedCount > pointCount)
            {
                doThreshFlags |= 1;
            }
        }

        return doThreshFlags;
    }

    /**
     * Only acts on a full buffer. It keeps the newest newShiftAmount y pixels, y values and styles
     * at the front: with capacity 100 and amount 20, entries 80..99 move to 0..19 and pointCount
     * becomes 20. The x arrays stay in place.
     */
    public void gms_plotshiftx(int newShiftAmount)
    {
        if(pointCount == capacity)
        {
            if(newShiftAmount != 0)
            {
                pointCount = newShiftAmount;
                // the kept points take the first x slots; their values and styles go with them
                System.arraycopy(yPixels, capacity-pointCount, yPixels, 0, pointCount);
                System.arraycopy(yValues, capacity-pointCount, yValues, 0, pointCount);
                System.arraycopy(pointLineColors, capacity-pointCount, pointLineColors, 0, pointCount);
                System.arraycopy(pointLineStyles, capacity-pointCount, pointLineStyles, 0, pointCount);
                System.arraycopy(pointMarkerColors, capacity-pointCount, pointMarkerColors, 0, pointCount);
                System.arraycopy(pointMarkerStyles, capacity-pointCount, pointMarkerStyles, 0, pointCount);
            }
        }
    }

    /**
     * Dispatches by name; a null or empty name, or an unmatched one, does nothing.
     */
    public void dyn_call(String name, int val)
    {

        if((name == null) || (name.length() == 0)) return;

        if("gms_plotshiftx".equals(name))
        {
            gms_plotshiftx(val);
            return;
        }

        // The value goes to slot pointCount, which the next dyn_plotdata fills. If the buffer is
        // full, the existing colors first shift left one and the value goes to the last slot.
        if("gms_trace_ecolor".equals(name))
        {
            // Per-point line color
            hasPerPointStyle = true;
            int index = pointCount;
            if(index >= capacity)
            {
                for(int i=1; i < index; i++)
                {
                    pointLineColors[i-1] = pointLineColors[i];
                }
                index--;
            }
            if(index < capacity)
            {
                pointLineColors[index] = val;
            }
            return;
        }

        if("gms_trace_estyle".equals(name))
        {
            // Per-point line style
            hasPerPointStyle = true;
            int index = pointCount;
            if(index >= capacity)
            {
                for(int i=1; i < index; i++)
                {
                    pointLineStyles[i-1] = pointLineStyles[i];
                }
                index--;
            }
            if(index < capacity)
            {
                pointLineStyles[index] = val;
            }
            return;
        }

        // Matched by prefix. Names ending in "1" switch on only per-point markers, while other
        // names also switch on per-point line styling.
        if(name.startsWith("gms_trace_mcolor"))
        {
            // Per-point marker color
            hasPerPointMarker = true;
            if(! name.endsWith("1")) hasPerPointStyle = true;
            int index = pointCount;
            if(index >= capacity)
            {
                for(int i=1; i < index; i++)
                {
                    pointMarkerColors[i-1] = pointMarkerColors[i];
                }
                index--;
            }
            if(index < capacity)
            {
                pointMarkerColors[index] = val;
            }
            return;
        }

        if(name.startsWith("gms_trace_mstyle"))
        {
            // Per-point marker style
            hasPerPointMarker = true;
            if(! name.endsWith("1")) hasPerPointStyle = true;
            int index = pointCount;
            if(index >= capacity)
            {
                for(int i=1; i < index; i++)
                {
                    pointMarkerStyles[i-1] = pointMarkerStyles[i];
                }
                index--;
            }
            if(index < capacity)
            {
                pointMarkerStyles[index] = val;
            }
            return;
        }

    }

    /**
     * The value is truncated toward zero, so 2.9 becomes 2.
     */
    public void dyn_call(String name, double val)
    {
        dyn_call(name, (int) val);
    }

    /**
     * Converts the value to a pixel over the y range and box height, as toYPixel does: with y
     * limits 0..100 and a box 200 high, 25 gives pixel 50. An existing level at the same pixel
     * keeps its old color, and once all five slots are used, new levels are ignored.
     */
    public void dyn_call(String name, double dval, int arg)
    {
        if("gms_trace_threshold".equals(name))
        {
            int pixel = (int)Math.round((dval-yValueMin)/(yValueMax-yValueMin)*(clipBottom-clipTop));
            int j;
            for(j=0; j < thresholdCount; j++)
            {
                if(pixel == thresholdPixels[j]) break;
            }
            if(j >= thresholdCount)
            {
                if(thresholdCount < 5)
                {
                    thresholdPixels[thresholdCount] = pixel;
                    thresholdColors[thresholdCount] = arg;
                    thresholdCount++;
                    hasThresholds = true;
                }
            }
            else
            {
                return;
            }

            //sort
            int num = thresholdCount;
            // Bubble sort on the live arrays, moving each color with its pixel, keeps the levels
            // ascending for buildThresholdSegments. It also runs when a full table added nothing.
            int sThreshPixels[] = thresholdPixels;
            int sThreshColors[] = thresholdColors;
            boolean sorted = false;
            while(! sorted)
            {
                sorted = true;
                for(int i=0; i < (num-1); i++)
                {
                    if(sThreshPixels[i] > sThreshPixels[i+1])
                    {
                        sorted = false;
                        int temp = sThreshPixels[i];
                        sThreshPixels[i] = sThreshPixels[i+1];
                        sThreshPixels[i+1] = temp;
                        temp = sThreshColors[i];
                        sThreshColors[i] = sThreshColors[i+1];
                        sThreshColors[i+1] = temp;
                    }
                }
            }

        }

    }

    /**
     * Replays the last appended point through dyn_plotdata, so its pixels are recomputed against
     * the current limits.
     */
    public void dyn_plotclear(boolean keepLastPoint)
    {
        pointCount = 0;
        if(keepLastPoint)
        {
            dyn_plotdata(lastXValue, lastYValue);
        }
    }

    public void dyn_plotclear()
    {
        pointCount = 0;
    }

    /**
     * Recomputes x pixels only when the span changes: moving from 0..100 to 10..110 keeps the old
     * pixels, which leaves the drawn trace to move through the plotshiftx routines.
     */
    public void dyn_xvalimits(double xmin, double xmax)
    {
        double diff1 = (xValueMax-xValueMin);
        double diff2 = (xmax-xmin);
        xValueMin = xmin;
        xValueMax = xmax;
        if(diff2 != diff1)
        {
            updateExtentFromPoints();
        }
    }

    /**
     * Recomputes on any change to either limit.
     */
    public void dyn_xvalimits_2(double xmin, double xmax)
    {
        if((xValueMin != xmin) || (xValueMax != xmax))
        {
            xValueMin = xmin;
            xValueMax = xmax;
            updateExtentFromPoints();
        }
    }

    public void dyn_yvalimits(double ymin, double ymax)
    {
        if((yValueMin != ymin) || (yValueMax != ymax))
        {
            yValueMin = ymin;
            yValueMax = ymax;
            updateYPixels();
        }
    }

    /**
     * Rebuilds x pixels from the stored values, replacing any offset applied by the plotshiftx
     * routines.
     */
    private void updateExtentFromPoints()
    {

        for(int i=0; i < pointCount; i++)
        {
            xPixels[i] = toXPixel(xValues[i]);
        }
    }

    private void updateYPixels()
    {

        for(int i=0; i < pointCount; i++)
        {
            yPixels[i] = toYPixel(yValues[i]);
        }
    }

    /**
     * Storage grows in blocks of 100: a request for 250 gives (249/100)+1 = 3 blocks, or 300
     * slots. Only the first old-capacity entries are copied, and the new per-point slots start at
     * zero rather than at the trace defaults until resetMultiMode refills them.
     */
    public void dyn_tracelength(int newCapacity)
    {
        if(capacity == newCapacity) return;

        int actualCapacity = newCapacity;

        int blocks = ((newCapacity - 1) / 100) + 1;

        actualCapacity = 100 * blocks;

        int xp[] = null;
        // Arrays are only reallocated when too short; shrinking keeps the larger arrays.
        if(xPixels.length < actualCapacity)
        {
            xp = xPixels;
            xPixels = new int[actualCapacity];
            System.arraycopy(xp, 0, xPixels, 0, capacity);

            xp = yPixels;
            yPixels = new int[actualCapacity];
            System.arraycopy(xp, 0, yPixels, 0, capacity);

            double dp[] = xValues;
            xValues = new double[actualCapacity];
            System.arraycopy(dp, 0, xValues, 0, capacity);

            dp = yValues;
            yValues = new double[actualCapacity];
            System.arraycopy(dp, 0, yValues, 0, capacity);

            xp = pointLineColors;
            pointLineColors = new int[actualCapacity];
            System.arraycopy(xp, 0, pointLineColors, 0, capacity);

            xp = pointLineStyles;
            pointLineStyles = new int[actualCapacity];
            System.arraycopy(xp, 0, pointLineStyles, 0, capacity);

            xp = pointMarkerColors;
            pointMarkerColors = new int[actualCapacity];
            System.arraycopy(xp, 0, pointMarkerColors, 0, capacity);

            xp = pointMarkerStyles;
            pointMarkerStyles = new int[actualCapacity];
            System.arraycopy(xp, 0, pointMarkerStyles, 0, capacity);
        }
        // capacity keeps the requested value, not the rounded size. When it drops below
        // pointCount, the newest points beyond it are cut off.
        capacity = newCapacity;
        if(pointCount > capacity) pointCount = capacity;
    }

    /**
     * Spreads points evenly across the x range: with limits 0..99 and capacity 100, the point at
     * index 5 gets x = 5. Unlike the two-value form, reversed y limits are rejected here.
     */
    public void dyn_plotdata(double ydata)
    {
        if((xValueMin >= xValueMax) || (yValueMin >= yValueMax)) return;

        double xvalue = (xValueMin+((double)pointCount*(xValueMax-xValueMin)/(double)(capacity-1)));
        dyn_plotdata(xvalue, ydata);
    }

    /**
     * Scans only the current points and returns 0 when there are none.
     */
    public double dyn_getYValueMin()
    {
        if(pointCount <= 0) return 0;
        double minVal = yValues[0];
        for(int i=1; i < pointCount; i++)
        {
            if(yValues[i] < minVal) minVal = yValues[i];
        }
        return minVal;
    }

    public double dyn_getYValueMax()
    {
        if(pointCount <= 0) return 0;
        double maxVal = yValues[0];
        for(int i=0; i < pointCount; i++)
        {
            if(yValues[i] > maxVal) maxVal = yValues[i];
        }
        return maxVal;
    }

    /**
     * Returns 0 when empty or when xval lies outside the first and last stored x. The scan runs
     * from the newest point back, returning an exact match or interpolating with the next point.
     * With x [0,10,20] and y [0,5,15], xval 12 skips index 2 and at index 1 gives 5 + 0.2*10 = 7.
     * The result is this interpolation when the stored x values ascend.
     */
    public double dyn_getValueAt(double xval)
    {
        if(pointCount <= 0) return 0;

        if(xval < xValues[0]) return 0;
        if(xval > xValues[pointCount-1]) return 0;

        double y = 0;
        for(int i=(pointCount-1); i >= 0; i--)
        {
            if(xval == xValues[i])
            {
                y = yValues[i];
                break;
            }
            if(xval < xValues[i])
            {
                continue;
            }
            if(xval > xValues[i])
            {
                double xdiff = xValues[i+1]-xValues[i];
                double ydiff = yValues[i+1]-yValues[i];
                double xratio = (xval-xValues[i])/xdiff;
                y = yValues[i] + xratio*ydiff;
                break;
            }
        }
        return y;
    }
    /**
     * First and last in storage order; these are the smallest and largest x only when points were
     * appended in rising x.
     */
    public double dyn_getXValueMin()
    {
        if(pointCount > 0) return xValues[0];
        return 0;
    }

    public double dyn_getXValueMax()
    {
        if(pointCount > 0) return xValues[pointCount-1];
        return 0;
    }

    /**
     * Rejects an empty or reversed x range, a zero y range, and zero capacity. A full buffer drops
     * its oldest point first, and the new point's pixels are computed from the current limits.
     */
    public void dyn_plotdata(double xval, double yval)
    {
        if((xValueMin >= xValueMax) || (yValueMin == yValueMax)) return;
        if(capacity <= 0) return;

        // Shifts every per-point array left one slot so the newest point can take the last slot;
        // any exception is printed with the failing index.
        if(pointCount >= capacity)
        {
            int i = 1;
            try
            {
                for(i=1; i < pointCount; i++)
                {
                    xPixels[i-1] = xPixels[i];
                    yPixels[i-1] = yPixels[i];
                    xValues[i-1] = xValues[i];
                    yValues[i-1] = yValues[i];
                    pointLineColors[i-1] = pointLineColors[i];
                    pointLineStyles[i-1] = pointLineStyles[i];
                    pointMarkerColors[i-1] = pointMarkerColors[i];
                    pointMarkerStyles[i-1] = pointMarkerStyles[i];
                }
            }
            catch (Exception ex)
            {
                System.out.println(ex + " i=" + i);
            }
            pointCount--;
            shiftCount--;
        }

        if(pointCount < capacity)
        {
            xPixels[pointCount] = toXPixel(xval);
            yPixels[pointCount] = toYPixel(yval);
            xValues[pointCount] = xval;
            yValues[pointCount] = yval;
            pointCount++;
            lastXValue = xval;
            lastYValue = yval;
            shiftCount++;
        }

        // Clears the stale expanded count; buildThresholdSegments sets it again on the next draw.
        expandedCount = 0;
    }

    /**
     * With x limits 0..100 and a box from 10 to 410, x = 25 maps to 10 + round(0.25*400) = 110.
     */
    private int toXPixel(double xval)
    {
        double tempXValueMax = xValueMax;
        double tempXValueMin = xValueMin;
        double xrange = tempXValueMax - tempXValueMin;
        int width = clipRight - clipLeft;
        int px = clipLeft + (int)Math.round((xval-tempXValueMin)/xrange*width);
        return px;
    }

    /**
     * Measured from zero, not clipTop: with y limits 0..50 and a box 200 high, y = 10 maps to
     * round(0.2*200) = 40.
     */
    private int toYPixel(double yval)
    {
        double tempYValueMax = yValueMax;
        double tempYValueMin = yValueMin;
        double yrange = tempYValueMax - tempYValueMin;
        int height = clipBottom - clipTop;
        int py = (int)Math.round((yval-tempYValueMin)/yrange*height);
        return py;
    }

    public void dyn_plotdata(double xval, double dummyDouble, double yval)
    {
        dyn_plotdata(xval, yval);
    }

    /**
     * Ignores null arrays and unequal lengths, and a single point at x = 0. Each pair goes through
     * dyn_plotdata, so an array longer than capacity leaves only its last capacity points.
     */
    public void dyn_plotdata_array(double xval[], double yval[], boolean reset)
    {

        if((xval == null) || (yval == null) || (xval.length != yval.length)) return;

        // A single zero x value is ignored
        if((xval.length == 1) && (xval[0] == 0.0)) return;

        // If reset is true clear out any existing points first.
        if(reset)
        {
            pointCount = 0;
        }

        for(int i=0; i < xval.length; i++)
        {
            dyn_plotdata(xval[i], yval[i]);
        }

    }

    public void dyn_plotdata_array(double xval[], double dummyArray[], double yval[],
            boolean reset)
    {
        dyn_plotdata_array(xval, yval, reset);
    }

    public void dyn_plotdata_array(double xval[], double dummyDouble, double yval[],
            boolean reset)
    {
        dyn_plotdata_array(xval, yval, reset);
    }

    /**
     * Overloads with scalar arguments add no points.
     */
    public void dyn_plotdata_array(double dummy1, double dummy2, boolean dummy3) {}

    public void dyn_plotdata_array(double dummy1, double dummy2) {}

    public void dyn_plotdata_array(double dummy1, double dummy2, double dummy3) {}

    public void dyn_plotdata_array(double dummy1, double dummy2, double dummy3, boolean dummy4) {}

    /**
     * Moves only the x pixels, by the given value converted to pixels; reset and shiftCount are
     * not used.
     */
    public void dyn_plotshiftx(double xval, boolean reset)
    {
        if(xval != 0)
        {
            double tempXValueMax = xValueMax;
            double tempXValueMin = xValueMin;
            double xrange = tempXValueMax - tempXValueMin;
            int width = clipRight - clipLeft;
            int offset = (int)Math.round(xval/xrange*width);
            for(int i=0; i < pointCount; i++)
            {
                xPixels[i] += offset;
            }
        }
    }

    /**
     * When pointCount equals capacity+1-shiftCount, the first shiftCount x and y pixels are
     * dropped (capacity 100, shiftCount 5 and 96 points leave 91). A nonzero value then offsets
     * every x pixel by its pixel equivalent: with limits 0..100 and a box 400 wide, -5 gives -20.
     * Values and styles do not move.
     */
    public void dyn_plotshiftx(double xval)
    {
        if(pointCount == (capacity + 1 - shiftCount))
        {
            System.arraycopy(xPixels, shiftCount, xPixels, 0, pointCount-shiftCount);
            System.arraycopy(yPixels, shiftCount, yPixels, 0, pointCount-shiftCount);
            pointCount = pointCount - shiftCount;
        }
        if(xval == 0)
        {
            shiftCount = 0;
            return;
        }
        else
        {
            double tempXValueMax = xValueMax;
            double tempXValueMin = xValueMin;
            double xrange = tempXValueMax - tempXValueMin;
            int width = clipRight - clipLeft;
            int offset = (int)Math.round(xval/xrange*width);
            for(int i=0; i < pointCount; i++)
            {
                xPixels[i] += offset;
            }
        }
        shiftCount = 0;
    }

    /**
     * A full buffer drops its first x and y pixels, and a nonzero value then offsets every y pixel
     * by its pixel equivalent. Only pixels change, so a later recompute from the values replaces
     * these offsets.
     */
    public void dyn_plotshifty(double yval)
    {
        if(pointCount == capacity)
        {
            System.arraycopy(xPixels, 1, xPixels, 0, pointCount-1);
            System.arraycopy(yPixels, 1, yPixels, 0, pointCount-1);
            pointCount = pointCount - 1;
        }
        if(yval != 0)
        {
            double tempYValueMax = yValueMax;
            double tempYValueMin = yValueMin;
            double yrange = tempYValueMax - tempYValueMin;
            int height = clipBottom - clipTop;
            int offset = (int)Math.round(yval/yrange*height);
            for(int i=0; i < pointCount; i++)
            {
                yPixels[i] += offset;
            }
        }
    }

    @Override
    public String toString()
    {
        return "GmsGraphTrace";
    }

    public int getDataCount()
    {
        return pointCount;
    }

    /**
     * Returns the backing array itself, longer than the data; only the first getDataCount()
     * entries are current.
     */
    public double[] getDataX()
    {
        return xValues;
    }

    public double[] getDataY()
    {
        return yValues;
    }

    /**
     * Refills every slot up to capacity with the trace defaults. hasThresholds is left set, so the
     * next doTrace switches per-point line styling back on if thresholds exist.
     */
    public void resetMultiMode()
    {
        hasPerPointMarker = false;
        hasPerPointStyle = false;
        for(int i=0; i < capacity; i++)
        {
            pointLineColors[i] = lineColor;
            pointLineStyles[i] = lineStyle;
            pointMarkerColors[i] = pointColor;
            pointMarkerStyles[i] = pointStyle;
        }
    }
}
