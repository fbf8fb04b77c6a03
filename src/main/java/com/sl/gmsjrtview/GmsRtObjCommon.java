package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsDataObjectType;
import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  The GmsRtObjCommon is not intended for use by the programmer.
 */
public class GmsRtObjCommon implements java.lang.Cloneable {

  private GmsRtObject rtObject;
  private boolean isNodeNotLink;  // true unless rtObject is a GmsRtLink
  boolean nullValueAllowed; // when set, null data for the "value" variable is ignored

  private Map<String, String> varTable;  // maps variable names to dsString values

  private Hashtable<String, String> varServerNames;

  private Vector<String> styleOverrides = null;
  public static final String stylePropName="styleClass";

  /**
   * Creates a GmsRtObjCommon.
   *
   * @param rtObject  The GmsRtObject instance using this GmsRtObjCommon.
   */
  GmsRtObjCommon(GmsRtObject rtObject) {
    this.rtObject = rtObject;
    isNodeNotLink = !(rtObject instanceof GmsRtLink);
  }

  /**
   * The maps are copied by clone and the override list is rebuilt, so later attachment changes on
   * one object do not reach the other.
   */
  GmsRtObjCommon cloneFor(GmsRtObject clone) {
    GmsRtObjCommon clonedObjCommon = (GmsRtObjCommon)this.clone();
    clonedObjCommon.rtObject = clone;
    // the shallow clone shares the override list; give the copy its own list
    clonedObjCommon.styleOverrides = null;
    // Rebuilding through addStyleOverride keeps the order, and the copy's list stays null when
    // this list is null.
    if (styleOverrides!=null)  {
      for (int i=0; i<styleOverrides.size(); i++)
        clonedObjCommon.addStyleOverride(styleOverrides.elementAt(i));
    }
    return clonedObjCommon;
  }

  /**
   * Makes a copy of this GmsRtObjCommon.
   *
   * @return An instance of GmsRtObjCommon.
   */
  public Object clone() {
    // superclass does not clone any member objects
    GmsRtObjCommon clone;
    // Object.clone does not throw here, since this class implements Cloneable.
    try {
      clone = (GmsRtObjCommon)super.clone();
    }
    catch(java.lang.CloneNotSupportedException ex) {
      return null;
    }
	// cloneMap keeps the map kind. Keys and values are immutable Strings, so the shallow copies
	// are independent of this object.
	if (varTable!=null)
		clone.varTable = cloneMap(varTable);

    if (varServerNames!=null)
      clone.varServerNames = (Hashtable<String, String>)varServerNames.clone();
    if (internalVars!=null)
      clone.internalVars = (Hashtable<String, String>)internalVars.clone();
    return clone;
  }

  /**
   * An existing table is only emptied, so the map kind chosen on first use is kept. An app object
   * in edit mode gets an insertion-ordered synchronized map, so enumerations and
   * createVarDefString list entries in the order they were added. Otherwise a Hashtable with no
   * defined order is used.
   */
  void initVarTable() {
	  if (varTable!=null) {
		  varTable.clear();
		  return;
	  }

	  if (rtObject instanceof GmsAppObject) {
		  GmsAppObject aObj = (GmsAppObject)rtObject;
		  if (aObj.editMode)
			  varTable = Collections.synchronizedMap( new LinkedHashMap<String, String>(10) );
		  else 
			  varTable = new Hashtable<String, String>(10);
	  }
	  else 
		  varTable = new Hashtable<String, String>(10);
  }
  
  /**
   * A null map yields null. Other non-Hashtable maps become a synchronized LinkedHashMap copy that
   * keeps insertion order.
   */
  private Map<String, String> cloneMap(Map<String, String> varTbl) {
	  if (varTbl instanceof Hashtable)
		  return (Map<String, String>)((Hashtable<String, String>)varTbl).clone();
	  
	  if (varTbl!=null) {
		  return Collections.synchronizedMap( new LinkedHashMap<String, String>(varTbl) );
	  }
	  else 
		  return null;
  }
  
  private void outputMessage(String methodName, String msg) {
    // prints a diagnostic message to standard output
    System.out.println("  ..." + ((isNodeNotLink)? "rtNode." : "rtLink.")  //$NON-NLS-1$ //$NON-NLS-2$
         + methodName  + ": " + msg);  //$NON-NLS-1$
  }

  private GmsModelCode getOwner() {
    return rtObject.getOwner();
  }

  private GmsAppObject getIcon() {
    return rtObject.getIcon();
  }

  public String getDrillDownTarget( boolean rawText)  {
    // if rawText, the returned string may contain substitution strings
    String dd = rtObject.getDrillDownTarget();
    return (rawText)? dd : processDsStringsInDrillDown(dd);
  }


  ////////////////////////////////////////////////////////////////////////////
  // Variable table (varTable)
  /**
    * varTable contains attachment-related information for this object.
    * The key represents a property name or the name of a Gms variable.
    * The value is the dsString that identifies the attached data source field.
    */

  boolean varIsTable(String varName)  {
    GmsAppObject icon = getIcon();
    if (!(icon instanceof GmsTableVariables))
      return false;
    // getVarIndex is negative for a name the icon lacks. 32768 is the type code that copyGmsVars
    // copies with setGmsArrayVar.
    int varInd = icon.getVarIndex(varName);
    if (varInd<0)
       return false;
    else
      return (icon.getGmsVarTypes()[varInd]==32768);
  }

  /**
   * Returns a list of all GMS variables on this GmsRtObject that have data
   * source fields attached.  This list includes configured properties.
   *
   * @return An enumerator for the attached GMS variable names.
   */
  Enumeration<String> getVarNames() {
    return enumerateVarTable(true);
  }

  int getVarCount() {
    return ( varTable!=null )?  varTable.size() : 0;
  }

  /**
   * Returns a list of all data source field strings that are used to attach data
   * to this GmsRtObject. This list includes the dsString value used for each
   * configured property.
   *
   * @return An enumerator for the attached data source fields in text form.
   */
  Enumeration<String> getDsStrings() {
    return enumerateVarTable(false);
  }
  
