package com.sl.gmsjrtview;

import java.net.URLDecoder;
import java.util.StringTokenizer;

/** Class to support RTVIEW drilldown targets.
 */
public class GmsRtViewDrillDownTarget {

    /** The target RTVIEW rtv file. */
    public String rtvName = "";

    /** The target RTVIEW panel. */
    public String panelName = "";

    /** The target BranchFunction. */
    public String branchFunctionName = "";

    /** The string used for variable substitution in the target RTVIEW. */
    public String substString = "";

    /** A flag to indicate a new-style target specification. */
    public boolean newStyle = false;

    /** A flag to indicate if this target specification is valid. */
    public boolean valid = false;

    /** Substitute nothing if true. */
    public boolean clearSubs = false;

    /** An option to indicate how the target should be positioned on the screen. */
    public static final int DEFAULT_POSITION = 0;
    public static final int CENTER_OF_SCREEN = 1;
    public static final int CENTER_OF_PARENT = 2;
    public static final int RELATIVE_TO_SCREEN = 3;
    public static final int RELATIVE_TO_PARENT = 4;

    /** Position of the target on the screen. */
    public int pos = DEFAULT_POSITION;

    public int offsetX = 0;
    public int offsetY = 0;

    /** An optional title if not empty.
     * This title is already URL-decoded.
     */
    public String title = "";

    public static final int NORMAL_WINDOW = 0;
    public static final int MODAL_WINDOW = 1;
    public static final int TOPMOST_WINDOW = 2;

    public int win = NORMAL_WINDOW;

    /** Parses a drilldown target specification string.
     * valid old style: pathname/name.rtv
     * valid new style: $name pathname/name.rtv
     */
    public GmsRtViewDrillDownTarget(String target) {
	/* Parse the target string for rtview parameters. */
	StringTokenizer st;

	if (target == null) return;

	target = target.trim();
	if (target.length() == 0) return;

	/* Check for new style spec. */
	if (target.startsWith("$")) {
	    this.newStyle = true;
	    target = target.substring(1); // discard the $
	    st = new StringTokenizer(target);
	    if (st.hasMoreTokens()) {
		this.panelName = GmsRtViewDs.nextString(st);
	    }
	} else {
	    this.panelName = "*"; // OLD STYLE TARGET PANEL
	    st = new StringTokenizer(target);
	}

	if (!st.hasMoreTokens()) return;

	this.rtvName = GmsRtViewDs.nextString(st);

	StringBuilder extraToks = new StringBuilder(" "); // OLD STYLE EXTENSION TOKENS

	while (st.hasMoreTokens()) {
	    String tok = st.nextToken();
	    if (!tok.startsWith("g$")) {
		extraToks.append(" ");
		extraToks.append(tok);
		continue;
	    }
	    if (tok.equals("g$clear")) {
		this.clearSubs = true;
		continue;
	    }
	    if (tok.startsWith("g$pos:")) {
		this.parseWindowPos(tok);
		continue;
	    }
	    if (tok.startsWith("g$title:")) {
		this.parseWindowTitle(tok);
		continue;
	    }
	    if (tok.startsWith("g$win:")) {
		this.parseWindowMode(tok);
		continue;
	    }
	    extraToks.append(" ");
	    extraToks.append(tok);
	}
	this.substString = extraToks.toString().trim();

	if (this.rtvName == null || this.rtvName.equals("")) return;

	this.valid = true;

	// Process the branchFunctionName, if any.
	// Since the component following [:] can contain quotes (i.e.
	// $today("mm/dd/yyyy"), then the [:] cannot be used to identify
	// the branchFunctionName. The route taken here is to check for the positions
	// of the [:], [/] and [\], since, generally, anything after the LAST [:] is
	// the branchFunctionName.
	// Careful not to confuse drive letters with branchFunctionName specifiers.

	int colonPos = this.rtvName.lastIndexOf(':');
	int slashPos = this.rtvName.indexOf('/', colonPos);
	int backslashPos = this.rtvName.indexOf('\\', colonPos);

	if (colonPos > slashPos && colonPos > backslashPos) {
	    this.branchFunctionName = this.rtvName.substring(colonPos+1);
	    this.rtvName = this.rtvName.substring(0, colonPos);
	}

	// Make sure the file name ends with ".rtv", if it is NOT a
	// special case file.
	// Special cases are:
	// 1. "." exactly -- make sure NOT to append .rtv in this case.
	// 2. contains variables -- make sure NOT to append .rtv

	if (this.rtvName.equals(".") ||
	    this.rtvName.endsWith(".rtv") ||
	    GmsRtNode.strContainsInternalVar(this.rtvName)) return;

	this.rtvName = this.rtvName + ".rtv";
    }

    private void parseWindowPos(String tok) {
	try {
	    tok = tok.substring("g$pos:".length());
	    String[] toks = tok.split(":");
	    if (toks == null) return;
	    if (toks.length > 0) {
		try {
		    this.pos = Integer.parseInt(toks[0]);
		} catch (Exception ex) { }
	    }
	    if (toks.length > 1) {
		try {
		    this.offsetX = Integer.parseInt(toks[1]);
		} catch (Exception ex) { }
	    }
	    if (toks.length > 2) {
		try {
		    this.offsetY = Integer.parseInt(toks[2]);
		} catch (Exception ex) { }
	    }
	} catch (Exception ex) { }
    }

    private void parseWindowTitle(String tok) {
	try {
	    tok = tok.substring("g$title:".length());
	    if (tok == null || tok.length() == 0) return;
	    try {
		/* String encoding is UTF-8 */
		this.title = URLDecoder.decode(tok, "UTF-8");
	    } catch (Exception ex) { }
	} catch (Exception ex) { }
    }

    private void parseWindowMode(String tok) {
	try {
	    tok = tok.substring("g$win:".length());
	    if (tok == null || tok.length() == 0) return;
	    try {
		this.win = Integer.parseInt(tok);
	    } catch (Exception ex) { }
	} catch (Exception ex) { }
    }

    /** An optional string to be appended to the rtv name.
     * It is appropriately added BEFORE the .rtv tag.
     */
    public String appendToRtvName(String addendum) {
        if (addendum == null) return this.rtvName;
        if (addendum.length() == 0) return this.rtvName;
        if (this.rtvName.endsWith(".rtv")) {
            StringBuilder buf = new StringBuilder(rtvName.substring(0, rtvName.length() - 4));
            buf.append(addendum);
            buf.append(".rtv");
            this.rtvName = buf.toString();
        } else {
            StringBuilder buf = new StringBuilder(rtvName);
            buf.append(addendum);
            this.rtvName = buf.toString();
        }
        return this.rtvName;
    }

}
