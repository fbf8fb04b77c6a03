/*
 * Holds a variable's name, a numeric type code, attached and static flags and a user-interface
 * type, each set after construction by its own setter and read by its getter. The public int
 * constants give names to the type codes.
 */
package com.sl.gmsjrtview;

/** This class represents a descriptor of a variable in a configuration file:
* its name, type, flags and user interface type.
*
*/
public
class GmsVarDescriptor {
    private String name;
    /**
     * Starts at 0, which equals NUMBER.
     */
    private int type = 0;
    private boolean attached = false;
    private boolean staticFlag = false;
    /**
     * Any int is stored as given; it starts at 0.
     */
    private int userInterfaceType = 0;

    public static final int NUMBER = 0;
    public static final int STRING = 1;
    public static final int BOOLEAN = 2;
    public static final int COLOR = 3;
    public static final int FONT = 4;
    public static final int FILE = 5;
    public static final int WC = 6;
    public static final int FILTER = 7;
    public static final int TEXTPOSX = 8;
    public static final int TEXTPOSY = 9;

    /**
     * The value-kind codes continue at 19. No constant here uses 11 through 14, and 10, 15 to 18
     * and 23 are the ones grouped as command names.
     */
    public static final int ALIGNX = 19;
    public static final int ALIGNY = 20;
    public static final int IMAGE = 21;
    public static final int DEFCOMMAND = 22;
    public static final int LINKPATH = 24;
    public static final int COLDISPNAME = 25;
    public static final int AUTOSCALE = 26;
    public static final int DDCOLSUBS = 27;
    public static final int MARKSCALEMODE = 28;

    // 'command' names
    public static final int DRILLDOWN = 10;
    public static final int COMMANDSTR = 15;
    public static final int CONFIRM = 16;
    public static final int HISTORYTABLENAME = 17;
    public static final int HISTORYTABLEROWNAMEFLAG = 18;
    public static final int SETVAR = 23;

    /** Constructor.
     *
     * @param name Variable name
     */
    public
    GmsVarDescriptor(String name) {
	this.name = name;
    }

    public
    String getName() {
	return name;
    }

    public
    void setType(int type) {
	this.type = type;
    }

    public
    int getType() {
	return type;
    }

    public
    void setAttached(boolean attached) {
	this.attached = attached;
    }

    public
    boolean isAttached() {
	return attached;
    }

    public
    void setStatic(boolean staticFlag) {
	this.staticFlag = staticFlag;
    }

    public
    boolean isStatic() {
	return staticFlag;
    }

    public void setUserInterfaceType(int t) {
        userInterfaceType = t;
    }

    public int getUserInterfaceType() {
        return userInterfaceType;
    }
}