  private Enumeration<String> enumerateVarTable(boolean keysNotValues) {
	  // With no table, the shared empty enumeration is returned.
	  if (varTable==null)
		  return emptyEnumeration;
	  else {
		  if (varTable instanceof Hashtable) {
			  Hashtable<String, String> hashTbl = (Hashtable<String, String>)varTable;
			  return (new GmsEnumerator<String>( keysNotValues? hashTbl.keys() : hashTbl.elements()) );
		  }
		  else {
			  // iterate over a snapshot of the synchronized map
			  Collection<String> coll = (keysNotValues)? varTable.keySet() : varTable.values();
			  // The list copy lets callers add or remove entries while enumerating, as
			  // addListenersAndApplyData does, without a ConcurrentModificationException.
			  final Iterator<String> iterator = (new ArrayList<String>(coll)).iterator();
			  return new Enumeration<String>() {
				  public boolean hasMoreElements() {
					  return iterator.hasNext();
				  }
				  public String nextElement() {
					  return iterator.next();
				  }
			  };
		  }
	  }
  }
  

  ///////////////////////////////////////////////////////////////////////////
  // Internal variables used by RTViewer.
  // Names of internal variables start with "g$rtvVar".
  // The Hashtable internalVars maps each internal variable name to the
  // value substituted for it.
  private int internalVarCounter = 0;
  private Hashtable<String, String> internalVars;


  /**
   * Returns an unused internal variable name without registering it. The name is added to
   * internalVars only when updateVarEntry or applyScalarData sees it. The trailing "x" keeps one
   * name from being found inside another by indexOf: "g$rtvVar1x" does not occur in "g$rtvVar12x".
   */
  String makeInternalVar() {
    if (internalVars==null)
      internalVars = new Hashtable<String, String>();
    // The counter first jumps to the table size, then skips names already present. With g$rtvVar0x
    // and g$rtvVar1x stored, it returns "g$rtvVar2x" and leaves the counter at 3.
    if (internalVarCounter<internalVars.size())
      internalVarCounter = internalVars.size();
    while ( internalVars.containsKey("g$rtvVar"+internalVarCounter+"x") ) { //$NON-NLS-1$
      internalVarCounter ++;
    }
    return "g$rtvVar"+ (internalVarCounter++) + "x"; //$NON-NLS-1$
  }

  private void addInternalVar (String varName) {
    if (internalVars==null)
      internalVars = new Hashtable<String, String>();
    if (!internalVars.containsKey(varName))
      internalVars.put(varName, "");
  }

  private void removeInternalVar (String varName) {
    if (internalVars!=null)
      internalVars.remove(varName);
  }

  public Enumeration<String> getInternalVars() {
    return (internalVars!=null)?  internalVars.keys() : emptyEnumeration;
  }

  public boolean containsInternalVar(String varName)  {
    return (internalVars!=null)?  internalVars.containsKey(varName) : false;
  }

  ////////////////////////////////////////////////////////////////////////////
  // Methods for handling text substitutions

  /**
   * Performs substitutions for internal variables and "system drill down" text that are
   * used for subscription strings, drill down text, and command execution text.
   * The substitution process does not use GMS variables.
   *
   * @param rawText  String containing the text for which substitutions will be performed.
   * @param isSubscriptionString  boolean indicating whether rawText is a subscription string.
   * Subscription strings are processed differently than other text substitutions.
   * @param procSubsFlag boolean indicating whether runtime substitutions are processed.
   * @return  String containing the substituted text.
   */
  public String processDsStrings(String rawText, boolean isSubscriptionString, boolean procSubsFlag) {
    if (rawText==null || rawText.length()==0)
      return rawText;
    // Text starting with "system dd" always takes the drill-down path, whatever
    // isSubscriptionString and procSubsFlag say.
    if (rawText.startsWith("system dd"))
      // If the text starts with "system dd", it is requesting a drilldown using
      // a command string.
      return processDsStringsInDrillDown(rawText);
    if (rawText.indexOf("g$rtvVar")<0)
      return rawText;

    if (GmsRtNode.hasXMLStart(rawText))
      // If the string is XML formatted, process substitutions without inserting
      // proc- strings.
      isSubscriptionString = false;
    // The local enumeration shadows the field; values are read through this.internalVars.
    Enumeration<?> internalVars = getInternalVars();
    while (internalVars.hasMoreElements()) {
      String varName = (String)internalVars.nextElement();
      String replacement = (String)this.internalVars.get(varName);
      // A Hashtable holds no null values. Null here means the entry was removed after the
      // enumeration started, and empty text is substituted.
      if (replacement==null)
        replacement = "";
      if (rawText.indexOf(varName)<0)
          continue;
      // Only subscription strings use procSubsFlag; XML text was switched to the doSub path above.
      if (isSubscriptionString) {
        rawText = GmsRtNode.procSub(rawText, varName, replacement , procSubsFlag);
      }
      else
        rawText = GmsRtNode.doSub(rawText, varName, replacement, false);
    }
    return rawText;
  }


  private String processDsStringsInDrillDown(String rawText) {
    if (rawText==null || rawText.length()==0)
      return rawText;
    if (rawText.indexOf("g$rtvVar")<0)
      return rawText;

    // Use the GmsRtViewDrillDownTarget object to parse rawText.
    GmsRtViewDrillDownTarget ddTarget = new GmsRtViewDrillDownTarget(rawText);

    Enumeration<?> internalVars = getInternalVars();
    while (internalVars.hasMoreElements()) {
      String varName = (String)internalVars.nextElement();
      String replacement = (String)this.internalVars.get(varName);
      if (replacement==null)
        replacement = ""; //$NON-NLS-1$
      int varLoc = rawText.indexOf(varName);
      if (varLoc<0)
          continue;
      // ddTarget was parsed before any substitution, so title is compared with the name as
      // written. A title value is URL-encoded. Any other value containing a space is quoted, so
      // New York becomes 'New York'.
      if (varName.equals(ddTarget.title)) {
        // the title is URL-encoded
        replacement = URLEncoder.encode(replacement);
      }
      else if (replacement.indexOf(" ")>=0)
        replacement = "'" + replacement + "'";
      // Only the first occurrence of each name is replaced.
      rawText = rawText.substring(0, varLoc) + replacement +
               rawText.substring(varLoc+varName.length());
    }

    return rawText;
  }


