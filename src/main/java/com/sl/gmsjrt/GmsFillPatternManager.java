/*
 * Fills polygons, rectangles, ovals and sectors with either a tiled bitmap pattern (fill styles 2
 * and 3) or a software-rendered gradient (fill style 4), and only for calls made without a
 * GmsMatrix. Patterns are square boolean masks kept in one static Vector shared by every instance
 * and built on the first initFillPatterns call. For shapes other than the rectangle, a tile or
 * gradient pixel buffer covering the clipped bounds is merged with a black-on-white mask drawn on
 * a scratch image, so pixels outside the shape turn transparent before the image is drawn. When
 * the static gradientCacheEnabled flag is set, finished gradient images are kept per instance
 * under a string key built from geometry, colour and gradient values. clearState ages these
 * entries by a generation counter. The nested GradientRaster turns stop proportions into a colour
 * ramp and fills linear (clamped or mirrored) and elliptical or circular gradients into ARGB int
 * arrays.
 */
package com.sl.gmsjrt;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Colours, the container and page-to-device conversion all come from the inherited owner, so every
 * drawing method here needs init or setGmsModel to have run first.
 */
public class GmsFillPatternManager extends GmsGraphicsManager implements Serializable {

	/**
	 * Replaced by each createScratchGraphics call and read back by grabPixels right after the
	 * shape is drawn into it, so those two calls must stay next to each other.
	 */
	private Image scratchImage;
	/**
	 * Static and shared by all instances; the index is the pattern number and each element is a
	 * row-major boolean array of side*side entries, or null. Slot 0 is left null by
	 * initDefaultPatterns.
	 */
	private static Vector patterns = null;
	
	/**
	 * Static switch read by drawCachedGradient, cacheGradient and clearState; while it is false,
	 * nothing is stored or looked up.
	 */
	public static boolean gradientCacheEnabled = false;
	
	/**
	 * Maps cacheKey strings to GradientCacheEntry objects; it is created lazily by cacheGradient
	 * and set back to null by initFillPatterns and whenever a purge empties it.
	 */
	private Hashtable gradientCache;
	/**
	 * Bumped by clearState and stamped into each entry's lastUsed, so the difference between the
	 * two is an entry's age in generations.
	 */
	private int cacheGeneration = 0;
    /**
     * Class name handed to GMS.newObjectByClassName while the default patterns are built, so it
     * only has an effect if it is set before the first initFillPatterns call.
     */
    public static String customFillStyleClassname = "custFStyleDefs";
    /**
     * Reused by every do_ method as the input and output of clipToVisible, so its values only hold
     * until the next drawing call.
     */
    private Rectangle fillBounds = new Rectangle();

    /**
     * Builds the shared pattern table on the first call after the superclass has attached the
     * model.
     */
    @Override
    public void init(GmsModel o) {
    	super.init(o);
    	initFillPatterns();
    }    
    
    public void initFillPatterns() {
    	// The table is built only once per class, while the gradient cache and generation count
    	// are reset on every call.
    	if (patterns == null) {
    		patterns = new Vector(10, 10);
	    	initDefaultPatterns();
    	}
    	gradientCache = null;
    	cacheGeneration = 0;
    }

    /**
     * Changing the model drops all cached gradient images, because they were drawn with the
     * previous model's colours.
     */
    @Override
    public void setGmsModel(GmsModel model) {

        super.setGmsModel(model);
        initFillPatterns();
    }
        
    /**
     * Returns the tile's side length from the mask's entry count; a default 256-entry mask gives
     * 16. A null slot gives 0, and an index past the end makes Vector.elementAt throw, which is
     * why callers range-check first.
     */
    public int getImageSize(int pattern) {
        boolean[] b = (boolean[]) patterns.elementAt(pattern);
        if (b == null)
          return 0;
        double s = Math.sqrt(b.length);
        return (int) s;
    }

    
    /**
     * Turns a pattern mask into ARGB pixels in the same row-major order. Set bits become the
     * opaque colour, and clear bits become 0 (fully transparent) or, when reverse is true, opaque
     * white.
     */
    private int[] patternPixels(int patternIndex, Color backColor, boolean reverse) {
    	
    	boolean[] b;
        int i = 0;
        int RGBcolor = 0xFF000000;
        int RGBblank = 0;
        if (backColor == null)
        	backColor = Color.black;

        // OR-ing in the full alpha byte paints translucent model colours as opaque pattern pixels.
        RGBcolor = backColor.getRGB()|0xff000000;
        RGBblank = (reverse ? 0xffffffff : 0);

        b = (boolean[]) patterns.elementAt(patternIndex);
        if (b == null) {
            return null;
        }

        int[] pixels = new int[b.length];

        while (i < b.length) {
           	if (b[i])
              	pixels[i] = RGBcolor;
          	else
              	pixels[i] = RGBblank;
            i++;
        }
        return pixels;
    }
    
    /**
     * Builds a single tile image; the side is recovered from the pixel count, and it is used both
     * as width and as scanline length.
     */
    public Image makePatternImage(int patternIndex, Color backColor, boolean reverse) {
    	int[] pixels = patternPixels(patternIndex, backColor, reverse);
    	if (pixels == null)
    		return null;
    	int size = (int) Math.sqrt(pixels.length);
    	return Toolkit.getDefaultToolkit().createImage(
    		new MemoryImageSource(size, size, pixels, 0, size));
    }
            
	/**
	 * The gradient array holds the type in [0], an angle in [1], two end points in [2..5] in
	 * device coordinates, and four (proportion, colour index) pairs in [6..13]. A pair whose
	 * proportion is 0 is skipped. The method returns null when a type 0 or 1 gradient has
	 * coincident end points or the type is not 0, 1 or 2, and callers then fill with a solid
	 * colour.
	 */
	private int[] gradientPixels(int x, int y, int w, int h, int colorIdx, int[] grad) {
		
		Color backColor = (owner != null ? owner.getColor(colorIdx) : Color.black);

		// only gradient type 2 may have equal end points
		if (grad[0] != 2
			&& grad[2] == grad[4]
			&& grad[3] == grad[5])
			return null;

		// End points are shifted so they are relative to the fill area's top-left corner, which is
		// where GradientRaster.render puts pixel 0.
		int x1 = grad[2] - x;
		int y1 = grad[3] - y;
		int x2 = grad[4] - x;
		int y2 = grad[5] - y;
           
	    int angle = grad[1];

		int[] prop 	= new int[4];
		int[] color = new int[4];
		int propCount = 0;
		// Packs the non-zero stops to the front; for example, grad[6]=0, grad[8]=5000, grad[9]=3
		// gives propCount 1 with prop[0]=5000 and colour index 3.
		for (int i=0; i<4; i++)
			if (grad[6 + i*2] != 0) {
				prop[propCount] 	= grad[6 + i*2];
				color[propCount] 	= grad[7 + i*2];
				propCount ++;
			}
			
		float[] dist = new float[propCount];
		Color[] colors = new Color[propCount];
		for (int i=0; i<propCount; i++) {
			// Proportions are in ten-thousandths, so 5000 becomes 0.5 of the gradient length.
			dist[i] = ((float) prop[i])/10000f;
			colors[i] = owner.getColor(color[i]);
		}
	        
	    Object p1 = null;
	    Object p2 = null;
	    int [] pixels = null;
	        	 
	    // Types 0 and 1 go to the linear raster as its mode (0 is mirrored, 1 is clamped), and
	    // type 2 builds an elliptical or circular raster from the two points and the angle.
	    switch (grad[0]) {
	    	case 0:
	    	case 1:
	    	{
	    		pixels = boundsGradientPixels(grad[0], w, h, x1, y1, x2, y2,
	    			dist, owner.getColor(colorIdx), colors);
	    		break;
	    	}
	    	case 2:
	    	{
	    		p1 = new Point(x1, y1);
	    		p2 = new Point(x2, y2);
	    		pixels = pointGradientPixels(grad[0], w, h, (Point) p1, (Point) p2,
	    		    angle, dist, owner.getColor(colorIdx), colors);
	    		break;
	    	}
	    }
	    return pixels;
	}
		
