/*
 * Computes a force-directed (spring) layout for the network's nodes and writes the resulting pixel
 * positions back onto them. doLayout wraps each node to be laid out in a SpringNode and converts
 * its position into spring units. It then builds undirected neighbor lists from the links, hands a
 * hidden node's links to its parent, drops hidden nodes and nodes below startIndex, and labels
 * each connected group with a root. After that, relax runs repeatedly in an expand, a compact and
 * a soften phase, and the result is scaled back to pixels with margins. relax, computeBounds and
 * recenterNodes all work on the shared springNodes, nodeCount, bounds, phase and random state,
 * which doLayout sets up before the first pass.
 */
package com.sl.gmsjnet;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Random;

//  SpringLayoutManager  **********************************************************

// ************** GmsNetSpringLayoutManager  *******************************

public class GmsNetSpringLayoutManager extends GmsNetLayoutManager {
    //  Data members:
    public int startIndex;    // index of starting node
    /**
     * A value of zero or less makes getIterationCount derive the pass count from the number of
     * nodes.
     */
    protected int iterations = 0;     //<= 0 for automatically set iterations
    /**
     * Number of relax passes in the soften phase; the setter turns a negative value back into 10.
     */
    protected int softenCount = 10;   // 0 for no soften
    /**
     * Multiplies the average cell spacing to give springUnit, so one spring unit, which is the
     * springs' rest length, spans this many cell spacings.
     */
    protected double link_length = 2.0;   // link length as a multiple of the cell spacing
    protected boolean constant_link_length = true;    // TRUE for constant link length
    /**
     * Any nonzero seed makes doLayout build a fresh Random on each call, so the same input gives
     * the same layout; zero keeps the existing generator and creates one only on the first call.
     */
    protected long seed = 1;     // zero to keep the random generator between layouts
    /**
     * When false, recenterNodes does nothing, so neither the bounds nor the node positions are
     * shifted.
     */
    protected boolean shiftExtentToOrigin = true;
    /**
     * Limit for the depth span; the x and y spans are limited to sqrt(nodeCount) times this value.
     */
    protected double MAX_DIM = 6.0;

    //  Private data members:
    private int cellSpacingX;
    private int cellSpacingY;
    /**
     * Pixels per spring unit; doLayout divides by it when it normalizes positions and multiplies
     * by it when it writes them back.
     */
    private double springUnit;
    /**
     * Bounds are in spring units. They are set by doLayout and computeBounds, shifted by
     * recenterNodes, and read by relax for its bound forces and clamping.
     */
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;
    /**
     * Parallel to the node array until compaction; after that, only the first nodeCount entries
     * are live and any later entries are leftovers.
     */
    private SpringNode[] springNodes;
    private int nodeCount;
    /**
     * relax treats 0 as expand (no bounds, random jitter), 3 as soften, and any nonzero value as
     * after expand (steeper repulsion, bound forces, clamping).
     */
    private int phase   = 0;
    /**
     * Fraction of the soften phase already done; relax scales its step by (1 - softenFactor), so
     * later soften passes move nodes less.
     */
    private double softenFactor = 0.0;
    /**
     * Shared by the SpringNode constructor and relax; doLayout must create it before any
     * SpringNode is built.
     */
    Random random = null;

    //  Constructor:
    public GmsNetSpringLayoutManager() {
        super();
        // A negative start index means no nodes are dropped by index.
        startIndex = -1;
        link_layout = 1;
    }

    //  GmsNetSpringLayoutManager Methods--------------------------------------
    // setIterationCount  -------------------------------------------------------
    public void setIterationCount(int iterations) {
        this.iterations = iterations;
    }

    // getIterationCount  -------------------------------------------------------
    public int getIterationCount() {
        if( iterations > 0 ) return iterations;
        // Worked example: 10 nodes give 10*ln(10)+20 = 43.03, which truncates to 43 passes; a
        // single node gives 20. With no nodes the product is NaN, which casts to 0. nodeCount is
        // the value from the latest layout.
        return (int)( (double)nodeCount*Math.log( (double)nodeCount ) + 20 );
    }