  /**
   * Provides access to variable table items.
   * Returns null if the variable has no entry in the variable table.
   * If <I>raw</I> is true, the stored dsString is returned unchanged;
   * otherwise substitutions are processed on it.
   */
  String getDsString(String varName, boolean raw, boolean forFormatting) {
    if (varName==null || varTable==null)
      return null;
    String dsString;
    if (varTable.containsKey(varName))
      dsString = (String)varTable.get(varName);
    else
      return null;
    if (raw)
      return dsString;
    if (RTVLog.isLog3Enabled())
      RTVLog.log("[rtobj]","  ... getDsString: " + rtObject.getName() //$NON-NLS-1$
        + " " + varName + " <" + dsString + ">");  //$NON-NLS-1$ //$NON-NLS-2$
    String procStr = rtObject.processSubs(dsString, forFormatting);
    if (RTVLog.isLog3Enabled())
      RTVLog.log("[rtobj]","                   <" + procStr + ">");  //$NON-NLS-1$ //$NON-NLS-2$
    return procStr;
  }

  /**
   * Adds or replaces an entry in the variable table or removes an entry from the variable table.
   *
   * If an entry for the variable exists, the variable is reset; the entry is then
   * replaced, or removed if the value is null or "".
   * Otherwise a new entry is added only for a nonempty value and only if the
   * name is an RTView property or a variable defined on the icon.
   *
   * @return Boolean indicating whether an existing entry was updated or removed.
   */
  boolean updateVarEntry(String varName, String dsString) {
    // varName must not be null.
    if (RTVLog.isLog3Enabled())
      outputMessage("updateVarEntry", "attempting to add " + varName + ":" + dsString  //$NON-NLS-1$
        + " to variable table.");  //$NON-NLS-1$
    if (varTable==null)
    	initVarTable();
    // For an existing entry, the icon variable is emptied and the panel updated before the entry
    // is replaced or removed. This way no value from the old attachment stays shown. Only this
    // path returns true.
    if (varTable.containsKey(varName)) {
      getIcon().setGmsVarFromString(varName, "");
      if (GmsRtNode.clearTableOnVarAttach && varIsTable(varName))
        ((GmsTableVariables)getIcon()).setGmsArrayVar(varName, null);
      if (getOwner()!=null)
        ((GmsPanelType)getOwner().getContainer()).updateGms();
      // Null or "" removes the entry together with its server name. For a "g$rtvVar" name it also
      // removes the internal variable and its value.
      if (dsString==null || dsString.equals("") ) {
        varTable.remove(varName);
        if (varServerNames!=null)
          varServerNames.remove(varName);
        if (varName.startsWith("g$rtvVar"))
          removeInternalVar(varName);
      }
      else
        varTable.put(varName,dsString);
      return true;
    }
    else if (dsString==null || dsString.equals("")) {
      // else if dsString is "" or null, do nothing.
      return false;
    }
    else if (isRtViewProp(varName)) {
      // Internal variable names are registered with an empty value, so substitution and
      // containsInternalVar see them before any data arrives.
      if (varName.startsWith("g$rtvVar"))
          addInternalVar(varName);   //$NON-NLS-1$
      varTable.put(varName,dsString);
      if (RTVLog.isLog3Enabled())
        outputMessage("updateVarEntry", "adding " + varName + ":" + dsString);
      return false;
    }
    else {
      if (getIcon()==null)
        return false;
      String gmsVarNames[] = getIcon().getGmsVarNames();
      if (gmsVarNames==null)
        return false;
      // if no corresponding variable is defined on the icon, don't add anything to
      // varTable.
      String varName2 = "__"+varName;
      for (int i=0; i<gmsVarNames.length; i++) {
        if (varName.equals(gmsVarNames[i]) || varName2.equals(gmsVarNames[i])) {
          varTable.put(varName,dsString);
          if (RTVLog.isLog3Enabled())
            outputMessage("updateVarEntry", "adding " + varName + ":" + dsString);
          break;
        }
      }
    }
    return false;
  }
  
  private boolean isRtViewProp(String varName) {
	  return(
			  varName.equals("transparencyPercent") ||  //$NON-NLS-1$
			  varName.equals("commandConfirmText") ||  //$NON-NLS-1$
			  varName.equals("styleClass") ||
			  varName.startsWith("g$rtvVar") ||    //$NON-NLS-1$
			  isNodeNotLink && (varName.equals("objX") ||
					  			varName.equals("objY"))  
	  );
  }
  
  void setVarServerName(String varOrProp, String serverName) {
    // Null, "" and "''" all clear the server name.
    if (serverName==null || serverName.length()==0 || serverName.equals("''"))  {
      if (varServerNames!=null)
        varServerNames.remove(varOrProp);
    }
    else {
      if (varServerNames==null)
        varServerNames= new Hashtable<String, String>();
      varServerNames.put(varOrProp,serverName);
    }
  }

  /**
   * The server name is stored or cleared even when updateVarEntry added no entry.
   */
  void updateVarEntry(String varName, String dsString, String serverName){
    updateVarEntry(varName, dsString);
    setVarServerName(varName, serverName);
  }

  String getVarServerName(String varName) {
    return  (varServerNames!=null)? (String)varServerNames.get(varName) : null;
  }



 /**
  * Removes the data that is attached to the indicated variable.
  * Does not remove the variable table entry.
  * @return  Returns true if a value was reset, false if there was no data attached.
  */
  boolean resetVarValue(String varName) {
    // Unlike updateVarEntry, a table variable is cleared here regardless of clearTableOnVarAttach.
    // Returns false when there is no icon.
    if (varTable!=null && varTable.containsKey(varName)) {
      if (getIcon()!=null) {
        getIcon().setGmsVarFromString(varName, "");
        if (varIsTable(varName)) {
          ((GmsTableVariables)getIcon()).setGmsArrayVar(varName,null);
        }
        if (getOwner()!=null)
          ((GmsPanelType)getOwner().getContainer()).updateGms();
        return true;
      }
    }
    return false;
  }


  /**
   * Makes this GmsRtObject take the static properties of the source GmsRtObject:
   * unattached GMS variable values, drill down target, command settings,
   * anchor and dock settings, history table settings, transparency percent
   * and style class.
   *
   * @param source   A GmsRtObject from which properties will be taken.
   */
  void pasteStaticProperties(GmsRtObject source) {
    copyGmsVars(source);
    rtObject.setDrillDownTarget( source.getDrillDownTarget() );
    rtObject.setCommandString( source.getCommandString(true) );
    rtObject.setCommandConfirm( source.getCommandConfirm() );
    rtObject.setConfirmText( source.getConfirmText() );
    rtObject.setCloseWinOnCmdSuccess( source.getCloseWinOnCmdSuccess() );
    rtObject.setAnchor( source.getAnchor() );
    rtObject.setIsAnchorObject( source.isAnchorObject() );
    rtObject.setDock( source.getDock() );
    rtObject.setHistoryTableRowNameFlag( source.getHistoryTableRowNameFlag() );
    rtObject.setHistoryTableName( source.getHistoryTableName() );
    rtObject.setTransparencyPercent( source.getTransparencyPercent() );
    rtObject.setStyleClassName( source.getStyleClassName() );
  }

