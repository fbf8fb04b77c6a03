/*
 * Draws lines, polylines, rectangles, partly filled rectangles, circles, arcs and pie slices with
 * an optional depth edge, Bezier splines and justified text onto a Graphics2D, with antialiasing
 * and dashed strokes. A GmsModel supplies coordinate conversion, colours, fonts and text layout.
 * Shapes generally follow one sequence: points go through the optional GmsMatrix with
 * model.pta_xfto, or, when an unevenly scaling matrix also rotates or mirrors, the matrix is
 * installed on the Graphics2D by applyMatrix. Points are then converted to device pixels, the
 * rendering hints are saved and set, the shape is filled through fillShape and stroked through
 * setLineStyle, and the stroke, hints and transform are restored. The scratch buffers and
 * saved-state fields carry values between these steps, so calls on one instance must not
 * interleave, and setModel must run before any drawing.
 */
package com.sl.gmsjrt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.StringTokenizer;

/**
 * The drawing methods dereference model, so an instance cannot draw until setModel has supplied
 * one.
 */
public class Gms2D
 {
    
    /**
     * Supplies point transformation, page-to-device conversion, colours, fonts and the graphics
     * manager; null until setModel is called.
     */
    private GmsModel model;

	/**
	 * Class used to do some of the 2D basic graphics operations.
	 * Most of these are handled by the GmsModel class, but where
	 * advanced java2D graphical features are needed, these methods are
	 * available to handle that. 
	 */

	private int xBuffer[] = new int[5];
	/**
	 * Scratch arrays for transformed points, reused by most drawing methods. They hold five
	 * entries because do_rect_2d stores four corners plus a repeated closing point, and the text
	 * bounds use four corners plus the origin. Their contents are overwritten by the next call,
	 * and do_rect_2d passes them to do_pline_2d, which can convert them to device pixels in place.
	 */
	private int yBuffer[] = new int[5];
	/**
	 * Holds the composite that fillShape replaced for a fill with partial alpha. fillShape
	 * restores it itself, except when it returns false; the caller then restores it after the
	 * graphics manager has drawn the fill.
	 */
	private Composite savedComposite;
	/**
	 * Fetched from the model by fillShape for fill types 2 to 4. Callers use it only after
	 * fillShape has returned false, which happens only when this field is non-null.
	 */
	private GmsGraphicsManager graphicsManager = null;
	/**
	 * Holds the transform that applyMatrix replaced. Each drawing method resets the Graphics2D to
	 * it at the end and clears it, so a later call does not restore a stale value.
	 */
	private AffineTransform savedTransform;
	/**
	 * Put back after each draw, so the dashed or widened stroke from setLineStyle does not carry
	 * over into later painting on the same Graphics.
	 */
	private BasicStroke defaultStroke = new BasicStroke();
	
	/**
	 * Dash arrays for BasicStroke, alternating drawn and skipped lengths in user-space units;
	 * setLineStyle picks them for line styles 2, 3 and 4.
	 */
	private static final float dashPatternShort[] = { 2f, 2f };
	private static final float dashPatternLong[] = { 10f, 4f };
	private static final float dashDotPattern[] = { 2f, 2f, 8f, 2f };

	/**
	 * Cap and join used by every stroke that setLineStyle builds.
	 */
	private int strokeCap = BasicStroke.CAP_BUTT;
	private int strokeJoin = BasicStroke.JOIN_BEVEL;
	/**
	 * Shape antialiasing value applied during each draw; the options constructor can switch it
	 * off.
	 */
	private Object antialiasHint = RenderingHints.VALUE_ANTIALIAS_ON;
	private Object savedAntialiasing;
	private Object savedTextAntialiasing;
	/**
	 * Static, so it is shared by all instances; only setAntiAlias reads it.
	 */
	private static boolean textAntialiasEnabled = true;
	
	public Gms2D()
	 {
		// do nothing
	 }
	
	/**
	 * Any occurrence of the substring NOAA, as in "fast NOAA", disables shape antialiasing for
	 * this instance. A null options string throws NullPointerException from indexOf.
	 */
	public Gms2D(String options)
	 {
		if (options.indexOf("NOAA") > -1)
			antialiasHint = RenderingHints.VALUE_ANTIALIAS_OFF;
	 }
	 
	public void setModel(GmsModel model)
	 {
		this.model = model;
	 }

	/**
	 * Drawing a line on the canvas. Based on do_line from model, but
	 * with antialiased line drawing.
	 */

	public void do_line_2d(Graphics g, GmsMatrix matrix,
			int x1,int y1,int x2,int y2,
			int linecolour, int linestyle)
	 {
		// Forwards with a line width of 1.
		do_line_2d(g, matrix, x1, y1, x2, y2, linecolour, linestyle, 1);
	 }
	
    public void do_line_2d( Graphics g, GmsMatrix matrix,
		int x1,int y1,int x2,int y2,
		int linecolour, int linestyle, int wref)
     {
    	// Both endpoints are packed into the scratch buffers, so one pta_xfto call transforms them
    	// in place.
    	if (matrix != null)
    	 {
    		xBuffer[0] = x1;
    		yBuffer[0] = y1;
    		xBuffer[1] = x2;
    		yBuffer[1] = y2;
    		model.pta_xfto(matrix, xBuffer, yBuffer, 2, xBuffer, yBuffer);
    		x1 = xBuffer[0];
    		y1 = yBuffer[0];
    		x2 = xBuffer[1];
    		y2 = yBuffer[1];
    	 }
    	
    	int d$xref = model.pc2dcx(x1);
    	int d$yref = model.pc2dcy(y1);
    	int d$xref1 = model.pc2dcx(x2);
    	int d$yref1 = model.pc2dcy(y2);
        
        // Any nonzero style with width 0 is redrawn as solid style 1 at width 1, so style 3 with
        // width 0 draws a solid one-pixel line, not dashes.
        if (wref == 0 && linestyle != 0)   // solid lines should be visible
         {
            wref = 1;
            linestyle = 1;
         }

        Graphics2D g2d = (Graphics2D) g;
        
		// The caller's hints are saved in fields and written back after drawing, so this call's
		// antialiasing choice does not remain on g.
		savedAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		savedTextAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        		RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);

        g2d.setPaint( model.get_color(linecolour));
	
	    // setLineStyle returns false for style 0. The line is then skipped, while the stroke,
	    // hints and transform are still restored below.
	    if (setLineStyle(g2d, linestyle, wref))
	     {
		    g.drawLine(d$xref, d$yref, d$xref1, d$yref1);
	     }

		g2d.setStroke(defaultStroke);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAntialiasing);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedTextAntialiasing);
		
		// Restores any transform still recorded from applyMatrix and clears the field.
		if (savedTransform != null)
		 {
			g2d.setTransform(savedTransform);
			savedTransform = null;
		 }
     }

    public void do_pline_2d(Graphics g, GmsMatrix matrix, int x[], int y[], int count,
        		int linecolor, int linestyle, int wref, boolean close)
     {
    	do_pline_2d(g, matrix, x, y, count, linecolor, linestyle, 1, wref, close);
     }

    public void do_pline_2d(Graphics g, GmsMatrix matrix, int x[], int y[], int count,
    		int linecolor, int linestyle, int wref, int fillcolor,
    		boolean close)
    {
        // Uses fill value 1, a solid opaque fill, and method 1.
        do_pline_2d(g, matrix, x, y, count, linecolor, linestyle, wref, fillcolor, close, 1, 1);
    }
    public void do_pline_2d(Graphics g, GmsMatrix matrix, int x[], int y[], int count,
            int linecolor, int linestyle, int wref, int fillcolor,
            boolean close, int fillpct, int method)
    {
    	 // Adds a null gradient.
    	 do_pline_2d(g, matrix, x, y, count, linecolor, linestyle, wref, fillcolor, close,
    			 fillpct, method, null);
    }
        
	/**
	 * Fills the enclosed path when close is set and then strokes the outline over the fill, so the
	 * line stays on top.
	 */
	public void do_pline_2d(Graphics g, GmsMatrix matrix, int x[], int y[], int count,
			int linecolor, int linestyle, int wref, int fillcolor, boolean close,
			int fillpct, int method, int[] gradient)
	 {
		// An empty point list draws nothing and leaves the hints and transform untouched.
		if (count == 0)
			return;
		
		Graphics2D g2d = (Graphics2D) g;

        int closed = 0;
        
        // A last point equal to the first marks the path as closed: the duplicate is dropped and
        // closePath joins the ends. do_rect_2d's five points therefore become four corners and a
        // closed path.
        if (x[0] == x[count - 1] && y[0] == y[count - 1])
         {
            closed = 1;
            count--;
         }
         
    	// With a matrix, the points are written to new arrays, so the caller's arrays are not
    	// transformed. The gradient goes through the same matrix.
    	if (matrix != null)
    	 {
    		int[] x1 = new int[count];
    		int[] y1 = new int[count];
    		model.pta_xfto(matrix, x, y, count, x1, y1);
    		x = x1;
    		y = y1;
    		model.fgradient_ctm(matrix, gradient);
    	 }
    	 
    	// convert points to device coordinates
    	
    	model.pta_pc2dc(x, y, count);
    	// pta_pc2dc converts x and y in place, since the path below reads them afterwards. With no
    	// matrix, the caller's own arrays are changed to device pixels. The gradient is converted
    	// in the same step.
    	model.fgradient_convert(gradient);
    	
        if (wref == 0 && linestyle != 0)   // solid lines should be visible
         {
            wref = 1;
            linestyle = 1;
         }

        // The path is built in device pixels: a moveTo to the first point, then a lineTo to each
        // remaining point.
        GeneralPath path = new GeneralPath();
        
        path.moveTo(x[0], y[0]);
        
        for (int i = 1; i < count; i++)
         {
            path.lineTo(x[i], y[i]);
         }

		if (closed != 0)
         {
            path.closePath();
         }
		
		// save the current antialiasing hints and apply ours
		
		savedAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		savedTextAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        		RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
		
		// fillShape returns false only for fill types 2 to 4 when the model supplies a graphics
		// manager. Those fills go to the manager instead, after a value such as 250 is cut to its
		// type 2, which drops the alpha part.
		if (close && !fillShape(g2d, path, fillpct, fillcolor, method))
         {
            if (fillpct >= 100)
               fillpct = fillpct / 100;

            graphicsManager.setCanvasModel(model);
            // A null matrix is passed because x and y have already been through the matrix. Zeros
            // fill the line colour, style and width positions.
            graphicsManager.do_pline(g, null, x, y, count, 0, 0, 0, fillcolor,
                close, fillpct, method, gradient);
            
            // fillShape left its alpha composite in place for the manager's fill; it is restored
            // here.
            if (savedComposite != null)
             { 
               g2d.setComposite(savedComposite);
               savedComposite = null;
             }
         }

        g2d.setPaint( model.get_color(linecolor));
        if (setLineStyle(g2d, linestyle, wref))
         {
            g2d.draw(path);
         }

		g2d.setStroke(defaultStroke);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAntialiasing);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedTextAntialiasing);

		if (savedTransform != null)
		 {
			g2d.setTransform(savedTransform);
			savedTransform = null;
		 }
	 }

	public void do_circ_2d(Graphics g, GmsMatrix matrix, int cx, int cy, int r,
	        int linecolor, int linestyle, int wref,
	        int fillcolor, boolean close, int fillpct, int method)
	{
		// Forwards with no gradient.
		do_circ_2d(g, matrix, cx, cy, r, 
				 linecolor, linestyle, wref,
				 fillcolor, close, fillpct, method, null);
	}

	public void do_circ_2d(Graphics g, GmsMatrix matrix, int cx, int cy, int r,
			int linecolor, int linestyle, int wref,
			int fillcolor, boolean close, int fillpct, int method,
			int[] gradient)
	{
		// Forwards with no edge, as edgewidth is 0.
		do_circ_2d(g, matrix, cx, cy, r, linecolor, linestyle, wref,
				fillcolor, close, fillpct, method, gradient, 0, 0);
	}

	public void do_circ_2d(Graphics g, GmsMatrix matrix, int cx, int cy, int r,
			int linecolor, int linestyle, int wref,
			int fillcolor, boolean close, int fillpct, int method,
			int[] gradient, int edgewidth, int edgecolor)
	{
		// Uses the shape matrix for the gradient as well.
		do_circ_2d(g, matrix, matrix, cx, cy, r, linecolor, linestyle, wref,
				fillcolor, close, fillpct, method, gradient, edgewidth, edgecolor);
	}

	/**
	 * Draw a circle on the provided canvas, using the given color and line
	 * style, and filling any interior area with the given fill parameters.
	 */
	@SuppressWarnings("static-access")
	public Ellipse2D do_circ_2d(Graphics g, GmsMatrix matrix,
			GmsMatrix gradientMatrix, int cx, int cy, int r,
			int linecolor, int linestyle, int wref,
			int fillcolor, boolean close, int fillpct, int method,
			int[] gradient, int edgewidth, int edgecolor)
	 {
		// Returns the ellipse that was stroked, in the coordinates in use while drawing: matrix
		// space when applyMatrix was used, device pixels otherwise.
		int x, y, w, h;
		boolean directDraw = true;
		Graphics2D g2d = (Graphics2D) g;
		Ellipse2D.Float circle;
		
		// A matrix that both scales unevenly and rotates turns the circle into a tilted ellipse,
		// which an axis-aligned Ellipse2D cannot express. The matrix is then installed on g2d, and
		// the circle is sized with pc2dcw and pc2dch so the installed transform places it.
		if (isSkewed(matrix) && hasRotation(matrix))
		 {
		    savedTransform = applyMatrix(g2d, matrix);

			x = model.pc2dcw(cx - r);
			y = model.pc2dch(cy - r);
            w = model.pc2dcw(cx + r) -x;
            h = model.pc2dch(cy + r) -y;
			circle = new Ellipse2D.Float(x, y, w, h);
			// In this branch the graphics-manager fill below is skipped, and the gradient is not
			// transformed.
			directDraw = false;
		 }
		else
		 {
    		// The centre and the ends of the horizontal and vertical radii are transformed
    		// together, and each new radius is the length of its mapped vector. With a matrix that
    		// doubles x, r = 10 about (0,0) maps to (20,0) and (0,10), giving radii 20 and 10, an
    		// ellipse.
    		int vRadiusX = r;
    		int vRadiusY = r;
			
    		if (matrix != null)
    		 {
    			xBuffer[0] = cx;
    			yBuffer[0] = cy;
    			xBuffer[1] = cx + r;
    			yBuffer[1] = cy;
    			xBuffer[2] = cx;
    			yBuffer[2] = cy + r;
    			model.pta_xfto(matrix, xBuffer, yBuffer, 3, xBuffer, yBuffer);
    			cx = xBuffer[0];
    			cy = yBuffer[0];
    			vRadiusX = (int) Math.round(Math.sqrt((double)(xBuffer[1] - cx)*(xBuffer[1] - cx)
    					+ (double)(yBuffer[1] - cy)*(yBuffer[1] - cy)));
    			vRadiusY = (int) Math.round(Math.sqrt((double)(xBuffer[2] - cx)*(xBuffer[2] - cx)
    					+ (double)(yBuffer[2] - cy)*(yBuffer[2] - cy)));
    		 }
    		
    		if (gradientMatrix != null)
    		 {
    			model.fgradient_ctm(gradientMatrix, gradient);
    		 }

			// The device box is the centre minus the half-sizes, with the width and height
			// doubled: centre (100,100) and half-sizes 20 and 15 give (80,85,40,30).
			w = model.pc2dcw(vRadiusX);
			h = model.pc2dch(vRadiusY);
			x = model.pc2dcx(cx) - w;
			y = model.pc2dcy(cy) - h;
			w = 2 * w;
			h = 2 * h;
			circle = new Ellipse2D.Float(x, y, w, h);
			model.fgradient_convert(gradient);
		 }
		
		savedAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		savedTextAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        		RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);

		// A copy shifted right and down by edgewidth is filled solid in edgecolor first. Where the
		// circle is filled afterwards, only a crescent of the copy stays visible along its lower
		// right.
		if (edgewidth > 0)
		 {
			Ellipse2D.Float circle2 = new Ellipse2D.Float(x + edgewidth,
					y + edgewidth, w, h);
			fillShape(g2d, circle2, 1, edgecolor, method);
		 }
		
		// As in do_pline_2d, fill types 2 to 4 go to the graphics manager, but only when the
		// circle was built in device pixels. In the applyMatrix branch such a fill is skipped and
		// only the composite is restored.
		if (close && !fillShape(g2d, circle, fillpct, fillcolor, method))
		 {
			if (fillpct >= 100)
				fillpct = fillpct / 100;

			if (directDraw)
			 {
				graphicsManager.setCanvasModel(model);
				graphicsManager.do_circ(g, x, y, w, h, 0, 0,
					fillcolor, close, fillpct, method, gradient);
			 }
			if (savedComposite != null)
			 {
				g2d.setComposite(savedComposite);
				savedComposite = null;
			 }
		 }

		g2d.setPaint( model.get_color(linecolor));

		if (setLineStyle(g2d, linestyle, wref))
		 {
			g2d.draw(circle);
		 }
		// The transform is removed only after the outline, so the stroke is drawn in the same
		// space as the fill.
		if (savedTransform != null)
		 {
			g2d.setTransform(savedTransform);
			savedTransform = null;
		 }
		g2d.setStroke(defaultStroke);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAntialiasing);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedTextAntialiasing);
		
		return circle;	
	 }

    public void do_text_just_2d(Graphics g, GmsMatrix matrix, String s, int x, int y,
    		int w, int h, int hflag, int vflag, int fhref, int frref, int orref)
    {
    	// Forwards without a bounds rectangle.
    	do_text_just_2d(g, matrix, s, x, y, w, h, hflag, vflag, fhref, frref, orref, null);
    }
    
    public void do_text_just_2d(Graphics g, GmsMatrix matrix, String s, int x, int y,
    		int w, int h, int hflag, int vflag, int fhref, int frref, int orref,
    		Rectangle textBounds)
	{
    	String temp;
		// Font reference 1 hands the whole job to the model's own text drawing; other values use
		// the Java2D path below.
		if (fhref == 1)
		 {
			model.do_text_just(g, matrix, s, x, y, w, h, hflag, vflag, fhref, frref, orref, textBounds);
			return;
		 }
		
		// Orientation 2 stacks the characters: "AB" becomes "A\nB", which the multi-line code
		// draws one character per line. A one-character string needs no change.
		if (orref == 2 && s.length() > 1)
		 {
			StringBuffer sb = new StringBuffer(s.length() * 2);
			for (int i = 0; i < s.length(); i++)
			 {
				if (i > 0)
					sb.append('\n');
				sb.append(s.charAt(i));
			 }
			temp = sb.toString();
			// The target overload reads its w argument as the text height, h as the colour and
			// frref as the font reference.
			do_text_just_2d(g, matrix, temp, x, y, w, h, hflag, vflag, frref, textBounds);
		 }
		else
			do_text_just_2d(g, matrix, s, x, y, w, h, hflag, vflag, frref, textBounds);
	}
	
	public void do_text_just_2d(Graphics g, GmsMatrix matrix, String s, int x, int y,
			int w, int h, int hflag, int vflag, int fhref)
	{
		// Passes straight through with no bounds rectangle; the target reads w as the height and h
		// as the colour.
		do_text_just_2d(g, matrix, s, x, y, w, h, hflag, vflag, fhref, null);
	}
	
	/**
	 * Draws single- or multi-line text of page height h at (x,y), justified by hflag and vflag,
	 * and can report the device box it covered in textBounds. With a rotating matrix, the matrix
	 * is installed and drawText flips each string upright. Otherwise the reference point and
	 * height are transformed and the text is drawn directly.
	 */
	@SuppressWarnings("static-access")
	public void do_text_just_2d(Graphics g, GmsMatrix matrix, String s, int x, int y,
			int h, int color, int hflag, int vflag, int fhref, Rectangle textBounds)
	{
	    Graphics2D g2d = (Graphics2D) g;
	    boolean specialTransform = false;
	    int vRefX = x;
	    int vRefY = y;
	    int refDx;
	    int refDy;
	    int dx;
	    int dy;
	    int dh;
        
        if (hasRotation(matrix))
         {
            if (matrix != null)
             {
                xBuffer[0] = x;
                yBuffer[0] = y;
                
                model.pta_xfto(matrix, xBuffer, yBuffer, 1, xBuffer, yBuffer);
                vRefX = xBuffer[0];
                vRefY = yBuffer[0];
             }
             
            // refDx and refDy record where the transformed reference point lands in device pixels,
            // and textBounds is placed there at the end. dx and dy are then measured in the space
            // that applyMatrix installs.
            refDx = model.pc2dcx(vRefX);
            refDy = model.pc2dcy(vRefY);

            savedTransform = applyMatrix(g2d, matrix);

            dx = model.pc2dcw(x);
            dy = model.pc2dch(y);
            int dt = model.pc2dch(y + h);
            // The x term is zero, so dh is the absolute value of dt - dy, the device size of h.
            dh = (int)Math.round( Math.sqrt( (double)(dt - dy) * (double)(dt - dy) +
                    (double)(dx - dx) * (double)(dx - dx) ) );
            specialTransform = true;
         }
        else
         {
            // The reference point and the point h further along y are transformed, and h becomes
            // the distance between them: a matrix scaling by 2 turns h = 10 into 20.
            if (matrix != null)
             {
                xBuffer[0] = x;
                yBuffer[0] = y;
                xBuffer[1] = x;
                yBuffer[1] = y + h;
                
                model.pta_xfto(matrix, xBuffer, yBuffer, 2, xBuffer, yBuffer);
                x = xBuffer[0];
                y = yBuffer[0];
                h = (int) Math.round( Math.sqrt( (double)(xBuffer[1] - xBuffer[0]) * (double)(xBuffer[1] - xBuffer[0]) +
                    (double)(yBuffer[1] - yBuffer[0]) * (double)(yBuffer[1] - yBuffer[0]) ) );
             }
    
            dx = model.pc2dcx(x);
            dh = model.pc2dch(h);
            dy = model.pc2dcy(y);
            refDx = dx;
            refDy = dy;
         }
         
		// save the current antialiasing hints and apply ours
		
		savedAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		savedTextAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        		RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        
		// The font is chosen from the device height dh and the font reference, and its metrics
		// measure each line below.
		Font font = model.getFont(dh, fhref);
		
		g.setFont(font);
		
		FontMetrics fm = g.getFontMetrics(font);
		
		model.set_color(g, color);
		int n;
		int start;
		String token;
		
		int word_width;
		int dy_1;
		
		// Running device bounds of everything drawn, starting at the unjustified reference point.
		int lboth = dx;
		int rboth = dx;
		int tboth = dy;
		int bboth = dy;
		
		// vflag moves the baseline from dy in eighths of dh. With dh = 16, case 2 adds 12, case 3
		// adds 6, case 4 adds nothing, case 5 subtracts 4, and any other value adds the full 16.
		switch (vflag)
		 {
			case 2:
				dy += (int)Math.round( 6.0 * (double)dh / 8.0 );
				break;
			case 3:
				dy += (int)Math.round( 3.0 * (double)dh / 8.0 );
				break;
			case 4:
				// no offset
				break;
			case 5:
				dy -= (int)Math.round( 2.0 * (double)dh / 8.0 );
				break;
			default:
				dy += dh;
		 }
				
		// determine if one line or several lines
		
		n = 1;
		// Counts the newlines: "A\nB\nC" gives 3 lines. A newline at index 0 ends the loop, so a
		// string that starts with one counts as a single line here.
		start = -1;
		
		while ((start = s.indexOf('\n', start+1)) > 0)
			n++;
			
		if (n > 1)
		 {
			// special processing for text containing newlines
			// (several lines of text).
			
			// reverse the order of the lines when drawing with the
			// matrix transform
			if (specialTransform)
			 {
				// applyMatrix flips the y axis, so a larger dy lies higher. Reversing "A\nB\nC" to
				// "C\nB\nA" keeps the first line uppermost. This tokenizer drops empty lines, and
				// the substring removes the trailing newline.
				StringBuffer sb = new StringBuffer(s.length());
				StringTokenizer tokens = new StringTokenizer(s, "\n");
				while (tokens.hasMoreTokens())
				 {
					sb.insert(0, "\n");
					sb.insert(0, tokens.nextToken());
				 }
				s = sb.substring(0, sb.length() - 1);
			 }
			 
			// dy_1 spans from the first baseline to the last. With dh = 16 and three lines it is
			// 32, so vflag 3 shifts the baseline by -16, and vflag 4 and 5 by -32.
			dy_1 = dh * (n-1);
			
			switch (vflag)
			 {
				case 3:
					// vertical center just baseline minus half the
					// text height.
					
					dy -= (int)Math.round( dy_1 / 2.0 );
					break;
				case 4:
					// top just baseline minus entire text height
					
					dy -= dy_1;
					break;
				case 5:
					dy -= dy_1;
					break;
				default:
					// do nothing for all others.
			 }
			 
			// each line of text in S is delimited by \n

			int line_n = 0; // current line
			// Delimiters come back as tokens, so each "\n" advances line_n and blank lines stay as
			// gaps. "\r" tokens are ignored, so a "\r\n" ending advances one line.
			StringTokenizer tokens = new StringTokenizer(s, "\n\r", true);
			while (tokens.hasMoreTokens())
			 {
				token = tokens.nextToken();
				
				if (token.equals("\n"))
				 {
					line_n++;
					continue;
				 }
				else if (token.equals("\r"))
					continue;

				word_width = fm.charsWidth(token.toCharArray(), 0, token.length());		
				
				// justify the text and draw it
				
				int dx_1 = dx;
				// hflag 2 centres each line on dx and hflag 3 ends it at dx: a 40-pixel line with
				// hflag 2 starts at dx - 20. Any other value starts at dx.
				if (hflag == 2)
					dx_1 = dx - word_width / 2;
				if (hflag == 3)
					dx_1 = dx - word_width;

				int dy_2 = dy + (dh * line_n);
				
				drawText(g2d, token, dx_1, dy_2, specialTransform);

				// Each line covers dy_2 - dh to dy_2 vertically and its measured width
				// horizontally; the running bounds grow to include it.
				if (dy_2 - dh < tboth)
					tboth = dy_2 - dh;
				if (dy_2 > bboth)
					bboth = dy_2;
				if (dx_1 < lboth)
					lboth = dx_1;
				if (dx_1 + word_width > rboth)
					rboth = dx_1 + word_width;
			 }
		 }
		else
		 {
			// A single line gets the same justification and bounds, drawn at dy with no line
			// offset.
			token = new String(s);

			word_width = fm.charsWidth(token.toCharArray(), 0, token.length());		
			
			if (hflag == 2)
				dx = dx - word_width / 2;
			if (hflag == 3)
				dx = dx - word_width;

			drawText(g2d, s, dx, dy, specialTransform);
			
			if (dy-dh < tboth)
				tboth = dy-dh;
			if (dy > bboth)
				bboth = dy;
			if (dx < lboth)
				lboth = dx;
			if (dx + word_width > rboth)
				rboth = dx + word_width;
		 }
	
		if (textBounds != null)
		 {
			int x1,y1,x2,y2;
		
    		// The box is shifted by dh / 5 in y. Its four corners and the origin are then mapped
    		// through the matrix, and the result is the axis-aligned box around the mapped
    		// corners, minus the mapped origin, placed at the device reference point. For an
    		// affine matrix, subtracting the mapped origin leaves only its linear part acting on
    		// the corners.
    		bboth = bboth + dh / 5;
    		tboth = tboth + dh / 5;
    		
    		xBuffer[0] = lboth;
    		yBuffer[0] = bboth;
    		xBuffer[1] = rboth;
    		yBuffer[1] = bboth;
    		xBuffer[2] = rboth;
    		yBuffer[2] = tboth;
    		xBuffer[3] = lboth;
    		yBuffer[3] = tboth;
    		xBuffer[4] = 0;
    		yBuffer[4] = 0;

    		model.pta_xfto(matrix, xBuffer, yBuffer, 5, xBuffer, yBuffer);

    		x1 = x2 = xBuffer[0];
    		y1 = y2 = yBuffer[0];
    		
    		// Indexes 0 to 3 are the corners; index 4, the mapped origin, stays out of the minimum
    		// and maximum.
    		for (int i = 1; i < 4; i++)
    		 {
    			if (x1 > xBuffer[i])
    					   x1 = xBuffer[i];
    			if (x2 < xBuffer[i])
    					   x2 = xBuffer[i];
    			if (y1 > yBuffer[i])
    					   y1 = yBuffer[i];
    			if (y2 < yBuffer[i])
    					   y2 = yBuffer[i];
    		 }
    		
    		textBounds.x = x1 - xBuffer[4];
    		textBounds.y = y1 - yBuffer[4];
    		textBounds.width = x2 - x1;
    		textBounds.height = y2 - y1;
    		
    		textBounds.x += refDx;
    		textBounds.y += refDy;
		 }
		 
		if (savedTransform != null)
		 {
			g2d.setTransform(savedTransform);
			savedTransform = null;
		 }
		 
		g2d.setStroke(defaultStroke);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAntialiasing);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedTextAntialiasing);
	}

	private void drawText(Graphics2D g2d, String text, int dx_1, int dy_2,
			boolean rotated)
	{
	    // An empty string draws nothing.
	    if (text.length()==0) return;
		if (rotated)
		 {
			// In a rotated call, applyMatrix's y flip is undone locally around the baseline point
			// so the glyphs read upright. The transform is then restored, so the next line starts
			// from the same state.
			AffineTransform transform = g2d.getTransform();
			
			LineMetrics lm = g2d.getFont().getLineMetrics(text, g2d.getFontRenderContext());
			
			float height = lm.getAscent() + lm.getDescent();
		    // The chain sends a point t further along y from the anchor to dy_2 - height / 2 - t.
		    // With ascent plus descent of 20, the anchor itself lands at dy_2 - 10.
		    AffineTransform translation = AffineTransform.getTranslateInstance(dx_1, dy_2);
		    translation.scale(1.0, -1.0);
		    translation.translate(0, height / 2f);
		    translation.translate(-dx_1, -dy_2);

		    g2d.transform(translation);
		    
			g2d.drawString(text, dx_1, dy_2);

			g2d.setTransform(transform);
		 }
		else
			g2d.drawString(text, dx_1, dy_2);
	}

	public void do_rect_2d(Graphics g, GmsMatrix matrix, int x, int y,
			int w, int h, int linecolor,
			int linestyle, int wref, boolean close)
	{
	   do_rect_2d(g, matrix, x, y, w, h, linecolor, linestyle, 1, wref, close);
	}

	public void do_rect_2d(Graphics g, GmsMatrix matrix, int x, int y,
			int w, int h, int linecolor,
			int linestyle, int wref, int fillcolor, boolean close)
	{
	   // Solid opaque fill value 1, method 1 and no gradient.
	   do_rect_2d(g, matrix, x, y, w, h, linecolor, linestyle, wref, fillcolor, close, 1, 1, null);
	}

	public void do_rect_2d(Graphics g, GmsMatrix matrix, int x, int y,
			int w, int h, int linecolor,
			int linestyle, int wref, int fillcolor, boolean close,
			int fillpct, int method)
	{
	   // Forwards with no gradient.
	   do_rect_2d(g, matrix, x, y, w, h, linecolor, linestyle, wref, fillcolor, close, fillpct, method, null);
	}

    public void do_rect_2d(Graphics g, GmsMatrix matrix, int x, int y,
        int w, int h, int linecolor,
        int linestyle, int wref, int fillcolor, boolean close,
        int fillpct, int[] gradient)
    {
       // Forwards with fill method 1.
       do_rect_2d(g, matrix, x, y, w, h, linecolor, linestyle, wref, fillcolor, close, fillpct, 1, gradient);
    }

	/**
	 * Draw a rectangle as a closed polyline through do_pline_2d.
	 */

    public void do_rect_2d(Graphics g, GmsMatrix matrix, int x, int y,
            int w, int h, int linecolor,
            int linestyle, int wref, int fillcolor, boolean close,
            int fillpct, int method, int[] gradient)
    {
		// set up the four corners and the close point

		xBuffer[0] = x;
		// The fifth point repeats the first, so do_pline_2d treats the outline as closed and drops
		// the duplicate. With no matrix, do_pline_2d converts these shared buffers in place.
		yBuffer[0] = y;
		xBuffer[1] = x + w;
		yBuffer[1] = y;
		xBuffer[2] = x + w;
		yBuffer[2] = y + h;
		xBuffer[3] = x;
		yBuffer[3] = y + h;
		xBuffer[4] = x;
		yBuffer[4] = y;

		do_pline_2d(g, matrix, xBuffer, yBuffer, 5, linecolor, linestyle,
				   wref, fillcolor, close, fillpct, method, gradient);
    }

	public void do_text_in_rect_2d(Graphics g, GmsMatrix matrix,
		    String s, int x, int y, int w, int h,
		    int hflag, int vflag,
		    int fhref, int frref, int orref, int frref2, int clipref)
	{
		// Forwards with textClipFlag 1.
		do_text_in_rect_2d(g, matrix, s, x, y, w, h, hflag, vflag, fhref, frref, orref, frref2, clipref, 1);
	}

	/**
	 * Lay out text inside a rectangle through the model and draw it,
	 * clipping to the resulting rectangle when clipref is 1.
	 */
	
	public void do_text_in_rect_2d(Graphics g, GmsMatrix matrix,
	        String s, int x, int y, int w, int h,
	        int hflag, int vflag,
	        int fhref, int frref, int orref, int frref2, int clipref,
	        int textClipFlag)
	{    
		// layoutText returns the text position as Integers at indexes 0 and 1 and a Rectangle at
		// index 2. Any other types make the casts throw ClassCastException.
		Object[] results = model.layoutText(g, matrix, s, x, y, w, h,
				hflag, vflag, fhref, frref, orref, frref2, clipref, textClipFlag);
			   
		x = ((Integer)results[0]).intValue();
		y = ((Integer)results[1]).intValue();
		// The clip is set only after the text is drawn, so it limits later painting on g, not this
		// text.
		Rectangle rect = (Rectangle)results[2];
		
		// draw the text

        do_text_just_2d(g, matrix, s, x, y, hflag, vflag, fhref, frref, orref, frref2,
        		textClipFlag);

		// clip to the text rectangle when requested

		if (clipref == 1)
			GmsModel.setClip(g, rect);
	}
    
	/**
	 * Draw a rectangle filled to the given percentage, using the
	 * model's background color for the unfilled part.
	 */
	
	public void do_rect_fpct_2d(Graphics g, GmsMatrix matrix, int x, int y,
			int w, int h, int linecolor, int linestyle,
			int fillcolor, boolean close, double pct, int dir)
    {
       // The unfilled part uses the model's background colour, and the outline width is 1.
       do_rect_fpct_2d( g, matrix, x, y, w, h, linecolor, linestyle, 1, fillcolor, close, pct, dir, model.g$background_color);
    }

	public void do_rect_fpct_2d(Graphics g, GmsMatrix matrix, int x, int y,
			int w, int h, int linecolor, int linestyle,
			int fillcolor, boolean close, double pct, int dir, int basecolor)
    {
       // Forwards with an outline width of 1.
       do_rect_fpct_2d( g, matrix, x, y, w, h, linecolor, linestyle, 1, fillcolor, close, pct, dir, basecolor);
    }

	/**
	 * Draw a rectangle filled to pct percent from the side chosen by dir,
	 * with basecolor behind the unfilled part (unless the model uses
	 * transparent unfilled areas) and an outline in linecolor.
	 */
	
	public void do_rect_fpct_2d(Graphics g, GmsMatrix matrix, int x, int y,
			int w, int h, int linecolor, int linestyle, int wref,
			int fillcolor, boolean close, double pct, int dir, int basecolor)
    {	
		// pct is clamped to 0 to 100, so 150 acts as 100 and -5 as 0.
		if (pct < 0.0)
			pct = 0.0;
		if (pct > 100.0)
			pct = 100.0;
			
		// Above 99.99 percent the result is a plain rectangle filled with fillcolor and outlined
		// in linecolor.
		if (close && (pct > 99.99))
		 {
			do_rect_2d(g, matrix, x, y, w, h, linecolor, linestyle, wref, fillcolor, close, 1, 1, null);
			return;
		 }
			
		// Unless the model keeps unfilled areas transparent, the whole rectangle is first filled
		// with basecolor. Its width 0 with a nonzero style becomes a one-pixel solid basecolor
		// outline in do_pline_2d.
		if (close)
		 {
			// fill it according to the fill percentage.
			
			if (!model.transparentUnfillFlag)
				do_rect_2d(g, matrix, x, y, w, h, basecolor, linestyle, 0, basecolor, close, 1, 1, null);
			
			// Fills of 0.01 percent or less draw no filled part. The filled size is rounded to
			// whole units: 25 percent of h = 80 gives 20.
			if (pct > 0.01)
			 {
				// dir 1 grows from x along the width, 2 from the y + h edge, 3 from the x + w
				// edge, and any other value from y. With pct 25 and h 80, dir 2 covers y + 60 to y
				// + 80.
				switch (dir)
				 {
					case 1:
							do_rect_2d(g, matrix, x, y, (int)((pct/100.0)*w+0.5), h, fillcolor, linestyle, 0, fillcolor, close, 1, 1,null);
							break;
					case 2:
							int x1 = (int)((pct/100.0)*h+0.5);
							do_rect_2d(g, matrix, x, y+h-x1, w, x1, fillcolor, linestyle, 0, fillcolor, close, 1, 1, null);
							break;
					case 3:
							int xw = (int)((pct/100.0)*w+0.5);
							do_rect_2d(g, matrix, x+w-xw, y, xw, h, fillcolor, linestyle, 0, fillcolor, close, 1, 1, null);
							break;
					default:
							do_rect_2d(g, matrix, x, y, w, (int)((pct/100.0)*h+0.5), fillcolor, linestyle, 0, fillcolor, close, 1, 1, null);
							break;
				 }
			 }
		 }

		// Applies the same width rule as do_pline_2d before the outline call.
		if (wref == 0 && linestyle != 0)   // solid lines should be visible
		 {
			wref = 1;
			linestyle = 1;
		 }
		 
		// Outline only: close is false, so no fill is drawn and the fill colour argument has no
		// effect.
		do_rect_2d(g, matrix, x, y, w, h, linecolor, linestyle, wref, linecolor, false, 1, 1, null);
    }

	/**
	 * Draw a pie slice or arc sector with the given start and extent
	 * angles in degrees.
	 */
	
    public void do_sect_or_pie_2d(Graphics g, GmsMatrix matrix, int x, int y,
       int r, int linecolor,
       int linestyle, int wref, int fillcolor, boolean close,
       int fillval, int method, double start, double extent, int pie)
    {
      // Forwards with no gradient.
      do_sect_or_pie_2d(g, matrix, x, y, r, linecolor, linestyle, wref, fillcolor, close, fillval, method, start, extent, pie, null);
    }

    /**
     * Draw a pie slice or arc sector with the given start and extent
     * angles in degrees, filled with the optional gradient. A nonzero
     * pie value draws a pie shape, otherwise an open arc.
     */
    public void do_sect_or_pie_2d(Graphics g, GmsMatrix matrix, int x, int y,
        int r, int linecolor,
        int linestyle, int wref, int fillcolor, boolean close,
        int fillval, int method, double start, double extent, int pie,
        int[] gradient)
    {
        // No depth edge and all edge flags false. With close set, edgevals being false also means
        // the slice is filled but not outlined.
        do_sect_or_pie_2d(g, matrix, x, y, r, linecolor, linestyle, wref, fillcolor, close, 
        		fillval, method, start, extent, pie, gradient, 0, false, false, false, false);
    }

    public void do_sect_or_pie_2d(Graphics g, GmsMatrix matrix, int x, int y,
            int r, int linecolor,
            int linestyle, int wref, int fillcolor, boolean close,
            int fillval, int method, double start, double extent, int pie,
            int[] gradient, int fsval, boolean fval, boolean rval, boolean topval, boolean edgevals)
    {
        Arc2D.Float arc;
        int dx;
        int dy;
        int dw;
        int dh;
        int leftSlant = 0;
        
        boolean directDraw = true;
        Graphics2D g2d = (Graphics2D) g;
          
        // Uneven scaling combined with rotation or mirroring cannot be expressed by an
        // axis-aligned Arc2D, so the matrix is installed on g2d. The angles are negated because
        // applyMatrix flips the y axis: a start of 30 becomes -30.
        if (isSkewed(matrix) && (hasRotation(matrix) || isMirrored(matrix)))
         {
            savedTransform = applyMatrix(g2d, matrix);

            dx = model.pc2dcw(x - r);
            dy = model.pc2dch(y - r);
            dw = model.pc2dcw(x + r) - dx;
            dh = model.pc2dch(y + r) - dy;
            
            // negate the angles for the flipped y axis
            start = -start;
            extent = -extent;
            
            directDraw = false;
         }
        else
         {
			// Derives separate x and y radii from the transformed radius vectors, as do_circ_2d
			// does.
			int vRadiusX = r;
			int vRadiusY = r;
			
    		if (matrix != null)
    		 {
    			xBuffer[0] = x;
    			yBuffer[0] = y;
    			xBuffer[1] = x + r;
    			yBuffer[1] = y;
    			xBuffer[2] = x;
    			yBuffer[2] = y + r;
    			model.pta_xfto(matrix, xBuffer, yBuffer, 3, xBuffer, yBuffer);
    			x = xBuffer[0];
    			y = yBuffer[0];
    			vRadiusX = (int) Math.round(Math.sqrt((double)(xBuffer[1] - x)*(xBuffer[1] - x)
    					+ (double)(yBuffer[1] - y)*(yBuffer[1] - y)));
    			vRadiusY = (int) Math.round(Math.sqrt((double)(xBuffer[2] - x)*(xBuffer[2] - x)
    					+ (double)(yBuffer[2] - y)*(yBuffer[2] - y)));
    			
    			if (matrix.type == 3)
    			 {
    				leftSlant = (int) Math.round(model.zzangle(yBuffer[1] - y, xBuffer[1] - x));
    			 }
    			
    			model.fgradient_ctm(matrix, gradient);
    		 }
    		
			// Builds the device box from the centre and the half-sizes, as in do_circ_2d.
			dw = model.pc2dcw(vRadiusX);
			dh = model.pc2dch(vRadiusY);
			dx = model.pc2dcx(x) - dw;
			dy = model.pc2dcy(y) - dh;
			dw = 2 * dw;
			dh = 2 * dh;
			model.fgradient_convert(gradient);
         }
         
        // Arc2D angles are in degrees, counter-clockwise from the positive x axis. A nonzero pie
        // closes the arc through the centre; otherwise the arc stays open.
        arc = new Arc2D.Float((float)dx, (float)dy, (float)dw, (float)dh, (float)start, (float)extent, pie != 0 ? Arc2D.PIE : Arc2D.OPEN);

		savedAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		savedTextAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        		RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);

		// The edge is drawn before the slice, so the slice fill covers its top. It uses a darker
		// fillcolor, and drawEdge receives linestyle in its wref position, so the edge is outlined
		// for any positive line style.
		if (fsval > 0)
		 {
			drawEdge(g2d, dx, dy, dw, dh, linestyle, linecolor,
					model.getColor(fillcolor).darker(), start, extent, arc, fsval, fval, rval, topval);
		 }
        
		// Uses the same graphics-manager fallback as do_circ_2d. The angles are truncated to whole
		// degrees for it, so 45.7 becomes 45.
		if (close && !fillShape(g2d, arc, fillval, fillcolor, method))
         {
            if (fillval >= 100)
               fillval = fillval / 100;

			if (directDraw)
			 {
				graphicsManager.setCanvasModel(model);
				graphicsManager.do_sect_or_pie(g, dx, dy, dw, dh, 0, 0,
					fillcolor, close, fillval, method, (int)start, (int)extent, gradient);
			 }
			
			if (savedComposite != null)
			 {
				g2d.setComposite(savedComposite);
				savedComposite = null;
			 }
         }
         
        g2d.setPaint( model.getColor(linecolor));

        if (setLineStyle(g2d, linestyle, wref))
		 {
        	// With close set, the outline is drawn only when edgevals is true; an open arc is
        	// always stroked.
        	if (!close || edgevals)
        		g2d.draw(arc);
		 }
         
		if (savedTransform != null)
		 {
			g2d.setTransform(savedTransform);
			savedTransform = null;
		 }

		g2d.setStroke(defaultStroke);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAntialiasing);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedTextAntialiasing);
	}

    
	/**
	 * drawEdge - draw the pie edge and fill it with the given color,
	 * handling the left and right sides of the slice and the
	 * front of the pie.
	 * @param g2d
	 * @param x the x pos of the arc bounding box
	 * @param y the y pos
	 * @param w the diameter in x axis
	 * @param h the diameter in y axis
	 * @param wref outlines are drawn when greater than 0
	 * @param linecolor the color edge color
	 * @param fillcolor the fill color used for the edge area of the pie
	 * @param start the start angle
	 * @param extent the extent angle
	 * @param arc the pie slice shape
	 * @param depth the depth of the edge in 2d
	 * @param fval draw the side at the start angle
	 * @param rval draw the side at the end angle
	 * @param topval draw the sides from the center of the pie
	 */
	public void drawEdge(Graphics2D g2d, int x, int y, int w, int h,
			int wref, int linecolor, Color fillcolor,
			double start,
			double extent,
			Arc2D arc, int depth,
			boolean fval, boolean rval, boolean topval)
	{
		// draw some rectangle edges to make the pie have a cylinder shape
		// around the edge.
		
		if (extent == 0.0)
			return;
		// start is brought into 0 to 360: 370 becomes 10, 360 becomes 0 and -30 becomes 330. A
		// start below -360 stays negative.
		if (start > 360.0)
			start = start % 360.0;
		if (start == 360.0)
			start = 0.0;
		if (start < 0)
			start = 360.0+start;

		double vstart = start;
		double weight = extent;
		// end wraps only above 360: start 300 with extent 120 gives 60, while an end of exactly
		// 360 stays 360.
		double end = start + extent;
		
		if (end > 360.0)
			end = end % 360.0;
		
		// The angles are negated because Arc2D turns counter-clockwise on screen, while
		// getEllipseEdgePoint turns toward positive device y. An angle of -90 therefore gives the
		// top of the ellipse, matching Arc2D's 90.
		Point startEdge = getEllipseEdgePoint(x + w / 2, y + h / 2, w, h, -start);
		Point endEdge = getEllipseEdgePoint(x + w / 2, y + h / 2, w, h, -start - extent);

		// A half slice that starts in the right half of the ellipse, with both sides requested, is
		// drawn as one quadrilateral. It runs from the start edge point down by depth, across to
		// the end edge point and back up. Start 0 with extent 180 gives a band the full width of
		// the ellipse along the centre line.
		if (fval && rval && (start > 270.0 || start < 90.0) && (extent == 180.0))
		 {
			// full front area is visible.
			xBuffer[0] = startEdge.x;
			yBuffer[0] = startEdge.y;
			xBuffer[1] = xBuffer[0];
			yBuffer[1] = yBuffer[0] + depth;
			xBuffer[2] = endEdge.x;
			yBuffer[2] = endEdge.y + depth;
			xBuffer[3] = xBuffer[2];
			yBuffer[3] = endEdge.y;
			
			Polygon segment = new Polygon(xBuffer, yBuffer, 4);
			
			g2d.setPaint(fillcolor);
			g2d.fill(segment);
			
			if (wref > 0)
			 {
    			g2d.setPaint(model.getColor(linecolor));
    			g2d.draw(segment);
			 }
		 }
		else
		 {
			// draw the sides from the center of the pie when the start
			// and end are in the correct hemispheres.

			if (topval && fval && (start > 270.0 || start < 90.0))
			 {
				// The side at the start angle is a quadrilateral from the centre, down by depth,
				// to the start edge point, minus the slice area, so only the part outside the
				// slice is painted.
				xBuffer[0] = x + w / 2;
				yBuffer[0] = y + h / 2;
				xBuffer[1] = xBuffer[0];
				yBuffer[1] = yBuffer[0] + depth;
				xBuffer[2] = startEdge.x;
				yBuffer[2] = startEdge.y + depth;
				xBuffer[3] = xBuffer[2];
				yBuffer[3] = startEdge.y;
				
				Polygon segment = new Polygon(xBuffer, yBuffer, 4);
				
				Area erase = new Area(segment);
				
				erase.subtract(new Area(arc));
				
				g2d.setPaint(fillcolor);
				g2d.fill(erase);
				
				if (wref > 0)
				 {
    				g2d.setPaint(model.getColor(linecolor));
    				g2d.draw(erase);
				 }
			 }
			
			// The matching side at the end angle is drawn when end lies strictly between 90 and
			// 270.
			if (topval && rval && (end > 90.0) && (end < 270.0))
			 {
				xBuffer[0] = x + w / 2;
				yBuffer[0] = y + h / 2;
				xBuffer[1] = xBuffer[0];
				yBuffer[1] = yBuffer[0] + depth;
				xBuffer[2] = endEdge.x;
				yBuffer[2] = endEdge.y + depth;
				xBuffer[3] = xBuffer[2];
				yBuffer[3] = endEdge.y;
				
				Polygon segment = new Polygon(xBuffer, yBuffer, 4);
				
				Area erase = new Area(segment);
				
				erase.subtract(new Area(arc));
				
				g2d.setPaint(fillcolor);
				g2d.fill(erase);
				
				if (wref > 0)
				 {
    				g2d.setPaint(model.getColor(linecolor));
    				g2d.draw(erase);
				 }
			 }
		 }
		
		// fill the part of the edge that lies in the front half
		// (180 to 360 degrees) of the ellipse
		
		if (start >= 180.0 || (start + extent) >= 180.0)
		 {
			// Only the part of the slice between 180 and 360 degrees, the lower half on screen,
			// gets a front edge. Start 90 with extent 180 gives vstart 180 and weight 90. The
			// weight is then capped so that vstart + weight stays within 360: start 300 with
			// extent 120 gives weight 60.
			if (start < 180.0)
			 {
				vstart = 180.0;
				weight = extent-(180.0-start);
			 }
			 
			if ((vstart + weight) > 360.0)
				weight = 360.0 - vstart;
				
			fillPieEdge(g2d, x, y, w, h, wref, linecolor, fillcolor,
					vstart, weight, arc, depth);
			
			// the slice wraps past 360 and comes back into the front half
			
			if (start >= end && start > 180.0 && end > 180.0)
			 {
				// A slice that wraps past 360 back into the lower half gets a second piece
				// starting at 180. Start 300 with extent 300 ends at 240, so this piece has extent
				// 300 - 180 - 60 = 60 and spans 180 to 240.
				fillPieEdge(g2d, x, y, w, h, wref, linecolor, fillcolor,
						180.0, extent-180.0-(360.0-start), arc, depth);
			 }
			
			// for 270 case, move the start or end x by 1 to the right
			
			if (start == 270.0)
				startEdge.x++;
			else if (end == 270.0)
				endEdge.x++;

			// Together the two clauses require fval, a positive wref and a start strictly between
			// 180 and 360. The vertical line marks the side of the edge at the start point.
			if (fval && (start > 180.0 && start <= 270.0) && wref > 0 ||
				 fval && (start > 180.0 && start < 360.0) && wref > 0)
			 {
				g2d.setPaint(model.getColor(linecolor));
    			g2d.drawLine(startEdge.x, startEdge.y, startEdge.x, startEdge.y + depth);
			 }

			// Together the two clauses require rval, a positive wref and an end strictly between
			// 180 and 360.
			if (rval && (end > 270.0 && end < 360.0) && wref > 0 ||
				 rval && (end > 180.0 && end < 360.0) && wref > 0)
			 {
				g2d.setPaint(model.getColor(linecolor));
    			g2d.drawLine(endEdge.x, endEdge.y, endEdge.x, endEdge.y + depth);
			 }
		 }
	}

	/**
	 * The open arc, moved down by depth - 1, encloses as an Area the segment between the arc and
	 * its chord. Adding the quadrilateral between the two edge points and their lowered copies,
	 * then subtracting the slice, leaves the visible band under the slice.
	 */
	private void fillPieEdge(Graphics2D g2d, int x, int y, int w, int h,
			int wref, int linecolor, Color fillcolor,
			double start, double extent, Arc2D arc, int depth)
	{
		// make a front arc shape and do shape math for this, and fill it
		
		Arc2D.Float arc2 = new Arc2D.Float(x, y+depth-1, w, h,
				(float)start, (float)extent, Arc2D.OPEN);
    			
		Area erase = new Area(arc2);
		
		Point startEdge = getEllipseEdgePoint(
				x + w / 2, y + h / 2, w, h, -start);
		Point endEdge = getEllipseEdgePoint(
				x + w / 2, y + h / 2, w, h, -start - extent);
		
		// for 270 case, move the start or end x by 1 to the right
		
		if (start == 270.0)
			startEdge.x++;
		else if ((start + extent) % 360.0 >= 270.0)
			endEdge.x++;
		
		// The start is nudged at 270; otherwise the end is nudged when it reaches 270 or more,
		// modulo 360. The same one-pixel rule appears in drawEdge.
		xBuffer[0] = startEdge.x;
		yBuffer[0] = startEdge.y;
		xBuffer[1] = xBuffer[0];
		yBuffer[1] = yBuffer[0] + depth;
		xBuffer[2] = endEdge.x;
		yBuffer[2] = endEdge.y + depth;
		xBuffer[3] = xBuffer[2];
		yBuffer[3] = endEdge.y;
		
		Polygon segment = new Polygon(xBuffer, yBuffer, 4);
		
		erase.add(new Area(segment));
		
		erase.subtract(new Area(arc));
		
		g2d.setPaint(fillcolor);
		g2d.fill(erase);
		
		// The outline is the lowered arc, plus a vertical line where the piece starts at 180 or
		// ends exactly at 360, the left and right extremes of the ellipse.
		if (wref > 0)
		 {
			g2d.setPaint(model.getColor(linecolor));
			g2d.draw(arc2);
			
			if (start == 180.0)
				g2d.drawLine(xBuffer[0], yBuffer[0], xBuffer[1], yBuffer[1]);
			
			if ((start + extent) == 360.0)
				g2d.drawLine(xBuffer[2], yBuffer[2], xBuffer[3], yBuffer[3]);
		 }
	}

	/**
	 * This method calculates the x,y coordinate for an angle on an
	 * ellipse.
	 * @param cx -- center x of ellipse
	 * @param cy -- center y of ellipse
	 * @param w -- width of bounding box
	 * @param h -- height of bounding box
	 * @param degrees -- angle in decimal degrees, 0 along the positive x axis
	 * and increasing toward positive y.
	 * @return the point, truncated to integer coordinates
	 */
	public static Point getEllipseEdgePoint(int cx, int cy,
		    double w, double h, double degrees)
	{
		// Uses the parametric form cx + (w/2) cos t, cy + (h/2) sin t. For cx 100, cy 50, w 200, h
		// 100 and -90 degrees the point is (100, 0). The int cast truncates toward zero, so 99.9
		// becomes 99.
		double ratio1 = w / 2.0;
		double ratio2 = h / 2.0;
		
		double angle2 = degrees * Math.PI / 180.0;
		double x$c = ratio1 * Math.cos(angle2);
		double y$c = ratio2 * Math.sin(angle2);
		
		// add result to center
		
		double xNew = cx + x$c;
		double yNew = cy + y$c;
    
		return new Point((int)xNew, (int)yNew);
	}
    
    /**
     * spline drawing method. Draws Bezier curves through the anchor
     * points in keypoints using their left and right control points.
     */
    
    public void do_spline_2d(Graphics g, GmsMatrix matrix, int linecolor,
            int linestyle,
            int wref,
            boolean closed,
            int fillcolor, boolean filled,
            int fillvalue, int fillmethod,
            boolean forward,
            int keypoints[][], int count[])
    {
        // keypoints rows come in pairs: an even row holds x values and the next row the matching y
        // values. Each row has three entries: anchor, left control and right control. Four rows
        // therefore describe two anchor points.
        Graphics2D g2d = (Graphics2D) g;

		// Only the first row's length is checked.
		if (keypoints[0].length != 3)
			return;

        int points = keypoints.length;
        
    	if (matrix != null)
    	 {
    		// Each pair of rows is transformed and then converted to device pixels in place, so
    		// the caller's keypoints arrays are changed.
    		for (int k$i = 0; k$i < points; k$i+=2)
    		 {
        		model.pta_xfto(matrix, keypoints[k$i], keypoints[k$i+1], 3, keypoints[k$i], keypoints[k$i+1]);
    		 }
    	 }
    	 
        // convert points to device coordinates
    	
    	for (int k$i = 0; k$i < points; k$i+=2)
    	 {
    		model.pta_pc2dc(keypoints[k$i], keypoints[k$i+1], 3);
    	 }
        	
        // From here on, points counts anchors rather than rows.
        points /= 2;
    	
    	
        float[] anch_x = new float[points];
        float[] anch_y = new float[points];
        
        float[] ctrl_r_x = new float[points];
        float[] ctrl_r_y = new float[points];
        
        float[] ctrl_l_x = new float[points];
        float[] ctrl_l_y = new float[points];
   	
    	// convert into AWT format (using local arrays to make it cleaner)
          
    	for (int k$i = 0; k$i < points; k$i++)
    	 {
    	    int p = k$i*2;
    	    int q = p+1;
    	    
    	    anch_x[k$i] = keypoints[p][0];     // anchor x
            anch_y[k$i] = keypoints[q][0];     // anchor y
            
            ctrl_l_x[k$i] = keypoints[p][1];   // control to left
            ctrl_l_y[k$i] = keypoints[q][1];
            
            ctrl_r_x[k$i] = keypoints[p][2];   // control to right
            ctrl_r_y[k$i] = keypoints[q][2];
    	 }
    	
        savedAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        savedTextAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        		RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);

        GeneralPath path = new GeneralPath();
        
		// draw the line 
		
		if (!forward)
		 {
	        // In the given order, the segment from anchor i-1 to anchor i uses the right control
	        // of i-1 and the left control of i. closed adds a segment from the last anchor back to
	        // the first.
	        path.moveTo(anch_x[0], anch_y[0]);

	        for (int i = 1; i < points; i++)
	         {
	            path.curveTo(ctrl_r_x[i-1], ctrl_r_y[i-1],
	                          ctrl_l_x[i], ctrl_l_y[i],
	                          anch_x[i], anch_y[i]);
	         }
	         
	        if (closed)     // closed code
	         {
	            path.curveTo(ctrl_r_x[points-1], ctrl_r_y[points-1],
	                          ctrl_l_x[0], ctrl_l_y[0],
	                          anch_x[0],anch_y[0]);
	         }
		 }
		else    // reverse point order
		 {
            // forward draws from the last anchor to the first, so the controls swap roles: the
            // segment from i+1 to i uses the left control of i+1 and the right control of i.
            // points first becomes the last index.
            points--;
	        path.moveTo(anch_x[points], anch_y[points]);

	        for (int i = points-1; i >= 0; i--)
	         {
	            path.curveTo(ctrl_l_x[i+1], ctrl_l_y[i+1],
	                          ctrl_r_x[i], ctrl_r_y[i],
	                          anch_x[i], anch_y[i]);
	         }
	         
	        if (closed)     // closed code
	         {
	            path.curveTo(ctrl_l_x[0], ctrl_l_y[0],
	                          ctrl_r_x[points], ctrl_r_y[points],
	                          anch_x[points], anch_y[points]);
	         }
		 }
    	 
		// When fillShape hands back a fill type 2 to 4, this method only restores the composite
		// that fillShape left set.
		if (filled && !fillShape(g2d, path, fillvalue, fillcolor, fillmethod))
         {
            if (fillvalue >= 100)
               fillvalue = fillvalue / 100;

            if (savedComposite != null)
             { 
               g2d.setComposite(savedComposite);
               savedComposite = null;
             }
         }

		g2d.setPaint( model.get_color(linecolor));
		
        if (setLineStyle(g2d, linestyle, wref))
         {
            g2d.draw(path);
         }

		g2d.setStroke(defaultStroke);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAntialiasing);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedTextAntialiasing);

		if (savedTransform != null)
		 {
			g2d.setTransform(savedTransform);
			savedTransform = null;
		 }
    }

    /**
     * Sets the stroke for the given line style and width. Returns false
     * when the line style is 0 (no visible line).
     */
    
    private boolean setLineStyle(Graphics2D g2d, int linestyle, int wref)
    {
    	// Styles 2, 3 and 4 pick a dash array. Style 0 gives no stroke and a false result, and 1
    	// or any other value gives a solid line.
    	float[] dashes = null;
    	
    	switch (linestyle)
    	 {
    		case 2:
				dashes = dashPatternShort;
    			break;
    		case 3:	
				dashes = dashPatternLong;
    			break;
    		case 4:
				dashes = dashDotPattern;
    			break;
    	 }
    	
    	BasicStroke stroke = null;
    	
    	if (linestyle == 0)
    	 {
    		// line will not be visible
    		
    		stroke = null;
    	 }
    	else if (dashes == null)
    	 {
        	// wref becomes the stroke width in user-space units, so under an installed matrix the
        	// width scales with it.
        	stroke = new BasicStroke(wref, strokeCap, strokeJoin);
    	 }
    	else
    	 {
    		// Miter limit 1.0 and dash phase 0, so each dash pattern starts at the beginning of
    		// the path.
    		stroke = new BasicStroke(wref, strokeCap, strokeJoin, 1.0f, dashes, 0.0f);
    	 }
    	if (stroke != null)
    	 {
    		g2d.setStroke(stroke);
    		return true;
    	 }
    	else
    		return false;
    }

    private boolean fillShape(Graphics2D g2d, Shape shape, int fillpct, int fillcolor, int method)
    {
		// values of 100 and above hold the fill type in the hundreds
		// and the alpha percentage in the remainder.
		
		int pct = fillpct;
		// For example, 250 gives type 2 at alpha 0.5, 175 gives type 1 at 0.75, and exactly 100
		// gives type 1 at alpha 0, fully transparent. Below 100 the value is the type itself, at
		// full opacity.
		float alpha = 1.0f;
		
		if (fillpct >= 100)
		 {
			pct = fillpct / 100;
			alpha = ((float)(fillpct - pct*100))/100f;
		 }
		
		// A partial alpha swaps in a SRC_OVER composite and keeps the old one in savedComposite.
		if (alpha != 1.0)
		 {
			savedComposite = g2d.getComposite();
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		 }
		else
			savedComposite = null;
		
		switch (pct)
		 {
			case 2:
			case 3:
			case 4:	

				// obtain the graphics manager from the model.
					
				graphicsManager = model.getGraphicsManager();
				// With a manager, false tells the caller to fill through it, and the alpha
				// composite stays set for that fill until the caller restores it. Without a
				// manager, these types fall through to return true with nothing filled.
				if (graphicsManager != null)
					return false;
                else
                    break;
						 
			case 0:
					// nothing to fill (line or unfilled area)
                    break;
			// Type 1 and every type not listed, including values above 4 and negative values, fill
			// the shape solid in fillcolor.
			default:
					g2d.setPaint( model.get_color(fillcolor));
					g2d.fill(shape);
					break;
		 }
		 
		if (savedComposite != null)
		 {
			g2d.setComposite(savedComposite);
			savedComposite = null;
		 }
		 	
		// true tells the caller that the fill has been fully handled here, even when nothing was
		// drawn.
		return true;
    }
    
    /**
     * Tests for uneven scaling. For type 3 it compares the squared lengths of (d0, d1) and (d3,
     * d4): d0 = 2, d4 = 1 and no rotation differ by 3, so that matrix counts. A pure rotation
     * gives equal lengths and does not count. Type 2 compares sx and sy, and other types never
     * count.
     */
    private boolean isSkewed(GmsMatrix matrix)
    {
    	if (matrix == null)
    		return false;
    		
    	if (matrix.type == 3)
    	 {
	    	double d1 = (matrix.d0 * matrix.d0 + matrix.d1 * matrix.d1)
	    			- (matrix.d3 * matrix.d3 + matrix.d4 * matrix.d4);
	    	if (d1 < 0.0)
	    		d1 = -d1;
	    	return (d1 > 4e-08);  
    	 }
    	else if (matrix.type == 2)
    	 {
    		double d1 = matrix.sx - matrix.sy;
    		if (d1 < 0.0)
    			d1 = -d1;
    		return (d1 > 0.0002);  
    	 }
    	else
    		return false;
    }

    /**
     * Only type 3 can rotate, and any nonzero off-diagonal entry, d1 or d3, counts, including a
     * shear.
     */
    private boolean hasRotation(GmsMatrix matrix)
    {
    	if (matrix == null)
    		return false;
    		
    	if (matrix.type == 3)
    	 {
    		return matrix.d1 != 0.0 || matrix.d3 != 0.0;
    	 }
    	return false;
    }
    
    /**
     * The two diagonal scales having opposite signs counts as mirroring; the off-diagonal entries
     * are not checked.
     */
    private boolean isMirrored(GmsMatrix matrix)
    {
    	if (matrix == null)
    		return false;
    		
    	if (matrix.type == 3)
    	 {
	        return (matrix.d0 > 0 && matrix.d4 < 0) || (matrix.d0 < 0 && matrix.d4 > 0);
    	 }
    	else if (matrix.type == 2)
    	 {
	        return (matrix.sx > 0 && matrix.sy < 0) || (matrix.sx < 0 && matrix.sy > 0);
    	 }
    	else
    		return false;
    }

    /**
     * Installs the matrix on top of g2d's current transform and returns the previous transform for
     * the caller to restore. It returns null and changes nothing for a null matrix or an unhandled
     * type.
     */
    private AffineTransform applyMatrix(Graphics2D g2d, GmsMatrix matrix) 
    {
        if (matrix == null)
            return null;
            
        // Translations are divided by the model's pixel multiplier; the linear part is used as it
        // stands.
        double multiplier = model.g$getPixelMultiplier();

        AffineTransform matrixTransform = null;
        
        if (matrix.type == 3)
         {
    		double tx = matrix.d2 / multiplier;
    		double ty = matrix.d5 / multiplier;
                
    		// Type 3 entries are read row by row: x' = d0 x + d1 y + tx and y' = d3 x + d4 y + ty,
    		// hence the d0, d3, d1, d4 order that the AffineTransform constructor expects.
    		matrixTransform = new AffineTransform(matrix.d0, matrix.d3, matrix.d1, matrix.d4,  tx, ty);
         }
        else if (matrix.type == 2)
         {
    		double tx = matrix.dx / multiplier;
    		double ty = matrix.dy / multiplier;
    		
    		// Type 2 is scaling plus translation.
    		matrixTransform = new AffineTransform(matrix.sx, 0, 0, matrix.sy, tx, ty);
         }
        else if (matrix.type == 1)
         {
    		double tx = matrix.dx / multiplier;
    		double ty = matrix.dy / multiplier;
    		
    		// Type 1 only translates.
    		matrixTransform = new AffineTransform( 1, 0, 0, 1, tx, ty);
         }
         
        if (matrixTransform == null)
        	return null;
        	
        AffineTransform saved = g2d.getTransform();
            
        // The three steps below compose to (x, y) -> (x + x0, y0 - y): the page origin lands on
        // its device position and y grows upward. With y0 = 400, (0, 100) goes to (x0, 300).
        int x0 = model.pc2dcx(0);
        int y0 = model.pc2dcy(0);
        
        // move to the device origin and flip the y axis before
        // applying the matrix
 
        g2d.transform(AffineTransform.getTranslateInstance(x0, y0/2.0));
        g2d.transform(AffineTransform.getScaleInstance(1.0, -1.0));
        g2d.transform(AffineTransform.getTranslateInstance(0, -y0/2.0));
 
        // Concatenated last, the matrix acts on coordinates first, before the flip and the origin
        // shift.
        g2d.transform(matrixTransform);
        
        // Callers keep this in savedTransform and restore it when their drawing ends.
        return saved;
    }

	/**
	 * Turns shape antialiasing on regardless of any instance's NOAA option, and sets text
	 * antialiasing from the static flag.
	 */
	public static void setAntiAlias(Graphics g)
	 {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				textAntialiasEnabled?RenderingHints.VALUE_TEXT_ANTIALIAS_ON:RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	 }

	/**
	 * Turns off only shape antialiasing; text antialiasing keeps its current value.
	 */
	public static void removeAntiAlias(Graphics g)
	 {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);				
	 }

	/**
	 * Affects every later setAntiAlias call, across all instances.
	 */
	public static void setDefaultTextAntialiasFlag(boolean enabled)
	 {
		textAntialiasEnabled = enabled;
	 }
}