    // setSoftenCount  ----------------------------------------------------------
    public void setSoftenCount( int softenCount ) {
        // A negative count falls back to the default of 10 passes.
        if( softenCount >= 0 )
            this.softenCount = softenCount;
        else
            this.softenCount = 10;
    }

    // setLinkLength  -----------------------------------------------------------
    public void setLinkLength(double link_length) {
        this.link_length = link_length;
    }

    // setConstantLinkLengthFlag  -----------------------------------------------
    public void setConstantLinkLengthFlag(boolean constant_link_length) {
        this.constant_link_length = constant_link_length;
    }

    // setRandomSeed  -----------------------------------------------------------
    public void setRandomSeed(long seed) {
        this.seed = seed;
    }

    // setShiftExtentToOriginFlag  ----------------------------------------------
    public void setShiftExtentToOriginFlag(boolean shiftExtentToOrigin) {
        this.shiftExtentToOrigin = shiftExtentToOrigin;
    }

    // toString  ----------------------------------------------------------------
    @Override
    public String toString() {
        return "GmsNetSpringLayoutManager";
    }
    
    // doLayout  -----------------------------------------------------------
    @Override
    protected void doLayout() {
        GmsNetNode netNode, netNode1, netNode2;
        Rectangle rect;
        String nname;

        if( traceLevel > 0 ) System.out.println( "******** SpringLayout.doLayout()" );

        // Reseeding here on every call makes repeated layouts of the same input reproducible.
        if( random == null || seed != 0 ) random = new Random( seed );

        // Link endpoints (node1_index, node2_index) are read as indices into this node array, and
        // springNodes is built parallel to it so those indices stay valid until compaction.
        Object[] arr = objects.getElementData();
        Object[] links1 = links.getElementData();
        if( traceLevel > 0 ) {
            System.out.println( "... array length: " + arr.length);
            System.out.println( "*** initial nodes:" );
        }

        // create node elements:
        springNodes = new SpringNode[ arr.length ];
        for( int ii=0; ii<springNodes.length; ii++ ) {
            springNodes[ii] = null;
            netNode = (GmsNetNode)arr[ii];
            nname = netNode.getName();
            // A null nodesToLayout means every node is laid out; otherwise a non-null lookup
            // result counts as membership.
            if(    nodesToLayout == null
                   || ( netNode1 = (GmsNetNode)nodesToLayout.get( netNode ) ) != null ){
                springNodes[ii] = new SpringNode( netNode );
                if( anchoredNodes != null
                        && ( netNode2 = (GmsNetNode)anchoredNodes.get( netNode ) ) != null ) {
                    // A fixed node still exerts forces on the others, but relax never moves it.
                    springNodes[ii].fixed = true;   // this node is being used for an anchor
                }
                if( traceLevel > 0 )
                    System.out.println( "  ... node: " + nname + " " + netNode.x  + " "
                        + netNode.y + " " + springNodes[ii].fixed );
            }
        }

        // compute spring unit conversion:
        int cellWidth  = 0;
        int cellHeight = 0;
        // Node extents are scanned only when no fixed cell size is configured.
        if( cell_width <= 0 || cell_height <= 0 ) {
            for( int ii=0; ii<springNodes.length; ii++ ) {
                if( springNodes[ii] == null ) continue;
                netNode = springNodes[ii].node;
                rect = netNode.getWCExtent();
                if( cellWidth < rect.width )   cellWidth = rect.width;
                if( cellHeight < rect.height ) cellHeight = rect.height;
            }
        }
        // without a fixed cell size the largest node extent is used
        if( cell_width > 0 )
            cellSpacingX = cell_width + cell_spacing_width; 
        else
            cellSpacingX = cellWidth + cell_spacing_width; 
        if( cell_height > 0 )
            cellSpacingY = cell_height + cell_spacing_height; 
        else  
            cellSpacingY = cellHeight + cell_spacing_height; 
        // Worked example: a cellSpacingX of 60 and a cellSpacingY of 40 average to 50, and a
        // link_length of 2 gives a springUnit of 100 pixels.
        springUnit = ( (double)cellSpacingX + (double)cellSpacingY )/2.0;
        springUnit = link_length*springUnit;
        if( traceLevel > 0 )
            System.out.println( "... spring_unit: " + springUnit );

        // normalize springNodes positions:
        for( int ii=0; ii<springNodes.length; ii++ ) {
            if( springNodes[ii] != null ) {
                springNodes[ii].x = springNodes[ii].x/springUnit;
                springNodes[ii].y = springNodes[ii].y/springUnit;
            }
        }
        // For now the count covers the whole array, including null slots, so that printState can
        // list every slot before compaction.
        nodeCount = springNodes.length;

        if( traceLevel > 1 ) printState( "after normalize:" );

        // set neighbor counts:
        for( int ii=0; ii<links1.length; ii++ ) {
            GmsNetLink link = (GmsNetLink)links1[ii];
            if( springNodes[link.node1_index] != null
                  && springNodes[link.node2_index] != null ) {
                springNodes[link.node1_index].neighborCount++;
                springNodes[link.node2_index].neighborCount++;
            }
        }

        // init neighbor arrays:
        for( int ii=0; ii<springNodes.length; ii++ ) {
            if( springNodes[ii] != null ) {
                springNodes[ii].neighbors = new SpringNode[springNodes[ii].neighborCount];
                // The count is reset so that addNeighbor can refill the array from slot zero;
                // duplicate links take only one slot each.
                springNodes[ii].neighborCount = 0;
            }
        }

        // set neighbor lists:
        for( int ii=0; ii<links1.length; ii++ ) {
            GmsNetLink link = (GmsNetLink)links1[ii];
            if( springNodes[link.node1_index] != null
                  && springNodes[link.node2_index] != null ) {
                springNodes[link.node1_index].addNeighbor( springNodes[link.node2_index] );
                springNodes[link.node2_index].addNeighbor( springNodes[link.node1_index] );
            }
        }

        // set parents:
        for( int ii=0; ii<springNodes.length; ii++ ) {
            if( springNodes[ii] != null ) {
                if( ( netNode = springNodes[ii].node.parent ) != null ) {
                    for( int jj=0; jj<springNodes.length; jj++ ) {
                        if( springNodes[jj] != null && netNode == springNodes[jj].node ) {
                            springNodes[ii].parent = springNodes[jj];
                        }
                    }
                }
            }
        }

        // remove nodes that are not visible:
        for( int ii=0; ii<springNodes.length; ii++ ) {
            if( springNodes[ii] == null ) continue;
            if( ! springNodes[ii].node.visible ) {
                for( int j=0; j<springNodes[ii].neighborCount; j++ ) {
                    // Slots emptied by removeNeighbor hold null until compaction, so they must be
                    // skipped here.
                    if( springNodes[ii].neighbors[j] == null ) continue;
                    springNodes[ii].neighbors[j].removeNeighbor( springNodes[ii] );
                    if( springNodes[ii].parent != null ) {
                        springNodes[ii].neighbors[j].addNeighbor( springNodes[ii].parent );
                        springNodes[ii].parent.addNeighbor( springNodes[ii].neighbors[j] );
                    }
                }
                springNodes[ii] = null;
            }
        }

        // remove nodes before start index:
        if( startIndex >= 0 ) {
            for( int ii=0; ii<startIndex; ii++ ) {
                if( springNodes[ii] == null ) continue;
                for( int j=0; j<springNodes[ii].neighborCount; j++ ) {
                    if( springNodes[ii].neighbors[j] != null )
                        springNodes[ii].neighbors[j].removeNeighbor( springNodes[ii] );
                }
                springNodes[ii] = null;
            }
        }
        
        // remove null springNodes:
        nodeCount = 0;
        for( int ii=0; ii<springNodes.length; ii++ ) {
            if( springNodes[ii] != null ) {
                springNodes[nodeCount] = springNodes[ii];
                nodeCount++;
            }
        }

        if( traceLevel > 0 ) System.out.println( "*** node_count: " + nodeCount );

        // compact neighbor arrays:
        for( int ii=0; ii<nodeCount; ii++ ) {
            springNodes[ii].compactNeighbors();
        }

        // assign roots (isolated groups):
        for( int ii=0; ii<nodeCount; ii++ ) {
            springNodes[ii].root = null;
        }
        for( int ii=0; ii<nodeCount; ii++ ) {
            springNodes[ii].assignRoot( springNodes[ii] );
        }

        // Initial box: 16 nodes give 4*6 = 24 units in x and y. Expand passes ignore the bounds,
        // and every relax pass recomputes them, so these values are first used only when expand
        // and compact are skipped.
        minX = 0;
        minY = 0;
        minZ = 0;
        maxX = Math.sqrt( nodeCount )*MAX_DIM;
        maxY = Math.sqrt( nodeCount )*MAX_DIM;
        maxZ = MAX_DIM;
        
        int iters = getIterationCount();

        if( traceLevel > 1 ) printState( "before EUCS:" );

        // When location_policy is 3, the expand and compact phases are skipped and only the soften
        // passes run, starting from the nodes' current positions.
        if( location_policy != 3 ) {

            // EXPAND phase:
            phase = 0;
            // During expand, nodes in the same group repel with magnitude 1/d, there are no bound
            // forces or clamping, and zero force components get random jitter.
            for( int ii=0; ii<iters; ii++ ) {
                relax( ii );
            }

            if( traceLevel > 1 ) printState( "after EXPAND:" );

            // recenter
            computeBounds( 2.0 );
            recenterNodes();

            // COMPACT phase:
            phase = 1;
            // The depth bound shrinks linearly during compaction. With 4 passes, maxZ runs at 4/4,
            // 3/4, 2/4 and 1/4 of its saved value, so the clamp and bound force in relax squeeze
            // nodes toward the plane. Each pass resets maxZ itself, because relax recomputes the
            // bounds.
            phase = 2;
            double savedMaxZ = maxZ;
            for( int ii=0; ii<iters; ii++ ) {
                maxZ = savedMaxZ*(iters-ii)/iters;
                relax( ii );
            }

            if( traceLevel > 1 ) printState( "after COMPACT:" );
        }

        // SOFTEN phase:
        maxZ = 0.0;
        phase = 3;
        for( int ii=0; ii<softenCount; ii++ ) {
            // With 10 soften passes the factor runs 0, 0.1 and so on up to 0.9, so the base step
            // shrinks from 0.5 to 0.05.
            softenFactor = ((double)ii)/softenCount;
            relax( ii );
        }

        if( traceLevel > 1 ) printState( "after SOFTEN:" );

        // final bounds and recenter:

        computeBounds( 0.5 );
        recenterNodes();

        // Worked example: a maxX of 5.2 units with a springUnit of 100 gives 520 pixels, before
        // margins are added.
        int needWidth  = (int)( maxX*springUnit );
        int needHeight = (int)( maxY*springUnit );

        setNeededSize( needWidth + right_margin + left_margin,
                needHeight + top_margin + bottom_margin );

        if( traceLevel > 0 ) {
            System.out.println( "*** scale_xy: " + scale_xy );
            System.out.println( "*** delta_xy: " + delta_x + " " + delta_y );
            System.out.println( "*** margins: " + left_margin + " " + bottom_margin );
        }

        // set node positions * * * * * * * * * * * * * * * * * *

        if( traceLevel > 1 ) printState( "before un-normalize:" );

        if( traceLevel > 0 ) System.out.println( "*** after layout:" );

        // Converts back to pixels and overwrites the provisional positions written by
        // recenterNodes. For example, x = 1.5, springUnit = 100, left_margin = 10, scale_xy = 1
        // and delta_x = 0 give 160.
        for( int ii=0; ii<nodeCount; ii++ ) {
            SpringNode spring = springNodes[ii];
            netNode = spring.node;
            netNode.x = delta_x + (int)Math.round( scale_xy*(spring.x*springUnit+left_margin) );
            netNode.y = delta_y + (int)Math.round( scale_xy*(spring.y*springUnit+bottom_margin)) ;

            if( traceLevel > 0 )
                System.out.println( "  ... node: " + springNodes[ii].node.getName() + " "
                        + springNodes[ii].node.x + " " + springNodes[ii].node.y );
        }

        // set model rect:
        setModelSize( needWidth + right_margin + left_margin,
                needHeight + top_margin + bottom_margin );
        valid = true;

        if( traceLevel > 0 ) System.out.println( "******** end doLayout()" );
    }