  /**
   * Associates the data source attachments that have been made to the source
   * GmsRtObject with this GmsRtObject.  Existing listeners for the attached
   * variables are removed, the variable table entries are copied, and listeners
   * are added again when a data source manager is given.
   *
   * @param source   A GmsRtObject from which attachments will be taken.
   */
  void pasteDataAttachments(GmsRtObject source, GmsRtViewDsManager dsMgr, boolean dlClickMode) {
    Enumeration<?> varNms = source.getVarNames();
    String varN;
    if (varNms==null)
      return;
    while (varNms.hasMoreElements()) {
      varN = (String)varNms.nextElement();
      if (varN==null)
        continue;
      // The old listener is removed before the entry changes, and the data source is looked up
      // again afterwards for the new entry.
      if (dsMgr!=null) {
        GmsRtViewDs ds0 = dsMgr.getDsForVar(rtObject, varN, dlClickMode);
        if (ds0!=null) {
          ds0.removeListener(rtObject, varN);
        }
      }
      // populate variable table
      String serverName = source.getVarServerName(varN);
      // The raw dsString is copied, so substitution strings are kept rather than their current
      // results.
      updateVarEntry(varN, source.getDsString(varN, true), serverName);
      if (dsMgr!=null) {
        GmsRtViewDs ds = dsMgr.getDsForVar(rtObject, varN, dlClickMode);
        if (ds!=null ) {
          if (ds.addListener(rtObject, varN)) {
            ds.applyDataField(rtObject, varN);
          }
        }
      }
    }
  }

  /**
   * Copies the values of the GMS variables on the source object's icon to this
   * object's icon, and to the matching "__"-prefixed variables.  Variables that
   * have an attachment on either object are skipped.
   *
   * @param source   A GmsRtObject from which variable values will be taken.
   */
  void copyGmsVars(GmsRtObject source) {
    GmsAppObject thisObj = getIcon();
    GmsAppObject sourceObj = source.getIcon();
    if (thisObj==null || sourceObj==null)
      return;
    String gmsVarNames[] = sourceObj.getGmsVarNames();
    int gmsVarTypes[] = sourceObj.getGmsVarTypes();
    if (gmsVarNames==null || gmsVarTypes==null)
      return;
    String varName;
    for (int i=0; i<gmsVarNames.length; i++)  {
      varName = gmsVarNames[i];
      // Variables attached on either object are skipped. So are "__" names, which are written
      // together with their base name.
      if (rtObject.getDsString(varName, true)!=null ||
          source.getDsString(varName, true)!=null ||
          (varName!=null && varName.startsWith("__"))) {
        continue;
      }
      int varType = gmsVarTypes[i];
      String varName2 = "__"+varName;
      // Type codes follow the getters used: 2 int, 8 double, 256 string, 32768 table. Other types
      // are not copied.
      switch (varType) {
        case 2:
          thisObj.setGmsVar(varName, sourceObj.getGmsIntVar(i));
          thisObj.setGmsVar(varName2, sourceObj.getGmsIntVar(i));
          break;
        case 8:
          thisObj.setGmsVar(varName, sourceObj.getGmsDoubleVar(i));
          thisObj.setGmsVar(varName2, sourceObj.getGmsDoubleVar(i));
          break;
        case 256:
          thisObj.setGmsVar(varName, sourceObj.getGmsStringVar(i));
          thisObj.setGmsVar(varName2, sourceObj.getGmsStringVar(i));
          break;
        case 32768:
          // table variables are copied only for controls
          if (rtObject.isControl()) {
            thisObj.setGmsArrayVar(varName, source.getGmsArrayVar(varName));
            thisObj.setGmsArrayVar(varName2, source.getGmsArrayVar(varName));
          }
          break;
        default:
          break;
      }
    }
  }


  /**
   * Marks the owner's container for redraw if the modification count of the
   * icon has changed since <code>modBefore</code>.
   * @param modBefore The modification count taken before the update.
   */
  private void markOwnerForRedraw(int modBefore)  {
    // rtObject must be a GmsNetObject. Redraw is marked only when updateModTime reports a change
    // since modBefore.
    if (!((GmsNetObject)rtObject).updateModTime(modBefore))
      return;
    if (getOwner()!=null) {
      ((GmsPanelType)getOwner().getContainer()).markForRedraw(2);
    }
  }


    /**
     * Returns the modification count of the icon.
     */
    private int getModCount() {
      // Requires an icon; a null icon throws NullPointerException.
      return getIcon().getModCount();
    }


  ////////////////////////////////////////////////////////////////////////////
  // Graphical interface methods

  /**
   * Adds listeners for the data source fields attached to this GmsRtObject
   * and applies their data.  If subStrings is not null, only the attachments
   * that refer to one of the substitution strings are handled, and their
   * variable table entries are renewed first.
   */
  void addListenersAndApplyData(Vector subStrings, GmsRtViewDsManager dsManager, boolean dlClickMode) {
    // An empty list affects no attachment, so nothing is done; null means every attachment is
    // handled.
    if (subStrings!=null && subStrings.size()==0) {
      return;
    }

    if (dsManager==null)
      return;

    if (isNodeNotLink) {
      // Nodes publish the substitution list to "__subStrings" before listeners are added; it is
      // null when all attachments are handled.
      getIcon().setGmsArrayVar("__subStrings", subStrings);
    }

    Enumeration<?> varNms = getVarNames();
    String varN;
    GmsRtViewDs ds;
    if (varNms==null)
      return;
    while (varNms.hasMoreElements()) {
      varN = (String)varNms.nextElement();
      ds = dsManager.getDsForVar(rtObject, varN, dlClickMode);
      if (ds!=null && (subStrings==null || testAttachmentForSubs(subStrings, varN, ds)) ) {
        if (subStrings!=null) {
          // remove and re-add the entry
          String dsString = rtObject.getDsString(varN, true);
            // Read before the removal, because removing the entry also drops its server name.
            String serverNm = getVarServerName(varN);
            // Removing and re-adding the entry makes updateVarEntry empty the icon's old value
            // first. For an internal variable, the removal also drops its substituted value, which
            // restarts as "" until data arrives.
            updateVarEntry(varN, null, null);
            updateVarEntry(varN, dsString, serverNm);
        }
        // Data is applied only when addListener returns true.
        if (ds.addListener(rtObject, varN)) {
          ds.applyDataField(rtObject, varN);
        }
      }
    }
  }