    /**
     * Puts the background colour in front of the stop colours, so colorArray has one more entry
     * than dist; GradientRaster blends entry i into entry i+1 over dist[i].
     */
    private static int[] pointGradientPixels(int type, int width, int height, 
    	Point fromPt, Point toPt, int arc, float[] dist, Color backgnd, Color[] colors) {
    	    	
    	Color[] colorArray = new Color[colors.length+1];
    	colorArray[0] = backgnd;
		System.arraycopy(colors, 0, colorArray, 1, colors.length);

	 	return (new GradientRaster(fromPt, toPt,
	 			arc, colorArray, dist)).render(width, height);
	}
	
	/**
	 * Same colour layout as pointGradientPixels; type becomes the raster mode that render switches
	 * on.
	 */
	private static int[] boundsGradientPixels(int type, int width, int height, 
		int fromX, int fromY, int toX, int toY, float[] dist, Color backgnd,
		Color[] colors) {
    	    	
    	Color[] colorArray = new Color[colors.length+1];
    	colorArray[0] = backgnd;
		System.arraycopy(colors, 0, colorArray, 1, colors.length);

	 	return (new GradientRaster(fromX, fromY, toX, toY,
	 			colorArray, dist, type)).render(width, height);
	}
	        
    /**
     * Copies a width by height region of img into a row-major int array with width as its scan
     * length. It returns null if the wait is interrupted, the fetch aborts, or the status loop
     * runs out its counter.
     */
    private int[] grabPixels(Image img, int x, int y, int width, int height) {
    	
		int timer = 9999999;
	    int[] pixels = new int[width * height];
	    PixelGrabber pg = new PixelGrabber(img, x, y, width, height, pixels, 0, width);
	
	    try {
	        pg.grabPixels();
	    } catch (InterruptedException e) {
	        System.err.println("interrupted waiting for pixels");
	        return null;
	    }
	    // Checked before the status loop so a failed fetch returns at once.
	    if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
	        System.err.println("image fetch aborted or errored");
	        return null;
	    }

		while (((pg.getStatus() & ImageObserver.ALLBITS) == 0) && 
			   ((pg.getStatus() & ImageObserver.FRAMEBITS) == 0)) 
		{
			if(timer-- <= 0) {
	  			System.out.println("Timeout waiting for PixelGrabber");
				return null;
			}
		}
		
