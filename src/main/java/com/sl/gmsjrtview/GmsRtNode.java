/*
 * A runtime display node that paints a composite icon object and manages its data bindings,
 * command text and on-screen layout. Variable-table, data-attachment and style-override calls are
 * forwarded to a per-node GmsRtObjCommon helper. Static routines rewrite command and data-source
 * strings from a run panel's substitution table or from parallel swap/value vectors, handling XML
 * text and brace-wrapped av1 attribute strings apart from plain token lists. Layout runs in two
 * passes: prePaintObject counts fill-docked nodes, docks side-docked nodes and positions nodes
 * flagged as anchor objects, then paintObject places fill-docked and ordinary anchored nodes and
 * paints the icon through a transform scaled about the node location. Both passes read and update
 * state on the owning GmsModel (remaining dock space, fill grid, dock counters, and the
 * anchor-object map keyed by name), so anchor objects must be positioned before the nodes that
 * follow them.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetNode;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrun.GmsRunPanel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most GmsRtObject methods forward to rtObjCommon, while layout state (anchor, dock and extent
 * fields) is declared near the end of the class and used by prePaintObject, paintObject and
 * applyAnchor.
 */
public class GmsRtNode
    extends GmsNetNode
    implements GmsRtObject, Cloneable
{
    /**
     * Horizontal and vertical scale applied around the node location by getWCExtent,
     * getDistanceFromPoint and addScaleToCtm; 1.0 on either axis means no scaling on that axis.
     */
    public double scaleFactorX = 1.0,
        scaleFactorY = 1.0;
    /**
     * A non-null value marks the node as external, which is the only test isExternal makes.
     */
    String includeFilename;


    /**
     * Per-node helper that holds variable tables, data attachments and style overrides; clone
     * gives each copy its own helper bound to the copy through cloneFor.
     */
    private GmsRtObjCommon rtObjCommon;


    /**
     * Raw command text; getCommandString(false) runs substitutions on it at read time, so the
     * stored value keeps its placeholders.
     */
    private String commandString = "";

    private boolean commandConfirm = false;
    private String confirmText = "";

    private boolean closeWinOnCmdSuccess = false;


    /**
     * Kept in sync with the icon's "__historyTableName" variable by setHistoryTableName whenever
     * an icon is present.
     */
    private String historyTableName = null;

    private String styleClassName = "";
    private boolean historyTableRowNameFlag = false;
    public static boolean clearTableOnVarAttach = true;

    /**
     * Shared by every node: maps an object type name to a category name; stays null until
     * addCategory is first called.
     */
    private static java.util.Hashtable<String, String> categories;
    private static String defaultCategoryName;

    /**
     * When set, getCategory returns it for any caller that asks for the composite category, ahead
     * of every other source.
     */
    private static String compositeCategoryName;

    /**
     * Controls whether applySubToAttrValue1Token prints a message for a malformed av1 token; the
     * token is left unchanged either way.
     */
    private static boolean showTokenErrorsFlag = true;



    /**
     * Creates the shared table lazily, so the first registration allocates it; a later call with
     * the same type name replaces the earlier category.
     */
    public static void addCategory(String objTypeName, String category)
    {
        if (categories == null)
            categories = new java.util.Hashtable<String, String>();
        categories.put(objTypeName, category);
    }

    /**
     * Resolves a category in fixed precedence: the composite category when requested and set, then
     * a non-empty config-object variable, then the registered table, then the default, and finally
     * the empty string.
     */
    public static String getCategory(String objTypeName, boolean useCompositeCategory,
        com.sl.gmsjrt.GmsAppObject confObj)
    {
        // check composite category.
        if (useCompositeCategory && compositeCategoryName != null)
            return compositeCategoryName;

        // check config editor setting.
        String s = null;
        if (confObj != null)
        {
            // The config object stores per-type overrides under "__catName:" plus the type name; a
            // hit is returned with a "_cat:" prefix, so "Gauges" comes back as "_cat:Gauges" and
            // callers can tell it came from configuration.
            s = confObj.getGmsStringVar("__catName:"+objTypeName);
            if (s != null && s.length() > 0)
                return "_cat:" + s;
        }

        // A type with no registered category falls back to the default category, or to "" when no
        // default has been set.
        String result = categories.get(objTypeName);
        if (result == null)
        {
            if (defaultCategoryName != null)
                result = defaultCategoryName;
            else
                result = "";
        }
        return result;
    }

    public static void setDefaultCategory(String defaultCategory)
    {
        defaultCategoryName = defaultCategory;
    }

    public static void setCompositeCategory(String compCategory)
    {
        compositeCategoryName = compCategory;
    }

    public static boolean getShowTokenErrors()
    {
        return showTokenErrorsFlag;
    }
    public static void setShowTokenErrors(boolean showTokenErrors)
    {
        showTokenErrorsFlag = showTokenErrors;
    }


    /**
     * The helper is created here, before any delegated call can reach it, with this node as its
     * owner.
     */
    public GmsRtNode()
    {
        rtObjCommon = new GmsRtObjCommon(this);
        // Minimum-value x and y and a negative width act as "not yet recorded" markers that
        // recordOrigWCExt replaces field by field on the first paint pass.
        origWCExt =  new java.awt.Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE, -1, -1);
    }

    /**
     * Shallow-copies the node, then gives the copy its own helper, extents and anchor state so no
     * mutable layout data is shared with the source.
     */
    public Object clone()
    {
        GmsRtNode otherNode = (GmsRtNode) super.clone();
        // cloneFor binds the copied helper to the new node rather than the source, so delegated
        // calls act on the copy.
        otherNode.rtObjCommon = rtObjCommon.cloneFor(otherNode);
        otherNode.curWCExt = new java.awt.Rectangle();
        // The recorded original extent is copied, so the clone keeps the source's reference
        // position but later updates do not affect the source.
        otherNode.origWCExt = (java.awt.Rectangle) origWCExt.clone();
        otherNode.anchorSides = null;
        otherNode.leftAnchorObj = null;
        otherNode.rightAnchorObj = null;
        otherNode.topAnchorObj = null;
        otherNode.bottomAnchorObj = null;
        otherNode.floatAnchorObj = null;
        otherNode.floatAnchorResolved = false;
        // anchorString is set to ANCHOR_NONE first because setAnchor returns early when the new
        // string equals the current one; this forces the source's anchor string to be parsed again
        // into fresh anchorSides and anchor-object fields.
        otherNode.anchorString = ANCHOR_NONE;
        otherNode.setAnchor(anchorString);
        return otherNode;
    }

    /**
     * On detach the old owner is told to re-dock and loses this node from its anchor-object map;
     * both steps run before super.setOwner because getOwner still returns the old model only at
     * that point.
     */
    public void setOwner(GmsModelCode modelCode)
    {
        if (modelCode == null)
        {
            // reset
            if (dock != 0 && getOwner() != null)
                ((GmsModel) getOwner()).reDockObjects = true;

            // remove from anchor object list.
            if (anchorObjectFlag && getOwner() != null)
                ((GmsModel) getOwner()).anchorObjs.remove(name);
        }
        // After the owner changes, a docked node flags the new model so docking is recomputed with
        // this node included.
        super.setOwner(modelCode);
        if (modelCode != null)
        {
            if (dock != 0 && getOwner() != null)
                ((GmsModel) getOwner()).reDockObjects = true;
        }
    }

    public void applyDataField(com.sl.gmsjrt.GmsDataObjectType dataObject,
        String gmsVarName, boolean oobsoleteDataArgument)
    {
        rtObjCommon.applyDataField(dataObject, gmsVarName, oobsoleteDataArgument);
    }
    public void applyDataField(com.sl.gmsjrt.GmsDataObjectType dataObject,
        String dsField, String[] gmsVarNames, boolean attrValue1Flag)
    {
        rtObjCommon.applyDataField(dataObject, dsField, gmsVarNames, attrValue1Flag);
    }

    /**
     * Not supported on this class; it only prints an error, and data reaches the node through the
     * applyDataField overloads.
     */
    public void applyData(com.sl.gmsjrt.GmsDataObjectType dataObject, int modTime)
    {
        System.out.println("ERROR: GmsRtNode applyData: use applyDataField instead.");
    }

    public long getModTime()
    {
        return super.getModTime();
    }

    public String makeInternalVar()
    {
        return rtObjCommon.makeInternalVar();
    }

    public Enumeration<String> getInternalVars()
    {
        return rtObjCommon.getInternalVars();
    }

    public boolean containsInternalVar(String varName)
    {
        return rtObjCommon.containsInternalVar(varName);
    }

    /**
     * Always asks the helper for quoted processing (second argument true), while
     * processDsStringsNQ passes false for both flags.
     */
    public String processDsStrings(String s, boolean useDataObjectReplicators)
    {
        return rtObjCommon.processDsStrings(s, true, useDataObjectReplicators);
    }

    /**
     * Looks for the marker text "g$rtvVar" anywhere in the string; null and empty strings yield
     * false without searching.
     */
    public static boolean strContainsInternalVar(String s)
    {
        if (s == null || s.length() == 0)
            return false;
        return s.indexOf("g$rtvVar") >= 0;
    }

    public String processDsStringsNQ(String s)
    {
        return rtObjCommon.processDsStrings(s, false, false);
    }

    public void initializeVarTable()
    {
        rtObjCommon.initVarTable();
    }

    public void populateVarTable(String text)
    {
        rtObjCommon.populateVarTable(text);
    }

    public boolean updateVarEntry(String name, String value)
    {
        return rtObjCommon.updateVarEntry(name, value);
    }

    
    public void setVarServerName(String varName, String varServerName)
    {
        rtObjCommon.setVarServerName(varName, varServerName);
    }

    
    public void updateVarEntry(String varName, String varServerName, String value)
    {
        rtObjCommon.updateVarEntry(varName, varServerName, value);
    }
    
    public String getVarServerName(String varName)
    {
        return rtObjCommon.getVarServerName(varName);
    }
    
    public boolean resetVarValue(String varName)
    {
        return rtObjCommon.resetVarValue(varName);
    }

    public String varTableToString()
    {
        return rtObjCommon.createVarDefString();
    }

    public Enumeration<String> getVarNames()
    {
        return rtObjCommon.getVarNames();
    }

    public int getVarCount()
    {
        return rtObjCommon.getVarCount();
    }

    public Enumeration getDsStrings()
    {
        return rtObjCommon.getDsStrings();
    }

    public boolean varIsTable(String varName)
    {
        return rtObjCommon.varIsTable(varName);
    }

    public String getDsString(String fileName, boolean valuesOnly)
    {
        return getDsString(fileName, valuesOnly, false);
    }
    public String getDsString(String fileName, boolean valuesOnly,
        boolean allRowsWithCols)
    {
        return rtObjCommon.getDsString(fileName, valuesOnly, allRowsWithCols);
    }

    public String processSubs(String dsOrCmdText)
    {
        return processSubs(dsOrCmdText, false);
    }
    /**
     * Needs an owner to find the run panel that holds the substitution table; without an owner, or
     * for null or empty text, the input is returned untouched.
     */
    public String processSubs(String dsOrCmdText, boolean firstOrLastSub)
    {
        if (dsOrCmdText == null || dsOrCmdText.equals("") ||
            owner == null)
            return dsOrCmdText;
        // The run panel is looked up from the owner's container panel each call, so a node moved
        // to another panel picks up that panel's substitutions.
        GmsRunPanel gmsPanel = GmsRunPanel.getRunPanelFromPanel((GmsPanelType) owner.getContainer());
        return processSubs(dsOrCmdText, gmsPanel, firstOrLastSub);
    }
    public static String processSubs(String dsOrCmdText, GmsRtObject obj)
    {
        if (obj == null)
            return dsOrCmdText;
        return processSubs(dsOrCmdText, GmsRunPanel.getRunPanelFromPanel(obj.getPanel()));
    }
    public static String processSubs(String dsOrCmdText, GmsRunPanel gmsPanel)
    {
        return processSubs(dsOrCmdText, gmsPanel, false);
    }
    /**
     * Dispatches on string form: XML text goes to processSubsNQ and av1 strings to
     * processAttrValue1Subs; other text is rewritten once per substitution key that occurs in it,
     * each time re-tokenizing the result of the previous key.
     */
    public static String processSubs(String dsOrCmdText, GmsRunPanel gmsPanel,
        boolean firstOrLastSub)
    {
        if (dsOrCmdText == null || dsOrCmdText.equals("") ||
            gmsPanel == null)
            return dsOrCmdText;
        // xml and av1 strings get their own substitution.
        if (hasXMLStart(dsOrCmdText))
            return processSubsNQ(dsOrCmdText, gmsPanel);
        if (hasAttrValue1Format(dsOrCmdText))
            return processAttrValue1Subs(dsOrCmdText, gmsPanel);

        String subString, subValue;
        // A panel with no substitution table returns the input unchanged, logging at level 3 when
        // that log is enabled.
        Enumeration subStrings = gmsPanel.getSubStrings();
        if (subStrings == null)
        {
            if (RTVLog.isLog3Enabled())
                RTVLog.logIt3("There are no substitution strings, returning original string.");
            return dsOrCmdText;
        }
        while (subStrings.hasMoreElements())
        {
            subString = (String) subStrings.nextElement();
            // The contains check skips keys absent from the text, which avoids re-tokenizing and
            // re-quoting the whole string for keys that would change nothing.
            if (subString == null || !dsOrCmdText.contains(subString))
                continue;
            // take care of substitutions.
            subValue = gmsPanel.getSubValue(subString);
            dsOrCmdText = procSub(dsOrCmdText, subString,
                subValue, firstOrLastSub);
            // An empty result ends processing at once, since later keys could not match anything.
            if ("".equals(dsOrCmdText))
                return dsOrCmdText;
        }
        return dsOrCmdText;
    }

    public static String processSubs(String dsOrCmdText,
        Vector swpStrings, Vector subStrings)
    {
        return processSubs(dsOrCmdText, swpStrings, subStrings, true);
    }
    /**
     * Pairs swpStrings[i] with subStrings[i]; when the value list is shorter, processing stops at
     * the first unpaired key and returns the text substituted so far, so swp ["$a","$b"] with sub
     * ["1"] replaces only $a.
     */
    public static String processSubs(String dsOrCmdText, Vector swpStrings, Vector subStrings, boolean firstOrLastSub)
    {
        if (swpStrings == null || subStrings == null ||
            swpStrings.isEmpty() || subStrings.isEmpty())
            return dsOrCmdText;
        if (hasXMLStart(dsOrCmdText))
            return processSubsNQ(dsOrCmdText, swpStrings, subStrings);
        if (hasAttrValue1Format(dsOrCmdText))
            return processAttrValue1Subs(dsOrCmdText, swpStrings, subStrings);
            
        // take care of substitutions.
        for (int i = 0; i < swpStrings.size(); ++i)
        {
            // Guards the parallel lists: a key with no matching value ends the loop instead of
            // reading past the end of subStrings.
            if (i >= subStrings.size())
                return dsOrCmdText;
            dsOrCmdText = procSub(dsOrCmdText, (String) swpStrings.get(i),
                (String) subStrings.get(i), firstOrLastSub);
            if ("".equals(dsOrCmdText))
                return dsOrCmdText;
        }
        return dsOrCmdText;
    }


    /**
     * Rebuilds the text one token at a time: quotes are stripped from the value, each token gets
     * doSub, and tokens are rejoined with single spaces, re-quoting any that contain a space and
     * writing '' for empty ones.
     */
    static String procSub(String dsOrCmdText, String swpStr, String subStr,
        boolean firstOrLastSub)
    {
        StringBuilder cmdBuf = new StringBuilder();
        // take off single quotes if there are any.
        subStr = stripQuotes(subStr);
        // Uses the data-source tokenizer from GmsRtViewDs so the tokens here match how data-source
        // strings are split elsewhere.
        StringTokenizer st = GmsRtViewDs.makeTokenizer(dsOrCmdText);
        while (st.hasMoreTokens())
        {
            // The third argument is the negation of firstOrLastSub, so the token reader is
            // configured oppositely to the escaping doSub applies when that flag is set.
            String str = GmsRtViewDs.nextString(st, false, !firstOrLastSub);
            str = doSub(str, swpStr, subStr, firstOrLastSub);
            // Re-quoting keeps multi-word values as one token: if the tokens are "cmd" and "$x"
            // and $x maps to "a b", the output is "cmd 'a b'".
            if (cmdBuf.length() > 0)
                cmdBuf.append(" ");
            // surround string with quotes if it has spaces.
            if (str.indexOf(" ") >= 0)
            {
                cmdBuf.append("'");
                cmdBuf.append(str);
                cmdBuf.append("'");
            }
            else if (str.equals(""))
                // just append empty string quotes.
                cmdBuf.append("''");
            else
                cmdBuf.append(str);
        }
        dsOrCmdText = cmdBuf.toString();
        return dsOrCmdText;
    }
    /**
     * Removes one pair of enclosing single quotes: "'abc'" becomes "abc" and "''" becomes the
     * empty string, while a lone "'" and unquoted text are returned as is; null passes through.
     */
    public static String stripQuotes(String subStr)
    {
        if (subStr != null && subStr.startsWith("'") &&
            subStr.endsWith("'") && !subStr.equals("'"))
            subStr = subStr.substring(1, subStr.length() - 1);
        return subStr;
    }

    public static String processSubsNQ(String dsOrCmdText,
        GmsRtObject callingObject)
    {
        if (callingObject == null)
            return dsOrCmdText;
        return processSubsNQ(dsOrCmdText, GmsRunPanel.getRunPanelFromPanel(callingObject.getPanel()));
    }

    /**
     * No-quote variant for XML-like text: each present key is replaced with doSub directly on the
     * whole string, with no tokenizing or re-quoting of the result, and keys with a null value are
     * skipped.
     */
    public static String processSubsNQ(String dsOrCmdText, GmsRunPanel gmsPanel)
    {
        if (gmsPanel == null || dsOrCmdText == null)
            return dsOrCmdText;
        Enumeration subStrings = gmsPanel.getSubStrings();
        if (subStrings == null)
        {
            if (RTVLog.isLog3Enabled())
                RTVLog.logIt3("There are no substitution strings, returning original string.");
            return dsOrCmdText;
        }
        while (subStrings.hasMoreElements())
        {
            String subString = (String) subStrings.nextElement();
            if (subString == null || !dsOrCmdText.contains(subString))
                    continue;
            // apply substitution.
            String value = gmsPanel.getSubValue(subString);
            // A null value leaves the placeholder in place rather than removing it.
            if (value == null)
                continue;
            dsOrCmdText = doSub(dsOrCmdText, subString, value, false);
            if (dsOrCmdText.equals(""))
                return dsOrCmdText;
        }
        return dsOrCmdText;
    }

    /**
     * Vector form of the no-quote variant; keys and values are paired by index and applied in
     * order, each on the output of the previous one.
     */
    public static String processSubsNQ(String dsOrCmdText,
        Vector swpStrings, Vector subStrings)
    {
        if (dsOrCmdText == null || dsOrCmdText.length() == 0 ||
            swpStrings == null || subStrings == null ||
            swpStrings.isEmpty() || subStrings.isEmpty())
            return dsOrCmdText;
        // take care of substitutions.
        for (int i = 0; i < swpStrings.size(); ++i)
        {
            dsOrCmdText = doSub(dsOrCmdText, (String) swpStrings.elementAt(i),
                (String) subStrings.elementAt(i), false);
            if (dsOrCmdText.equals(""))
                    return dsOrCmdText;
        }
        return dsOrCmdText;
    }

    /**
     * Replaces swpStr in origStr either as the whole string or as whole tokens between delimiter
     * characters, so partial matches inside a longer word are left alone.
     */
    static String doSub(String origStr, String swpStr, String subStr,
        boolean firstOrLastSub)
    {
        String str = origStr;
        // When firstOrLastSub is set, single quotes in the value are escaped before insertion so
        // they cannot end a quoted token early.
        if (firstOrLastSub)
            subStr = GmsRtViewDs.escapeSingleQuotes(subStr);
        // An exact whole-string match is swapped directly, which is the only way a key containing
        // delimiter characters (such as "$a.b") can match, since tokenizing would split it.
        if (str.equals(swpStr))
        {
            // swap if same string.
            str = subStr;
        }
        else
        {
            if (str.indexOf(swpStr) < 0)
                return origStr;
            // break string on special characters exclusive:
            // : | . space tab newline comma semicolon =
            // > < ' " & / \ { } [ ] ( )
            StringTokenizer strTok = new StringTokenizer(origStr,
                ":|. \t\n,;=><'\"&/\\{}[]()", true);
            StringBuilder strBuf = new StringBuilder();
            while (strTok.hasMoreTokens())
            {
                String token = strTok.nextToken();
                if (token == null)
                    continue;
                if (token.equals(swpStr))
                    strBuf.append(subStr);
                else
                    strBuf.append(token);
            }
            // An empty rebuild can only come from empty input; the original string is returned
            // instead.
            if (strBuf.length() == 0)
                return origStr;
            str = strBuf.toString();
        }
        return str;
    }
    /**
     * Reports XML when the text starts with "<?xml" or when the second space-separated token does,
     * so "key   <?xml ..." counts but XML starting at a third token does not.
     */
    public static boolean hasXMLStart(String dsOrCmdText)
    {
        if (dsOrCmdText == null)
            return false;
        if (dsOrCmdText.startsWith("<?xml"))
            return true;
        // check for xml after the first token.
        int chIndex = dsOrCmdText.indexOf(" ")+1;
        // indexOf returned -1 (no space), so there is no second token to check.
        if (chIndex == 0)
            return false;
        // Skips a run of spaces so several spaces between the key and the XML still match; tabs
        // are not skipped.
        while (chIndex < dsOrCmdText.length() &&
                dsOrCmdText.charAt(chIndex) == ' ')
            ++chIndex;
        // startsWith with an offset beyond the end returns false, so trailing spaces with nothing
        // after them are handled.
        if (dsOrCmdText.startsWith("<?xml", chIndex))
            return true;
        return false;
    }
    
    
    public static boolean hasAttrValue1Format(String dsOrCmdText) {
        return utilHasAttrValue1Format(dsOrCmdText);
    }
    
    public static String getDsKeyFromAttrValue1String(String dsOrCmdText) {
        return utilGetDsKeyFromAttrValue1String(dsOrCmdText);
    }
    
    public static String getFieldsFromAttrValue1String(String dsOrCmdText){
        return utilGetFieldsFromAttrValue1String(dsOrCmdText);
    }

    // a string requires enclosing quotes if it is neither xml nor av1 format.
    public static boolean requiresEnclosingQuotes(String dsOrCmdText) {
         // Null needs no quotes; any other text needs them exactly when it is neither XML nor av1
         // format.
         if(dsOrCmdText == null) return false;
         if(!hasXMLStart(dsOrCmdText) && !hasAttrValue1Format(dsOrCmdText)) {
             return true;
         } else {
             return false;
         }
    }
    
    /**
     * Tests whether subString appears as a whole delimited token inside any URL-decoded field
     * value of an av1 string; strings that do not parse as av1 give false.
     */
    public static boolean attrValue1DsStringContainsSub(String dsString, String subString) {
       // Check for the sub string in the fields(field name/GV/IV)
       String fields = utilGetFieldsFromAttrValue1String(dsString);
       if(isNullOrEmpty(fields))
           return false;
       
       // Fields are split on single spaces; this works because URL encoding turns spaces inside
       // values into "+", so only separators remain as literal spaces.
       String[] fieldsAndVars = fields.split(" ");
       for(int i = 0; i <fieldsAndVars.length; i++) {
           // Entries that do not split into exactly a name and a value are skipped; an encoded "="
           // inside a value appears as %3D and so does not break the split.
           String[] nameAndValue = fieldsAndVars[i].split("=");
           if(nameAndValue == null || nameAndValue.length != 2) continue;
           // Values are stored URL-encoded, so they are decoded before matching, letting a key
           // like "$h" match inside "%24h".
           String value = urlDecode(nameAndValue[1]);
           // break string on special characters exclusive:
           // : | . space tab newline comma semicolon =
           // > < ' " & / \ { } [ ] ( )
           if(value.indexOf(subString) >= 0) {
                // Uses the same delimiter set as doSub so a match here means doSub-style
                // substitution would replace that token.
                StringTokenizer strTok = new StringTokenizer(value,
                   ":|. \t\n,;=><'\"&/\\{}[]()", true);
                   while(strTok.hasMoreTokens()) {
                       String token = strTok.nextToken();
                       if(token.equals(subString))
                           return true;
                   }
           }
       }// end of for
       return false;
    }
    // regex to get the data source key (URL) and the fields & global vars in the
    // av1 format data source string.
    private static final Pattern attrValue1Pattern =
            Pattern.compile("^[ \\t]*([^ \\t]+[ \\t]+)?\\{(.*\\b__fmt=av1\\b.*)\\}[ \\t]*$");
    
    /**
     * Input is trimmed first; the cheap contains test rejects most strings before the regular
     * expression runs.
     */
    private static boolean utilHasAttrValue1Format(String ds) {
        if(ds != null) {
            ds = ds.trim();
        }
        if(isNullOrEmpty(ds)) {
            return false;
        }
        // The pattern requires a whole-word __fmt=av1 inside braces, optionally after a single key
        // token, as in "myds {__fmt=av1 a=b}".
        if(ds.contains("__fmt=av1") == false) {
            return false;
        }
        // matches() must consume the whole trimmed string, so text after the closing brace
        // disqualifies it.
        Matcher matcher = attrValue1Pattern.matcher(ds);
        if(matcher.matches()) {
           return true;
        } else {
             return false;
        }
    }

    /**
     * Returns the optional key before the brace, trimmed, or null when there is none or the string
     * is not av1: "myds {__fmt=av1 a=b}" gives "myds" and "{__fmt=av1 a=b}" gives null.
     */
    private static String utilGetDsKeyFromAttrValue1String(String ds) {
        if(ds != null) {
            ds = ds.trim();
        }
        if(isNullOrEmpty(ds)) {
            return null;
        }
        Matcher matcher = attrValue1Pattern.matcher(ds);
         if(!matcher.matches()) {
                return  null;
         }
         if(matcher.groupCount() != 2) {
            return null;
         }
         // Group 1 includes the whitespace after the key, hence the trim below.
         String dsKey = matcher.group(1);
         if(dsKey != null) {
             dsKey = dsKey.trim();
         }
         if(isNullOrEmpty(dsKey)) {
            return null;
         }
        return dsKey;
    }

    /**
     * Returns the trimmed text between the braces, for example "__fmt=av1 a=b", or null when the
     * string is not av1 or the braces hold only whitespace.
     */
    private static String utilGetFieldsFromAttrValue1String(String ds) {
        if(ds != null) {
            ds = ds.trim();
        }
        if(isNullOrEmpty(ds)) {
            return null;
        }
        Matcher matcher = attrValue1Pattern.matcher(ds);
         if(!matcher.matches()) {
                return  null;
         }
         if(matcher.groupCount() != 2) {
            return null;
         }
         String fields = matcher.group(2);
         if(fields != null) {
             fields = fields.trim();
         }
         if(isNullOrEmpty(fields)) {
            return null;
         }
        return fields;
    }
    /**
     * Applies every panel substitution to each name=value field of an av1 string and rebuilds it;
     * unlike the plain path there is no presence check on the raw string because values are
     * URL-encoded and only match after decoding.
     */
    private static String processAttrValue1Subs(String dsString, GmsRunPanel gmsPanel) {
        if((gmsPanel == null) ||  (dsString == null))
            return dsString;
        Enumeration   subStrings = gmsPanel.getSubStrings();
        if(subStrings == null)
        {
            if(RTVLog.isLog3Enabled())
                RTVLog.logIt3("There are no substitution strings, returning original string.");
            return dsString;
        }
        String dsKey = utilGetDsKeyFromAttrValue1String(dsString);
        String fieldsStr = utilGetFieldsFromAttrValue1String(dsString);
        // Fields are substituted in place in this array, so each substitution sees the output of
        // the previous one.
        String [] fieldAndValue = fieldsStr.split(" ");
        
        while(subStrings.hasMoreElements())
        {
            String  subString = (String) subStrings.nextElement();
            if(subString == null)
                continue;

            // Keys without a value are skipped, leaving their placeholders in the fields.
            String value = gmsPanel.getSubValue(subString);
            if(value == null)  continue;
            // apply substitution.
            for(int i = 0; i < fieldAndValue.length ; i++) {
                fieldAndValue[i] = applySubToAttrValue1Token(fieldAndValue[i], subString, value);
            }            
        }
        return buildDsStringFromAttrValue1Tokens(dsKey, fieldAndValue);        
    }
    
    /**
     * Vector form of the av1 substitution: for each index, swpStrings[i] is replaced by
     * subStrings[i] in every field, in list order.
     */
    private static String processAttrValue1Subs(String dsString, Vector swpStrings,
            Vector subStrings){
        
        if(dsString == null || dsString.length() == 0 ||
            swpStrings == null || subStrings == null ||
            swpStrings.isEmpty() || subStrings.isEmpty())
            return dsString;
        
        // Get the data source key.
        String dsKey = utilGetDsKeyFromAttrValue1String(dsString);
        String fieldsStr = utilGetFieldsFromAttrValue1String(dsString);
        // Splitting on one space mirrors the single-space join in
        // buildDsStringFromAttrValue1Tokens.
        String [] fieldAndValue = fieldsStr.split(" ");
        // take care of substitutions.
        for (int i = 0; i < swpStrings.size(); ++i) {         
            String value = (String) subStrings.elementAt(i);
            String swpString = (String)swpStrings.elementAt(i);
            // apply substitution
            for(int j = 0; j < fieldAndValue.length ; j++) {
                fieldAndValue[j] = applySubToAttrValue1Token(fieldAndValue[j], swpString, value);
            }            
        }
        return buildDsStringFromAttrValue1Tokens(dsKey, fieldAndValue);                       
    }

    /**
     * Substitutes inside the decoded value of one name=value token and re-encodes it; the name
     * part is never changed.
     */
    private static String applySubToAttrValue1Token(String token, String swpString,
              String subString){

        // split("=") yields exactly two parts only for tokens with one "=" and non-empty text on
        // the value side; anything else is reported (when enabled) and returned unchanged.
        String [] nameAndValue = token.split("=");
        if(nameAndValue == null || nameAndValue.length != 2) {
            if (showTokenErrorsFlag) {
              System.out.println("ERROR: cannot apply subs -- badly formed av1 token.");
              System.out.println("token: <" + token + ">");
            }
            return token;
        }
        String name = nameAndValue[0];
        // Decoding lets placeholders be matched in their readable form; a value that cannot be
        // decoded is used as it was stored.
        String value = urlDecode(nameAndValue[1]);

        // Tokens whose value lacks the key are returned byte for byte, so their original encoding
        // is preserved.
        if(value.indexOf(swpString) < 0)
            // does not contain the substitution token, so return the original string.
            return token;
        // The name is copied as stored, followed by "=" and the re-encoded new value.
        StringBuffer tokenBuffer = new StringBuffer(name);
        tokenBuffer.append("=");
        // handle string substitutions (exact) even spaces in substution value itself.
        if (value.equals(swpString)) {
            //return the subbed token
            tokenBuffer.append(urlEncode(subString));
            return tokenBuffer.toString();
        }
        // Built from delimiter-separated pieces exactly as in doSub: "host=%24h%3A80" decodes to
        // "$h:80", key "$h" with value "srv" gives "srv:80", which is encoded back to
        // "host=srv%3A80".
        String newValue = "";

        // break string on special characters exclusive:
        // : | . space tab newline comma semicolon =
        // > < ' " & / \ { } [ ] ( )
        StringTokenizer strTok = new StringTokenizer(value,
           ":|. \t\n,;=><'\"&/\\{}[]()", true);
        while (strTok.hasMoreTokens()) {
               String tok = strTok.nextToken();
               if (tok == null)
               continue;
               if (tok.equals(swpString)) {
                 newValue += subString;
               }
           else {
             newValue += tok;
           }
         }
        // An empty rebuild keeps the original token rather than writing an empty value.
        if (newValue.equals("")) {
          return token;
        }
        tokenBuffer.append(urlEncode(newValue));
        return tokenBuffer.toString();
    }
    /**
     * Joins the key, a space and the fields inside braces with single spaces, so "myds" and
     * [__fmt=av1, a=b] give "myds {__fmt=av1 a=b}"; extra spacing in the input is normalized and a
     * null key omits the prefix.
     */
    private static String buildDsStringFromAttrValue1Tokens(String dsKey, String [] tokens) {
        StringBuffer dsBuffer = new StringBuffer();
        if(dsKey != null) {
            dsBuffer.append(dsKey);
            dsBuffer.append(' ');
        }
        dsBuffer.append("{");
        for(int i= 0; i < tokens.length; i++) {
            dsBuffer.append(tokens[i]);
            if(i != (tokens.length -1))
                dsBuffer.append(' ');
        }
        dsBuffer.append("}");
        return dsBuffer.toString();
    }
    /**
     * Null and empty strings are returned without encoding; on encoder failure the raw value is
     * used, which keeps substitution going.
     */
    private static String urlEncode(String value) {
        if((value == null) || (value.length() < 1)) {
            return value;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            System.err.println("Error: Unable to URL Encode: " + value);
            return value;
        }
    }

    /**
     * Catches Throwable as well because URLDecoder throws IllegalArgumentException on malformed
     * percent escapes such as "%zz"; in every failure case the undecoded value is returned.
     */
    private static String urlDecode(String value) {
        if((value == null) || (value.length() < 1)) {
            return value;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            System.err.println("Error: Unable to URL Decode: " + value + " : " + ex);
        } catch (Throwable t) {
             System.err.println("Error: Unable to URL Decode: " + value + " : " + t);
        }
        return value;
    }
    private static boolean isNullOrEmpty(String s) {
        return ((s == null) || (s.length() < 1));
    }

    /**
     * Listener registration and data application are done by the helper, which owns the variable
     * table the listeners update.
     */
    public void addListenersAndApplyData(Vector gmsVarNames,
        GmsRtViewDsManager dsManager, boolean common)
    {
        rtObjCommon.addListenersAndApplyData(gmsVarNames, dsManager, common);
    }

    public void removeListeners(Vector gmsVarNames,
        GmsRtViewDsManager dsManager, boolean sameFile)
    {
        rtObjCommon.removeListeners(gmsVarNames, dsManager, sameFile);
    }

    public void pasteStaticProperties(GmsRtObject srcObj)
    {
        rtObjCommon.pasteStaticProperties(srcObj);
    }

    public void pasteDataAttachments(GmsRtObject otherObject,
        GmsRtViewDsManager dsManager, boolean attachToObjects)
    {
        rtObjCommon.pasteDataAttachments(otherObject, dsManager, attachToObjects);
    }

    public void copyGmsVars(GmsRtObject srcObj)
    {
        rtObjCommon.copyGmsVars(srcObj);
    }


    protected  void parseVarDefString(String varDefStr)
    {
        rtObjCommon.parseVarDefString(varDefStr);
    }
    
    
    public String getHistoryTableName()
    {
        return historyTableName;
    }
    /**
     * The icon copy lets the icon itself read the table name; with no icon only the field is
     * updated.
     */
    public void setHistoryTableName(String htTableName)
    {
        historyTableName = htTableName;
        if (getIcon() != null)
            getIcon().setGmsVar("__historyTableName", historyTableName);
    }



    public boolean getHistoryTableRowNameFlag()
    {
        return historyTableRowNameFlag;
    }
    public void setHistoryTableRowNameFlag(boolean flag)
    {
        historyTableRowNameFlag = flag;
    }


    public void setCommandString(String cmdStrean)
    {
        commandString = cmdStrean;
    }

    /**
     * With subsOnly true the stored text is returned unchanged; otherwise panel substitutions run
     * first and data-source string processing second, on the result.
     */
    public String getCommandString(boolean subsOnly)
    {
        if (subsOnly)
            return commandString;
        else
        {
            if (RTVLog.isLog3Enabled())
                RTVLog.logIt3("...GmsRtNode.getCommandString() returning command string with " +
                    "substitutions. Original command string is " +
                    commandString + ".");
            // firstOrLastSub is true here, so substituted values have their single quotes escaped
            // before insertion into the command.
            String cmdStr = processSubs(commandString, true);
            // Runs after panel substitution so that values inserted by substitution are also
            // processed by the helper.
            cmdStr = rtObjCommon.processDsStrings(cmdStr, true, true);
            if (RTVLog.isLog3Enabled())
                RTVLog.logIt3("After substitution, command string is " +
                    cmdStr + ".");
            return cmdStr;
        }
    }

    public void setCommandConfirm(boolean confirm)
    {
        commandConfirm = confirm;
    }

    public boolean getCommandConfirm()
    {
        return commandConfirm;
    }
    public void setConfirmText(String confirmText)
    {
        this.confirmText = confirmText;
    }

    public String getConfirmText()
    {
        return confirmText;
    }

    public void setCloseWinOnCmdSuccess(boolean close)
    {
        closeWinOnCmdSuccess = close;
    }

    public boolean getCloseWinOnCmdSuccess()
    {
        return closeWinOnCmdSuccess;
    }

    public String getDrillDownTarget(boolean subsOnly)
    {
        return rtObjCommon.getDrillDownTarget(subsOnly);
    }

    public void setStyleClassName(String name)
    {
        styleClassName = name;
    }
    public String getStyleClassName()
    {
        return styleClassName;
    }
    public java.util.Vector<String> getStyleOverrides()
    {
        return rtObjCommon.getStyleOverrides();
    }
    public void addStyleOverride(String style)
    {
        rtObjCommon.addStyleOverride(style);
    }
    public void removeStyleOverride(String style)
    {
        rtObjCommon.removeStyleOverride(style);
    }
    public void removeAllStyleOverrides()
    {
        rtObjCommon.removeAllStyleOverrides();
    }

    /**
     * Scales the inherited extent about the node's own x and y when a non-unit scale is set and
     * the icon index is not -999: with x=100, extent x=80, width 40 and scale 2, the result has x
     * 100+round(-20*2)=60 and width 80.
     */
    public java.awt.Rectangle getWCExtent()
    {
        // The inherited extent is stored in g$wcextent2 and adjusted in place before being
        // returned.
        g$wcextent2 = super.getWCExtent();

        if ((scaleFactorX != 1.0 || scaleFactorY != 1.0) &&
            getIcon() != null && getIcon().index != -999)
        {
            // compute new width and height.
            g$wcextent2.x = x + (int) Math.round((g$wcextent2.x - x) *
                scaleFactorX);
            g$wcextent2.y = y + (int) Math.round((g$wcextent2.y - y) *
                scaleFactorY);
            // Compound assignment casts the scaled double back to int, dropping any fraction.
            g$wcextent2.width *= scaleFactorX;
            g$wcextent2.height *= scaleFactorY;
        }
        return g$wcextent2;
    }

    /**
     * Scratch point reused by getDistanceFromPoint for the un-scaled hit-test location.
     */
    java.awt.Point pt = new java.awt.Point();
    /**
     * Returns -1 for hidden nodes; otherwise the distance comes from the icon when the node has no
     * images of its own, or from the inherited test.
     */
    public int getDistanceFromPoint(java.awt.Point p, int maxDistance)
    {
        int result;

        if (!visible)
            return -1;
        // Nodes with a foreground or background image skip the icon path and use the inherited hit
        // test directly.
        if (foregroundImage == null &&
            backgroundImage == null)
        {
            if (getIcon() != null && !getIcon().visible && !editMode)
                return -1;
            // The icon is moved to the node location first so its own distance test measures from
            // where the node is drawn.
            if (getIcon() != null && getIcon() != this)
            {
                getIcon().x = x;
                getIcon().y = y;
                pt.x = p.x;
                pt.y = p.y;
                // Maps the point back through the inverse of the node scale about x,y: with x=100,
                // p.x=140 and scaleFactorX 2 the icon is tested at 120.
                if ((scaleFactorX != 1.0 || scaleFactorY != 1.0) &&
                    getIcon().index != -999)
                {
                    // compute original p.
                    pt.x = x + (int) Math.round((p.x - x) / scaleFactorX);
                    pt.y = y + (int) Math.round((p.y - y) / scaleFactorY);
                }
                result = getIcon().getDistanceFromPoint(pt, maxDistance);
                return result;
            }
        }
        result = super.getDistanceFromPoint(p, maxDistance);
        return result;
    }