  /**
   * This method removes the listeners for data source fields of this GmsRtObject
   * that are affected by an indicated subscription change.
   * For details, see the discussion of addListenersAndApplyData.
   *
   * @see #addListenersAndApplyData
   */
  void removeListeners(Vector subStrings, GmsRtViewDsManager dsManager, boolean dlClickMode) {
    if (subStrings!=null && subStrings.size()==0) {
      return;
    }
    if (dsManager==null)
      return;

    Enumeration<?> varNms = getVarNames();
    String varN;
    GmsRtViewDs ds;
    int removedCount = 0;
    if (varNms==null)
      return;
    boolean isFunction = rtObject.isFunction();
    while (varNms.hasMoreElements()) {
      varN = (String)varNms.nextElement();
      ds = dsManager.getDsForVar(rtObject, varN, dlClickMode);
      if (ds!=null && (subStrings==null || testAttachmentForSubs(subStrings, varN, ds)) ) {
        ++removedCount;
        // For functions, each name is written to "__remListener" before its listener is removed.
        // "__DONE" follows once after the loop if anything was removed.
        if (isFunction)
          rtObject.setGmsVar("__remListener", varN);
        ds.removeListener(rtObject, varN);
      }
    }
    // for functions, set a final flag if anything has been removed.
    if (isFunction &&  removedCount>0)
      rtObject.setGmsVar("__remListener", "__DONE");
  }

  /**
   * A utility method used by addListenersAndApplyData and removeListeners: returns true if one of the
   * parts of the substitution vector is contained in the data source field attached to the specified
   * variable or in its server name.
   * @return boolean representing whether the variable is attached to something referenced by the subs vector.
   */
  private boolean testAttachmentForSubs(Vector subs, String varName, GmsRtViewDs ds) {
    if (subs==null)
      return false;
    String fldStr = rtObject.getDsString(varName, true);
    if (fldStr==null)
      return false;
    String serverName = getVarServerName(varName);
    for (int k=0; k<subs.size(); k++)  {
      String aSub = (String)subs.get(k);
      if (ds.dsStringContainsSub(fldStr, aSub))
        return true;
      // The server name is matched as a plain substring, while the dsString test is left to the
      // data source.
      if (serverName!=null && serverName.contains(aSub) )
        return true;
    }
    return false;

  }


  ////////////////////////////////////////////////////////////////////////////
  // Methods for applying subscription/listener data

  /**
   * Applies an incoming subscription data field for the indicated GMS variable.
   * The <EM>dataObject</EM> must be a GmsRtViewDataObject and the <EM>varName</EM>
   * must be one of the attached fields for this object.
   *
   * @param dataObject A GmsDataObjectType instance supplying the value.
   * @param varName  The variable to which the data will be applied.
   */
  void applyDataField(GmsDataObjectType dataObject, String varName, boolean insertRows)  {
    if (!(dataObject instanceof GmsRtViewDataObject)) {
      outputMessage("applyDataField", "dataObject must be a GmsRtViewDataObject.");
      return;
    }
    if (RTVLog.isLog3Enabled())
      outputMessage("applyDataField", "dataObject is " + dataObject
        + "dsString in variable table for " + varName + " is " + (String)varTable.get(varName));
    Object dobjData = ((GmsRtViewDataObject)dataObject).getDataField();
    // With nullValueAllowed set, a null for "value" leaves the last value in place and skips the
    // redraw check.
    if (dobjData==null && nullValueAllowed && "value".equals(varName)) {
      return;
    }
    // The modification count is read before applying, so markOwnerForRedraw redraws only if the
    // icon changed.
    int modTime = getModCount();
    // Tabular data goes to applyTabularData without a column selection, even for a scalar
    // variable. Any type other than tabular or String leaves the variable unchanged.
    if (dobjData instanceof GmsTabularData) {
      applyTabularData((GmsTabularData) dobjData,varName, null, insertRows);
    }
    else if (dobjData instanceof String) {
      applyScalarData(varName, (String)dobjData);
    }
    // no action is taken for other data types
    markOwnerForRedraw(modTime);
  }

  /**
   * Applies an incoming subscription data field for the indicated GMS variable.
   * The <EM>dataObject</EM> must be a GmsRtViewDataObject and the <EM>varName</EM>
   * must be one of the attached items for this object.
   *
   * @param dataObject A GmsDataObjectType instance supplying the value.
   * @param varName  The variable to which the data will be applied.
   */
  void applyDataField(GmsDataObjectType dataObject, String varName, String[] columnNames, boolean insertRows)  {
    if (!(dataObject instanceof GmsRtViewDataObject)) {
      outputMessage("applyDataField", "dataObject must be a GmsRtViewDataObject.");
      return;
    }
    if (RTVLog.isLog3Enabled())
      outputMessage("applyDataField", "dataObject is " + dataObject
        + "dsString in variable table for " + varName + " is " + (String)varTable.get(varName));
    Object dobjData = ((GmsRtViewDataObject)dataObject).getDataField();
    if (dobjData==null && nullValueAllowed && "value".equals(varName)) {
      return;
    }

    int modBefore = getModCount();
    if (dobjData instanceof GmsTabularData) {
      if (varIsTable(varName))
        applyTabularData((GmsTabularData) dobjData,varName, columnNames, insertRows);
      else // scalar variable
        applyTabularDataToScalar((GmsTabularData)dobjData, varName, columnNames);
    }
    else if (dobjData instanceof String) {
      applyScalarData(varName, (String)dobjData);
    }
    else if (varIsTable(varName))
      applyTabularData(null, varName, columnNames, insertRows);
    else
      getIcon().setGmsVarFromString(varName, "");
    markOwnerForRedraw(modBefore);
  }




