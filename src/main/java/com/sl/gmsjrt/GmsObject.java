/*
 * Holds one drawable shape (a point, rectangle, polyline, polygon, circle, arc or pie) as a
 * numeric type code with point arrays, circle values and an extent rectangle, and tells whether a
 * pointer position falls near it. The constructors pick the type from their arguments and fill in
 * the extent. hitTest first rejects pointers outside the extent widened by the tolerance, then
 * dispatches on type to a distance routine that returns a non-negative distance on a hit or -1 on
 * a miss. Every do_* drawing hook calls shouldDraw first, which checks visibility, the static
 * redraw mode and any blink manager, then applies the object's color overrides before forwarding
 * to the model or the Gms2D renderer. The drawn flag links calls in order: a rectangle hook sets
 * it so that the next text-in-rectangle call draws, and that call clears it.
 */
package com.sl.gmsjrt;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A drawable model object with its extent, hit detection and drawing hooks.
 *
 * Object types: 0 point, 1 rectangle, 2 polyline, 3 polygon, 4 circle, 5 arc, 6 pie.
 */
public class GmsObject implements Serializable {

    /**
     * Shape code from 0 to 6, as listed in the class comment. The constructors set it,
     * updateExtentFromPoints can reset it to 0, and hitTest and inSector dispatch on it.
     */
    protected int type;

    protected String className;     // class name

    protected String objname;

    protected String userData; // user data
    
    protected int userWord; // user data
    
    protected String vars;

    // The RECTANGLE's first two PUBLIC fields are x and y.
    // The RECTANGLE's public fields width and height hold the 
    // dimensions of the rectangle.
    private Rectangle extent = new Rectangle();

    /**
     * Holds this object's own copy of the matrix given to setDTM, or null. When it is set,
     * getWCExtent maps the extent through it and hitTest measures only rectangles.
     */
    private GmsMatrix transform = null;

    /**
     * For a polyline or polygon these are the vertices. For an arc they are the start and end
     * points; for a pie they are the start, center and end. The polyline constructors store the
     * caller's arrays without copying them, while setExtent(int[], int[], int) copies.
     */
    private int[] xPoints;      // x coords of the points

    private int[] yPoints;      // y coords of the points

    private int centerX;        // x coord of Circle center

    private int centerY;        // y coord of Circle center

    private int radius;         // Radius of Circle

    /**
     * Angles are kept in degrees; updateSectOrPie converts them to radians with PI / 180 each time
     * it computes the end points.
     */
    private double startAngle;  // Starting angle of Arc

    private double sweepAngle;  // Sweeping angle of Arc

    private boolean filled;     // Is the Circle, Arc or Pie filled?

    private boolean arcClosed;

    /**
     * Set from newObjOwner at construction. getOwnerModel walks it and accepts a GmsModelCode, a
     * GmsAppObject or another GmsObject.
     */
    private Object owner;

    /**
     * Fill color override. A negative value, such as the default -1, keeps the color passed to
     * each drawing hook; 0 or more replaces it.
     */
    protected int fcolor = -1;

    /**
     * Text color override, applied only by the text hooks; a negative value keeps the passed text
     * color.
     */
    protected int tcolor = -1;

    /**
     * Edge color override, used for line and edge colors and for the pen value of splines; a
     * negative value leaves them unchanged.
     */
    protected int ecolor = -1;

    // Visibility.  If the object is not visible then nothing is drawn, otherwise
    // the object is drawn only if it needs to be.
    protected boolean vis = true;

    protected Object blinkData;
    /**
     * When non-null, shouldDraw asks it through updateObject on every drawing call, and a true
     * answer forces drawing.
     */
    protected GmsObjectManager blink_mgr; // Blink manager, if any

    // Set after a rectangle is drawn so that its text is drawn too.
    boolean drawn = false;

    public int gismoID;

    /**
     * When false, hitTest returns -1 at once, so the object can never be picked, whatever its
     * shape.
     */
    public boolean detect = true;

    // Owner given to objects created from now on.
    public static Object newObjOwner;

    /**
     * Leaves type 0, a fresh zero-size extent and a null owner. Unlike the other constructors, it
     * does not take newObjOwner.
     */
    public GmsObject() {

    }

    /**
     * These are static, so every instance shares them. Within this class they are only read,
     * through the getGismo accessors.
     */
    protected static GmsObject gismoObject;
    protected static GmsMouseEvent gismoEvent;
    protected static GmsPanelType gismoPanel;

    //----------------------------------------------------------------
    // x y  -- If only one point is passed
    //----------------------------------------------------------------
    /** x y  -- If only one point is passed */
    public GmsObject(
            String className,
            String name, // object name
            String userData, // User data
            int userWord,
            String vars,
            int x1, int y1) {
        
            // Repeats the point as both corners, so the two-point constructor sees equal corners,
            // picks type 0 and stores a zero-size extent at (x1, y1).
            this(className, name, userData, userWord, vars, x1, y1, x1, y1);
    }

    //----------------------------------------------------------------
    // x1 y1 x2 y2  -- If two points are passed
    //----------------------------------------------------------------
    /** x1 y1 x2 y2  -- Two points are passed. */
    public GmsObject(
            String className,
            String name, // object name
            String userData, // User data
            int userWord,
            String vars,
            int x1, int y1, int x2, int y2) {

        super();

        // Only two equal corners make a point. Any difference, even on one axis, makes a
        // rectangle: for example (5,5)-(5,9) is a rectangle of width 0 and height 4.
        if (x1 == x2 && y1 == y2) {
            type = 0; // point
        } else {
            type = 1; // rectangle
        }

        this.className = className;
        this.objname = name;
        this.userData = userData;
        this.userWord = userWord;
        this.vars = vars;

        // Width and height are x2 - x1 and y2 - y1 with no reordering, so corners given
        // right-to-left or bottom-to-top give a negative width or height.
        extent.x = x1;
        extent.y = y1;
        extent.width = x2 - x1;
        extent.height = y2 - y1;

        // The owner is whatever newObjOwner holds at this moment; changing newObjOwner later does
        // not affect objects that already exist.
        this.owner = GmsObject.newObjOwner;
    }

    //----------------------------------------------------------------
    // {class name, obj name, user data } xPoints[] yPoints[] closed?
    // A polyline or polygon.
    //----------------------------------------------------------------
    /** {class name, obj name, user data } xPoints[] yPoints[] closed? */
    public GmsObject(
            String className,
            String name, // object name
            String userData, // User data
            int userWord,
            String vars,
            int[] xPoints,
            int[] yPoints,
            boolean closed) {

        super();

        // The closed flag alone decides between polygon and polyline; the points themselves are
        // not checked for a repeated first vertex.
        if (closed) {
            type = 3; // polygon
        } else {
            type = 2; // polyline
        }

        this.className = className;
        this.objname = name;
        this.userData = userData;
        this.userWord = userWord;
        this.vars = vars;

        // Stored by reference. Later changes the caller makes to these arrays move the shape, but
        // the extent stays as it was until it is recomputed.
        this.xPoints = xPoints;
        this.yPoints = yPoints;

        // Must run after both arrays are assigned. Empty or mismatched arrays turn this object
        // back into a type 0 point with a zero extent at the origin.
        updateExtentFromPoints();

        this.owner = GmsObject.newObjOwner;
    }