    //  Private methods--------------------------------------------------------
    // printState  --------------------------------------------------------------
    private void printState( String msg ) {
        if( traceLevel <=0 ) return;
        SpringNode node;
        System.out.println( "*** " + msg );
        for( int ii=0; ii<nodeCount; ii++ ) {
            if( (node = springNodes[ii]) == null ) continue;
            System.out.println(
                "  ... node: " + node.node.getName()
                + " " + round5( node.x ) + " " + round5( node.y ) + " " + round5( node.z ) );
        }
    }

    // printDeltas  -------------------------------------------------------------
    private void printDeltas( String msg ) {
        if( traceLevel < 2 ) return;
        SpringNode node;
        System.out.println( "  *** delta: " + msg );
        for( int ii=0; ii<nodeCount; ii++ ) {
            if( (node = springNodes[ii]) == null ) continue;
            System.out.println(
                    "    ... node delta: " + node.node.getName()
                    + " " + round5( node.forceX ) + " " + round5( node.forceY ) + " " + round5( node.forceZ ) );
        }
    }

    // round5  ------------------------------------------------------------------
    private static double round5( double val ) {
        return ( (int)Math.round( 100000.0*val ) )/100000.0;
    }
    
    // relax  -------------------------------------------------------------------
    private void relax( int count ) {
        double dx;
        double dy;
        double dz;
        double px;
        double py;
        double pz;
        double degree;
        double sum;
        double dist;
        double distSquared;
        double sigma;
        SpringNode node1;
        SpringNode node2;
        SpringNode node3;
        SpringNode node4;

        // Only the first two passes of each phase are traced, which keeps trace output short.
        if( count < 2 ) printDeltas( "in relax, at start: " + count);

        for( int ii=0; ii<nodeCount; ii++ ) {
            node1 = springNodes[ii];

            // calculate spring forces:
            for( int jj=0; jj<node1.neighborCount; jj++ ) {
                dx = node1.neighbors[jj].x - node1.x;
                dy = node1.neighbors[jj].y - node1.y;
                dz = node1.neighbors[jj].z - node1.z;
                dist = Math.sqrt( dx*dx + dy*dy + dz*dz );
                if( count < 2 && traceLevel > 2 )
                    System.out.println( "      ... i,j: " + ii + " " + jj + " "
                                + round5( dx ) + " " + round5( dy ) + " " + round5( dz )
                                + " " + round5( dist ) );
                if( dist > 1.0 && constant_link_length )
                    // works if using scaled coordinates
                    degree = dist - 1.0;
                else
                    degree = Math.log( dist );
                node1.forceX = node1.forceX + degree*dx/dist;
                node1.forceY = node1.forceY + degree*dy/dist;
                node1.forceZ = node1.forceZ + degree*dz/dist;
            }
        }

        if( count < 2 ) printDeltas( "in relax, before distance:" );

        // calculate global repulsions:
        for( int ii=0; ii<nodeCount; ii++ ) {
            sum = 0.0;
            dx = 0.0;
            dy = 0.0;
            dz = 0.0;
            node1 = springNodes[ii];
            for( int jj=0; jj<nodeCount; jj++ ) {
                if( ii == jj ) continue;
                node2 = springNodes[jj];
                sigma = node1.x - node2.x;
                distSquared = sigma*sigma;
                sigma = node1.y - node2.y;
                distSquared += sigma*sigma;
                sigma = node1.z - node2.z;
                distSquared += sigma*sigma;

                if( distSquared == 0.0 ) {
                    dx += random.nextDouble();
                    dy += random.nextDouble();
                    dz += random.nextDouble();
                }
                else {
                    sum = distSquared;
                    if( phase > 0 || node1.root != node2.root ) {   // after EXPAND, or separate groups
                        sum = distSquared*distSquared;
                        if( node1.root != node2.root ) {
                            if( distSquared > 12.0*12.0 ) {
                                sum *= -distSquared;
                            }
                        }
                    }
                    
                    // In the soften phase, only nodes closer than 4 units repel each other.
                    if( phase != 3 || distSquared < 4.0*4.0 ) {
                    dx +=      (node1.x - springNodes[jj].x)/sum;
                    dy +=      (node1.y - springNodes[jj].y)/sum;
                    dz +=      (node1.z - springNodes[jj].z)/sum;
                    }
                }
            }
            // Only the direction of the total repulsion is kept. For example, a total of (3,4,0)
            // has length 5, which becomes 12.5 after expand, so the node gets (0.24,0.32,0): a
            // push of length 1 during expand and 0.4 afterwards.
            sum = dx*dx + dy*dy + dz*dz;
            if( sum > 0.0 ) {
                sum = Math.sqrt( sum );
                if( phase > 0 ) sum *= 2.5;
                node1.forceX += dx/sum;
                node1.forceY += dy/sum;
                node1.forceZ += dz/sum;
            }
        }

        if( count < 2 ) printDeltas( "in relax, before soften:" );

        // soften:
        if( phase == 3 ) {
            for( int ii=0; ii<nodeCount; ii++ ) {
                sum = 0.0;
                dx = 0.0;
                dy = 0.0;
                dz = 0.0;
                node1 = springNodes[ii];
                for( int jj=0; jj<node1.neighborCount; jj++ ) {
                    for( int kk=0; kk<node1.neighbors[jj].neighborCount; kk++ ) {
                        node2 = node1.neighbors[jj];
                        node3 = node2.neighbors[kk];
                        // sample points along the link between neighbor and second neighbor
                        for( int ll=1; ll<8; ll++ ) {
                            node4 = springNodes[ii];
                            // The point is (ll*neighbor + (8-ll)*second neighbor)/8: ll = 4 gives
                            // the midpoint, and ll = 1 lies one eighth of the way from the second
                            // neighbor.
                            px =      node4.x - ( ll*node2.x + (8-ll)*node3.x )/8;
                            py =      node4.y - ( ll*node2.y + (8-ll)*node3.y )/8;
                            pz =      node4.z - ( ll*node2.z + (8-ll)*node3.z )/8;
                            distSquared = px*px + py*py + pz*pz;
                            if( distSquared == 0.0 ) {
                                dx += random.nextDouble();
                                dy += random.nextDouble();
                                dz += random.nextDouble();
                            }
                            else {
                                sum = distSquared*distSquared;
                                dx += px/sum;
                                dy += py/sum;
                                dz += pz/sum;
                            }
                        }
                    }
                }
                sum = dx*dx + dy*dy + dz*dz;
                if( sum > 0.0 ) {
                    // The factor of 2 sets the soften push to a length of exactly 0.5.
                    sum = 2.0*Math.sqrt( sum );
                    springNodes[ii].forceX += dx/sum;
                    springNodes[ii].forceY += dy/sum;
                    springNodes[ii].forceZ += dz/sum;
                }
            }
        }

        if( count < 2 ) printDeltas( "in relax, after soften:" );

        // avoid bounds:
        if( phase != 0 ) {
            for( int ii=0; ii<nodeCount; ii++ ) {
                node1 = springNodes[ii];
                if( node1.x - minX > 0.5 )
                    node1.forceX += 0.5/(node1.x - minX);
                else node1.forceX += 1.0;
                if( node1.y - minY > 0.5 )
                    node1.forceY += 0.5/(node1.y - minY);
                else node1.forceY += 1.0;
                if( node1.z - minZ > 0.5 )
                    node1.forceZ += 0.5/(node1.z - minZ);
                else node1.forceZ += 1.0;

                if( node1.x - maxX < -0.5 )
                    node1.forceX += 0.5/(node1.x - maxX);
                else node1.forceX -= 1.0;
                if( node1.y - maxY < -0.5 )
                    node1.forceY += 0.5/(node1.y - maxY);
                else node1.forceY -= 1.0;
                if( node1.z - maxZ < -0.5 )
                    node1.forceZ += 0.5/(node1.z - maxZ);
                else node1.forceZ -= 1.0;
            }
        }

        // apply forces:
        for( int ii=0; ii<nodeCount; ii++ ) {
            node1 = springNodes[ii];
            sigma = 0.5;
            if( phase == 3 ) {
                sigma *= (1.0 - softenFactor);
            }
            sum = node1.forceX*node1.forceX + node1.forceY*node1.forceY
                + node1.forceZ*node1.forceZ;
            if( sum > 3.0*3.0 ) {
                sigma *= 3.0/Math.sqrt( sum );
            }
            node1.forceX = sigma*node1.forceX;
            node1.forceY = sigma*node1.forceY;
            node1.forceZ = sigma*node1.forceZ;
            // A fixed node keeps its position, but its force is still scaled, stored and halved.
            if( ! node1.fixed ) {
                node1.x = node1.x + node1.forceX;
                node1.y = node1.y + node1.forceY;
                node1.z = node1.z + node1.forceZ;
            }
            if( ! node1.fixed ) {
                // During expand, a zero force component is replaced by a random move in [-0.5,
                // 0.5), so nodes stacked on one another can separate; depth gets no jitter.
                if( phase == 0 ) {
                    if( node1.forceX == 0.0 ) node1.x += ( random.nextDouble() - 0.5 );
                    if( node1.forceY == 0.0 ) node1.y += ( random.nextDouble() - 0.5 );
                }
            }

            if( ! node1.fixed ) {
                // Outside expand, x and y are clamped to the box inset by 0.5, and z only to the
                // box itself.
                if( phase != 0 ) {
                    if( node1.x < minX + 0.5 ) {
                        node1.x = minX + 0.5;
                    }
                    if( node1.y < minY + 0.5 ) {
                        node1.y = minY + 0.5;
                    }
                    if( node1.z < minZ ) {
                        node1.z = minZ;
                    }
                    if( node1.x > maxX - 0.5 ) {
                        node1.x = maxX - 0.5;
                    }
                    if( node1.y > maxY - 0.5 ) {
                        node1.y = maxY - 0.5;
                    }
                    if( node1.z > maxZ ) {
                        node1.z = maxZ;
                    }
                }
            }
        }

        if( count < 2 && traceLevel > 1 ) printState( "in relax, after apply:" );

        if( phase != 0 ) {
            int cnt = phase;
        }

        // recenter:
        computeBounds( 2.5 );
        recenterNodes();

        // Halving rather than clearing carries half of this step into the next pass, because the
        // forces are accumulated with +=.
        for( int ii=0; ii<nodeCount; ii++ ) {
            springNodes[ii].forceX *= 0.5;
            springNodes[ii].forceY *= 0.5;
            springNodes[ii].forceZ *= 0.5;
        }
    }
 