  private void applyScalarData(String varName, String dataStr)  {
    // The following are handled here:
    // objX, objY (node only)
    // transparencyPercent, commandConfirmText, valueTable, styleClass
    // dock, anchor, isAnchorObject, internal variables, other GMS variables
    if (isNodeNotLink && (varName.equals("objX") || varName.equals("objY"))) {  //$NON-NLS-1$
      int pixelVal;
      try {
        // The number is scaled by the owner's pixel multiplier and rounded: "12.5" with multiplier
        // 2 gives 25. Any exception, including one from a missing owner, is reported as an invalid
        // value and leaves the position unchanged.
        pixelVal = (int) Math.round((new Double(dataStr)).doubleValue()
            * ((GmsModel)getOwner()).g$getPixelMultiplier() );
      }
      catch (Exception exc) {
        System.out.println(  //$NON-NLS-1$
          "ERROR: Invalid value for " + varName + ": " + dataStr);  //$NON-NLS-1$
        return;
      }
      if (varName.equals("objX"))  //$NON-NLS-1$
        rtObject.setX(pixelVal);
      else
        rtObject.setY(pixelVal);
    }
    else if (varName.equals("transparencyPercent")) {
      try {
        // Rounded to the nearest int, so "33.6" gives 34. No range check is made here.
        rtObject.setTransparencyPercent((int) Math.round( (Double.valueOf(dataStr)).doubleValue() ));
      }
      catch (Exception exc) {
        System.out.println(
          "ERROR: Invalid value for transparencyPercent: " + dataStr);  //$NON-NLS-1$
      }
    }
    else if (varName.equals("commandConfirmText")) {  //$NON-NLS-1$
      rtObject.setConfirmText(dataStr);
    }
    else if (varName.equals("valueTable")) { // $NON-NLS-1$
      // store the value in the first cell of a one-column table
      GmsTabularData valTbl = (GmsTabularData)rtObject.getGmsArrayVar(varName);
      // An existing table is reused, so only its first cell changes. A new table has one column
      // and one row to hold the value.
      if (valTbl==null) {
        valTbl = new GmsTabularData();
        valTbl.addColumn("Value", 256);  //$NON-NLS-1$
        valTbl.addRow("");  //$NON-NLS-1$
      }
      valTbl.setCellValue(dataStr, 0, 0);
      rtObject.setGmsArrayVar(varName,valTbl);
    }
    else if (varName.equals("styleClass") ) {
      rtObject.setStyleClassName(dataStr);
    }
  	else if (varName.equals("dock") ) {
  		try {
  			// The value must be an integer string; "2.0" fails and is only reported.
  			rtObject.setDock((new Integer(dataStr)).intValue() );
  		}
  		catch (Exception exc) {
  			System.out.println(
  					"ERROR: Invalid value for dock: " + dataStr);  //$NON-NLS-1$
  		}
  	}
  	else if (varName.equals("anchor") ) {
  		rtObject.setAnchor(dataStr);
  	}
  	else if (varName.equals("isAnchorObject") ) {
  		// Only "true", in any letter case, gives true. Any other text, or null, gives false.
  		rtObject.setIsAnchorObject((new Boolean(dataStr)).booleanValue() );
  	}
    else if (containsInternalVar(varName)) {
      internalVars.put(varName, dataStr);   //$NON-NLS-1$
    }
    else if (varName.startsWith("g$rtvVar")) {  //$NON-NLS-1$
      addInternalVar(varName);
      internalVars.put(varName, dataStr);   //$NON-NLS-1$
    }
    else {
      getIcon().setGmsVarFromString(varName, dataStr);
    }
  }



  private void applyTabularData(GmsTabularData data, String varName, 
		  String[] itemNames, boolean insertRows) {
    if (!(getIcon() instanceof GmsTableVariables)) {
      System.out.println("ERROR: tabular data can only be applied to table objects.");  //$NON-NLS-1$
      return;
    }
    GmsTableVariables table = (GmsTableVariables)getIcon();
     
    if (data==null) {
      // If data==null, strip current data.
      table.setGmsArrayVar(varName,null);  //$NON-NLS-1$
      return;
    }

	long cacheTime = System.currentTimeMillis();
	
	GmsTabularData copyTbl = data.newColumnSubset(itemNames);
    
    // With insertRows set and insertNewRowsFlag 0, the incoming subset replaces the table
    // outright, without merging or sorting.
    if (insertRows && table.getGmsIntVar("insertNewRowsFlag")==0) {
      //$NON-NLS-1$
      table.setGmsArrayVar(varName,copyTbl);
    }

    else {

      Object obj = table.getGmsArrayVar(varName);

      // ignore the current table when it holds demo data
      if (!rtObject.isFunction() && "demodata".equals(table.getGmsStringVar(varName))) {
          // For non-function objects the current table is treated as absent, so updateRowData
          // stores the new data as a first table.
          obj=null;
      }


      GmsTabularData curTbl = (GmsTabularData) obj;

      updateRowData(table, varName, curTbl, copyTbl);
    }

	
	if (GmsRtViewDs.timeTrace>0) {
		// The logged time is in seconds: 250 ms logs 0.25.
		double cacheMilis = (double)((double) (System.currentTimeMillis()-cacheTime)) /(1000D);
		RTVLog.logIt3("... ... GmsRtObjCommon.applyTabularData: processing time was "+ cacheMilis);	//$NON-NLS-1$
	}

  }