    //----------------------------------------------------------------
    // {class name, obj name, user data } xPoints[] yPoints[]
    // A polyline.
    //----------------------------------------------------------------
    /** {class name, obj name, user data } xPoints[] yPoints[] */
    public GmsObject(
            String className,
            String name, // object name
            String userData, // User data
            int userWord,
            String vars,
            int[] xPoints,
            int[] yPoints) {
        // Delegates with closed set to false, so the result is always a type 2 polyline.
        this(className, name, userData, userWord, vars, xPoints, yPoints, false);
    }

    //----------------------------------------------------------------
    // {class name, obj name, user data } cx cy r { filled }
    // A Circle
    //----------------------------------------------------------------
    /** {class name, obj name, user data } cx cy r { filled } */
    public GmsObject(
            String className,
            String name, // object name
            String userData, // User data
            int userWord,
            String vars,
            int cx, int cy, int r, // Center x, y, radius.
            boolean filled) { // Fill the Circle?

        super();

        // The circle needs no point arrays; hit testing uses centerX, centerY and radius directly.
        type = 4; // circle

        this.className = className;
        this.objname = name;
        this.userData = userData;
        this.userWord = userWord;
        this.vars = vars;

        this.centerX = cx;
        this.centerY = cy;
        this.radius = r;
        this.filled = filled;

        // The extent is the bounding square. For example, center (50,40) and radius 10 give x 30
        // wait
        extent.x = cx - r;
        extent.y = cy - r;
        extent.width = r + r;
        extent.height = r + r;

        this.owner = GmsObject.newObjOwner;
    }

    //----------------------------------------------------------------
    // Arc or Pie
    //
    //  {class name, obj name, user data }
    //                      cx cy r { Start_Ang, Sweep_Ang } pie? filled closed?
    //----------------------------------------------------------------
    /** {class name, obj name, user data } cx cy r { Start_Ang, Sweep_Ang } pie? filled closed? */
    public GmsObject(
            String className,
            String name, // object name
            String userData, // User data
            int userWord,
            String vars,
            int cx, int cy, int r, // Center x, y, radius.
            double startAngle,
            double sweepAngle,
            boolean isPie,
            boolean filled, // Fill the Arc or Pie?
            boolean arcClosed) {

        super();

        // A pie needs three slots (start, center, end) and an arc needs two (start, end). The type
        // and arrays must be set before updateSectOrPie runs, because it returns early for other
        // types and writes into these arrays.
        if (isPie) {

            type = 6; // pie
            xPoints = new int[3];
            yPoints = new int[3];

        } else {

            type = 5; // arc
            xPoints = new int[2];
            yPoints = new int[2];
        }

        // Passing a null matrix here is enough: updateSectOrPie stores the center, radius and
        // angles and computes the points and the extent, so the constructor does not assign those
        // fields itself.
        updateSectOrPie(null /* no transform */, cx, cy, r, startAngle, sweepAngle);

        this.className = className;
        this.objname = name;
        this.userData = userData;
        this.userWord = userWord;
        this.vars = vars;

        this.filled = filled;
        this.arcClosed = arcClosed;

        this.owner = GmsObject.newObjOwner;
    }

    //----------------------------------------------------------------
    // 
    // The following are useful for objects of type ARC or PIE ONLY.
    //----------------------------------------------------------------
    /** Updates the center, radius and angles of an arc or pie. */
    public void updateSectOrPie(
            GmsMatrix dtm,
            int cx, int cy, int r, // Center x, y, radius.
            double startAngle,
            double sweepAngle) {

        // Any object that is not an arc or pie is left completely unchanged, so calling this on a
        // circle or rectangle has no effect.
        if (type != 6 && type != 5) {
            return;
        }

        this.centerX = cx;
        this.centerY = cy;
        this.radius = r;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;

        int i = 0; // Index into xPoints[].
        // Converts degrees to radians; for example, a start of 90 gives PI / 2.
        double startRad = startAngle * Math.PI / 180.0;

        // Computes the point on the circle at the start angle, truncated toward zero by the int
        // cast. With center (100,100), radius 50 and start 0 this is (150,100). Positive angles
        // turn toward larger y, which is downward in AWT screen coordinates.
        xPoints[i] = (int) (cx + r * Math.cos(startRad)); // Start of Arc
        yPoints[i] = (int) (cy + r * Math.sin(startRad));
        
        i++;

        // A pie stores the center between the two ends, so a walk over the arrays goes start,
        // center, end; polylineDistance uses this to measure the pie's two straight edges.
        if (type == 6) {
            xPoints[i] = cx;
            yPoints[i] = cy;
            i++;
        }

        // The end angle is start plus sweep. For example, start 0 and sweep 90 with center
        // (100,100) and radius 50 put the end at (100,150), because the tiny cosine term truncates
        // away.
        double endRad = (startAngle + sweepAngle) * Math.PI / 180.0;

        xPoints[i] = (int) (cx + r * Math.cos(endRad)); // End of Arc
        yPoints[i] = (int) (cy + r * Math.sin(endRad));

        // Calculate the extent.

        if (extent == GmsObject.emptyExtent) {
            // The shared emptyExtent set by clearExtent must not be written into, so a fresh
            // rectangle replaces it before the fields below are set.
            extent = new Rectangle();
        }
        // The extent always covers the whole circle's square, whatever the sweep, so a short arc
        // still gets a full-circle box for the coarse test in hitTest.
        extent.x = cx - r;
        extent.y = cy - r;
        extent.width = r + r;
        extent.height = r + r;
    }

    //----------------------------------------------------------------
    // Sets the extent to the bounding box of the points.
    //----------------------------------------------------------------
    private final void updateExtentFromPoints() {

        // A box needs at least one vertex and arrays of equal length. Otherwise the extent becomes
        // (0,0,0,0) and the type becomes 0, so hitTest treats the object as a point at the origin.
        if (xPoints.length < 1 || xPoints.length != yPoints.length) {

            // Invalid points: turn the object into an empty point.

            extent.width = extent.x = 0;
            extent.height = extent.y = 0;

            type = 0;

            return;
        }

        // Minimum and maximum start from the first vertex, so a single vertex gives a zero-size
        // extent at that vertex.
        int maxx = xPoints[0];
        int minx = xPoints[0];
        int maxy = yPoints[0];
        int miny = yPoints[0];

        // Calculate the incremental extent

        for (int i = 1; i < xPoints.length; i++) {

            if (xPoints[i] < minx) {
                minx = xPoints[i];
            }
            if (xPoints[i] > maxx) {
                maxx = xPoints[i];
            }

            if (yPoints[i] < miny) {
                miny = yPoints[i];
            }
            if (yPoints[i] > maxy) {
                maxy = yPoints[i];
            }
        }

        // For example, the points (10,5), (30,20) and (15,0) give x 10, y 0, width 20 and height
        // 20.
        extent.x = minx;
        extent.y = miny;
        extent.width = maxx - minx;
        extent.height = maxy - miny;
    }