// anchor / dock methods.


    public void prePaintObject()
    {
        // Pre-pass ahead of painting: invisible and non-graphical nodes, and nodes that neither
        // dock nor serve as anchor objects, take no part in layout.
        if (!visible || !globalNodeVisible)
            return;
        if (!isGraphical())
            return;

        // Nodes flagged as anchor objects are positioned here, before the paint pass, so nodes
        // anchored to them read their updated location.
        boolean doAnchorPrepass = isAnchorObject();
        if (dock == DOCK_NONE && !doAnchorPrepass)
            return;

        GmsAppObject iconImg = getIcon();
        if (iconImg == null)
            return;
        GmsModel curModel = (GmsModel) getOwner();
        if (curModel == null)
            return;

        // Fill-docked nodes are only counted here; calcFillLayout later sizes the fill grid from
        // this count and paintObject places them.
        if (dock == DOCK_FILL)
        {
            // we have a dockable object, so count it.
            curModel.dockCount++;
            // A fill-docked node that is not also an anchor object has nothing more to do in the
            // pre-pass.
            if (!doAnchorPrepass)
                return;
        }

        // apply the dock to the object image.
        if (dock != DOCK_NONE && dock != DOCK_FILL)
        {
            // Side docks are applied in the pre-pass so the remaining dock space has already
            // shrunk when fill docks are laid out in the paint pass.
            applyDock(curModel, iconImg);
        }

        if (doAnchorPrepass)
        {
            // we have anchor objects, so do pre-pass to set original wc extents
            // and record them.
            recordOrigWCExt();

            // Passing true for both justRecordLocation and reload makes applyAnchor do the full
            // anchoring for anchor objects now; the paint pass then skips them.
            applyAnchor(curModel, iconImg, true, true);
        }
    }

    /**
     * Paints the icon at the node location after docking or anchoring has been applied, and
     * records the resulting extent so later passes can spot size changes.
     */
    public void paintObject(GmsModelCode modelCode, GmsModel gmsModel,
        java.awt.Graphics graphics, GmsMatrix ctm)
    {
        if (!visible || !globalNodeVisible)
            return;
        GmsAppObject iconObject = getIcon();
        if (iconObject == null)
            return;

        // Set when docking or anchoring moved the node, which triggers saving the new current
        // extent after painting.
        boolean paintCompObj = false;
        if (isGraphical())
        {
            // record original coords.
            recordOrigWCExt();

            // check for a docked object whose extent changed.
            if (dock != DOCK_NONE && !curWCExt.equals(getWCExtent()))
            {
                // trigger re-docking objects so we do a two-pass dock.
                // first pass, we get the right dimensions on the icon object.
                // second pass, we get the right location.
                gmsModel.reDockObjectsNextPass = true;
            }

            // apply dock to the object image in the viewer.
            // write location to both icon object and instance.
            if (dock == DOCK_FILL)
            {
                // Fill docks are placed in paint order; the grid index is bumped after each one,
                // so the Nth fill-docked node painted lands in cell N.
                paintCompObj = applyDock(gmsModel, iconObject);
                // The model's counter provides the cell index for the next fill-docked node.
                gmsModel.curDockIndex++;
            }

            // apply anchor to the object image in the viewer.
            // write location to both icon object and instance.
            if (dock == DOCK_NONE)
                paintCompObj = applyAnchor(gmsModel, iconObject,
                    isAnchorObject(), false);
        }

        // add scale to ctm in order to get composite object to scale correctly.
        // paint icon -- a composite obj.
        GmsMatrix newCtm = addScaleToCtm(ctm, scaleFactorX, scaleFactorY);
        // The icon takes the node location because the composite is drawn through the icon, not
        // the node.
        iconObject.x = x;
        iconObject.y = y;
        // Painted through a transform that scales about x,y, so the icon grows or shrinks in place
        // rather than drifting.
        iconObject.paintObjectSuper(modelCode, gmsModel, graphics, newCtm);
        // curWCExt is only refreshed when layout moved the node; the next paint compares it to
        // getWCExtent to detect a docked node whose size changed.
        if (paintCompObj)
            // after applying docking, we need to set the current wc extent,
            // so that we can compare to see if it changes.
            curWCExt = new java.awt.Rectangle(getWCExtent());
    }

    /**
     * Fills each still-unset part of the original extent once: x and y from the current location,
     * width and height from the objWidth and objHeight variables converted to pixels.
     */
    private void recordOrigWCExt()
    {
        // The minimum-value marker from the constructor means "not yet recorded"; once set these
        // are kept, giving anchoring a fixed reference point.
        if (origWCExt.x == Integer.MIN_VALUE)
            origWCExt.x = x;
        if (origWCExt.y == Integer.MIN_VALUE)
            origWCExt.y = y;
        if (origWCExt.width < 0)
        {
            // need to compute from icon settings.
            // width and height are in inches, and may not change if the
            // workspace is scaled by the user, so must be made pixel and
            // adjusted for gmsModel scale factor.
            GmsModel gmsModel = (GmsModel) getModel();
            // Uses the model's pixel scale when a model exists, else 80 per unit: objWidth 2.5
            // gives a width of 200 pixels.
            double scale = ((gmsModel != null) ?
                gmsModel.g$getPixelScaleFactor() : 80.0);
            origWCExt.width = (int) Math.round(getGmsDoubleVar("objWidth") * scale);
            origWCExt.height = (int) Math.round(getGmsDoubleVar("objHeight") * scale);
        }
    }
    public java.awt.Rectangle getOrigWCExt()
    {
        return origWCExt;
    }
    /**
     * Clamping of unanchored nodes is off while this stays false; both clamp helpers then return
     * their input unchanged.
     */
    private static boolean clampUnanchored = false;

    /**
     * Moves, and for stretchable nodes resizes, the node so it keeps its place relative to the
     * model edges or to named anchor objects after the model extent changes; returns true when a
     * new location was written to the node and icon.
     */
    private boolean applyAnchor(GmsModel gmsModel, GmsAppObject iconObj,
        boolean justRecordLocation, boolean reload)
    {
        // A node told to ignore anchors, a docked node, or a model not in re-anchor mode is left
        // where it is.
        if (ignoreAnchor)
            // ignore anchor on this object.
            return false;
        if (dock != DOCK_NONE)
            return false;
        if (!gmsModel.reAnchorObjects)
            return false;
        // With reload false, anchor objects return here during the paint pass because the pre-pass
        // has already positioned them.
        if (justRecordLocation && !reload)
            return false;
     
        // No anchoring is possible until the model has an original extent to compare against.
        java.awt.Rectangle origModelWcExtent = gmsModel.getOrigWCExtent();
        if (origModelWcExtent == null)
            return false;
        java.awt.Rectangle curModelWcExtent = gmsModel.getWCExtent();

        // check for no anchoring to do (extents are unchanged).
        if (curModelWcExtent.equals(origModelWcExtent) &&
            x == origWCExt.x && y == origWCExt.y)
            return false;

        // Only stretchable nodes can combine opposite sides; otherwise the first side on an axis
        // wins.
        boolean stretchableObj = objIsStretchable();

        // check anchors.
        int xAnchor = 0,
            yAnchor = 0;
        // calculate static offsets for unanchored objects. -- last case.
        int rightOff = -(origModelWcExtent.width - origWCExt.x),
            bottomOff = -(origModelWcExtent.height - origWCExt.y);
        // rightOff and bottomOff are the original position minus the model size, so adding the
        // current size keeps the same distance from the far edge; upperOff is the original y, used
        // as an offset from the model's y origin.
        int upperOff = origWCExt.y;

        // calculate delta offest.
        int deltaUpperOff = curModelWcExtent.width - origModelWcExtent.width,
            deltaRightOff = curModelWcExtent.height - origModelWcExtent.height;

        // Turns the anchor side list into per-axis codes: 0 none, 1 Left or Top, 2 Right or
        // Bottom, 3 both sides (stretch, for stretchable nodes only).
        if (anchorSides != null && anchorSides.length > 0)
        {
            // process anchor strings.
            for (int i = 0; i < anchorSides.length; ++i)
            {
                if (anchorSides[i] == null || anchorSides[i].equals(""))
                    continue;
                // Sides are compared to the exact constants because setAnchor stores the
                // constants, not the user's spelling.
                if (anchorSides[i].equals(ANCHOR_LEFT))
                {
                    if (xAnchor == 0)
                        xAnchor = 1;
                    else if (stretchableObj)
                        // stretch both sides.
                        xAnchor = 3;
                }
                else if (anchorSides[i].equals(ANCHOR_BOTTOM))
                {
                    if (yAnchor == 0)
                        yAnchor = 2;
                    else if (stretchableObj)
                        // stretch both sides.
                        yAnchor = 3;
                }
                else if (anchorSides[i].equals(ANCHOR_RIGHT))
                {
                    if (xAnchor == 0)
                        xAnchor = 2;
                    else if (stretchableObj)
                        // stretch both sides.
                        xAnchor = 3;
                }
                else if (anchorSides[i].equals(ANCHOR_TOP))
                {
                    if (yAnchor == 0)
                        yAnchor = 1;
                    else if (stretchableObj)
                        // stretch both sides.
                        yAnchor = 3;
                }
           }
        }

        // check non-anchored case.
        if (!gmsModel.moveUnAnchoredObjects &&
            (xAnchor == 0 && yAnchor == 0) &&
            bottomAnchorObj == null && floatAnchorObj == null)
            return false;

        // float anchor: keep the relative position inside the anchor object.
        if (floatAnchorObj != null)
        {
            // The float target is found by name in the model's anchor-object map; a missing target
            // prints an error and leaves the node unmoved.
            GmsRtNode floatNode = (GmsRtNode)
                gmsModel.anchorObjs.get(floatAnchorObj);
            if (floatNode == null)
            {
                System.out.println("ERROR: Cannot find anchor object <" +
                    floatAnchorObj + "> specified on " + name);
                return false;
            }
            java.awt.Rectangle floatOrigExtent = floatNode.getOrigWCExt();
            // The containment check runs once per anchor setting and waits until both original
            // extents are recorded, returning false until then.
            if (!floatAnchorResolved)
            {
                if (floatOrigExtent.x == Integer.MIN_VALUE ||
                    origWCExt.x == Integer.MIN_VALUE)
                    return false;
                floatAnchorResolved = true;
                // The target's recorded x and y are treated as its centre, so its bounds start
                // half a width and height back, matching how docking places x,y at the middle of
                // an object.
                java.awt.Rectangle floatBounds = new java.awt.Rectangle(floatOrigExtent);
                floatBounds.x -= floatBounds.width / 2;
                floatBounds.y -= floatBounds.height / 2;
                if (!floatBounds.contains(origWCExt.x, origWCExt.y))
                {
                    System.out.println("ERROR: Invalid float anchor object <" +
                        floatAnchorObj + "> specified on " + name +
                        ". This object is not inside the extent of the float anchor object.");
                    // A float target that does not contain the node is dropped, so later passes
                    // use the side anchors instead.
                    floatAnchorObj = null;
                    return false;
                }
            }
            // The target's current size comes from its icon's objWidth and objHeight times 80; if
            // both are zero the target's current extent is used.
            double floatWidth = floatNode.getIcon().getGmsDoubleVar("objWidth") * 80.0;
            double floatHeight = floatNode.getIcon().getGmsDoubleVar("objHeight") * 80.0;
            if (floatWidth == 0.0 && floatHeight == 0.0)
            {
                java.awt.Rectangle floatCurExtent = floatNode.getWCExtent();
                floatWidth = floatCurExtent.width;
                floatHeight = floatCurExtent.height;
            }
            // Keeps the node at the same fraction of the target's size: target originally at x 500
            // with width 200 and node at 450 gives 0.25; if the target grows to 400 and moves to
            // 600, the offset is 100 and x becomes 500.
            double xFloatOff = floatWidth *
                ((double) (floatOrigExtent.x - origWCExt.x) / floatOrigExtent.width);
            x = floatNode.getX() - (int) xFloatOff;
            double yFloatOff = floatHeight *
                ((double) (floatOrigExtent.y - origWCExt.y) / floatOrigExtent.height);
            y = floatNode.getY() - (int) yFloatOff;
            iconObj.x = x;
            iconObj.y = y;
            return true;
        }

        // deltaUpperOff holds the model width change and is used for the horizontal cases below.
        switch (xAnchor)
        {
        case 0:
            // No horizontal anchor moves the node in proportion to its position: origX 200 in a
            // model widening from 800 to 1000 moves by 200*200/800=50 to 250, then passes through
            // the optional clamp.
            x = origWCExt.x +
                (int) (deltaUpperOff * ((double) origWCExt.x / origModelWcExtent.width));
            x = clampUnanchoredX(x, origModelWcExtent,
                curModelWcExtent);
            break;
        case 1:
            // Left anchored to an object keeps the original gap to that object: target moved from
            // 100 to 180 with the node originally at 150 gives x 230; Left with no object leaves x
            // unchanged.
            if (leftAnchorObj != null)
            {
                GmsRtNode nodeWithAnchor = (GmsRtNode)
                    gmsModel.anchorObjs.get(leftAnchorObj);
                if (nodeWithAnchor == null)
                {
                    System.out.println("ERROR: Cannot find anchor object <" +
                        leftAnchorObj + "> specified on " + name);
                    break;
                }
                // get orig wc extent for the anchor object.
                java.awt.Rectangle origExtent = nodeWithAnchor.getOrigWCExt();
                // The gap is measured between original positions so repeated passes do not
                // accumulate drift.
                int xUpperOff = origExtent.x - origWCExt.x;
                x = nodeWithAnchor.getX() - xUpperOff;
            }
            break;
        // Right with no object keeps the distance from the right edge: origX 700 in a model going
        // from 800 to 1000 wide moves to 900.
        case 2:
            if (rightAnchorObj != null)
            {
                GmsRtNode nodeWithAnchor = (GmsRtNode)
                    gmsModel.anchorObjs.get(rightAnchorObj);
                if (nodeWithAnchor == null)
                {
                    System.out.println("ERROR: Cannot find anchor object <" +
                        rightAnchorObj + "> specified on " + name);
                    break;
                }
                // get orig wc extent for the anchor object.
                java.awt.Rectangle origExtent = nodeWithAnchor.getOrigWCExt();
                int xLowerOff = origExtent.x - origWCExt.x;
                x = nodeWithAnchor.getX() - xLowerOff;
            }
            else
                x = curModelWcExtent.width + rightOff;
            break;
        // Stretch with no anchor objects keeps both edge gaps: a 300-pixel-wide node at 400 in a
        // model going from 800 to 1000 becomes 500 pixels (6.25 units) wide and moves to 500.
        case 3:
            // handle objects that stretch.
            if (rightAnchorObj == null && leftAnchorObj == null)
            {
                // stretch it from center by delta width of model.
                // (keep constant object size, reduce by delta, move half that).
                int newRight = origModelWcExtent.width - origWCExt.width;
                // oldRight works out to the original width plus the model width change, that is,
                // the width that keeps both margins.
                int oldRight = curModelWcExtent.width - newRight;
                iconObj.setGmsVar("objWidth", oldRight / 80.0);
                // now move object half adjusted width.
                x = origWCExt.x + (deltaUpperOff / 2);
                break;
            }
            // Stretch between bounds: each side is either a named anchor object's position or the
            // model edge, original and current.
            int upperOrig = 0,
                lowerOrig = 0;
            int upperCur = 0,
                lowerCur = 0;
            if (leftAnchorObj != null)
            {
                GmsRtNode nodeWithAnchor =
                    (GmsRtNode) gmsModel.anchorObjs.get(leftAnchorObj);
                if (nodeWithAnchor == null)
                {
                    System.out.println("ERROR: Cannot find anchor object <" +
                        leftAnchorObj + "> specified on " + name);
                }
                else
                {
                    // get orig wc extent for the upper anchor object.
                    java.awt.Rectangle origExtent = nodeWithAnchor.getOrigWCExt();
                    upperOrig = origExtent.x;
                    upperCur = nodeWithAnchor.getX();
                }
            }
            else
            {
                // Without a left object the model's left edge (x) is the lower bound.
                upperOrig = origModelWcExtent.x;
                upperCur = curModelWcExtent.x;
            }
            if (rightAnchorObj != null)
            {
                GmsRtNode nodeWithAnchor = (GmsRtNode)
                    gmsModel.anchorObjs.get(rightAnchorObj);
                if (nodeWithAnchor == null)
                {
                    System.out.println("ERROR: Cannot find anchor object <" +
                        rightAnchorObj + "> specified on " + name);
                }
                else
                {
                    // get orig wc extent for the lower anchor object.
                    java.awt.Rectangle origExtent = nodeWithAnchor.getOrigWCExt();
                    lowerOrig = origExtent.x;
                    lowerCur = nodeWithAnchor.getX();
                }
            }
            else
            {
                // Without a right object the model width is the upper bound.
                lowerOrig = origModelWcExtent.width;
                lowerCur = curModelWcExtent.width;
            }
            // now stretch it based on differences in location of upper and
            // lower anchors, then center with difference half offset
            int origAnchorWidth = lowerOrig - upperOrig;
            int newAnchorWidth = lowerCur - upperCur;
            // The new width is the new span minus the original margins: span 400 growing to 600
            // with a 300-wide node gives 500.
            int newObjWidth =
                newAnchorWidth - (origAnchorWidth - origWCExt.width);
            int anchorUpperOff = upperCur - upperOrig;
            iconObj.setGmsVar("objWidth", newObjWidth / 80.0);
            // The node moves with the lower bound plus half the span growth, keeping it centred
            // between the bounds.
            x = origWCExt.x + anchorUpperOff +
                (newAnchorWidth - origAnchorWidth) / 2;
            break;
        }
        // deltaRightOff holds the model height change and is used for the vertical cases below;
        // here the top side is the larger y, as the DOCK_TOP placement also shows.
        switch (yAnchor)
        {
        case 0:
            // No vertical anchor scales y in proportion to the original position, as in the
            // horizontal case, then applies the optional clamp.
            y = origWCExt.y +
                (int) (deltaRightOff * ((double) origWCExt.y / origModelWcExtent.height));
            y = clampUnanchoredY(y, origModelWcExtent,
                curModelWcExtent);
            break;
        // Top with an object keeps the original gap to it; Top with no object keeps the distance
        // from the model's upper (larger y) edge by adding bottomOff to the current height.
        case 1:
            if (topAnchorObj != null)
            {
                GmsRtNode nodeWithAnchor =
                    (GmsRtNode) gmsModel.anchorObjs.get(topAnchorObj);
                if (nodeWithAnchor == null)
                {
                    System.out.println("ERROR: Cannot find anchor object <" +
                        topAnchorObj + "> specified on " + name);
                    break;
                }
                // get orig wc extent for the anchor object.
                java.awt.Rectangle origExtent = nodeWithAnchor.getOrigWCExt();
                int yUpperOff = origExtent.y - origWCExt.y;
                y = nodeWithAnchor.getY() - yUpperOff;
            }
            else
                y = curModelWcExtent.height + bottomOff;
            break;
        // Bottom with an object keeps the original gap to it; with no object the node keeps its
        // original offset from the model's y origin.
        case 2:
            if (bottomAnchorObj != null)
            {
                GmsRtNode nodeWithAnchor =
                    (GmsRtNode) gmsModel.anchorObjs.get(bottomAnchorObj);
                if (nodeWithAnchor == null)
                {
                    System.out.println("ERROR: Cannot find anchor object <" +
                        bottomAnchorObj + "> specified on " + name);
                    break;
                }
                // get orig wc extent for the anchor object.
                java.awt.Rectangle origExtent = nodeWithAnchor.getOrigWCExt();
                int yLowerOff = origExtent.y - origWCExt.y;
                y = nodeWithAnchor.getY() - yLowerOff;
            }
            else
                y = curModelWcExtent.y + upperOff;
            break;
        // Vertical stretch with no anchor objects keeps both margins and moves up by half the
        // height change, mirroring the horizontal case.
        case 3:
            // handle objects that stretch.
            if (bottomAnchorObj == null && topAnchorObj == null)
            {
                // stretch it from center by delta height of model.
                // (keep constant object size, reduce by delta, move half that).
                int newBottom = origModelWcExtent.height - origWCExt.height;
                int oldBottom = curModelWcExtent.height - newBottom;
                iconObj.setGmsVar("objHeight", oldBottom / 80.0);
                // now move object half adjusted height.
                y = origWCExt.y + (deltaRightOff / 2);
                break;
            }
            int upperOrig = 0,
                lowerOrig = 0;
            int upperCur = 0,
                lowerCur = 0;
            // For the vertical stretch the bottom object gives the lower bound and the top object
            // the upper bound, matching larger y as the top.
            if (bottomAnchorObj != null)
            {
                GmsRtNode nodeWithAnchor =
                    (GmsRtNode) gmsModel.anchorObjs.get(bottomAnchorObj);
                if (nodeWithAnchor == null)
                {
                    System.out.println("ERROR: Cannot find anchor object <" +
                        bottomAnchorObj + "> specified on " + name);
                }
                else
                {
                    // get orig wc extent for the lower anchor object.
                    java.awt.Rectangle origExtent = nodeWithAnchor.getOrigWCExt();
                    upperOrig = origExtent.y;
                    upperCur = nodeWithAnchor.getY();
                }
            }
            else
            {
                upperOrig = origModelWcExtent.y;
                upperCur = curModelWcExtent.y;
            }
            if (topAnchorObj != null)
            {
                GmsRtNode nodeWithAnchor =
                    (GmsRtNode) gmsModel.anchorObjs.get(topAnchorObj);
                if (nodeWithAnchor == null)
                {
                    System.out.println("ERROR: Cannot find anchor object <" +
                        topAnchorObj + "> specified on " + name);
                }
                else
                {
                    // get orig wc extent for the upper anchor object.
                    java.awt.Rectangle origExtent = nodeWithAnchor.getOrigWCExt();
                    lowerOrig = origExtent.y;
                    lowerCur = nodeWithAnchor.getY();
                }
            }
            else
            {
                lowerOrig = origModelWcExtent.height;
                lowerCur = curModelWcExtent.height;
            }
            // now stretch it based on differences in location of upper and
            // lower anchors, then center with difference half offset
            int origAnchorHeight = lowerOrig - upperOrig;
            int newAnchorHeight = lowerCur - upperCur;
            // New height is the new span minus the original margins; the node is centred between
            // the bounds by adding half the span growth.
            int newObjHeight =
                newAnchorHeight - (origAnchorHeight - origWCExt.height);
            int anchorUpperOff = upperCur - upperOrig;
            iconObj.setGmsVar("objHeight", newObjHeight / 80.0);
            y = origWCExt.y + anchorUpperOff +
                (newAnchorHeight - origAnchorHeight) / 2;
            break;
        }

        // Both node and icon get the new location because the paint pass draws through the icon.
        iconObj.x = x;
        iconObj.y = y;

        return true;
    }


    /**
     * Treats value as the centre x and pushes it so half the object width stays inside the current
     * model extent; the right edge takes precedence: extent x 0 width 500, object width 100 and
     * value 480 gives 450.
     */
    private int clampUnanchoredX(int value,
        java.awt.Rectangle origModelWcExtent,
        java.awt.Rectangle curModelWcExtent)
    {
        // clamp unanchored objects at the right and bottom if the
        // anchor width or height respectively is smaller than the object width
        // or height.
        if (!clampUnanchored)
            // clamping is turned off.
            return value;

        // Nodes that started outside the original model extent are left unclamped.
        if (!origModelWcExtent.contains(origWCExt.x, origWCExt.y))
            // don't clamp objects that were dropped outside the dialog boundary.
            return value;

        // find object width.
        int width = (int) origWCExt.width;
        // Falls back to the icon's untransformed extent when no original width was recorded and
        // the node is not stretchable.
        if (width <= 0 && !objIsStretchable() && getIcon() != null)
            width = getIcon().getWCExtentNoTranforms().width;
        // now clamp.
        int lowerBound = value - (width/2);
        // Only one side is corrected per call; an object wider than the extent is kept at the
        // right edge.
        if ((value + (width/2)) >
            (curModelWcExtent.x + curModelWcExtent.width))
            // keep the object inside the right side.
            value = curModelWcExtent.x + curModelWcExtent.width - (width/2);
        else if (lowerBound < curModelWcExtent.x)
            // keep the object inside the left side.
            value = curModelWcExtent.x + (width/2);
        return value;
    }
    /**
     * Vertical counterpart of clampUnanchoredX: value is the centre y, kept half an object height
     * inside the current model extent, with the upper edge taking precedence.
     */
    private int clampUnanchoredY(int value,
        java.awt.Rectangle origModelWcExtent,
        java.awt.Rectangle curModelWcExtent)
    {
        // clamp unanchored objects at the right and bottom if the
        // anchor width or height respectively is smaller than the object width
        // or height.
        if (!clampUnanchored)
            // clamping is turned off.
            return value;
        if (!origModelWcExtent.contains(origWCExt.x, origWCExt.y))
            // don't clamp objects that were dropped outside the dialog boundary.
            return value;

        // find object height.
        int height = (int) origWCExt.height;
        if (height <= 0 && !objIsStretchable() && getIcon() != null)
            height = getIcon().getWCExtentNoTranforms().height;
        // now clamp.
        int lowerBound = value - (height/2);
        if ((value + (height/2)) >
            (curModelWcExtent.y + curModelWcExtent.height))
            // keep the object inside the bottom side.
            value = curModelWcExtent.y + curModelWcExtent.height - (height/2);
        else if (lowerBound < curModelWcExtent.y)
            // keep the object inside the top side.
            value = curModelWcExtent.y + (height/2);
        return value;
    }

    /**
     * Places the node along one side of the model's remaining dock space, or in a fill grid cell,
     * sizing the icon to fit and shrinking the remaining space; returns true when the node's size
     * variables exist and placement ran.
     */
    private boolean applyDock(GmsModel gmsModel, GmsAppObject iconObject)
    {
        boolean paintCompObj = false;
        if (dock == DOCK_NONE)
            return paintCompObj;
        // Docking only runs while the model has re-docking enabled, so nodes stay put between
        // layout changes.
        if (!gmsModel.reDockObjects)
            return paintCompObj;

        // get the width and height of this object.
        // verify this object has width and height variables.
        int gmsHnd = iconObject.getVarIndex("objWidth");
        int gmsHnd1 = iconObject.getVarIndex("objHeight");
        // Nodes whose icon lacks objWidth or objHeight cannot be resized and are not docked.
        if (gmsHnd < 0 || gmsHnd1 < 0)
            return paintCompObj;
        paintCompObj = true;

        // width and height are in inches, so convert them to pixels.
        int objWidth = (int) Math.round(iconObject.getGmsDoubleVar(gmsHnd) * 80.0);
        // Sizes are in units of 80 pixels; objWidth2 and objHeight2 are the half sizes used to
        // place the centre.
        int objHeight = (int) Math.round(iconObject.getGmsDoubleVar(gmsHnd1) * 80.0);
        int objWidth2 = (int) Math.round(iconObject.getGmsDoubleVar(gmsHnd) * 40.0);
        int objHeight2 = (int) Math.round(iconObject.getGmsDoubleVar(gmsHnd1) * 40.0);

        // get the available dock space and current dockable window extent.
        java.awt.Rectangle gmsCurWcExt = gmsModel.getWCExtent();

        // The first docked node in a pass starts the remaining space from the model's current
        // extent; each docked node then shrinks it.
        if (gmsModel.availDockSpace == null)
            gmsModel.availDockSpace = new java.awt.Rectangle(gmsCurWcExt);

        // okay, we have the width and height of this object and the available
        // dock space.  we can now apply it.
        // for dock fill, we need to know the total count of dock objects.  if
        // the dock fill cell is not initialized, then we can use that count to
        // calculate grid parameters and the dock fill cell.  once calculated,
        // we can assign the object to a grid cell and let it autosize to the
        // cell dimensions we calculated.
        switch (dock)
        {
        // Left dock spans the full remaining height with its centre half its width in from the
        // left edge: remaining (0,0,800,600) and a 160-pixel node give x 80, leaving
        // (160,0,640,600).
        case DOCK_LEFT:
            // set the height to the available dock height on this side.
            iconObject.setGmsVar(gmsHnd1, gmsModel.availDockSpace.height / 80.0);
            // align it on the left side.
            y = gmsModel.availDockSpace.y +
                (gmsModel.availDockSpace.height/2);
            x = gmsModel.availDockSpace.x + objWidth2;
            // reduce the available dock space.
            gmsModel.availDockSpace.width -= objWidth;
            gmsModel.availDockSpace.x += objWidth;
            break;
        // Top dock spans the remaining width at the larger-y end; only the height shrinks because
        // the remaining space starts at the same y.
        case DOCK_TOP:
            // set the width to the available dock width on this side.
            iconObject.setGmsVar(gmsHnd, gmsModel.availDockSpace.width / 80.0);
            // align it on the top side.
            x = gmsModel.availDockSpace.x +
                (gmsModel.availDockSpace.width/2);
            y = gmsModel.availDockSpace.y + gmsModel.availDockSpace.height -
                objHeight2;
            // reduce the available dock space.
            gmsModel.availDockSpace.height -= objHeight;
            break;
        // Right dock spans the remaining height with its centre half its width in from the right
        // edge; the remaining width shrinks and x stays.
        case DOCK_RIGHT:
            // set the height to the available dock height on this side.
            iconObject.setGmsVar(gmsHnd1, gmsModel.availDockSpace.height / 80.0);
            // align it on the right side.
            y = gmsModel.availDockSpace.y +
                (gmsModel.availDockSpace.height/2);
            x = gmsModel.availDockSpace.x + gmsModel.availDockSpace.width -
                objWidth2;
            // reduce the available dock space.
            gmsModel.availDockSpace.width -= objWidth;
            break;
        // Bottom dock sits at the remaining space's y origin, so both y and height are adjusted to
        // move the remaining space up past it.
        case DOCK_BOTTOM:
            // set the width to the available dock width on this side.
            iconObject.setGmsVar(gmsHnd, gmsModel.availDockSpace.width / 80.0);
            // align it on the bottom side.
            x = gmsModel.availDockSpace.x +
                (gmsModel.availDockSpace.width/2);
            y = gmsModel.availDockSpace.y + objHeight2;
            // reduce the available dock space.
            gmsModel.availDockSpace.height -= objHeight;
            gmsModel.availDockSpace.y += objHeight;
            break;
        case DOCK_FILL:
            // The grid cell is computed once per layout and reused by every fill-docked node that
            // follows.
            if (gmsModel.firstFillGridCell == null)
                // first time, do the fill grid calcs.
                gmsModel.firstFillGridCell = calcFillLayout(gmsModel);
            // now set the width and height to the fill cell size and assign
            // the x and y offsets, based on the current dock index.
            int curPdIndex = gmsModel.curDockIndex;
            // set the fill width and height.
            iconObject.setGmsVar(gmsHnd, gmsModel.
                firstFillGridCell.width / 80.0);
            iconObject.setGmsVar(gmsHnd1, gmsModel.
                firstFillGridCell.height / 80.0);
            // figure current row and column indexes.
            int curDockCol = 0,
                curDockRow = 0;
            int dockRowLevel;
            // The dock index is split into a row level and column: with 3 columns and 2 rows,
            // index 4 gives level 1 and column 1.
            if (curPdIndex < gmsModel.gridCols)
                dockRowLevel = 0;
            else
                dockRowLevel = curPdIndex / gmsModel.gridCols;
            // Rows are counted from gridRows-1 downward, so the first fill-docked nodes go in the
            // larger-y (top) row; index 4 above lands in row 0.
            curDockCol = curPdIndex - (dockRowLevel * gmsModel.gridCols);
            // we want to start in the upper row.
            // so adjust with number of rows - 1
            curDockRow = (gmsModel.gridRows - dockRowLevel) - 1;
            // now calc the X and Y location.
            x = gmsModel.firstFillGridCell.x +
                (gmsModel.firstFillGridCell.width * curDockCol);
            y = gmsModel.firstFillGridCell.y +
                (gmsModel.firstFillGridCell.height * curDockRow);
            break;
        }
        return paintCompObj;
    }

    /**
     * Prints the dock mode and anchor string for diagnostics; an unknown dock value shows as
     * Invalid.
     */
    public void printConstraints()
    {
        String docStr = "Dock = Invalid";
        switch (dock)
        {
        case DOCK_NONE:
            docStr = "Dock = None";
            break;
        case DOCK_LEFT:
            docStr = "Dock = Left";
            break;
        case DOCK_TOP:
            docStr = "Dock = Top";
            break;
        case DOCK_BOTTOM:
            docStr = "Dock = Bottom";
            break;
        case DOCK_RIGHT:
            docStr = "Dock = Right";
            break;
        case DOCK_FILL:
            docStr = "Dock = Fill";
            break;
        }
        String ancStr = "Anchor = " + anchorString;
        System.out.println(
            "constraint info: " + docStr + " -- " + ancStr);
    }

    /**
     * Sizes a rows-by-columns grid for the fill-docked node count, using the run panel's row or
     * column preference, and returns the first cell centred in the remaining dock space; returns
     * null with no fill docks, panel or run panel.
     */
    private java.awt.Rectangle calcFillLayout(GmsModel gmsModel)
    {
        java.awt.Rectangle gridCell = null;
        int dockCount = gmsModel.dockCount;
        if (dockCount == 0)
            return gridCell;
        if (gmsModel.availDockSpace == null)
            gmsModel.availDockSpace = new java.awt.Rectangle(gmsModel.getWCExtent());

        boolean row;
        GmsPanelType gmsPanel = getPanel();
        if (gmsPanel == null)
            return gridCell;
        GmsRtViewPanel gmsRunPanel =
            (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel(gmsPanel);
        if (gmsRunPanel == null)
            return gridCell;
        int rowValue = gmsRunPanel.getDockFillRows();
        int colValue = gmsRunPanel.getDockFillColumns();
        // With neither rows nor columns configured, one row is assumed.
        if (rowValue == 0 && colValue == 0)
            rowValue = 1;
        // A positive row count takes priority; columns are used only when rows are not positive.
        if (rowValue > 0)
        {
            gmsModel.gridRows = rowValue;
            row = true;
        }
        else
        {
            gmsModel.gridCols = colValue;
            row = false;
        }
        // okay, we'll use row or column as primary direction, then calc opposite
        // direction, then balance row with column.
        if (!row)
        {
            // Columns fixed: rows are the count divided by columns, rounded up; 5 nodes in 4
            // columns need 2 rows, and fewer nodes than columns become one row.
            if (dockCount < gmsModel.gridCols)
            {
                gmsModel.gridCols = dockCount;
                gmsModel.gridRows = 1;
            }
            else
            {
                gmsModel.gridRows = dockCount / gmsModel.gridCols;
                if ((dockCount % gmsModel.gridCols) > 0)
                    gmsModel.gridRows++;
            }
        }
        else
        {
            // Rows fixed: columns are the count divided by rows, rounded up; 5 nodes in 2 rows
            // need 3 columns, and fewer nodes than rows become one column.
            if (dockCount < gmsModel.gridRows)
            {
                gmsModel.gridRows = dockCount;
                gmsModel.gridCols = 1;
            }
            else
            {
                gmsModel.gridCols = dockCount / gmsModel.gridRows;
                if ((dockCount % gmsModel.gridRows) > 0)
                    ++gmsModel.gridCols;
            }
        }
        // Balancing: columns never exceed the node count, and if the nodes fit in one fewer row,
        // rows are recomputed from the columns.
        if (dockCount < gmsModel.gridCols)
            gmsModel.gridCols = dockCount;
        if (dockCount <= ((gmsModel.gridRows-1) * gmsModel.gridCols))
        {
            gmsModel.gridRows = dockCount / gmsModel.gridCols;
            if ((dockCount % gmsModel.gridCols) > 0)
                ++gmsModel.gridRows;
        }

        // now calc grid width and height in pixels.
        // and grid location on available dock space.
        int width = gmsModel.availDockSpace.width / gmsModel.gridCols;
        // Cell size is the remaining space divided evenly, with integer division dropping any
        // remainder.
        int height = gmsModel.availDockSpace.height / gmsModel.gridRows;
        // The cell location is the first cell's centre, half a cell in from the remaining space's
        // origin.
        gridCell = new java.awt.Rectangle(gmsModel.availDockSpace.x +
            (width/2), gmsModel.availDockSpace.y + (height/2), width, height);
        return gridCell;
    }

    public String getAnchor()
    {
        return anchorString;
    }
    /**
     * Parses an anchor spec: empty or null clears everything, "Float_name" floats inside the named
     * object, and otherwise a comma list of Left, Right, Top or Bottom, each optionally followed
     * by "_" and an anchor-object name, as in "Left_panel1,Top".
     */
    public void setAnchor(String anchorStr)
    {
        if (anchorStr == null || anchorStr.length() == 0)
            anchorStr = ANCHOR_NONE;
        // Re-setting the same string is a no-op; clone relies on this by resetting anchorString
        // first.
        if (anchorStr.equals(anchorString))
            // same thing, skip out.
            return;
        anchorString = anchorStr;
        if (anchorStr.equals(ANCHOR_NONE))
        {
            // set anchor types to null.
            anchorSides = null;
            // reset the anchor objects.
            leftAnchorObj = null;
            rightAnchorObj = null;
            topAnchorObj = null;
            bottomAnchorObj = null;
            floatAnchorObj = null;
            return;
        }

        // Everything after "Float" plus one separator character is the target name, so "Float_box"
        // floats inside "box".
        if (anchorStr.startsWith(ANCHOR_FLOAT))
        {
            anchorSides = null;
            leftAnchorObj = null;
            rightAnchorObj = null;
            topAnchorObj = null;
            bottomAnchorObj = null;
            // Float anchors clear the side anchors because applyAnchor handles a float target
            // before any side.
            floatAnchorObj = anchorStr.substring(ANCHOR_FLOAT.length() + 1);
            return;
        }

        floatAnchorObj = null;
        // Stretchability decides whether opposite sides on one axis are accepted.
        boolean isStretchableObj = objIsStretchable();
        // process anchor text.
        StringTokenizer st = new StringTokenizer(anchorStr, ",", false);
        boolean leftSide = false,
            bottomSide = false,
            invalid = false;
        // Sized to the token count; rejected entries leave nulls at the end, which applyAnchor
        // skips.
        anchorSides = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens())
        {
            String anchorEntry = st.nextToken();
            // check for anchor object: "_".
            String anchorSide = null;
            String anchorObjName = null;
            // Text after the first "_" names the anchor object: "Left_panel1" gives side Left and
            // object panel1.
            if (anchorEntry.indexOf("_") >= 0)
            {
                anchorSide = anchorEntry.substring(0,
                    anchorEntry.indexOf("_"));
                anchorObjName = anchorEntry.substring(anchorEntry.indexOf("_")+1);
            }
            else
                anchorSide = anchorEntry;
            if (anchorSide.equalsIgnoreCase(ANCHOR_LEFT))
            {
                // leftSide tracks the horizontal axis and bottomSide the vertical one, so Left and
                // Right share a flag, as do Top and Bottom; a non-stretchable node rejects the
                // second side on an axis.
                if (!isStretchableObj && leftSide)
                {
                    invalid = true;
                    System.out.println("WARNING: object <" + name +
                        "> does not support opposite anchor sides.");
                    continue;
                }
                anchorSides[i] = ANCHOR_LEFT;
                leftAnchorObj = anchorObjName;
                leftSide = true;
            }
            else if (anchorSide.equalsIgnoreCase(ANCHOR_BOTTOM))
            {
                if (!isStretchableObj && bottomSide)
                {
                    invalid = true;
                    System.out.println("WARNING: object <" + name +
                        "> does not support opposite anchor sides.");
                    continue;
                }
                anchorSides[i] = ANCHOR_BOTTOM;
                bottomAnchorObj = anchorObjName;
                bottomSide = true;
            }
            else if (anchorSide.equalsIgnoreCase(ANCHOR_RIGHT))
            {
                if (!isStretchableObj && leftSide)
                {
                    invalid = true;
                    System.out.println("WARNING: object <" + name +
                        "> does not support opposite anchor sides.");
                    continue;
                }
                anchorSides[i] = ANCHOR_RIGHT;
                rightAnchorObj = anchorObjName;
                leftSide = true;
            }
            else if (anchorSide.equalsIgnoreCase(ANCHOR_TOP))
            {
                if (!isStretchableObj && bottomSide)
                {
                    invalid = true;
                    System.out.println("WARNING: object <" + name +
                        "> does not support opposite anchor sides.");
                    continue;
                }
                anchorSides[i] = ANCHOR_TOP;
                topAnchorObj = anchorObjName;
                bottomSide = true;
            }
            else
            {
                // Unknown side names are reported and skipped; sides are matched ignoring case.
                System.out.println("Error: invalid anchor: " + anchorSide);
                invalid = true;
                continue;
            }
            i++;
        }
        // When any entry was rejected, the stored string is rebuilt from the accepted side names
        // only, without their "_object" suffixes.
        if (invalid)
        {
            // construct anchor string with only valid entries.
            StringBuilder buf = new StringBuilder();
            for (i = 0; i < anchorSides.length; ++i)
            {
                if (anchorSides[i] == null || anchorSides[i].length() == 0)
                    continue;
                if (buf.length() > 0)
                    buf.append(",");
                buf.append(anchorSides[i]);
            }
            anchorString = buf.toString();
        }
    }    

    /**
     * Renames the anchor-object reference oldAnchor to newAnchor in every entry whose object name
     * equals it exactly, updating both the stored string and the matching side field.
     */
    public void redirectAnchor(String oldAnchor, String newAnchor)
    {
        if (anchorString == null || anchorString.length() == 0)
            // no anchors on this object.
            return;
        if (anchorString.indexOf(oldAnchor) < 0)
            // not using this anchor.
            return;
        // redirect anchor.
        StringBuilder newStr = new StringBuilder();
        // Commas are returned as tokens so they are copied through and the list keeps its
        // separators.
        StringTokenizer st = new StringTokenizer(anchorString, ",", true);
        while (st.hasMoreTokens())
        {
            String anchorEntry = st.nextToken();
            if (anchorEntry.indexOf(oldAnchor) < 0)
            {
                newStr.append(anchorEntry);
                continue;
            }
            String anchorSide = anchorEntry.substring(0, anchorEntry.indexOf("_"));
            // check anchor Object name.
            String anchorObjName =
                anchorEntry.substring(anchorEntry.indexOf("_")+1);
            // An entry merely containing oldAnchor is kept unless the object name matches exactly:
            // with old "a", "Left_a" is renamed but "Top_ab" is not.
            if (oldAnchor.equals(anchorObjName))
            {
                // modify this anchor.
                newStr.append(anchorSide);
                newStr.append("_");
                newStr.append(newAnchor);
                if (anchorSide.equalsIgnoreCase(ANCHOR_LEFT))
                    leftAnchorObj = newAnchor;
                else if (anchorSide.equalsIgnoreCase(ANCHOR_RIGHT))
                    rightAnchorObj = newAnchor;
                else if (anchorSide.equalsIgnoreCase(ANCHOR_TOP))
                    topAnchorObj = newAnchor;
                else if (anchorSide.equalsIgnoreCase(ANCHOR_BOTTOM))
                    bottomAnchorObj = newAnchor;
            }
            else
                newStr.append(anchorEntry);
        }
        anchorString = newStr.toString();
    }

    /**
     * Only stretchable nodes can dock; values outside DOCK_NONE to DOCK_FILL are rejected, and a
     * change flags the owner to redo docking.
     */
    public void setDock(int dockNewValue)
    {
        if (!objIsStretchable())
            return;
        if (dockNewValue == dock)
            return;
        // The range test relies on DOCK_FILL being the largest dock constant.
        if (dockNewValue < 0 || dockNewValue > DOCK_FILL)
        {
            System.out.println("ERROR: Invalid dock value: " + dockNewValue);
            return;
        }
        dock = dockNewValue;
        GmsModel gmsModel = (GmsModel) getOwner();
        gmsModel.reDockObjects = true;
    }
    public int getDock()
    {
        return dock;
    }
    // helpers for dock and anchor setter.
    public boolean objIsStretchable()
    {
        // A node counts as stretchable when its icon defines both objWidth and objHeight, the
        // variables docking and stretch anchoring resize; no icon means false.
        if (getIcon() == null)
            return false;
        return (getIcon().getVarIndex("objWidth") >= 0 &&
                getIcon().getVarIndex("objHeight") >= 0);
    }
    /**
     * Anchor objects are positioned in the pre-pass, and setOwner removes them from the owner's
     * anchor-object map on detach.
     */
    public boolean isAnchorObject()
    {
        return anchorObjectFlag;
    }
    public void setIsAnchorObject(boolean flag)
    {
        anchorObjectFlag = flag;
    }
    /**
     * Lists each distinct anchor-object name in the order left, right, top, bottom, float; returns
     * null when none are set.
     */
    String[] getAnchors()
    {
        Vector anchorList = new Vector();
        if (leftAnchorObj != null)
            anchorList.add(leftAnchorObj);
        if (rightAnchorObj != null && !anchorList.contains(rightAnchorObj))
            anchorList.add(rightAnchorObj);
        if (topAnchorObj != null && !anchorList.contains(topAnchorObj))
            anchorList.add(topAnchorObj);
        if (bottomAnchorObj != null && !anchorList.contains(bottomAnchorObj))
            anchorList.add(bottomAnchorObj);
        if (floatAnchorObj != null && !anchorList.contains(floatAnchorObj))
            anchorList.add(floatAnchorObj);
        if (anchorList.isEmpty())
            return null;
        return (String[]) anchorList.toArray(
            new String[anchorList.size()]);
    }
    /**
     * Clears every reference field naming that object; the anchor string and side list are left as
     * they are.
     */
    void invalideAnchor(String anchorObjName)
    {
        if (anchorObjName == null)
            return;
        // delete if used.
        if (anchorObjName.equals(leftAnchorObj))
            leftAnchorObj = null;
        if (anchorObjName.equals(rightAnchorObj))
            rightAnchorObj = null;
        if (anchorObjName.equals(topAnchorObj))
            topAnchorObj = null;
        if (anchorObjName.equals(bottomAnchorObj))
            bottomAnchorObj = null;
        if (anchorObjName.equals(floatAnchorObj))
            floatAnchorObj = null;
    }
    /**
     * When true, applyAnchor leaves this node where it is.
     */
    private boolean ignoreAnchor = false;
    public void setIgnoreAnchor(boolean flag)
    {
        ignoreAnchor = flag;
    }

    protected GmsMatrix addScaleToCtm(GmsMatrix ctm, double scale)
    {
        return addScaleToCtm(ctm, scale, scale);
    }

    /**
     * Adds a scale about the node location to the transform; with no scaling the given transform
     * is returned as is.
     */
    protected GmsMatrix addScaleToCtm(GmsMatrix ctm, double scaleX, double scaleY)
    {
        if (scaleX != 1.0 || scaleY != 1.0)
        {
            // scale around the node location.
            int xOffset = Math.round((float) x - (float) (x * scaleX));
            // Offset is location minus location times scale, the translation that keeps the node
            // point fixed: x 100 at scale 2 gives -100, and 100*2-100=100.
            int yOffset = Math.round((float) y - (float) (y * scaleY));
            GmsMatrix scaleMatrix = new GmsMatrix(xOffset, yOffset, scaleX, scaleY);
            // A null incoming transform is replaced by the scale matrix alone.
            ctm = (ctm != null) ? scaleMatrix.combine(ctm) : scaleMatrix;
        }
        return ctm;
    }

    // docking constants
    public static final int DOCK_NONE = 0,
        DOCK_TOP = 1,
        DOCK_LEFT = 2,
        DOCK_BOTTOM = 3,
        DOCK_RIGHT = 4,
        DOCK_FILL = 5;

    // anchor sides
    public static final String ANCHOR_NONE = "",
        ANCHOR_TOP = "Top",
        ANCHOR_LEFT = "Left",
        ANCHOR_BOTTOM = "Bottom",
        ANCHOR_RIGHT = "Right",
        ANCHOR_FLOAT = "Float";
    // anchor to properties.
    private String anchorString = ANCHOR_NONE;
    /**
     * Side names accepted by setAnchor, in entry order; null when there are no side anchors.
     */
    private String[] anchorSides = null;
    // anchor object references.
    String leftAnchorObj = null,
        rightAnchorObj = null,
        topAnchorObj = null,
        bottomAnchorObj = null,
        floatAnchorObj = null;
    // floating anchor is resolved at pre paint time. (pre-pass)
    private boolean floatAnchorResolved = false;
    // docking property.
    private int dock = DOCK_NONE;

    // current and original working location.
    private java.awt.Rectangle curWCExt = new java.awt.Rectangle();
    /**
     * Original location and size used as the anchoring reference; starts with "unset" markers and
     * is filled by recordOrigWCExt.
     */
    private java.awt.Rectangle origWCExt;
    // flag for anchor object.
    private boolean anchorObjectFlag = false;    

    public int getX()
    {
        return x;
    }
    public void setX(int value)
    {
        x = value;
    }
    public int getY()
    {
        return y;
    }
    public void setY(int value)
    {
        y = value;
    }
    public int getTransparencyPercent()
    {
        return transparencyPercent;
    }
    public void setTransparencyPercent(int value)
    {
        // The modification count is bumped only when the value changes, so repeated identical sets
        // do not mark the node changed.
        if (transparencyPercent != value)
            bumpModCount();
        transparencyPercent = value;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String value)
    {
        name = value;
    }

    public void setIcon(GmsAppObject gmsAppObject)
    {
        super.setIcon(gmsAppObject);
        // The helper may not exist yet when this runs, hence the check; alert icons allow null
        // values in the helper.
        if (rtObjCommon != null)
            rtObjCommon.nullValueAllowed = isAlert();
    }
    public double getScaleX()
    {
        return scaleFactorX;
    }
    public double getScaleY()
    {
        return scaleFactorY;
    }
    /**
     * Returns the smaller of the two axis scales, so scales 2 and 0.5 report 0.5.
     */
    public double getScale()
    {
        return (scaleFactorX < scaleFactorY) ?
            scaleFactorX : scaleFactorY;
    }
    /**
     * Sets both axes with no check, unlike setScaleX and setScaleY.
     */
    public void setScale(double value)
    {
        scaleFactorX = value;
        scaleFactorY = value;
    }
    public void setScale(double valueX, double valueY)
    {
        scaleFactorX = valueX;
        scaleFactorY = valueY;
    }
    /**
     * Zero is ignored here, keeping the previous horizontal scale.
     */
    public void setScaleX(double value)
    {
        if (value != 0)
            scaleFactorX = value;
    }


    public void setScaleY(double value)
    {
        if (value != 0)
            scaleFactorY = value;
    }

    /**
     * Function, alert and cache icons are non-graphical, so they take no part in docking or
     * anchoring.
     */
    public boolean isGraphical()
    {
        // return true for non-function objects.
        return (isFunction() || isAlert() || isCache()) ? false : true;
    }  
    public boolean isFunction()
    {
        return getIconName().equals("obj_function");
    }
    public boolean isAlert()
    {
        return getIconName().startsWith("obj_alert");
    }
    public boolean isCache()
    {
        return getIconName().startsWith("obj_cache");
    }
    public boolean isControl()
    {
        return getIconName().startsWith("obj_c1");
    }
    public boolean isComposite()
    {
        return getIconName().equals("obj_composite");
    }
    public boolean isFlex()
    {
        String iconName = getIconName();
        return iconName.startsWith("obj_fx")
            || iconName.equals("obj_gmap");
    }
    
    public boolean isGraph()
    {
        String iconName = getIconName();
        return iconName.startsWith("obj_fx")
            || iconName.equals("obj_bargraph")
            || iconName.equals("obj_pie")
            || iconName.equals("obj_trendgraph02")
            || iconName.equals("obj_radar")
            || iconName.equals("obj_xygraph")
            || iconName.equals("obj_stockchart")
            || iconName.equals("obj_heatmap")
            || iconName.equals("obj_sparkline")
            || iconName.equals("obj_legend")
            || iconName.equals("obj_statushistory");
    }

    /**
     * Category tests compare against the icon's simple class name; with no icon the name is "" and
     * every type test returns false.
     */
    public String getIconName()
    {
        if (getIcon() == null)
            return "";
        String className = getIcon().getClass().getName();
        return className.substring(className.lastIndexOf('.')+1);
    }
    /**
     * A node is external exactly when an include file name is set.
     */
    public boolean isExternal()
    {
        return includeFilename != null;
    }
    public String getIncludeFilename()
    {
        return includeFilename;
    }

    /**
     * Names of flags that mark web chart, label and grid variants.
     */
    public static final String WEBCHART_FLAG_NAME = "webChartFlag";
    public static final String WEBLABEL_FLAG_NAME = "webLabelFlag";
    public static final String WEBGRID_FLAG_NAME = "webGridFlag";

}