    // computeBounds  -----------------------------------------------------------
    private void computeBounds( double border ) {
        double spanX;
        double spanY;
        double spanZ;

        if( nodeCount <= 0 ) return;

        SpringNode node = springNodes[0];
        double newMinX = node.x;
        double newMaxX = node.x;
        double newMinY = node.y;
        double newMaxY = node.y;
        double newMinZ = node.z;
        double newMaxZ = node.z;

        for( int ii=1; ii<nodeCount; ii++ ) {
            node = springNodes[ii];
            if( node.x < newMinX ) newMinX = node.x;
            if( node.x > newMaxX ) newMaxX = node.x;
            if( node.y < newMinY ) newMinY = node.y;
            if( node.y > newMaxY ) newMaxY = node.y;
            if( node.z < newMinZ ) newMinZ = node.z;
            if( node.z > newMaxZ ) newMaxZ = node.z;
        }

        minX = newMinX - border;
        maxX = newMaxX + border;
        minY = newMinY - border;
        maxY = newMaxY + border;
        minZ = newMinZ - border;
        maxZ = newMaxZ + border;

        // drop the border when the span would exceed the maximum dimension
        double maxDim = Math.sqrt( nodeCount )*MAX_DIM;
        spanX = maxX - minX;
        if( spanX > maxDim ) {
            minX = newMinX;
            maxX = newMaxX;
        }
        spanY = maxY - minY;
        if( spanY > maxDim ) {
            minY = newMinY;
            maxY = newMaxY;
        }
        spanZ = maxZ - minZ;
        if( spanZ > MAX_DIM ) {
            minZ = newMinZ;
            maxZ = newMaxZ;
        }
    }