    //----------------------------------------------------------------
    //
    //----------------------------------------------------------------
    
    /** Sets or clears the transform of this object. */
    public void setDTM(GmsMatrix mtx) {

        // A null matrix removes the transform. After that, getWCExtent returns the plain extent
        // and hitTest measures every type again.
        if (mtx == null) {

            transform = null;

        } else {

            if (transform == null) {

                // The first time, the matrix is copied through GmsMatrix's copy constructor, so
                // this object holds its own instance rather than the caller's.
                transform = new GmsMatrix(mtx);

            } else {

                // Later calls reuse the held matrix. The type and offsets are always copied, sx
                // and sy only for type 2, and d0 to d5 only for type 3; any other fields keep
                // their earlier values.
                transform.type = mtx.type;

                transform.dx = mtx.dx;
                transform.dy = mtx.dy;

                if (mtx.type == 2) {
                    transform.sx = mtx.sx;
                    transform.sy = mtx.sy;

                } else if (mtx.type == 3) {

                    transform.d0 = mtx.d0;
                    transform.d1 = mtx.d1;
                    transform.d2 = mtx.d2;
                    transform.d3 = mtx.d3;
                    transform.d4 = mtx.d4;
                    transform.d5 = mtx.d5;
                }
            }
        }
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    private int[] wcXPoints = new int[2];
    /**
     * These are scratch buffers reused by every getWCExtent call. The method returns the same
     * rectangle each time, so a caller that keeps it will see it change on the next call.
     */
    private int[] wcYPoints = new int[2];
    private Rectangle wcExtentBuffer = new Rectangle();

    /** used for getting the world coordinate extent */
    public Rectangle getWCExtent() {

        // Without a transform, the extent is copied into the buffer rather than returned itself,
        // so callers cannot alter the stored extent through the result.
        if (transform == null) {
            wcExtentBuffer.setBounds(extent);
            return wcExtentBuffer;
        } // else

        int mx = this.extent.x;
        int my = this.extent.y;
        int mw = this.extent.width;
        int mh = this.extent.height;

        // Only the two opposite corners go through the transform, and the new width and height are
        // the differences of their coordinates, taken without reordering.
        wcXPoints[0] = mx;
        wcYPoints[0] = my;
        wcXPoints[1] = mx + mw;
        wcYPoints[1] = my + mh;

        // Each call is given both arrays and an index, and the lines below read the results back
        // from the same slots.
        transform.xfpt(wcXPoints, wcYPoints, 0);
        transform.xfpt(wcXPoints, wcYPoints, 1);

        mx = wcXPoints[0];
        my = wcYPoints[0];
        mw = wcXPoints[1] - mx;
        mh = wcYPoints[1] - my;

        wcExtentBuffer.width = mw;
        wcExtentBuffer.height = mh;
        wcExtentBuffer.x = mx;
        wcExtentBuffer.y = my;

        return wcExtentBuffer;
    }

    /** returns the class name of the object */
    public String getClassName() {
        return this.className;
    }

    /** returns name of the object */
    public String getObjectName() {
        return this.objname;
    }

    /** obtains the instance's user program data if set up */
    public String getUserData() {
        return this.userData;
    }

    /** Sets user data string */
    public void setUserData(String userData) {
        this.userData = userData;
    }

    /** returns associated 32 bit value */
    public int getUserWord() {
        return this.userWord;
    }

    /** returns variables of this object */
    public String getVars() {
        return this.vars;
    }

    /** Obtains the x coordinates of the object's points. */
    public int[] getXArray() {
        // Returns the stored array itself, so edits made through it change the shape without
        // updating the extent.
        return this.xPoints;
    }

    /** Obtains the y coordinates of the object's points. */
    public int[] getYArray() {
        return this.yPoints;
    }

    //----------------------------------------------------------------
    // Compute hit detection value of an object.
    // tolerance is in the WORLD COORDINATE SYSTEM.
    //  -1 is returned if the point is too far away from the object.
    //----------------------------------------------------------------
    
    /** Hit test algorithm */
    int hitTest(Point pt, int tolerance) {
        
        // Runs before any geometry, so an object with detect off is a miss even when the pointer
        // is exactly on it.
        if (detect == false) {
            return -1;
        }

        // Gets the world-coordinate extent, used both for the point case and for the coarse box
        // test below.
        Rectangle rect = getWCExtent();

        // Object is simply a point.  Get distance for that.

        if (type == 0) {

            // A point sits at its extent's origin. For example, pointer (12,7) against point
            // (10,10) gives offsets 2 and 3, so the approximate distance is 3 + 1 = 4, which is a
            // hit when the tolerance is 4 or more.
            int dist = manhattanDistance(pt, rect.x, rect.y);

            return (dist <= tolerance) ? dist : -1;
        }

        // See if point is even anywhere near the object.  Allow a little tolerance.

        if (pt.x < (rect.x - tolerance) || pt.x > (rect.x + rect.width + tolerance) || pt.y < (rect.y - tolerance) || pt.y > (rect.y + rect.height + tolerance)) {
            // The box is widened by the tolerance on every side. For example, extent x 10 with
            // width 20 and tolerance 3 accepts pointer x values from 7 to 33.
            return -1;
        }

        // Transformed objects other than rectangles are not detected.

        if (transform == null || type == 1) {
            
            // A transformed rectangle is measured against the transformed extent in rectDistance.
            // The other measures use the untransformed points and circle values, so they run only
            // when there is no transform.
            switch (type) {
                
                case 1: // rectangle
                    return rectDistance(pt, tolerance);

                case 2: // polyline
                    return polylineDistance(pt, tolerance);

                case 3: // polygon
                    return polygonHitTest(pt, tolerance);

                case 4: // circle
                    return circleDistance(pt, tolerance);

                case 5: // arc
                    return arcDistance(pt, tolerance);

                case 6: // pie
                    return pieDistance(pt, tolerance);

                default:
                    // An unknown type code returns tolerance + 1, a positive value, rather than
                    // -1.
                    return tolerance + 1;
            }
        }

        // A transformed object of any type other than rectangle is reported as a miss.
        return -1;
    }

    //----------------------------------------------------------------
    //                     Polyline Distance
    //----------------------------------------------------------------
    
    private int polylineDistance(Point pt, int tolerance) {

        // Works in squared distances, so no square roots are needed inside the loop. wcdc starts
        // one above the squared tolerance and stays there unless something nearer is found; for
        // example, tolerance 5 gives tol2 25 and wcdc 26.
        double tol2 = tolerance * tolerance;
        double wcdc = tol2 + 1.0;
        double px, py;
        double segLen2, dist2;

        // Outer loop is to scan the points of the polyline.

        int i = 0;
        // dist2 holds the squared distance from the pointer to the current segment's first vertex.
        // Each pass hands it on as dist2nd, so each vertex distance is computed once.
        px = pt.x - xPoints[i];
        py = pt.y - yPoints[i];
        dist2 = px * px + py * py;

        // Each pass treats vertices i and i + 1 as the segment p1p2. With a single vertex the loop
        // does not run, and only that vertex's distance counts.
        for (i = 0; i < xPoints.length - 1; i++) {

            // We have two points p1, p2 and a third point p3

            // Cal the length of the segment p1p2.
            double p2x = xPoints[i + 1] - xPoints[i];
            double p2y = yPoints[i + 1] - yPoints[i];
            // Squared segment length; it is reused both in the nearest-end tests and as the
            // divisor of the perpendicular distance.
            segLen2 = p2x * p2x + p2y * p2y;

            // Skip zero-length segments.

            if (segLen2 == 0.0) {
                // A zero-length segment is skipped without updating dist2. That still holds the
                // distance to the repeated vertex, which has the same coordinates, so the next
                // segment starts correctly.
                continue;
            }

            // Cal length from third point p3 to p2.
            px = pt.x - xPoints[i + 1];
            py = pt.y - yPoints[i + 1];
            double dist2nd = px * px + py * py;

            // By the law of cosines, if d(p,p1)² >= d(p,p2)² + |p1p2|², the angle at p2 is 90
            // degrees or more, so p2 is the nearest point of the segment; the next segment or the
            // final check measures it. The reverse test makes p1 the nearest point. For example,
            // with segment (0,0)-(10,0) and pointer (15,0), 225 >= 25 + 100, so p2 is nearest.
            if (dist2 >= dist2nd + segLen2) {

                // p2 is nearest; it is checked with the next segment.

            } else if (dist2nd >= dist2 + segLen2) {

                // p1 is nearest.

                if (dist2 < wcdc) {
                    wcdc = dist2;
                }

            } else {

                // Do a cross product calculation to determine the distance

                double tx = xPoints[i + 1] - xPoints[i];
                double ty = yPoints[i + 1] - yPoints[i];
                double px1 = pt.y - yPoints[i];
                double py1 = pt.x - xPoints[i];
                // The cross product of the segment and the vector to the pointer, squared and
                // divided by segLen2, gives the squared perpendicular distance. For example,
                // segment (0,0)-(10,0) and pointer (4,3) give tx 10, ty 0, px1 3, py1 4, d1 30,
                // and dist 900 / 100 = 9, that is 3 pixels.
                double d1 = tx * px1 - ty * py1;
                double dist = (d1 * d1) / segLen2;

                if (dist < wcdc) {
                    wcdc = dist;
                }
            }

            // The second vertex's distance becomes the first vertex's distance for the next
            // segment.
            dist2 = dist2nd;
        }

        // Covers the last vertex, which the loop only ever treats as a p2 and so never measures
        // directly.
        if (dist2 < wcdc) {
            wcdc = dist2;
        }

        // A hit returns the square root truncated to int, so 9 gives 3; anything beyond tol2 is
        // -1.
        return (wcdc <= tol2) ? (int) Math.sqrt(wcdc) : -1;
    }

    //----------------------------------------------------------------
    // Even-odd ray crossing test; outside points fall back to the
    // distance from the edges.
    //----------------------------------------------------------------
    /** 
     * 
     * polygon hit test algorithm.
     */
    private int polygonHitTest(Point pt, int tolerance) {

        int pval1 = 0;

        boolean inside = false;
        int max_points = xPoints.length;

        // Two points or fewer enclose no area, so they are measured as a polyline.
        if (max_points <= 2) {
            return polylineDistance(pt, tolerance);
        }

        // Even-odd rule: each edge whose crossing test returns 1 flips the inside flag, and an odd
        // total means inside.
        for (int i = 0; i < max_points - 1; i++) {
            pval1 = rayCrossings(pt, xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
            // == binds tighter than ^, so this reads inside ^ (pval1 == 1).
            inside = inside ^ pval1 == 1;
        }

        // Now do the closing edge.

        pval1 = rayCrossings(pt, xPoints[max_points - 1], yPoints[max_points - 1], xPoints[0], yPoints[0]);
        // The loop only pairs neighbouring vertices, so the edge from the last vertex back to the
        // first is tested here to close the ring.
        inside = inside ^ pval1 == 1;

        if (inside) {
            // Any inside point returns 1 whatever the tolerance, the same value rectDistance and
            // circleDistance use for an interior hit.
            return 1; // inside the polygon
        }

        // polylineDistance covers only the open chain from the first to the last vertex, so the
        // closing edge is measured separately and the nearer hit of the two wins.
        int dist = polylineDistance(pt, tolerance);
        int closeDist = segmentDistance(pt, xPoints[max_points - 1], yPoints[max_points - 1], xPoints[0], yPoints[0], tolerance);

        // If the chain misses, the closing edge's result decides, and it may be -1 too. If both
        // hit, the closing edge wins only when it is strictly nearer.
        if (dist == -1 || (closeDist != -1 && closeDist < dist)) {
            return closeDist;
        }

        return dist;
    }

    //----------------------------------------------------------------
    // Distance from the point to one segment, or -1 if beyond tolerance.
    //----------------------------------------------------------------
    private static int segmentDistance(Point pt, int x1, int y1, int x2, int y2, int tolerance) {
        // Projects the pointer onto the segment as a parameter t, clamped to 0..1 so that the
        // nearest point stays between the ends; a zero-length segment uses t 0, its first end. For
        // example, (0,0)-(10,0) with pointer (14,3) gives t 1.4, clamped to 1, so the nearest
        // point is (10,0), d2 is 16 + 9 = 25, and the distance is 5.
        double sx = x2 - x1;
        double sy = y2 - y1;
        double len2 = sx * sx + sy * sy;
        double t = len2 == 0.0 ? 0.0 : ((pt.x - x1) * sx + (pt.y - y1) * sy) / len2;
        t = Math.max(0.0, Math.min(1.0, t));
        double dx = pt.x - (x1 + t * sx);
        double dy = pt.y - (y1 + t * sy);
        double d2 = dx * dx + dy * dy;
        // The tolerance is squared as a double, so large tolerances cannot overflow int here.
        return d2 <= (double) tolerance * tolerance ? (int) Math.sqrt(d2) : -1;
    }

    //----------------------------------------------------------------
    // Returns 1 if a ray from the point towards -x crosses the edge.
    //----------------------------------------------------------------
    
    private final int rayCrossings(Point pt, int x1, int y1, int x2, int y2) {

        int dmy, dmxy, iminx, imaxx, iminy, imaxy;

        // Simple bounding box tests

        if (x1 > x2) {
            iminx = x2;
            imaxx = x1;
        } else {
            iminx = x1;
            imaxx = x2;
        }

        if (y1 > y2) {
            iminy = y2;
            imaxy = y1;
        } else {
            iminy = y1;
            imaxy = y2;
        }

        // An edge counts only when the pointer's y lies in the half-open range from min y up to
        // but not including max y, so a vertex shared by two edges is counted once and horizontal
        // edges never count. The pointer must also lie left of the edge's rightmost x.
        if (pt.y >= imaxy || pt.y < iminy || pt.x >= imaxx) {
            return 0;
        }

        if (pt.x < iminx) {
            // An edge wholly to the right of the pointer within that y range is crossed by a
            // horizontal ray toward larger x.
            return 1;
        }

        // Cross-multiplied slope test: comparing (x2-x1)(py-y1) with (y2-y1)(px-x1) tells which
        // side of the edge line the pointer is on, without division, and the sense flips with the
        // edge's direction. For example, edge (0,0)-(10,10) and pointer (2,5) give 50 > 20 with y2
        // > y1, so the result is 1: the edge is at x 5 on that row, right of the pointer.
        dmy = (x2 - x1)*(pt.y - y1);
        dmxy = (y2 - y1)*(pt.x - x1);

        if (y2 > y1) {
            return dmy > dmxy ? 1 : 0;
        }

        return dmy > dmxy ? 0 : 1;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    private int rectDistance(Point pt, int tolerance) {

        // Uses the world extent, so a transformed rectangle is measured where it appears on
        // screen.
        Rectangle rect = getWCExtent();

        // Points on the sides count as inside, so the border itself also returns 1.
        boolean inX = pt.x >= rect.x && pt.x <= (rect.x + rect.width);
        boolean inY = pt.y >= rect.y && pt.y <= (rect.y + rect.height);

        if (inX && inY) {
            return 1;
        }

        // wcdc starts at tolerance + 1, so a side gap is reported only if one within tolerance is
        // found.
        int wcdc = tolerance + 1;
        int curDelta;

        // When the pointer is level with the rectangle, only the gaps to the left and right sides
        // count. A delta is negative on the wrong side and is skipped; for example, x 10 with
        // width 20 and pointer x 33 gives -23 (skipped) and 33 - 30 = 3.
        if (inY) {

            curDelta = rect.x - pt.x;

            if (curDelta >= 0 && curDelta < wcdc) {
                wcdc = curDelta;
            }

            curDelta = pt.x - (rect.x + rect.width);

            if (curDelta >= 0 && curDelta < wcdc) {
                wcdc = curDelta;
            }
        }

        // When the pointer is within the rectangle's x range, the gaps above and below are
        // measured the same way, and the smaller of all valid gaps is kept.
        if (inX) {

            curDelta = rect.y - pt.y;

            if (curDelta >= 0 && curDelta < wcdc) {
                wcdc = curDelta;
            }

            curDelta = pt.y - (rect.y + rect.height);

            if (curDelta >= 0 && curDelta < wcdc) {
                wcdc = curDelta;
            }
        }

        if (wcdc <= tolerance) {
            return wcdc;
        }

        // One more try...measure to the nearest corner.

        int dist = -1;

        // The corner is chosen by the pointer's quadrant and measured with the approximate
        // distance. A pointer level with a side gets here only when its side gap already exceeded
        // the tolerance, so its corner distance misses too.
        if (pt.x < rect.x) {

            if (pt.y < rect.y) {

                dist = manhattanDistance(pt, rect.x, rect.y);

            } else {

                dist = manhattanDistance(pt, rect.x, rect.y + rect.height);
            }

        } else {

            if (pt.y < rect.y) {

                dist = manhattanDistance(pt, rect.x + rect.width, rect.y);

            } else {

                dist = manhattanDistance(pt, rect.x + rect.width, rect.y + rect.height);
            }
        }

        return dist <= tolerance ? dist : -1;
    }

    //----------------------------------------------------------------
    // Distance from the circle's outline.
    //----------------------------------------------------------------
    
    private int circleDistance(Point pt, int tolerance) {

        // A zero or negative radius is never hit, which also avoids measuring a degenerate circle.
        if (this.radius <= 0) {
            return -1;
        }

        double dx = pt.x - this.centerX;
        double dy = pt.y - this.centerY;
        double dist2 = dx * dx + dy * dy;

        // A filled circle is hit anywhere inside.

        if (this.filled && dist2 < this.radius * this.radius) {
            // A point inside a filled disk returns 1. A point exactly on the boundary, where dist2
            // equals radius squared, falls through to the ring measure and gets 0.
            return 1;
        }

        // The distance to the outline is the distance to the center, truncated, minus the radius,
        // made positive. For example, center (0,0), radius 10 and pointer (13,4) give sqrt 185 =
        // 13.6, so 13 - 10 = 3. An unfilled circle's interior is measured the same way, so its
        // center is a radius away.
        int dist = (int) Math.sqrt(dist2) - this.radius;

        if (dist < 0) {
            dist = -dist;
        }

        return dist <= tolerance ? dist : -1;
    }

    //----------------------------------------------------------------
    //
    //----------------------------------------------------------------
    
    private int arcDistance(Point pt, int tolerance) {

        // When the pointer is within the arc's angular range, the circle outline distance applies,
        // including the filled-interior rule.
        if (this.inSector(pt)) {
            // Use code from circle.
            return circleDistance(pt, tolerance);
        }

        // OK, just look at end pts of arc.

        int dist1 = manhattanDistance(pt, xPoints[0], yPoints[0]);
        // Outside the angular range, only the arc's two end points are measured, with the
        // approximate distance, and the nearer one is kept.
        int dist2 = manhattanDistance(pt, xPoints[1], yPoints[1]);

        dist1 = dist2 < dist1 ? dist2 : dist1;

        return dist1 <= tolerance ? dist1 : -1;
    }

    //----------------------------------------------------------------
    //
    //----------------------------------------------------------------
    
    private int pieDistance(Point pt, int tolerance) {

        // A filled pie is hit inside its sector; otherwise use its edges.

        if (this.filled) {

            // A filled pie must first be within tolerance of the circle. Since circleDistance
            // returns 1 anywhere inside the disk, interior points pass this step.
            int arcHit = circleDistance(pt, tolerance);

            if (arcHit == -1) {
                return -1;
            }

            // Inside the disk and within the sector, the filled pie is hit with the circle result.
            if (this.inSector(pt)) {
                return arcHit;
            }

            // Inside the disk but outside the sector, only the pie's two straight edges, walked
            // through the center slot, can be hit.
            return polylineDistance(pt, tolerance);
        }

        // An unfilled pie is its two radii plus its curved edge within the sector. The nearer hit
        // wins, and the result is -1 only when both miss.
        int polyHit = polylineDistance(pt, tolerance);

        if (this.inSector(pt)) {

            int circHit = circleDistance(pt, tolerance);

            if (circHit == -1) {
                return polyHit;
            }

            if (polyHit == -1) {
                return circHit;
            }

            return circHit < polyHit ? circHit : polyHit;
        }

        return polyHit;
    }

    //----------------------------------------------------------------
    // Approximate distance: the larger offset plus half the smaller.
    //----------------------------------------------------------------
    private final static int manhattanDistance(Point pt, int dx, int dy) {
        
        // The parameters are reused to hold the absolute offsets from the pointer.
        dx -= pt.x;
        dx = dx < 0 ? -dx : dx;

        dy -= pt.y;
        dy = dy < 0 ? -dy : dy;

        // The larger offset plus half the smaller, halved by a shift. For example, offsets 3 and 4
        // give 4 + 1 = 5, and 6 and 8 give 8 + 3 = 11 against a true 10. The result is never less
        // than the larger offset.
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }

    //----------------------------------------------------------------
    // Is the point inside the angular range of the arc or pie?
    // Votes on the sweep being over 180 degrees and on which side of
    // the start and end rays the point lies.
    //----------------------------------------------------------------
    
    private boolean inSector(Point pt) {

        // Works with vectors relative to the center: the start point, the end point and the
        // pointer.
        int ttl = 0;
        int ref3 = xPoints[0] - this.centerX; // start point x
        int dx = pt.x - this.centerX;
        int dy = pt.y - this.centerY;
        int mcAr, mcSwX, mcSw; // start point y, end point x and y

        mcAr = yPoints[0] - this.centerY;

        // The end point is slot 1 for an arc and slot 2 for a pie, because the pie keeps the
        // center in slot 1. Any other type is never in a sector.
        switch (this.type) {

            case 5: // arc
                mcSwX = xPoints[1] - this.centerX;
                mcSw = yPoints[1] - this.centerY; 
                break;

            case 6: // pie
                mcSwX = xPoints[2] - this.centerX;
                mcSw = yPoints[2] - this.centerY; 
                break;

            default:
                return false;
        }

        // CHECK 1

        if (this.sweepAngle > 180.0) {
            // A sweep over 180 degrees adds one vote, so the pointer then needs to pass only one
            // side test; smaller sweeps need both.
            ttl++;
        }

        // CHECK 2

        if (ref3 * dy > mcAr * dx) {
            // The cross product sign puts the pointer on the sweep side of the start ray. For
            // example, center (0,0), start point (10,0) and pointer (5,5) give 10*5 > 0*5, which
            // is a vote.
            ttl++;
        }

        // CHECK 3

        if (-mcSwX * dy > -mcSw * dx) {
            // The same test against the end ray with negated terms. Continuing with start 0, sweep
            // 90 and end point (0,10): 0 > -50 is a vote, so with two votes (5,5) is in the
            // sector.
            ttl++;
        }

        return ttl >= 2;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    @Override
    public String toString() {
        return "GMSObject: <" + objname + ">";
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public GmsModelCode getOwnerModel() {

        // Follows the owner chain: a model is returned as is, an app object gives its owner field,
        // another GmsObject is asked in turn, and null or anything else gives null.
        if (owner == null) {
            return null;
        }
        
        if (owner instanceof GmsModelCode) {
            return (GmsModelCode) owner;
        }
        
        if (owner instanceof GmsAppObject) {
            return ((GmsAppObject) owner).owner;
        }
        
        if (owner instanceof GmsObject) {
            return ((GmsObject) owner).getOwnerModel();
        }

        return null;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public GmsPanelType getPanel() {

        GmsModelCode model = getOwnerModel();

        // Returns null when no model is found. Otherwise the model's container is cast to
        // GmsPanelType, which throws ClassCastException if it is some other type.
        return model != null ? (GmsPanelType) model.getContainer() : null;
    }

    /** Client Related Code. */
    public static GmsObject getGismoObject() {
        return gismoObject;
    }

    /** Client Related Code. */
    public static GmsMouseEvent getGismoEvent() {
        return gismoEvent;
    }

    /** Client Related Code. */
    public static GmsPanelType getGismoPanel() {
        return gismoPanel;
    }

    //----------------------------------------------------------------
    // Drawing hooks.  The argument order is the same as that of the
    // model's drawing code.  The object's color overrides are applied
    // and the call is forwarded when the object should be drawn.
    //----------------------------------------------------------------
    public void do_line(
            GmsModel pModel,
            Graphics g,
            GmsMatrix DTM,
            int pta_x,
            int pta_y,
            int ptb_x,
            int ptb_y,
            int clr,
            int penTS,
            int shade) {

        // shouldDraw also calls the blink manager, so each hook call consults it exactly once,
        // before any color override is applied.
        if (!shouldDraw(pModel)) {
            return;
        }

        // The edge override replaces only the line color; the pen thickness and shade pass through
        // unchanged.
        if (ecolor >= 0) {
            clr = ecolor;
        }

        pModel.do_line(g, DTM, pta_x, pta_y, ptb_x, ptb_y, clr, penTS, shade);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_line_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM, int pta_x, int pta_y,
            int ptb_x, int ptb_y, int clr, int penTS, int shade) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (ecolor >= 0) {
            clr = ecolor;
        }

        // Draws through the Gms2D renderer; pModel here is used only by shouldDraw.
        oFont.do_line_2d(g, DTM, pta_x, pta_y, ptb_x, ptb_y, clr, penTS, shade);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_rect(GmsModel pModel, Graphics g, GmsMatrix DTM, int pta_x, int pta_y, int width, int height,
            int edgeColor, int penVal, int penShade, int fillColor, boolean filled, int corner_radius_x, int corner_radius_y) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        // This overload passes null as the final argument, where the other do_rect overload passes
        // its hatch matrix.
        pModel.do_rect(g, DTM, pta_x, pta_y, width, height, edgeColor, penVal, penShade, fillColor, filled,
                corner_radius_x, corner_radius_y, null);

        drawn = true; // so the text in the rectangle is drawn too
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_rect(GmsModel pModel, Graphics g, GmsMatrix DTM, int pta_x, int pta_y, int width, int height,
            int edgeColor, int penVal, int penShade, int fillColor, boolean filled, int corner_radius_x, int[] hatchMtx) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        // This overload forwards the hatch matrix in place of a y corner radius.
        pModel.do_rect(g, DTM, pta_x, pta_y, width, height, edgeColor, penVal, penShade, fillColor, filled,
                corner_radius_x, hatchMtx);

        drawn = true;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_rect_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM, int pta_x, int pta_y,
            int width, int height, int edgeColor, int penVal, int penShade, int fillColor, boolean filled,
            int corner_radius_x, int corner_radius_y) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        // Same override order as do_rect, but drawn by the Gms2D renderer; the drawn flag is still
        // set afterwards.
        oFont.do_rect_2d(g, DTM, pta_x, pta_y, width, height, edgeColor, penVal, penShade, fillColor, filled,
                corner_radius_x, corner_radius_y);

        drawn = true;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_rect_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM, int pta_x, int pta_y,
            int width, int height, int edgeColor, int penVal, int penShade, int fillColor, boolean filled,
            int corner_radius_x, int[] hatchMtx) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        oFont.do_rect_2d(g, DTM, pta_x, pta_y, width, height, edgeColor, penVal, penShade, fillColor, filled,
                corner_radius_x, hatchMtx);

        drawn = true;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_rect_fpct(GmsModel pModel, Graphics g, GmsMatrix DTM, int pta_x, int pta_y, int width, int height,
            int edgeColor, int penVal, int penShade, int fillColor, boolean filled, double fpct, int corner_radius_x, int corner_radius_y) {
        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        // The fill percentage is forwarded unchanged; only the two colors are overridden.
        pModel.do_rect_fpct(g, DTM, pta_x, pta_y, width, height, edgeColor, penVal, penShade, 
                fillColor, filled, fpct, corner_radius_x, corner_radius_y);

        drawn = true;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_rect_fpct_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM, int pta_x, int pta_y, int width, int height,
            int edgeColor, int penVal, int penShade, int fillColor, boolean filled, double fpct, int corner_radius_x, int corner_radius_y) {
        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        oFont.do_rect_fpct_2d(g, DTM, pta_x, pta_y, width, height, edgeColor, penVal, penShade, 
                fillColor, filled, fpct, corner_radius_x, corner_radius_y);

        drawn = true;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_text_just(GmsModel pModel, Graphics g, GmsMatrix DTM, String text, int pta_x, int pta_y, int pta_w,
            int txt_clr, int just, int font, int bold, int italic, int ul) {

        if (!shouldDraw(pModel)) {
            return;
        }

        // Text uses only the text override; the fill and edge overrides do not apply to it.
        if (tcolor >= 0) {
            txt_clr = tcolor;
        }

        pModel.do_text_just(g, DTM, text, pta_x, pta_y, pta_w, txt_clr, just, font, bold, italic, ul);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_text_just_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM, String text, int pta_x,
            int pta_y, int pta_w, int txt_clr, int just, int font, int bold, int italic, int ul) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (tcolor >= 0) {
            txt_clr = tcolor;
        }

        pModel.do_text_just(g, DTM, text, pta_x, pta_y, pta_w, txt_clr, just, font, bold, italic, ul);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_text_in_rect(GmsModel pModel, Graphics g, GmsMatrix DTM, String text, int pta_x, int pta_y, int pta_w, int pta_h,
            int just, int txt_clr, int mrgn, int font, int bold, int italic, int ul, int justy) {

        // If the preceding rectangle hook set drawn, the text is drawn and shouldDraw is not
        // called at all, because || short-circuits. Otherwise shouldDraw decides as usual.
        if (drawn || shouldDraw(pModel)) {

            if (tcolor >= 0) {
                txt_clr = tcolor;
            }

            pModel.do_text_in_rect(g, DTM, text, pta_x, pta_y, pta_w, pta_h, just, txt_clr, mrgn, font, bold, italic, ul, justy);
            // Cleared after each text draw, so the flag covers one rectangle and its text only.
            drawn = false;
        }
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_text_in_rect_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM, String text, int pta_x, int pta_y,
            int pta_w, int pta_h, int just, int txt_clr, int mrgn, int font, int bold, int italic, int ul, int justy) {

        if (drawn || shouldDraw(pModel)) {

            if (tcolor >= 0) {
                txt_clr = tcolor;
            }

            oFont.do_text_in_rect_2d(g, DTM, text, pta_x, pta_y, pta_w, pta_h, just, txt_clr, mrgn, font, bold, italic, ul, justy);
            // Same pairing with the 2D rectangle hooks: the flag is consumed here after the text
            // is drawn.
            drawn = false;
        }
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_circ(
            GmsModel pModel, Graphics g, GmsMatrix DTM,
            int cent_x, int cent_y, int radius,
            int edgeColor, int penVal, int fillColor,
            boolean filled, // filled?
            int penTS, // pen thickness
            int edge_shade // edge pen tone shade     
    ) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        // The final argument is null, as in the first do_rect overload.
        pModel.do_circ(g, DTM, cent_x, cent_y, radius, edgeColor, penVal, fillColor, filled, penTS, edge_shade, null);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_circ_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM, int cent_x, int cent_y, int radius,
            int edgeColor, int penVal, int penTS, int fillColor, boolean filled, int edge_shade, int pieTheta) {

        // Delegates with a null hatch matrix, so the checks and overrides live in one overload.
        do_circ_2d(pModel, oFont, g, DTM, cent_x, cent_y, radius, edgeColor, penVal, penTS, fillColor, filled, edge_shade, pieTheta, null);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_circ_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM,
            int cent_x, int cent_y, int radius,
            int edgeColor, int penVal, int penTS,
            int fillColor, boolean filled, int edge_shade, int pieTheta,
            int[] hatchMtx) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        oFont.do_circ_2d(g, DTM,
                cent_x, cent_y, radius,
                edgeColor, penVal, penTS,
                fillColor, filled,
                edge_shade, pieTheta, hatchMtx);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_pline(GmsModel pModel, Graphics g, GmsMatrix DTM, int px[], int py[], int num_pts,
            int edgeColor, int penVal, int penTS, int fillColor, boolean filled, int l_cap2, int density_shade) {

        // Delegates with a null hatch matrix to the full overload below.
        do_pline(pModel, g, DTM, px, py, num_pts, edgeColor, penVal, penTS, fillColor, filled, l_cap2, density_shade,
                null);
    }

    //----------------------------------------------------------------
    // Nothing is drawn when the object is hidden, or is static and
    // the model has turned off static object drawing.  The fill and
    // edge colors can be overridden by the object.
    //----------------------------------------------------------------
    
    public void do_pline(
            GmsModel pModel,
            Graphics g,
            GmsMatrix DTM,
            int px[], int py[],
            int num_pts,
            int edgeColor,
            int penVal,
            int penTS,
            int fillColor,
            boolean filled, // filled?
            int l_cap2,
            int density_shade,
            int[] hatchMtx
    ) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        pModel.do_pline(g, DTM, px, py, num_pts, edgeColor, penVal, penTS, fillColor, filled,
                l_cap2, density_shade, hatchMtx);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_pline_packed(GmsModel pModel, Graphics g, GmsMatrix DTM, long[] npt, int num_pts,
            int edgeColor, int penVal, int penTS, int fillColor, boolean filled) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }
        
        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        // The packed point array is forwarded as is; only the fill and edge colors are overridden.
        pModel.do_pline_packed(g, DTM, npt, num_pts, edgeColor, penVal, penTS, fillColor, filled);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_pline_2d(
            GmsModel pModel,
            Gms2D oFont,
            Graphics g,
            GmsMatrix DTM,
            int px[],
            int py[],
            int num_pts,
            int edgeColor,
            int penVal,
            int penTS,
            int fillColor,
            boolean filled, // filled?
            int l_cap2,
            int density_shade) {

        // Delegates with a null hatch matrix to the full 2D overload below.
        do_pline_2d(pModel, oFont, g, DTM, px, py, num_pts, edgeColor, penVal, penTS, fillColor, filled,
                l_cap2, density_shade, null);
    }

    //----------------------------------------------------------------
    // Nothing is drawn when the object is hidden, or is static and
    // the model has turned off static object drawing.  The fill and
    // edge colors can be overridden by the object.
    //----------------------------------------------------------------
    
    public void do_pline_2d(
            GmsModel pModel,
            Gms2D oFont,
            Graphics g,
            GmsMatrix DTM,
            int px[],
            int py[],
            int num_pts,
            int edgeColor,
            int penVal,
            int penTS,
            int fillColor,
            boolean filled, // filled?
            int l_cap2,
            int density_shade,
            int[] hatchMtx) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        oFont.do_pline_2d(g, DTM, px, py, num_pts, edgeColor, penVal, penTS, fillColor, filled,
                l_cap2, density_shade, hatchMtx);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_spline_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM, int penVal, int penTS,
            int pen_tone_shade, boolean pen_trans, int fillColor, boolean filled, int spline_param_z,
            int spline_res, boolean closed, int[][] xyArray, int[] sptPackedIndexes) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        // The spline call takes no edge color argument, so the edge override replaces penVal
        // instead.
        if (ecolor >= 0) {
            penVal = ecolor;
        }

        oFont.do_spline_2d(g, DTM, penVal, penTS, pen_tone_shade, pen_trans, fillColor, filled, spline_param_z,
                spline_res, closed, xyArray, sptPackedIndexes);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_sect_or_pie(
            GmsModel pModel, Graphics g, GmsMatrix DTM,
            int cent_x, int cent_y, int radius,
            int edgeColor, int penVal, int fillColor,
            boolean filled, // filled?
            int l_cap2,
            int density_shade, // edge pen tone shade     
            double deg,
            double sweep,
            int optimal_scale_factor) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        // The angles and scale factor pass through unchanged to the model's sector or pie drawing.
        pModel.do_sect_or_pie(g, DTM, cent_x, cent_y, radius, edgeColor, penVal, fillColor, filled,
                l_cap2, density_shade, deg, sweep, optimal_scale_factor);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_sect_or_pie_2d(GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM, int cent_x, int cent_y, int radius,
            int edgeColor, int penVal, int shade, int fillColor, boolean filled, int l_cap2, int density_shade, 
            double deg, double sweep,int optimal_scale_factor) {

        // Delegates with a null hatch matrix to the full 2D overload below.
        do_sect_or_pie_2d(pModel, oFont, g, DTM, cent_x, cent_y, radius, edgeColor, penVal, shade, fillColor, filled,
                l_cap2, density_shade, deg, sweep, optimal_scale_factor, null);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void do_sect_or_pie_2d(
            GmsModel pModel, Gms2D oFont, Graphics g, GmsMatrix DTM,
            int cent_x, int cent_y, int radius,
            int edgeColor, int penVal, int shade, int fillColor,
            boolean filled, // filled?
            int l_cap2,
            int density_shade, // edge pen tone shade     
            double deg,
            double sweep,
            int optimal_scale_factor,
            int[] hatchMtx) {

        if (!shouldDraw(pModel)) {
            return;
        }

        if (fcolor >= 0) {
            fillColor = fcolor;
        }

        if (ecolor >= 0) {
            edgeColor = ecolor;
        }

        oFont.do_sect_or_pie_2d(g, DTM, cent_x, cent_y, radius, edgeColor, penVal, shade, fillColor, filled,
                l_cap2, density_shade, deg, sweep, optimal_scale_factor, hatchMtx);

    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    private boolean shouldDraw(GmsModel pModel) {

        // Hidden objects never draw, and the blink manager is not consulted for them.
        if (vis == false) {
            return false;
        }

        // Static objects are skipped in redraw mode 3 when the model's static flag is set.

        boolean rslt = pModel.g$redraw_mode != 3
                || pModel.g$static_flag == false;

        // Without a blink manager, the redraw-mode test decides alone.
        if (blink_mgr == null) {
            return rslt;
        }

        // The blink manager is called on every check, even when rslt is already true, and a true
        // answer from it forces drawing even in the static-skip mode.
        boolean blinkRslt = blink_mgr.updateObject(this, pModel);

        return blinkRslt || rslt;
    }

    /** Fill color override. */
    public void gmsFColor(int clr) {
        // Any value below 0 turns the override off, so the hooks go back to the colors passed to
        // them.
        this.fcolor = clr;
    }

    /** Edge color override. */
    public void gmsEColor(int clr) {
        this.ecolor = clr;
    }

    /** Text color override. */
    public void gmsTColor(int clr) {
        this.tcolor = clr;
    }

    /**
     * false makes every drawing hook draw nothing. Hit testing is not affected; it uses detect
     * instead.
     */
    public void gmsVis(boolean onOff) {
        this.vis = onOff;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void setExtent(int[] xp, int[] yp, int iPoints) {

        // Copies the first iPoints entries into new arrays, so later changes to xp and yp do not
        // reach this object. An iPoints larger than either array makes arraycopy throw.
        this.xPoints = new int[iPoints];
        System.arraycopy(xp, 0, this.xPoints, 0, iPoints);

        this.yPoints = new int[iPoints];
        System.arraycopy(yp, 0, this.yPoints, 0, iPoints);

        // The shared empty rectangle is replaced before updateExtentFromPoints writes into the
        // extent.
        if (extent == GmsObject.emptyExtent) {
            extent = new Rectangle();
        }

        // Recomputes the bounding box. The type stays as it was unless iPoints is 0, which turns
        // the object into a point.
        updateExtentFromPoints();
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void setExtent(int ix1, int iy1, int ix2, int iy2) {

        // Builds a new rectangle, which also detaches the object from the shared empty extent; the
        // corners are not reordered.
        extent = new Rectangle(ix1, iy1, ix2 - ix1, iy2 - iy1);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void setExtent(Rectangle rect) {

        // Copies rect, so later changes to the caller's rectangle do not move this object.
        extent = new Rectangle(rect);
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    private final static Rectangle emptyExtent = new Rectangle(0, 0, 0, 0);

    /**
     * Drops the transform and points the extent at the shared empty rectangle. updateSectOrPie,
     * setExtent and sumExtent replace it before writing, so writes to this object never reach
     * other cleared objects.
     */
    public void clearExtent() {

        setDTM(null);
        extent = GmsObject.emptyExtent;
    }

    //----------------------------------------------------------------
    // 
    //----------------------------------------------------------------
    
    public void sumExtent(Rectangle rect) {

        // This is an identity check: only the shared empty instance is skipped, while an equal but
        // separate zero rectangle is still added.
        if (rect == GmsObject.emptyExtent) {
            return;
        }

        if (extent == GmsObject.emptyExtent) {
            // The first real rectangle after clearing is copied in. After that, Rectangle.add
            // grows the extent to the union of both.
            extent = new Rectangle(rect);
        } else {
            extent.add(rect);
        }
    }

} // GmsObject