		return pixels;
    }
    
    public void paintImage(Graphics g, Image img, int x, int y) {
    	g.drawImage(img, x, y, null);
    }
       
    /**
     * Narrows the clip to w by h for the duration of the draw, so a partial tile at the right or
     * bottom edge stops at the fill area; the earlier clip is restored afterwards.
     */
    public void paintImage(Graphics g, Image img, int x, int y, int w, int h) {
    	Shape priorClip = g.getClip();
    	g.setClip(x, y, w, h);
    	g.drawImage(img, x, y, null);
    	g.setClip(priorClip);
    }
    
	/**
	 * Repeats the tile over a width by height buffer by taking each coordinate modulo the tile
	 * side; with a 16-pixel tile, pixel (20, 3) reads tile entry 4 + 3*16 = 52. Fill style 2
	 * selects the reversed colours, where clear bits are white instead of transparent.
	 */
	private int[] tiledPatternPixels(int width, int height, int patternNum, Color color,
		int fillStyle) 
	{
		int patSize = getImageSize(patternNum);
		
		int[] patPix = patternPixels(patternNum, color, (fillStyle == 2));
		if (patPix == null)
			return null;
		int[] pixels = new int[width*height];
		
		for (int i =0; i<width; i++)
			for (int j=0; j<height; j++)
				pixels[i + j*width] = patPix[(i%patSize) + ((j%patSize)*patSize)];
				
		return pixels;
	}
	
	/**
	 * Used only to paint the scratch mask white before a shape is drawn on it.
	 */
	private Image makeSolidImage(int w, int h, int argb) {
    	int[] pixels = new int[w * h];
		for (int i =0; i<w; i++)
			for (int j=0; j<h; j++)
				pixels[i + j*w] = argb;
		
		Image img =  Toolkit.getDefaultToolkit().createImage(
			new MemoryImageSource(w, h, pixels, 0, w));
		return img;
    }
	
	/**
	 * Works only when no matrix is given. The path is: find the vertex bounds, clip them to the
	 * visible area, build tile or gradient pixels for that box, draw the polygon as a mask, and
	 * then draw the masked pixels at the box's corner.
	 */
	@Override
	public void do_pline(Graphics g, GmsMatrix m, 
       int[] x, int[] y, int np, int lstyle, int lweight, int lwextra, 
       int colorIdx, boolean fillIt, int fstyle, int pattern, int[] gradient) {

        if (m != null) {
        	return;
        }

        // fill styles 2 and 3 tile a pattern, 4 draws a gradient
        if (!fillIt || 
             !(fstyle == 2 ||
              fstyle == 3 || 
              fstyle == 4))
            return;
        
        Color color = (owner != null ? owner.getColor(colorIdx) : Color.black);
		
		// bounds
		int fillX = x[0];
		int fillY = y[0];
		int fillX2 = x[np - 1];
		int fillY2 = y[np - 1];
		for (int i = 0; i < np; i++) {
			if (x[i] < fillX)
				fillX = x[i];
			if (x[i] > fillX2)
				fillX2 = x[i];
			if (y[i] < fillY)
				fillY = y[i];
			if (y[i] > fillY2)
				fillY2 = y[i];
		}
		// The width is max minus min, so vertices spanning x 10..30 give a width of 20.
		int fillW = fillX2 - fillX;
		int fillH = fillY2 - fillY;
		fillBounds.setBounds(fillX, fillY, fillW, fillH);
  		// clipToVisible shrinks fillBounds to the visible area in place and returns false when
  		// nothing remains.
  		if (!clipToVisible(fillBounds, g))
  			return;
  		fillX = fillBounds.x;
  		fillY = fillBounds.y;
  		fillW = fillBounds.width;
  		fillH = fillBounds.height;
		
		int[] tiledPixels = null;
		Image tiledImage = null;
		
		if (fstyle == 4) {

    		// A missing or short gradient array draws nothing. The polyline cache hook in this
    		// class always misses, so the lookup falls through to the bounds-keyed image cache.
    		if (gradient == null || gradient.length < 4)
    			return;
    		else if (drawCachedPolyline(g, x, y, np, colorIdx, gradient))
    			return;
    		else if (drawCachedGradient(g, fillX, fillY, fillW, fillH, 0, 0,
    			colorIdx, gradient))
    			// cached image was drawn
    			return;
    		
            // The gradient is computed only for the clipped box, so the pixel count is
            // fillW*fillH.
            tiledPixels = gradientPixels(fillX, fillY, fillW, fillH, colorIdx, gradient);

		} else {
			//
			//	Make sure pattern exists.
			//
			if (pattern >= patterns.size() || pattern < 0) {
				System.out.println("pattern fstyle "+ pattern + " not found.");
				return;
			}
			// make sure divvied area is big enough
			int pSize = getImageSize(pattern);
			if (pSize == 0)
				return;
			
			// Rounds the box up to whole tiles, for example 37 with a 16-pixel tile gives (1 + 2)
			// * 16 = 48. The tile buffer and the mask use these same dimensions, so their indices
			// line up.
			if (fillW % pSize != 0)
				fillW = (1 + fillW/pSize) * pSize;
			if (fillH % pSize != 0)
				fillH = (1 + fillH/pSize) * pSize;
				
			tiledPixels = tiledPatternPixels(fillW, fillH,
				pattern, color, fstyle);
		}
		
    	// When no pixels could be built, the polygon is filled with the solid colour directly.
    	if (tiledPixels == null) {
    		// use onscreen rendering
    		g.setColor(color);
    		g.fillPolygon(x, y, np);
    		return;
    	}		

		try {
			// Works on copies so the caller's vertex arrays are left untouched, and shifts only
			// the first np points into the scratch image's coordinates.
			int drawPts[] = new int[x.length];
			int drawPts2[] = new int[y.length];
			System.arraycopy(x, 0, drawPts, 0, x.length);
			System.arraycopy(y, 0, drawPts2, 0, y.length);
			for (int i=0; i<np; i++) {
				drawPts[i] -= fillX;
				drawPts2[i] -= fillY;
			}
						
			// The scratch image comes back white with black as the current colour, so the filled
			// polygon is the only non-white area.
			Graphics sg = createScratchGraphics(fillW, fillH);
			if (sg == null) {
				return;
			}
			sg.fillPolygon(drawPts, drawPts2, np);
            // The mask is grabbed at fillW by fillH so that mask index i is the same pixel as
            // tiledPixels index i.
            int[] maskPixels = grabPixels(scratchImage, 0, 0, fillW, fillH);
            if (maskPixels == null) {
            	return;
            }
            // white mask pixels lie outside the shape and become transparent
            for (int i = 0; i < maskPixels.length; i ++)
            	if (maskPixels[i] == 0xffffffff)
            		maskPixels[i] = 0;
            	else
            		maskPixels[i] = tiledPixels[i];
            // The mask array is reused as the output buffer, with transparent pixels outside the
            // shape and tile or gradient pixels inside it.
            tiledImage = Toolkit.getDefaultToolkit().createImage(
            	new MemoryImageSource(fillW, fillH, maskPixels, 0, fillW));
			g.drawImage(tiledImage, fillX, fillY, null);
            // Only gradients are cached, keyed by the clipped box with start and angle both 0.
            if (fstyle == 4)
				cacheGradient(tiledImage, fillX, fillY, fillW, fillH, 0,
					0, colorIdx, gradient);
		} catch (OutOfMemoryError ome) {
			System.out.println("... object too large to pattern fill.");
		}
	}
	
        /***
         *
         *  --- do_rect ---
         *
         *  Draw  rectangle in device context
         *
         */
        @Override
        public void do_rect(Graphics g, 
                GmsMatrix m, 
                int x, int y, int w, int h,
                int b1, int b2, int b3, 
                int colorIdx,  boolean fillIt,
                int fstyle, int pattern, int[] gradient) 
        {
        	// Delegates with illustrator off and ibounds set to -1.
        	do_rect(g, m, x, y, w, h, b1, b2, b3,
        		colorIdx, fillIt, fstyle, pattern, gradient,
        		false, -1);
        }

		/*
		 *	draw rectangle, passing the illustrator options on to do_rect_gradient2D
		 */
        @Override
        public void do_rect(Graphics g, 
                GmsMatrix m, 
                int x, int y, int w, int h,
                int b1, int b2, int b3, 
                int colorIdx, boolean fillIt,
                int fstyle, int pattern, int[] gradient, 
                boolean illustrator, int ibounds) 
        {
            // Like the polygon version, this does nothing when a matrix is given or the fill style
            // is not 2, 3 or 4.
            if (m != null) {
            	return;
            }

			if (!fillIt || !(fstyle == 2 ||
	                 	fstyle == 3 || 
	                 	fstyle == 4)) 
			{
				return;
			}
            
            Color color = (owner != null ? owner.getColor(colorIdx) : Color.black);
            
            // Size and position come from the owner's pc2dc conversions; the converted y is taken
            // as the bottom edge, so the top is that value minus the converted height.
            int fillW = owner.pc2dcw(w);
            int fillH = owner.pc2dch(h);
			int fillX = owner.pc2dcx(x);
			int fillY = owner.pc2dcy(y) - fillH;

			// save rect before clipping, and clip it against visible
			Rectangle ibRect = new Rectangle(fillX, fillY, fillW, fillH);
			fillBounds.setBounds(fillX, fillY, fillW, fillH);
  			if (!clipToVisible(fillBounds, g))
  				return;
  			fillX = fillBounds.x;
  			fillY = fillBounds.y;
  			fillW = fillBounds.width;
  			fillH = fillBounds.height;

	   		// build tiled pattern
    		Image tiledImage = null;
    		
    		if (fstyle == 4) {

    			// The order of attempts is the 2D hook (which always returns false here), then the
    			// image cache, then a freshly computed raster.
    			if (gradient == null || gradient.length < 4)
    				return;
    			else if (do_rect_gradient2D(g, ibRect.x, ibRect.y, ibRect.width, ibRect.height,
    				colorIdx, gradient, illustrator, ibounds))
    				// gradient was drawn by do_rect_gradient2D
            		return;
            	else if (drawCachedGradient(g, fillX, fillY, fillW, fillH, 0, 0, 
            		colorIdx, gradient))
            		// cached image was drawn
            		return;
	    		
            	// No mask is needed, because the gradient buffer already covers exactly the
            	// rectangle.
            	int[] tiledPixels = gradientPixels(fillX, fillY, fillW, fillH, colorIdx, gradient);
            	if (tiledPixels == null) {
            		// use onscreen rendering
            		g.setColor(color);
            		g.fillRect(fillX, fillY, fillW, fillH);
            		return;
            	}
            	tiledImage = Toolkit.getDefaultToolkit().createImage(
            		new MemoryImageSource(fillW, fillH, tiledPixels, 0, fillW));
            	
            	// draw onscreen
            	g.drawImage(tiledImage, fillX, fillY, null);
            	cacheGradient(tiledImage, fillX, fillY, fillW, fillH, 0, 0,
					colorIdx, gradient);
	    
			} else 
			{
	    		//
	    		//	Make sure pattern exists.
	    		//
	    		if (pattern >= patterns.size() || pattern < 0) {
	    			System.out.println("pattern fstyle "+ pattern + " not found.");
	    			return;
	    		}
	    		int pSize = getImageSize(pattern);
	    		if (pSize == 0)
	    			return;
	    		// Draws one tile image repeatedly instead of building a buffer the size of the
	    		// rectangle; fill style 2 gives white instead of transparent gaps.
	    		tiledImage = makePatternImage(pattern, color,
	    			(fstyle == 2));
	    		if (tiledImage == null)
	    			return;
	    		
                g.setColor(Color.white);
                
                // Splits the area into whole tiles plus a remainder; for example, fillW 40 with a
                // 16-pixel tile gives nX 2 and remX 8, so full tiles go at offsets 0 and 16 and a
                // clipped 8-pixel-wide tile goes at 32.
                int nX = fillW / pSize;
				int nY = fillH / pSize;
				double remX = fillW - (nX * pSize);
				double remY = fillH - (nY * pSize);
                for (int nx = 0; nx < nX; nx++) {
                  for (int ny = 0; ny < nY; ny++) {
                    paintImage(g, tiledImage, fillX + (nx * pSize), fillY + (ny * pSize));
                  }
                  // Each column ends with a tile clipped to the leftover height.
                  if (remY != 0)
                    paintImage(g, tiledImage, fillX + (nx * pSize),
                    	 fillY + (nY * pSize), pSize, (int) remY);
                }
                // The right-hand column of tiles is clipped to the leftover width.
                if (remX != 0) {
                  for (int ny = 0; ny < nY; ny++) {
                    paintImage(g, tiledImage, fillX + (nX * pSize),
                    	 fillY + (ny * pSize), (int) remX, pSize);
                  }
                  // The bottom-right corner tile is clipped in both directions.
                  if (remY != 0) {
                    paintImage(g, tiledImage, fillX + (nX * pSize),
                    	 fillY + (nY * pSize), (int) remX, (int) remY);
                  }
                } 
             }
        }
        
	/**
	 * Always reports that nothing was drawn, so do_rect goes on to its cache and software raster.
	 */
	@Override
	public boolean do_rect_gradient2D(Graphics g, int x, int y, int w, int h, 
		int colorIdx, int[] gradient, boolean illustrator, int ibounds) 
	{
		return false;
	}

	/**
	 * Always a miss, so do_pline falls through to drawCachedGradient.
	 */
	boolean drawCachedPolyline(Graphics g, int[] x, int[] y, int numPts, 
		int colorIdx, int[] gradient) {

		return false;
	}

	/**
	 * Always a miss, so do_circ falls through to drawCachedGradient.
	 */
	boolean drawCachedShape(Graphics g, int x, int y, int w, int h, 
		int colorIdx, int[] gradient) {

		return false;
	}

    /**
     * Same flow as do_pline, but the mask is drawn with fillOval, and a zero width or height draws
     * nothing.
     */
    @Override
    public void do_circ(Graphics g, int x, int y, int w, int h, 
            int b1, int b2,
            int colorIdx, boolean fillIt, int fstyle, 
            int pattern, int[] gradient) 
    {
        if (!fillIt || !(fstyle == 2 ||
                 fstyle == 3 || 
                 fstyle == 4)) {
            return;
        }
        if (w == 0 || h == 0)
        	return;
        Color color = (owner != null ? owner.getColor(colorIdx) : Color.black);
  		fillBounds.setBounds(x, y, w, h);
  		if (!clipToVisible(fillBounds, g))
  			return;
         int fillX = fillBounds.x;
         int fillY = fillBounds.y;
         int fillW = fillBounds.width;
         int fillH = fillBounds.height;
         
  		int[] tiledPixels = null;
        
    	if (fstyle == 4) {

    		if (gradient == null || gradient.length < 4)
    			return;
    		else if (drawCachedShape(g, x, y, w, h, colorIdx, gradient))
    			return;
    		else if (drawCachedGradient(g, fillX, fillY, fillW, fillH, 0, 0, 
    			colorIdx, gradient))
    			// cached image was drawn
        		return;
    		
	    	tiledPixels = gradientPixels(fillX, fillY, fillW, fillH, colorIdx, gradient);
    	
    	} else {
    	//
    	//	Make sure pattern exists.
    	//
    	 	if (pattern >= patterns.size() || pattern < 0) {
    	   		System.out.println("pattern fstyle "+ pattern + " not found.");
    	    	return;
    	  	}
    	  	// make sure divvied area is big enough
    	    int pSize = getImageSize(pattern);
    	    if (pSize == 0)
    			return;
    			
    	    if (fillW % pSize != 0)
    	    	fillW = (1 + fillW/pSize) * pSize;
    	    if (fillH % pSize != 0)
    	    	fillH = (1 + fillH/pSize) * pSize;
    	    	
    	 	tiledPixels = tiledPatternPixels(fillW, fillH,
    	  	    pattern, color, fstyle);
    	}
    	if (tiledPixels == null) {
    		// use onscreen rendering
    		g.setColor(color);
            // The fallback and the mask both use w + 1 by h + 1, so both cover the same pixels.
            g.fillOval(x, y, w + 1, h + 1);
    		return;
    	}
    	try {
    		// This is the oval's origin relative to the clipped box; it is negative when the oval
    		// starts left of or above the visible area, so only the visible part lands in the
    		// mask.
    		int drawX = x - fillX;
    		int drawY = y - fillY;
			Image tiledImage = null;
			
			Graphics sg = createScratchGraphics(fillW, fillH);
			if (sg == null) {
				return;
			}
			sg.fillOval(drawX, drawY, w + 1, h + 1);
            int[] maskPixels = grabPixels(scratchImage, 0, 0, fillW, fillH);
            if (maskPixels == null) {
            	return;
            }
            // white mask pixels lie outside the shape and become transparent
            for (int i = 0; i < maskPixels.length; i ++)
            	if (maskPixels[i] == 0xffffffff)
            		maskPixels[i] = 0;
            	else
            		maskPixels[i] = tiledPixels[i];
            tiledImage = Toolkit.getDefaultToolkit().createImage(
            	new MemoryImageSource(fillW, fillH, maskPixels, 0, fillW));
			g.drawImage(tiledImage, fillX, fillY, null);
            if (fstyle == 4)
				cacheGradient(tiledImage, fillX, fillY, fillW, fillH, 0,
					0, colorIdx, gradient);
		
		} catch (OutOfMemoryError ome) {
			System.out.println("... object too large to pattern fill.");
		}
    }

    /**
     * Any fstyle other than 4 takes the pattern branch here, and the mask is drawn with fillArc
     * from the rounded start and extent.
     */
    @Override
    public void do_sect_or_pie(Graphics g, int x, int y, int w, int h, 
            int b1, int b2, 
            int colorIdx, boolean fillIt, int fstyle, 
            int pattern, double start, double angle, int[] gradient) 
    {
    	if (w == 0 || h == 0)
        	return;

  	  	Color color = (owner != null ? owner.getColor(colorIdx) : Color.black);
  	  	
  	  	// The end angle is rounded rather than the sweep, so sectors that share an edge meet
  	  	// exactly; start 10.4 and angle 20.3 give st 10 and extent round(30.7) - 10 = 21.
  	  	int st = (int) Math.round(start);
  	  	int extent = (int) (Math.round(start + angle) - st);
      
      	fillBounds.setBounds(x, y, w, h);
  		if (!clipToVisible(fillBounds, g))
  			return;
        int fillX = fillBounds.x;
        int fillY = fillBounds.y;
        int fillW = fillBounds.width;
        int fillH = fillBounds.height;

  	  	int[] tiledPixels = null;
      
		if (fstyle == 4) {
				
			if (gradient == null || gradient.length < 4)
    			return;
    		else if (drawCachedGradient(g, fillX, fillY, fillW, fillH,
    			start, angle, colorIdx, gradient)) {
    			// cached gradient was drawn
    			return;
    		}
	   		
	    	tiledPixels = gradientPixels(fillX, fillY, fillW, fillH, colorIdx, gradient);
		
		} else {		  	// build tiled pattern
	    //
	    //	Make sure pattern exists.
	    //
	    	if (pattern >= patterns.size() || pattern < 0) {
	    		System.out.println("pattern fstyle "+ pattern + " not found.");
	    		return;
		  	}
		  	// make sure divvied area is big enough
		  	int pSize = getImageSize(pattern);
		  	if (pSize == 0)
	    		return;				  
		  	if (fillW % pSize != 0)
		 		fillW = (1 + fillW/pSize) * pSize;
		  	if (fillH % pSize != 0) 
		   		fillH = (1 + fillH/pSize) * pSize;				  
	 		tiledPixels = tiledPatternPixels(fillW, fillH, 
	    		pattern, color, fstyle);
	    }
	    
		if (tiledPixels == null) {
    		// use onscreen rendering
    		g.setColor(color);
			g.fillArc(x, y, w + 1, h + 1, st, extent);
    		return;
    	}

    	try {
    		// This is the arc's origin relative to the clipped box, used so the mask lines up with
    		// the tiled pixels.
    		int drawX = x - fillX;
    		int drawY = y - fillY;
			Image tiledImage = null;
			Graphics sg = createScratchGraphics(fillW, fillH);
			if (sg == null) {
				return;
			}
			sg.fillArc(drawX, drawY, w + 1, h + 1, st, extent);
            int[] maskPixels = grabPixels(scratchImage, 0, 0, fillW, fillH);
            if (maskPixels == null) {
            	return;
            }
            // white mask pixels lie outside the shape and become transparent
            for (int i = 0; i < maskPixels.length; i ++)
            	if (maskPixels[i] == 0xffffffff)
            		maskPixels[i] = 0;
            	else
            		maskPixels[i] = tiledPixels[i];
            tiledImage = Toolkit.getDefaultToolkit().createImage(
            	new MemoryImageSource(fillW, fillH, maskPixels, 0, fillW));
			g.drawImage(tiledImage, fillX, fillY, null);
			if (fstyle == 4)
				cacheGradient(tiledImage, fillX, fillY, fillW, fillH, start,
					angle, colorIdx, gradient);
		} catch (OutOfMemoryError ome) {
			System.out.println("... object too large to pattern fill.");
		}

    }

	/*
	 *  createScratchGraphics()
	 *  prepare an offscreen mask image
	 *
	 */
	private Graphics createScratchGraphics(int w, int h) {
			
		// Makes a new RGB image each call at exactly w by h, paints it white, and sets black as
		// the drawing colour, which is the convention the mask loops test against.
		Graphics sg = null;
		
		scratchImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            		
        if (scratchImage != null) {
        	sg = scratchImage.getGraphics();
        	sg.drawImage(makeSolidImage(w, h, 0xffffffff), 0, 0, null);
         	sg.setColor(Color.black);
        }
        return sg;
	}
    
    /*****************************************************
   	*
   	*  clipToVisible(rect, g)
   	* Constrain a rectangle to fit the onscreen portion
   	* of the given graphics context.
   	*
   	* This method analyzes the clipping bounds; it does 
   	* NOT adjust them.  (the clipping bounds are not
   	* changed as a result of calling this method.)
   	*
   	* returns: 
   	*   -- true if any of rectangle is visible;
   	*   -- false if it does not fall in the
   	*	clip area, and cannot be drawn
   	*   the rectangle itself is modified to 
   	*   fall in the drawable area, and can be 
   	*   used to set the x, y, width, and height of 
   	*   a pattern image.
   	*
   	*****************************************************/
   	private boolean clipToVisible(Rectangle rect, Graphics g) {
   		
   		// Without a container, the rectangle is left unchanged and counts as visible.
   		Container cont = owner.getContainer();
   		if (cont == null)
   			return true;
   			
   		// The visible area is the container's size intersected with the current clip bounds, when
   		// the Graphics has any.
   		Dimension ss = cont.getSize();               
   		int ux = 0;
   		int uy = 0;
   		int ux2 = ss.width;
   		int uy2 = ss.height;
   		Rectangle rg = g.getClipBounds();
   		if (rg != null) {
   			// prepare to clip rect against clip bounds
   			if (rg.x > ux) ux = rg.x;
   			if (rg.y > uy) uy = rg.y;
   			if (ux2 > rg.x + rg.width) ux2 = rg.x + rg.width;
   			if (uy2 > rg.y + rg.height) uy2 = rg.y + rg.height;
   		} 
   		int x = rect.x;
   		int y = rect.y;
   		int x2 = x + rect.width;
   		int y2 = y + rect.height;
   		
   		// For example, with a visible area of 0..100 a rectangle at x -10 and width 50 becomes x
   		// 0, width 40. A rectangle that only touches the far edge passes this test but ends up
   		// with width 0, so it still returns false.
   		if (x > ux2 || y > uy2 || x2 < ux || y2 < uy) {
   			// rectangle is offscreen; it cannot be drawn.
   			rect.height = 0;
   			rect.width = 0;
   			rect.y = 0;
   			rect.x = 0;
   			return false;
   		}
   		
   		if (x2 > ux2)
   			x2 = ux2;
   		if (y2 > uy2)
   			y2 = uy2;
   		if (x < ux) 
   			x = ux;
   		if (y < uy)
   			y = uy;
   		
   		rect.x = x;
   		rect.y = y;
   		rect.width = x2 - x;
   		rect.height = y2 - y;
   		// draw it, unless clipped down to 0 dimension
   		return (rect.width > 0 && rect.height > 0);
   	}
   	
    /**
     * Grows the shared table when n is past its end; the new slots in between stay null, and
     * getImageSize reports 0 for them.
     */
    protected static void setPattern(int n, boolean[] pat) {

       if (n >= patterns.size())
    	   patterns.setSize(n + 1);
	   patterns.setElementAt(pat, n);
    }

    /**
     * Fills slots 1..31 from defaultPattern; pattern returns false for numbers above 16, so slots
     * 17..31 hold blank 16 by 16 masks.
     */
    protected static void initDefaultPatterns() {
                        
        // reserve 32 slots
	   	patterns.setSize(32);	
                        
        for (int i = 1; i < 32; i++) {
        	setPattern(i, defaultPattern(i));
        }
                        
        // optional custom fill style class; failure to load it is ignored
        try {
           GmsFillPatternManager custom = (GmsFillPatternManager) 
           	GMS.newObjectByClassName(customFillStyleClassname);
        } catch (Exception e) {
        }
    }
     
    /**
     * Builds a 16 by 16 row-major mask where i is the row and j the column, stored at 16*i + j.
     */
    protected static boolean[] defaultPattern(int fstyle) {
    
    	boolean[] b = new boolean[16 * 16];
    	for (int i=0; i<16; i++)
    		for (int j=0; j<16; j++)
    			b[16*i + j] = pattern(fstyle, i, j);
    	return b;
    }
    
    /**
     * Decides whether row i, column j of a 16 by 16 tile is set. Java's remainder keeps the sign
     * of a negative i - j, so tests such as (i - j) % 4 == 0 still match every fourth diagonal.
     * Style 1 is a one-pixel checkerboard, 2 is a two-pixel checkerboard, 7 sets even columns, and
     * 9 sets even rows.
     */
    protected static boolean pattern(int fstyle, int i, int j) {
    	switch (fstyle) {
        	case 1:
         	{
        		return (i + j) % 2 == 0;
        	}
        	case 2:
        	{
        		return 	(i/2 + j/2) % 2 == 0;
        	}
        	case 3:
        	{
        		return (i - j) % 4 == 0;
        	}
        	case 4:
        	{
        		return (i + j + i/4) % 4 == 0 && i % 4 > 0;
        	}
        	case 5:
        	{
        		return ((i + j) % 4 == 0 && j/4 % 2 == 0) ||
        			   ((i - j) % 4 == 0 && j/4 % 2 == 1);
        	}
        	case 6:
        	{
        		// A negative i - j has a remainder of 0 or below, so the second clause only adds
        		// pixels where i exceeds j, on rows that are multiples of 4.
        		return ((i - j) % 4 == 0 || ((i - j) % 8 > 3  &&  (i % 4 == 0))); 
        	}
        	case 7:
        	{
        		return  (j % 2 == 0); 
        	}
        	case 8:
        	{
        		return ((i + j)/2 % 4 == 0);
        	}
        	case 9:
        	{
        		return (i % 2 == 0);
        	}
        	case 10:
        	{
        		return (j/2 % 4 == 0); 
        	}
        	case 11:
        	{
        		return (i/2 % 4 == 0); 
        	}
        	case 12:
        	{
        		return ((i + j) % 4 == 0 && (i - j) % 4 == 0); 
        	}
        	case 13:
        	{
        		return ((i + j) % 4 == 0 || (i - j) % 4 == 0);
        	}
        	case 14:
        	{
        		return ((i + j) % 8 == 0 && (i - j) % 8 == 0); 
        	}
        	case 15:
        	{
        		return ((i + j) % 8 == 0 || (i - j) % 8 == 0); 
        	}
        	case 16:
        	{
        		return (i + j)%2 == 0;
        	}				
        }
        // Pattern numbers with no case give a blank tile.
        return false;
    }

	/**
	 * One cached gradient image. lastUsed holds the generation it was last drawn or stored in, and
	 * container records the owner's container at store time so a purge can age it faster.
	 */
	class GradientCacheEntry {
		
		Image image;
		int lastUsed;
		String key;
		Container container;
		
	}
	
	/**
	 * Joins the decimal text of each value without separators; x 1, y 2, w 30, h 4, start and
	 * angle 0.0 and colorIdx 5 give "123040.00.05", followed by each gradient entry.
	 */
	private String cacheKey(int x, int y, int w, int h, double start, double angle,
		int colorIdx, int[] gradient) {
		
		String key = "" + x + y + w + h + start + angle + colorIdx;
		for (int i=0; i<gradient.length; i++)
			key += gradient[i];
					
		return key;
	}
	
	/**
	 * On a hit, the stored image is drawn at x, y and its lastUsed is refreshed so the next purge
	 * keeps it.
	 */
	private boolean drawCachedGradient(Graphics g, int x, int y, int w, int h, 
		double start, double angle, int colorIdx, int[] gradient) {
	
		if (!gradientCacheEnabled || gradientCache == null)
			return false;

		String key = cacheKey(x, y, w, h, start, angle, colorIdx, gradient);
			
		GradientCacheEntry entry = (GradientCacheEntry) gradientCache.get(key);
		if (entry != null) {
			entry.lastUsed =  cacheGeneration;
			g.drawImage(entry.image, x, y, null);
		}
		return entry != null;		
	}
	
	/**
	 * An entry stored under an existing key replaces the older image.
	 */
	private void cacheGradient(Image image, int x, int y, int w, int h, 
		double start, double angle, int colorIdx, int[] gradient) {
	
		if (!gradientCacheEnabled)
			return;
		
		if (gradientCache == null)
			gradientCache = new Hashtable(10);
		
		String key = cacheKey(x, y, w, h, start, angle, colorIdx, gradient);
			
		GradientCacheEntry entry = new GradientCacheEntry();
		entry.image = image;
		entry.lastUsed = cacheGeneration;
		entry.key = key;
		entry.container = owner.getContainer();

		gradientCache.put(key, entry);
	}

	/**
	 * The purge runs before the increment, so ages are measured against the generation that is
	 * ending. An entry stored in generation 3 has age 1 at the second clearState, and at the third
	 * it is removed if it belongs to the current container.
	 */
	@Override
	void clearState() {
		if (gradientCacheEnabled)
			purgeStaleGradients();
		cacheGeneration++;
	}
	
	// Drop cached gradient images of the current container that have
	// not been used for more than one generation, and any image
	// not used for more than ten generations.
	private void purgeStaleGradients() {
		
		// Stale entries are gathered first and removed afterwards, so the Hashtable isn't changed
		// while its elements are being enumerated.
		if (gradientCache == null || gradientCache.size() == 0)
			return;
		
		Container container = owner.getContainer();
		Enumeration elements =
			new GmsEnumerator(gradientCache.elements());

		Vector staleEntries = null;
		while (elements.hasMoreElements()) {
			GradientCacheEntry entry = (GradientCacheEntry) elements.nextElement();
			int age = cacheGeneration - entry.lastUsed;
			if ((entry.container == container && age > 1)|| age > 10) {
				if (staleEntries == null)
					staleEntries = new Vector();
				staleEntries.addElement(entry);
			}
		}
		
		if (staleEntries == null)
			return;
				
		for (int i=0; i<staleEntries.size(); i++) {
			GradientCacheEntry entry = (GradientCacheEntry) staleEntries.elementAt(i);	
			gradientCache.remove(entry.key);
		}
		
		// Setting the cache back to null lets drawCachedGradient return early.
		if (gradientCache.size() == 0)
			gradientCache = null;
	}
    
    //
    //	GradientRaster class
    //	software rasterizer for linear and elliptical gradients
    
 	static class GradientRaster {

		/**
		 * These map a pixel to a ramp index linearly as gradX*x + gradY*y + gradOffset, which is 0
		 * at the start point and the last ramp index at the end point.
		 */
		private float gradX, gradY, gradOffset;
		/**
		 * Holds ARGB colours, one per index; its length is the sum of the segment sizes plus one
		 * slot for the final stop.
		 */
		private int[] ramp;
		private float[] stops;
		private ColorModel colorModel;
		private int mode;
		/**
		 * Holds 256 entries: entry k is sqrt(k/254) for k below 255, and the last repeats the
		 * previous one so that lookups of index + 1 stay in range.
		 */
		static final float[] sqrtTable = new float[256];
	
		// Circular and Elliptical
		private float focusX1, focusY1;
		private float focusX2, focusY2;
		/**
		 * Converts a normalised focal distance into a ramp index.
		 */
		private float scale;
		private float eccentricity;
		private double[] matrix;
		private Rectangle bounds;
		private boolean circular = false;
		/**
		 * This is the squared distance from the bounds' top-left corner to the first focus; the
		 * fill loops divide by it before the table lookup, and the scale multiplies its root back
		 * in.
		 */
		private float radiusSq;

		// square roots sampled at steps of 1/254
		static {
			int i;
			for (i=0; i<255; i++)
				sqrtTable[i] = (float) Math.sqrt(i * 0.003937008F);
			sqrtTable[i] = sqrtTable[i - 1]; // For interpolation.
		}
		
		/**
		 * Builds a linear ramp. s must have one more colour than prop has stops, which both
		 * callers ensure by putting the background colour first.
		 */
		public GradientRaster(int fromX, int fromY, int toX, int toY, 
				Color[] s, float[] prop, int mod) {

			colorModel = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
			
			mode = mod;
			// Mode 0 mirrors the gradient: from (0,0) to (10,0) becomes (0,0) to (20,0), colours
			// [A,B,C] become [A,B,C,B,A], and stops [0.5,0.5] become [0.25,0.25,0.25,0.25]. This
			// keeps one more colour than stops and ends on the start colour, so a repeating fill
			// wraps without a seam.
			if (mod == 0) {
				// Mirror points
				toX += toX - fromX;
				toY += toY - fromY;
				
				Color[] colors = new Color[s.length * 2 - 1];
				System.arraycopy(s, 0, colors, 0, s.length);
				for (int i = 0; i < s.length - 1; i++)
					colors[s.length + i] = s[s.length - i - 2];

				float[] points = new float[prop.length * 2];
				for (int i = 0; i < prop.length; i++)
					points[i] = prop[i] / 2.0f;
				for (int i = 0; i < prop.length; i++)
					points[prop.length + i] = prop[prop.length - i - 1] / 2.0f; 
				
				prop = points;
				s = colors;
			}
			
			boolean reverse = false;
			// Check to see if coordinates need to be swapped.
			if (fromX > toX) {
				reverse = true;

				// Swap start/end points
				int tmp = fromX;
				fromX = toX;
				toX = tmp;
				tmp = fromY;
				fromY = toY;
				toY = tmp;
			}
			
			if (reverse) {
				// reverse the order of stops and colors
				float[] points = new float[prop.length];
				Color[] colors = new Color[s.length];
				for (int i = 0; i < points.length; i++)
					points[i] = prop[points.length - i -1];
				for (int i = 0; i < colors.length; i++)
					colors[i] = s[colors.length - i - 1];
				
				prop = points;
				s = colors;
			}
			
			stops = prop;
			
			// identity transform
			float m00 = 1.0f;
			float m01 = 0.0f;
			float m10 = 0.0f;
			float m11 = 1.0f;
			float m02 = 0.0f;
			float m12 = 0.0f;

			// gradientPixels returns before building a type 0 or 1 raster when the end points
			// coincide, so lengthSq is not zero here.
			float dx = toX - fromX;
			float dy = toY - fromY;
			float lengthSq = dx * dx + dy * dy;
			// This projects a pixel onto the start-to-end line as a fraction of its length; from
			// (0,0) to (10,0) gives gradX 0.1, gradY 0 and offset 0, so pixel x 5 maps to 0.5.
			gradX = m00 * dx / lengthSq + m01 * dy / lengthSq;
			gradY = m10 * dx / lengthSq + m11 * dy / lengthSq;
			gradOffset = (m02 - fromX) * dx / lengthSq + (m12 - fromY) * dy / lengthSq;

			// Find the range of the distances
			int length = prop.length;
			float distInterval = 1.0f;
			for (int i = 0; i < length; i++)
				distInterval = (distInterval > prop[i] ? prop[i] : distInterval);

			int[][] colorArray = new int[length][];
			int n = 1;
			for (int i = 0; i < length; i++) {
				int size = (int) (prop[i] / distInterval * 255);
				n += size;
				colorArray[i] = new int[size];

				// Interpolation variables
				float step = 1 / (float) size;
				int c1 = s[i].getRGB();
				int c2 = s[i+1].getRGB();

				// We are going to do some linear interpolation
				c1 |= 0xFF000000; // Opaque
				c2 |= 0xFF000000; // Opaque
				int a1 = c1 >> 24 & 255;
				int r1 = c1 >> 16 & 255;
				int g1 = c1 >> 8 & 255;
				int b1 = c1 & 255;
				int da = (c2 >> 24 & 255) - a1;
				int dr = (c2 >> 16 & 255) - r1;
				int dg = (c2 >> 8 & 255) - g1;
				int db = (c2 & 255) - b1;

				// k runs from 0 to size - 1, so each segment stops one step short of its end
				// colour, which the next segment or the final slot supplies.
				for (int k = 0; k < size; k++) {
					colorArray[i][k] = 
						((int) (a1 + k * da * step) << 24 |
						(int) (r1 + k * dr * step) << 16 |
						(int) (g1 + k * dg * step) << 8 |
						(int) (b1 + k * db * step));
				}
			}
	
			// Allocate array of gradient values, one extra slot for the last stop
			ramp = new int[n];
			n = 0;
			for (int i = 0; i < length; i++) {
				System.arraycopy(colorArray[i], 0, ramp, n, colorArray[i].length);
				n += colorArray[i].length;
			}

			// Copy in the last stop color directly.
			ramp[ramp.length - 1] = s[s.length - 1].getRGB();

			// Scale to ramp indices
			int max = ramp.length - 1;
			// Scales the 0..1 fraction to ramp indices; with 766 entries, max is 765 and a pixel
			// halfway along reads about index 382.
			gradX *= max;
			gradY *= max;
			gradOffset *= max;
		}


		/**
		 * The angle is doubled here and halved again in ellipseBounds, so the first semi-axis
		 * starts at |arc|.
		 */
		public GradientRaster(Point fromPt, Point toPt, int arc, Color[] colors, float[] prop) {
			this(ellipseBounds(fromPt.x, fromPt.y, toPt.x, toPt.y, Math.abs(arc) * 2), colors, prop);
		}

		/**
		 * Builds a box centred on the midpoint of the two points. Points (0,0) and (40,10) with
		 * arc 12 give majAxis 6, cx 20 and cy 5; since |cx| >= |cy|, minAxis is 6 and majAxis is
		 * (int) sqrt(36 + 400) = 20, which gives Rectangle(0, -1, 40, 12).
		 */
		private static Rectangle ellipseBounds(int fromX, int fromY, int toX, int toY, int arc) {
        	
			int cx = (toX - fromX) / 2;
			int cy = (toY - fromY) / 2;
			int majAxis = arc/2;
			int minAxis;		
		
			// Half extents of the bounding box
			if (Math.abs(cx) >= Math.abs(cy)) {
				minAxis = majAxis;
				majAxis = (int) Math.sqrt(majAxis * majAxis + cx * cx);  
			} else { 
				minAxis = (int) Math.sqrt(majAxis * majAxis + cy * cy);
			}
		
			// Return a box for the ellipse and center it
			return new Rectangle(fromX + cx - majAxis,
				fromY + cy - minAxis, 2 * majAxis, 2 * minAxis);
		}

		public GradientRaster(Rectangle bounds, Color[] s, float[] prop) {
			this(bounds.x, bounds.y, bounds.width, bounds.height, s, prop);
		}

		/**
		 * Builds an elliptical ramp inside the given box; cx and cy are its top-left corner, not
		 * its centre.
		 */
		public GradientRaster(int cx, int cy, int w, int h, Color[] s, float[] prop) {
			
		   colorModel = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
			mode = 2;

			Rectangle bounds = new Rectangle(cx, cy, w, h);

			// Foci positioning
			float heightFocalDist = 0f;
			float widthFocalDist = 0f;
			float a;
	        float b;
	        // The semi-axes come from integer halves, so a width of 41 gives a = 20.
	        if (w > h) {
	        	a = w/2;
	        	b = h/2;
	        } else {
	        	a = h/2;
	        	b = w/2;
	        }

	        // This is 0 for a circle and approaches 1 as the ellipse flattens.
	        eccentricity = (float) Math.sqrt(1f - (b*b)/(a*a));
 			float focusX1, focusY1, focusX2, focusY2;
	        // The centre is at cx + a (or cy + a), so the foci sit a*e on either side of it along
	        // the longer axis.
	        if (w > h) {
	              // Foci to left-right of center
	              focusX1 = cx + a * (1f + eccentricity);
	              focusY1 = cy + b;
	              focusX2 = cx + a * (1f - eccentricity);
	              focusY2 = cy + b;
	            } else {
	              // Foci to top-bottom of center
	              focusX1 = cx + b;
	              focusY1 = cy + a * (1f + eccentricity);

	              focusX2 = cx + b;
	              focusY2 = cy + a * (1f - eccentricity);
	            }

			this.focusX1 = focusX1;
			this.focusY1 = focusY1;
			this.focusX2 = focusX2;
			this.focusY2 = focusY2;
			// Points on the ellipse have focal distances summing to 2a, so this scale maps the
			// boundary to 1; for a circle the single distance to the centre is divided by a
			// instead.
			this.scale = 1 / (2f * a);	
            
			circular = (bounds.width == bounds.height);
			if (circular)
				this.scale = 1 / a;
                   
			this.bounds = bounds;

			// identity transform
			matrix = new double[6];
			matrix[0] = 1.0;
			matrix[1] = 0.0;
			matrix[2] = 0.0;
			matrix[3] = 1.0;
			matrix[4] = 0.0;
			matrix[5] = 0.0;
	
			// Find the range of the distances
			int length = prop.length;
			float distInterval = 1.0f;
			for (int i = 0; i < length; i++)
				distInterval = (distInterval > prop[i] ? prop[i] : distInterval);
		
			int commonBits = 0xFF000000;
			int[][] colorArray = new int[length][];
			int n = 1;
			for (int i = 0; i < length; i++) {
				int size = (int) (prop[i] / distInterval * 255);
				n += size;
				colorArray[i] = new int[size];
		
				// Interpolation variables
				float step = 1 / (float) size;
				// Unlike the linear constructor, alpha is not forced here, so each colour's own
				// alpha is blended.
				int p = s[i].getRGB();
				int p1 = s[i+1].getRGB();

				// We are going to do some linear interpolation
				int a1 = p >> 24 & 255;
				int r1 = p >> 16 & 255;
				int g1 = p >> 8 & 255;
				int b1 = p & 255;
				int da = (p1 >> 24 & 255) - a1;
				int dr = (p1 >> 16 & 255) - r1;
				int dg = (p1 >> 8 & 255) - g1;
				int db = (p1 & 255) - b1;
 
				commonBits = commonBits & p & p1;

				for (int k = 0; k < size; k++) {
					colorArray[i][k] = 
						((int) (a1 + k * da * step) << 24 |
							(int) (r1 + k * dr * step) << 16 |
							(int) (g1 + k * dg * step) << 8 |
							(int) (b1 + k * db * step));
                }
			}

			// Allocate array of gradient values, one extra slot for the last stop
			ramp = new int[n];
			n = 0; 
			for (int i = 0; i < length; i++) {
				System.arraycopy(colorArray[i], 0, ramp, n, colorArray[i].length);
				n += colorArray[i].length;
			}
			ramp[ramp.length - 1] = s[s.length - 1].getRGB();

           // Scaling by the last ramp index and by rad makes scale * (distance / rad) come out
           // directly as a ramp index.
           this.scale = this.scale * (ramp.length - 1);

			this.radiusSq = (bounds.x - focusX1) * (bounds.x - focusX1) +
				(bounds.y - focusY1) * (bounds.y - focusY1);
		    float rad = (float) Math.sqrt(radiusSq);
		    this.scale *= rad;
         }

		/**
		 * Pixels start at (0,0) with no stride padding, so pixel (col, row) is at row*w + col, in
		 * the same origin used by gradientPixels. Any other mode leaves the array all zero.
		 */
		public int[] render(int w, int h) {

			// Create the raster
			int x = 0;
			int y = 0;
			int[] pixel = new int[w * h];
			int offset = 0;
			int scanlStride = 0;

			// mode 1: clamped linear, mode 0: repeating (mirrored) linear, mode 2: elliptical
			if (mode == 1) {
				fillClamped(pixel, offset, scanlStride, w, h, x, y);
			} else if (mode == 0) {
				fillRepeating(pixel, offset, scanlStride, w, h, x, y);
			} else if (mode == 2) {
				if (!circular)
				fillElliptical(pixel, offset, scanlStride, x, y, w, h);
				else
				fillCircular(pixel, offset, scanlStride, x, y, w, h);
			}       	
			return pixel;
    	}

      
		/**
		 * Each row's starting index is wrapped into [0, max). Because gradX is never negative, the
		 * index only moves forward, and each time it passes max it wraps again, repeating the
		 * mirrored ramp.
		 */
		private void fillRepeating(int[] pixel, int offset, int scanlStride, int w, int h, int x, int y) {
			
			int length = stops.length;
		
			int pixelIndex = offset;
			int endPixelIndex = pixelIndex + w;
			float maxGradientIndex = ramp.length - 1;
			for (int row = 0; row < h; row++) {
				float xTmp = gradX * x + gradY * (y + row) + gradOffset;
				xTmp %= maxGradientIndex;
				if(xTmp < 0) xTmp = maxGradientIndex + xTmp;
				while (pixelIndex < endPixelIndex) {
					// 1. Fill up until end of ramp.
					while (xTmp <= maxGradientIndex && pixelIndex < endPixelIndex) {
						pixel[pixelIndex++] = ramp[(int) xTmp];
						xTmp += gradX;
					}
					// 2. Wrap around for the repeating gradient.
					xTmp %= maxGradientIndex;
				} 
				// Move pixelIndex to next row.			
				pixelIndex += scanlStride;
				endPixelIndex = pixelIndex + w;
			}	
		}
    	
	    // fill a linear gradient, clamped at both ends
		private void fillClamped(int[] pixel, int offset, int scanlStride, int w, int h, int x, int y) {
			
			int pixelIndex = offset;
			int endPixelIndex = pixelIndex + w;
			float maxGradientIndex = ramp.length - 1;

            // Each row is handled as one of three cases: entirely past the end, entirely before
            // the start, or a run of the first colour, the interpolated ramp and then the last
            // colour.
            for (int row = 0; row < h; row++) {
               float x2 = gradX * x + gradY * (y + row) + gradOffset;
               float xEnd = x2 + gradX * w;
               if (x2 >= maxGradientIndex) {
               		int argb = ramp[(int) (maxGradientIndex)];
               		while (pixelIndex < endPixelIndex) {
	               		pixel[pixelIndex++] = argb;
               		}
               } else if (xEnd <= 0) {
               		int argb = ramp[0];
               		while (pixelIndex < endPixelIndex) {
	               		pixel[pixelIndex++] = argb;
               		}
               } else {
               		// First fill with beginning gradient color.
               		float xh = x2;
               		int argb = ramp[0];
               		while (xh <= 0 && pixelIndex < endPixelIndex) {
	               		pixel[pixelIndex++] = argb;
	               		xh += gradX;
               		}
               		// Then fill in with pre-calculated gradients
               		while (xh <= maxGradientIndex && pixelIndex < endPixelIndex) {
						pixel[pixelIndex++] = ramp[(int) xh];
						xh += gradX;
               		}
               		// Then fill in with last color.
               		argb = ramp[(int) maxGradientIndex];
               		while (pixelIndex < endPixelIndex) {
	               		pixel[pixelIndex++] = argb;
               		}
               }

               // Every branch stops exactly at endPixelIndex, so the next row starts right after
               // it.
               pixelIndex = endPixelIndex + scanlStride;
               endPixelIndex = pixelIndex + w;
            }
         }

		/**
		 * Rows outside the ellipse bounds, and the columns before and after them, get the last
		 * ramp colour. Inside, each pixel's two focal distances are summed and mapped so the
		 * centre gives index 0 and the boundary the last index.
		 */
		private void fillElliptical(int[] pixel, int offset, int scanlStride, 
			int x, int y, int w, int h) {
				
			int pixelIndex = offset;
			int endPixelIndex = pixelIndex + w;
		
			int boundsMaxX = bounds.x + bounds.width;
			int boundsMinX = bounds.x;
			int boundsMaxY = bounds.y + bounds.height;
			int boundsMinY = bounds.y;

			float sxx = (float) matrix[0];
			float sxy = (float) matrix[1];
			float syx = (float) matrix[2]; 
			float syy = (float) matrix[3];
			float tx = (float) matrix[4];
			float ty = (float) matrix[5];

			float maxGradientIndex = (ramp.length - 1);
			float maxSquaredDist = eccentricity * maxGradientIndex;
			int argb = ramp[(int) maxGradientIndex];
			float c = 1 - eccentricity;
			
			// Rows and columns outside the ellipse bounds get the last color;
			// the rest is computed per pixel from the distances to both foci.
			for (int row = 0; row < h; row++) {
				endPixelIndex = pixelIndex + w;
				if (y + row < boundsMinY || y + row > boundsMaxY || x + w < boundsMinX || x > boundsMaxX) {
					while (pixelIndex < endPixelIndex) {
						pixel[pixelIndex++] = argb;
					}
				} else {
					int tmpPixNum = pixelIndex;
					// This is the row offset where the bounds begin; when bounds start left of
					// column 0 it lies behind pixelIndex, and the loop below does nothing.
					int tmpPixMin = pixelIndex + boundsMinX - x;
					int tmpPixMax = tmpPixMin + bounds.width;
					if (tmpPixMax > endPixelIndex)
						tmpPixMax = endPixelIndex;

					while (pixelIndex < tmpPixMin) {
						pixel[pixelIndex++] = argb;
					}
				
					// dx * mx + dy * my + translate
					float dx1 = sxx * (x + pixelIndex - tmpPixNum) + syx * (y + row) + tx;
					float dy1 = sxy * (x + pixelIndex - tmpPixNum) + syy * (y + row) + ty;

					float dfx1 = focusX1 - dx1;
					float dfy1 = focusY1 - dy1;
					float dfx2 = focusX2 - dx1;
					float dfy2 = focusY2 - dy1;
				
					while (pixelIndex < tmpPixMax) {
						float len1 = (dfx1 * dfx1 + dfy1 * dfy1) / radiusSq;
						float len2 = (dfx2 * dfx2 + dfy2 * dfy2) / radiusSq;
	
						// table steps are 1/254
						float scaleLen1;
						// Below the first table step, the exact root is used; above it, the root
						// is interpolated between neighbouring entries. For example, len 0.5 gives
						// pos 127 and frac 0, which is sqrt(127/254).
						if (len1 < 0.003937008F)
							scaleLen1 = (float) Math.sqrt(len1);
						else {
							float pos = len1 / 0.003937008F;
							int ry = (int) pos;
							float frac = pos - ry;
							scaleLen1 = frac * sqrtTable[ry + 1] + (1.0F - frac) * sqrtTable[ry];
						}
						
						float scaleLen2;
						if (len2 < 0.003937008F)
							scaleLen2 = (float) Math.sqrt(len2);
						else {
							float pos = len2 / 0.003937008F;
							int ry = (int) pos;
							float frac = pos - ry;
							scaleLen2 = frac * sqrtTable[ry + 1] + (1.0F - frac) * sqrtTable[ry];
						}
				
						// At the centre the focal distances sum to 2ae, giving e*max, so fh is 0;
						// on the boundary the sum 2a gives max, and (max - e*max)/(1 - e) is max.
						float fh = (scale * (scaleLen1 + scaleLen2) - maxSquaredDist) / c;
	
						if (fh > maxGradientIndex) {
							fh = maxGradientIndex;
						} else if (fh < 0) {
							fh = 0;
						}

						pixel[pixelIndex++] = ramp[(int) fh];
						// Moving one pixel right shifts the pixel by sxx, so the focus offsets
						// shrink by that amount.
						dfx1 -= sxx;
						dfx2 -= sxx;
						dfy1 -= sxy;
						dfy2 -= sxy;
					}
					while(pixelIndex < endPixelIndex) {
						pixel[pixelIndex++] = argb;
					}
				}
				pixelIndex = pixelIndex + scanlStride;
			}
		}

		/**
		 * Same row and column layout as fillElliptical, but with a single focus at the centre;
		 * with a = 20 and a last index of 255, a pixel 10 from the centre reads index 127.
		 */
		private void fillCircular(int[] pixel, int offset, int scanlStride, int x, int y, int w, int h) {
		   
		    int pixelIndex = offset;
            int endPixelIndex = pixelIndex + w;
			
            float sxx = (float) matrix[0];
            float sxy = (float) matrix[1];
            float syx = (float) matrix[2];
            float syy = (float) matrix[3];
            float tx = (float) matrix[4];
            float ty = (float) matrix[5];

            float maxGradientIndex = (ramp.length - 1);
			int argb = ramp[(int) maxGradientIndex];
            for (int row = 0; row < h; row++) {
               endPixelIndex = pixelIndex + w;
				
				// Check to see if we are between the min and max of X
               if (y + row < bounds.y || y + row > bounds.y + bounds.height ||
                      x + w < bounds.x || x > bounds.x + bounds.width) {
				   // This row has no usable pixels
               	   while (pixelIndex < endPixelIndex) {
                  		pixel[pixelIndex++] = argb;
					}
                } else {
        
                  // Clamp to the minimum
                  int tmpPixNum = pixelIndex;
                  int tmpPixMin = pixelIndex + bounds.x - x;
                  int tmpPixMax = tmpPixMin + bounds.width;
                  if (tmpPixMax > endPixelIndex)
                     tmpPixMax = endPixelIndex;

                  while (pixelIndex < tmpPixMin) {
                     pixel[pixelIndex++] = argb;
                  }
                  
				  // Offset from the focus in gradient space
				  float dfx = focusX1 - (sxx * (x + pixelIndex - tmpPixNum) + syx * (y + row) + tx);
				  float dfy = focusY1 - (sxy * (x + pixelIndex - tmpPixNum) + syy * (y + row) + ty);

                  while (pixelIndex < tmpPixMax) {
                  	 float len = (dfx * dfx + dfy * dfy) / radiusSq;

					 // table steps are 1/254
					 float dSqrt;
					 if (len < 0.003937008F) {
					 	dSqrt = (float) Math.sqrt(len);
				     } else {
					 	float fxSqrt = len / 0.003937008F;
					 	int index = (int) fxSqrt;
						float frac = fxSqrt - index;
						dSqrt = frac * sqrtTable[index + 1] + (1.0F - frac) * sqrtTable[index];
				 	}

                  	// Multiplying out the scale gives distance * max / a, clamped below to keep
                  	// the index in range.
                  	float fh = scale * dSqrt;

					if (fh > maxGradientIndex)
					   fh = maxGradientIndex;
					else if (fh < 0)
                       fh = 0;
                       
                    pixel[pixelIndex++] = ramp[(int) fh];
                    
                  	dfx -= sxx;
                  	dfy -= sxy;
				  }

                  while(pixelIndex < endPixelIndex) {
				  		pixel[pixelIndex++] = argb;
                  }

               }
               // Move pixelIndex to next row
               pixelIndex = pixelIndex + scanlStride;
            }
		}
	}            
}//class