    // recenterNodes  -----------------------------------------------------------
    private void recenterNodes() {
        if( ! shiftExtentToOrigin ) return;
        double sx = -minX;
        double sy = -minY;
        double sz = -minZ;
        for( int ii=0; ii<nodeCount; ii++ ) {
            SpringNode nd = springNodes[ii];
            nd.x += sx;
            nd.y += sy;
            nd.z += sz;
            nd.node.x = (int)( nd.x*springUnit ) + left_margin;
            nd.node.y = (int)( nd.y*springUnit ) + bottom_margin;
        }
        maxX += sx;
        minX += sx;
        maxY += sy;
        minY += sy;
        maxZ += sz;
        minZ += sz;
    }

    // **************  SpringNode  **********************************************

    final class SpringNode {
        public GmsNetNode node;
        public int neighborCount = 0;
        public SpringNode parent = null;          // parent node
        public SpringNode[] neighbors = null;     // neighbor nodes
        public SpringNode root = null;            // root of the connected group
        public double x;
        public double y;
        public double z;
        /**
         * The force persists between relax passes; relax halves it instead of resetting it.
         */
        public double forceX = 0.0;
        public double forceY = 0.0;
        public double forceZ = 0.0;
        public boolean fixed = false;

        // constructor:
        public SpringNode( GmsNetNode node ) {
            this.node = node;
            // Pixel coordinates are copied here and divided by springUnit later in doLayout.
            x = node.x;
            y = node.y;
            // random initial depth
            z = random.nextDouble();
        }

        // addNeighbor
        public final void addNeighbor( SpringNode neighbor ) {
            if( neighbor == this ) return;
            for( int ii=0; ii<neighborCount; ii++ )
                if( neighbors[ii] == neighbor ) return;
            if( neighborCount >= neighbors.length )
                neighbors = Arrays.copyOf( neighbors, neighborCount + 1 );
            neighbors[neighborCount++] = neighbor;
        }

        // removeNeighbor
        public final void removeNeighbor( SpringNode neighbor ) {
            for( int ii=0; ii<neighborCount; ii++ )
                if( neighbors[ii] == neighbor ) {
                    neighbors[ii] = null;
                }
        }

        // compactNeighbors
        public final void compactNeighbors() {
            int count = neighborCount;
            neighborCount = 0;
            for( int ii=0; ii<count; ii++ )
                if( neighbors[ii] != null )
                    neighbors[neighborCount++] = neighbors[ii];
        }

        // assignRoot
        public final void assignRoot( SpringNode r ) {
            if( root != null ) return;
            root = r;
            for( int ii=0; ii<neighborCount; ii++ ) neighbors[ii].assignRoot( root );
        }
    }  // end SpringNode
}  // end GmsNetSpringLayoutManager