  // Applies the first row of the selected column to a scalar variable
  private void applyTabularDataToScalar(GmsTabularData data, String varName, String[] itemNames) {
    GmsAppObject icon = getIcon();
    if (icon==null)
      return;
    if (data==null) {
      icon.setGmsVarFromString(varName, "");  //$NON-NLS-1$
      return;
    }
    GmsTabularData tbl = data;
    // An empty table empties the variable, except that a nullValueAllowed "value" keeps its last
    // value.
    if (tbl.getNumColumns()<1 || tbl.getNumRows()<1) {
      if (nullValueAllowed  && "value".equals(varName))
        return;
      icon.setGmsVarFromString(varName, "");  //$NON-NLS-1$
      return;
    }
    if (itemNames!=null && (itemNames.length<1 || itemNames[0]==null)) {
      icon.setGmsVarFromString(varName, "");  //$NON-NLS-1$
      return;
    }
    // Several candidate columns are ambiguous. The variable is emptied with an error, or left
    // alone silently if the icon does not define it.
    if ((itemNames==null && tbl.getNumColumns()>1) ||
              (itemNames!=null && itemNames.length>1) ) {
      if (icon.getVarIndex(varName)<0)
        return;
      System.out.println(
        "ERROR: Cannot apply tabular data to " + varName + " on " + toString()
        + ". You must select a column to use for updating.");  //$NON-NLS-1$
      icon.setGmsVarFromString(varName, "");
      return;
    }

    String fName[] = tbl.getColumnNames();
    int ft[] = tbl.getColumnTypeCodes();
    int loc=0;
    // With no column selection, a single-column table uses column 0.
    while (loc<tbl.getNumColumns()) {
      // look for the item whose name corresponds to itemNames[0]
      if (itemNames==null || fName[loc].equals(itemNames[0]) )
        break;
      ++loc;
    }
    // A selected column that is missing from the data empties the variable.
    if (loc==tbl.getNumColumns()) {
      // fill with "" if dsString specified a field that isn't in data object.
      icon.setGmsVarFromString(varName, "");  //$NON-NLS-1$
      return;
    }

    // RTView properties take the text of the column's first cell.
    if (isRtViewProp(varName)) {
      applyScalarData(varName, tbl.getCellValue(0, loc));
      return;
    }
    else {
          // Each column in allData is an array matching its type code, and only row 0 is read. A
          // boolean becomes 1 or 0.
          Object obj = tbl.allData.elementAt(loc);
          switch (ft[loc]) {
            case 2: // int column
              int intVal = ((int[])obj)[0];
              setGmsVarOnIconFromInt(varName, intVal);
              break;
            case 16:
              getIcon().setGmsVarFromString(varName, tbl.getCellValue(0, loc));
              break;
            case 4: // float column
              float floatVal = ((float[])obj)[0];
              setGmsVarOnIconFromFloat(varName, floatVal);
              break;
            case 32: // boolean column
              boolean boolVal = ((boolean[])obj)[0];
              setGmsVarOnIconFromInt(varName, (boolVal)? 1 : 0 );
              break;
            case 3: // long column
              long longVal = ((long[])obj)[0];
              setGmsVarOnIconFromLong(varName, longVal);
              break;
            case 8: // double column
              double dblVal = ((double[])obj)[0];
              setGmsVarOnIconFromDbl(varName, dblVal);
              break;
            default: // string column
              getIcon().setGmsVarFromString(varName, ((String[])obj)[0]);
              break;
          }
    }
  }
  
  private void setGmsVarOnIconFromInt(String varName, int intVal) {
        // Converts to the target variable's type: 0 and 256 get text, 8 gets a double, others an
        // int. A name the icon lacks is ignored.
        int ind = getIcon().getVarIndex(varName);
        if (ind<0)
          return;
        int gms_ValType = getIcon().getGmsVarTypes()[ind];
        switch (gms_ValType) {
          case 0:
          case 256:
            getIcon().setGmsVar(varName, String.valueOf(intVal));
            break;
          case 8:
            getIcon().setGmsVar(varName, (double)intVal);
            break;
          default:
            getIcon().setGmsVar(varName, intVal);
            break;
        }
  }
  private void setGmsVarOnIconFromLong(String varName, long longVal) {
    int ind = getIcon().getVarIndex(varName);
    if (ind<0)
      return;
    int gms_ValType = getIcon().getGmsVarTypes()[ind];
    switch (gms_ValType) {
      case 0:
      case 256:
        getIcon().setGmsVar(varName, String.valueOf(longVal));
        break;
      case 8:
        getIcon().setGmsVar(varName, longVal);
        break;
      default:
        // Narrowing keeps the low 32 bits, so 4294967297 becomes 1.
        getIcon().setGmsVar(varName, (int)longVal);
        break;
    }
  }
  private void setGmsVarOnIconFromFloat(String varName, float floatVal) {
    int ind = getIcon().getVarIndex(varName);
    if (ind<0)
      return;
    int gms_ValType = getIcon().getGmsVarTypes()[ind];
    switch (gms_ValType) {
      case 0:
      case 256:
        getIcon().setGmsVar(varName, String.valueOf(floatVal));
        break;
      case 2:
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and values
        // beyond the int range saturate.
        getIcon().setGmsVar(varName, (int)floatVal);
        break;
      default:
        getIcon().setGmsVar(varName, floatVal);
        break;
    }
  }
  private void setGmsVarOnIconFromDbl(String varName, double dblVal) {
    int ind = getIcon().getVarIndex(varName);
    if (ind<0)
      return;
    int gms_ValType = getIcon().getGmsVarTypes()[ind];
    switch (gms_ValType) {
      case 0:
      case 256:
        getIcon().setGmsVar(varName, String.valueOf(dblVal));
        break;
      case 2:
        // Same truncation and saturation as for floats.
        getIcon().setGmsVar(varName, (int)dblVal);
        break;
      default:
        getIcon().setGmsVar(varName, dblVal);
        break;
    }
  }


  /**
   * Sets the row/column contents of the table variable represented by a GmsTableVariables instance.
   * <code>newData</code> can be empty, but not null.
   *
   * @param table A GmsTableVariables object.
   * @param varName The name of a table variable.
   * @param oldData The current contents of the specified table variable, or null.
   * @param newData The rows to be inserted into, appended to or merged with the specified table variable.
   *
   */
  private void updateRowData(
		  GmsTableVariables table, 
		  String varName, 
		  GmsTabularData oldData, 
		  GmsTabularData newData) {

	  long cacheTime = System.currentTimeMillis();
	  GmsTabularData joinedData = null;

	  // Above 0, rows are inserted or appended and then trimmed to maxNumberOfRows; otherwise rows
	  // are merged. newData must not be null.
	  int insertRows = table.getGmsIntVar("insertNewRowsFlag");

	  if (insertRows>0)   {
		  if (oldData==null) {
			  // A first table is stored only if it has columns; otherwise the variable stays unset
			  // and nothing is logged.
			  if (newData.getNumColumns()>0 )
				  table.setGmsArrayVar(varName, newData);
			  return;
		  }

		  // insertions occur at beginning or end of table
		  int rv = table.getGmsIntVar("insertNewRowsAtTopFlag");
		  if (rv>0)
			  joinedData = oldData.insertData(newData, rv);
		  else
			  joinedData = oldData.appendData(newData);  

		  //NOTE: don't sort after inserting/appending

		  int maxRowCount = table.getGmsIntVar("maxNumberOfRows");
		  // Rows are dropped from the end opposite the insertion, so the newly added rows stay.
		  trimDataTable(joinedData, maxRowCount, rv>0);
	  }   
	  else {
		  if (oldData==null) {
			  if (newData.getNumColumns()>0) {
				  // Only the first data in merge mode is sorted here. Later data goes through
				  // mergeData.
				  newData.sortRows();
				  table.setGmsArrayVar(varName, newData);
			  }
			  return;
		  }  
		  joinedData = oldData.mergeData(newData);
	  }

	  table.setGmsArrayVar(varName, joinedData);

	  if (GmsRtViewDs.timeTrace>0) {
		  double cacheMilis = (double)((double) (System.currentTimeMillis()-cacheTime)) /(1000D);	
		  String rowCount = String.valueOf(joinedData.getNumRows() );
		  System.out.println(
				  "... ..."+"GmsRtNode updateRowData: time to " +   //$NON-NLS-1$
				  ((insertRows>0)?  "add rows:" : "merge rows:") + //$NON-NLS-1$
				  cacheMilis + ", row count= " + rowCount); //$NON-NLS-1$
	  }
  }

  /**
   * A maxRowCount of 0 or less means no limit. With 12 rows and a limit of 10, top insertion
   * removes the rows at index 11 and 10. Otherwise row 0 is removed twice, dropping the two top
   * rows.
   */
  static void trimDataTable(GmsTabularData tblData, int maxRowCount, boolean rowsInsertedAtTop) {
    if (maxRowCount<=0 || tblData==null)
      return;
    int rowCount = tblData.getNumRows();
    if (rowCount<= maxRowCount)
      return;
    if (rowsInsertedAtTop) {
      // Removing from the last index downward keeps the indices still to be removed valid.
      for (int i=rowCount; i>maxRowCount; i--)
    	  tblData.removeRowAt(i-1);
    }
    else {
      for (int i=0; i< (rowCount - maxRowCount); i++)
    	  tblData.removeRowAt(0);
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  // Style overrides

  public Vector<String> getStyleOverrides() {
    // Returns the live list, so a caller's changes alter this object's overrides. Returns null
    // when there are none.
    return styleOverrides;
  }

  public void addStyleOverride(String styleName) {
    // Null, empty and duplicate names are ignored.
    if (styleName==null || styleName.length()==0)
      return;
    if (styleOverrides==null)
      styleOverrides = new Vector<String>();
    if (!styleOverrides.contains(styleName))
      styleOverrides.addElement(styleName);
  }

  public void removeStyleOverride(String styleName) {
    if (styleName==null || styleName.length()==0)
      return;
    if (styleOverrides==null)
      return;
    if (styleOverrides.contains(styleName))
      styleOverrides.removeElement(styleName);
    // An emptied list is dropped, so getStyleOverrides returns null, never an empty vector.
    if (styleOverrides.isEmpty())
      styleOverrides = null;
  }

  public void removeAllStyleOverrides() {
    styleOverrides = null;
  }


  ////////////////////////////////////////////////////////////////////////////
  // Variable definition strings: one "<varName> <dsString>" line per entry

  void populateVarTable(String varDefString) {
    // Attached icon variables are emptied before the table is cleared, so entries the new
    // definition drops leave no stale value. The panel is updated once.
    if (varTable!=null && !varTable.isEmpty()) {
      // clear the values of the currently attached variables
      Enumeration<?> varNms = getVarNames();
      while (varNms.hasMoreElements())
        getIcon().setGmsVarFromString((String)varNms.nextElement(), "");
      if (getOwner()!=null)
        ((GmsPanelType)getOwner().getContainer()).updateGms();
    }
    initVarTable();
    parseVarDefString(varDefString);
  }

  void parseVarDefString(String varDefString) {
    if (varDefString==null)
      return;
    if (RTVLog.isLog3Enabled())
      outputMessage("parseVarDefString", "parsing " + varDefString);
    if (varDefString.indexOf("\n")<0)
      parseVarDefLine(varDefString);
    else {
      // StringTokenizer skips empty lines, since adjacent delimiters yield no empty token.
      StringTokenizer tokenizer = new StringTokenizer(varDefString, "\n");
      while (tokenizer.hasMoreTokens())
        parseVarDefLine(tokenizer.nextToken());
    }
  }

  private void parseVarDefLine(String line) {
    if (RTVLog.isLog3Enabled())
      outputMessage("parseVarDefLine", "parsing " + line);
    // The first space splits the line, and later spaces belong to the dsString: "value a b" gives
    // name "value" and dsString "a b". A line without a space makes substring throw
    // StringIndexOutOfBoundsException. varTable must already exist, as populateVarTable ensures.
    int spaceLoc = line.indexOf(" ");
    String varName = line.substring(0, spaceLoc);
    String dsString = line.substring(spaceLoc+1);
    if (getIcon()==null)
      return;
    // Unlike updateVarEntry, this does not register internal variable names and keeps an empty
    // dsString. For icon variables it accepts only exact names, not the "__" form.
    if (isRtViewProp(varName)) {
      varTable.put(varName, dsString);
      if (RTVLog.isLog3Enabled())
        outputMessage("parseVarDefLine", "adding " + varName + ":" + dsString);
      return;
    }
    String gmsVarNames[] = getIcon().getGmsVarNames();
    if (gmsVarNames==null)
      return;
    for (int i=0; i<gmsVarNames.length; i++) {
      if (varName.equals(gmsVarNames[i])) {
        varTable.put(varName, dsString);
        if (RTVLog.isLog3Enabled())
          outputMessage("parseVarDefLine", "adding " + varName + ":" + dsString);
      }
    }
  }

  String createVarDefString() {
    // Writes one "name dsString" line per entry, each ending in "\n", in the format
    // parseVarDefString reads. Returns null when there is no table and "" when it is empty. Line
    // order follows the map kind chosen in initVarTable.
    if (varTable==null)
      return null;
    StringBuffer buf = new StringBuffer();
    Enumeration<?> varNms = getVarNames();
    while (varNms.hasMoreElements()) {
      String varN = (String)varNms.nextElement();
      buf.append(varN + " " + varTable.get(varN) + "\n");
    }
    if (RTVLog.isLog3Enabled())
      outputMessage("createVarDefString", buf.toString());
    return buf.toString();
  }

  private static class EmptyEnumerator implements Enumeration<String> {
      EmptyEnumerator() {
      }

      public boolean hasMoreElements() {
          return false;
      }

      public String nextElement() {
          throw new NoSuchElementException("Empty Enumerator");
      }
  }
  
  /**
   * One stateless instance serves every empty result.
   */
  private static Enumeration<String> emptyEnumeration = new EmptyEnumerator();
}
