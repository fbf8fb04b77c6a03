/*
 * Routes incoming data objects into one named variable, described by a type code and a data source
 * string. The applyDataField overloads filter by data object class and variable name, then either
 * set a scalar from text, replace or merge a table through applyDataToTable and updateRowData, or
 * reduce a table to one cell with applyTabularDataToScalar. Scalar values and non-null tables
 * reach setData, an empty hook that subclasses override to receive them, while tableData keeps the
 * table that later merges build on. Most other GmsRtObject and GmsTableVariables members return
 * fixed values. For client data sources, getKey returns a key cut from the data source string.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtObject;
import com.sl.gmsjrtview.GmsRtViewDataObject;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewDsManager;
import com.sl.gmsjrtview.RTVLog;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class GmsRtObjectSingle implements GmsTableVariables,
                                          com.sl.gmsjrtview.GmsRtObject
{
    /**
     * One DummyIcon shared by every instance; getIcon returns it and getColorTableModel reads its
     * colour table.
     */
    private static GmsAppObject defaultIcon = new DummyIcon();
    String varName; // name of the Gms variable to map with output
    /**
     * The code 32768 marks a table variable: varIsTable, resetVarValue and the column-aware
     * applyDataField all test for it.
     */
    private int varType;
    /**
     * Full data source string; updateVarEntry replaces it, and getDsString returns it raw or with
     * quote escapes removed.
     */
    String dsString;
    /**
     * Set only when clientDs is true, and recomputed whenever dsString changes, so getKey stays in
     * step with it.
     */
    private String clientDsString;
    private boolean clientDs=false; // is datasource a client datasource?
    private GmsTabularData tableData; // used for tabular variables
    /**
     * Recomputed on every non-null table apply from the "__rtvTableAppendMode" attribute; it is
     * true only for a GmsRtViewDataObject whose attribute equals "true".
     */
    boolean appendMode;

    /**
     * Shared by all instances and read by getDsString, so it must be assigned before getDsString
     * is called with both flags false.
     */
    static GmsRtViewDataServerDs serverDs;

    /*
     * The client data source string is the full data source string
     * without its last two tokens.
     */
    GmsRtObjectSingle(String varName, int varType, String dsString, 
              boolean isClientDs) {
        this.varName = varName;
        this.varType = varType;
        this.dsString = dsString;
        clientDs = isClientDs;
        if (isClientDs) {
            // For a non-client source clientDsString stays null, and getKey falls back to
            // dsString.
            this.clientDsString = createClientDsString(this.dsString);
        }
    }

    /**
     * Other data object classes, other variable names and null data all leave the variable
     * untouched. Table data goes to applyDataToTable with no column subset whatever varType is,
     * and any other data must be a String.
     */
    public void applyDataField (com.sl.gmsjrt.GmsDataObjectType dataObj, String varName, boolean replaceTableData) { 
		if (!(dataObj instanceof GmsRtViewDataObject)) return;
		if (!varName.equals(this.varName)) return;
		Object data = ((GmsRtViewDataObject)dataObj).getDataField();
		if (data == null) return;
                if (RTVLog.isLog3Enabled()) outputMessage("applyDataField", 
                  "dataObject is " + dataObj + "dsString in variable table for " +
                         varName + " is " + dsString);

		if (data instanceof GmsTabularData) {
                        applyDataToTable(dataObj, (GmsTabularData)data, varName, null, replaceTableData);
		} 
                else {
		   String dataString = (String)data;
		   setGmsVarFromString(varName, dataString); 
                }

    }

    /**
     * Unlike the overload above, null data clears the variable: an empty table for type 32768,
     * otherwise an empty string. Data that is neither String nor GmsTabularData is ignored.
     */
    public void applyDataField (com.sl.gmsjrt.GmsDataObjectType dataObj, String varName, String[] columnNames, boolean replaceTableData) { 
		if (!(dataObj instanceof GmsRtViewDataObject)) return;
		if (!varName.equals(this.varName)) return;
		Object data = ((GmsRtViewDataObject)dataObj).getDataField();
                if (RTVLog.isLog3Enabled()) outputMessage("applyDataField",
                  "dataObject is " + dataObj + "dsString for " +  
                         varName + " is " +
                         dsString);

                if (data == null) {
                    if (varType == 32768) {
                       applyDataToTable(dataObj, null, varName, 
                                        columnNames, replaceTableData);
                    } else {
                       String dataString = "";
                       setGmsVarFromString(varName, dataString);
                    }
                } 
                else if (data instanceof String) {
		    String dataString = (String)data;
		    setGmsVarFromString(varName, dataString); 
                } else  if (data instanceof GmsTabularData) {
                    if (varType == 32768) {
                        applyDataToTable(dataObj, (GmsTabularData)data, varName, columnNames, 
                                         replaceTableData); 
                    } else {
                        // A scalar variable fed a table gets a single cell picked by columnNames.
                        applyTabularDataToScalar((GmsTabularData)data, varName, columnNames);
                    } 
		} 

    }

    /**
     * A null table clears the stored table without calling setData. Otherwise the columns are
     * first cut to columnNames, then either replace the stored table or are combined with it.
     */
    private void applyDataToTable(com.sl.gmsjrt.GmsDataObjectType dataObj, GmsTabularData tabData,
                     String varName, String[] columnNames, boolean replaceTableData) {

         if (tabData == null) {
               setGmsArrayVar(varName, null); 
               return;
         }
         tabData =  tabData.newColumnSubset(columnNames); 
         appendMode = (dataObj instanceof GmsRtViewDataObject) 
                         && "true".equals(((GmsRtViewDataObject)dataObj).getAttribute(
                                            "__rtvTableAppendMode"));

         // Replacement skips the merge, so rows from earlier updates are dropped.
         if (replaceTableData) {
             setGmsArrayVar(varName, tabData);
             return;
         }

         GmsTabularData gmsTableData; 
       
         // getGmsArrayVar returns tableData for this variable, so the merge starts from the last
         // stored table, or null before the first one.
         gmsTableData = (GmsTabularData)getGmsArrayVar(varName);
         updateRowData(this, varName, gmsTableData, tabData);
    }

    /**
     * When insertNewRowsFlag is positive, new rows are inserted, at the top or not according to
     * insertNewRowsAtTopFlag. Otherwise incoming rows are merged into matching rows. With no
     * stored table, the incoming one is stored as is, sorted in the merge case, and only if it has
     * at least one column.
     */
    protected void updateRowData(GmsTableVariables panel, String varName, GmsTabularData gmsTableData, 
                               GmsTabularData tabData) {
        GmsTabularData rdata;
        // In this class getGmsIntVar always returns 0, so when panel is this object the merge
        // branch runs unless a subclass overrides it.
        int insertNewRowsFlag = panel.getGmsIntVar("insertNewRowsFlag");

        if (insertNewRowsFlag > 0) {
           int insertNewRowsAtTopFlag = panel.getGmsIntVar("insertNewRowsAtTopFlag");
           if (gmsTableData != null) 
               rdata = gmsTableData.insertData (tabData,  insertNewRowsAtTopFlag);
           else {
                if (tabData.getNumColumns() > 0) 
                   panel.setGmsArrayVar(varName, tabData);
                return; 
           }
        } else {  // Don't insert - update matching rows
            if (gmsTableData != null) {
                rdata =  gmsTableData.mergeData (tabData);
            } else {
                if (tabData.getNumColumns() > 0) {
                    tabData.sortRows();
                    panel.setGmsArrayVar(varName, tabData);
                }    
                return; 
            }
         }
         panel.setGmsArrayVar(varName, rdata);  
    }
          

    /**
     * Writes row 0 of one column into the scalar. Each case it cannot resolve writes an empty
     * string: a null table, one with no rows or columns, an empty column list or a null first
     * name, an ambiguous column, or a name that matches no column.
     */
    private void applyTabularDataToScalar(GmsTabularData tabData,
                 String varName, String[] columnNames) {
         int col;
         String colName;
         String[] colNames;   

         if (tabData == null) {
               String outputStr = "";
               setGmsVarFromString(varName, outputStr);
               return;
         }

         if (tabData.getNumColumns() <= 0 || tabData.getNumRows() <=0) {
               String outputStr = "";
               setGmsVarFromString(varName, outputStr);
               return;
         }
             
         // A non-null column list must be non-empty with a non-null first entry; only that first
         // entry is used to pick the column.
         if (columnNames != null && (columnNames.length <= 0 || columnNames[0] == null)) {
               String outputStr = "";
               setGmsVarFromString(varName, outputStr);
               return;
         }

         // For example, a three-column table with columnNames null prints the error and clears the
         // variable, while a one-column table with null columnNames uses column 0.
         if ((columnNames == null && tabData.getNumColumns() > 1) ||
                  (columnNames != null && columnNames.length > 1)) {
            System.out.println("ERROR: Cannot apply tabular data to " + varName +
                              " on " + toString() + ". You must select a column to use for updating.");
            String outputStr = "";
            setGmsVarFromString(varName, outputStr);
            return;
         }

         colNames = tabData.getColumnNames();
         int[] colTypes = tabData.getColumnTypeCodes();

         if ( columnNames == null) {
             if (tabData.getNumColumns() <= 0) {
                  String outputStr = "";
                  setGmsVarFromString(varName, outputStr);
                  return;
             } else
                 col = 0;
         } else {
            // Exact, case-sensitive name match; for columns {"a","b"} and columnNames {"b"} the
            // loop stops at col 1.
            boolean foundMatch = false;
            for (col=0;col<tabData.getNumColumns();col++) {
                if (colNames[col].equals(columnNames[0])) {
                    foundMatch = true;
                    break;
                }                 
            }
            if (! foundMatch) {
                   String  outputStr = "";
                   setGmsVarFromString(varName, outputStr);
                   return;
            }
          }

         // Each type code is read from allData with the matching primitive array cast, and element
         // 0 is the first row.
         if (colTypes[col] == 256) {
             String outputValue = ((String [])tabData.allData.elementAt(col))[0];
             String outputStr = outputValue;
             setGmsVarFromString(varName, outputStr);
             return;
         }
         else if (colTypes[col] == 2) {
             int outputValue = ((int [])tabData.allData.elementAt(col))[0];
             int outputInt = outputValue;
             setGmsVar(varName, outputInt);
             return;
         }
         else if (colTypes[col] == 3) {
             // A long is passed on as text, so its value is not narrowed to an int or a double.
             long outputValue = ((long [])tabData.allData.elementAt(col))[0];
             String outputStr = String.valueOf(outputValue);
             setGmsVarFromString(varName, outputStr);
             return;
         } else if (colTypes[col] == 4) {
             // The float value is widened and narrowed back, so setGmsVar gets the same float,
             // passed through the double overload.
             double outputValue = ((float [])tabData.allData.elementAt(col))[0];
             float outputD = (float)outputValue;
             setGmsVar(varName, outputD);
             return;
         } else if (colTypes[col] == 8) {
             double outputValue = ((double [])tabData.allData.elementAt(col))[0];
             double outputD = outputValue;
             setGmsVar(varName, outputD);
             return;
         } else if (colTypes[col] == 32) {
             boolean outputValue = ((boolean [])tabData.allData.elementAt(col))[0];
             // booleans are passed on as 1 or 0
             int outputBool = outputValue ? 1 : 0;
             setGmsVar(varName, outputBool);
             return;
         } else if (colTypes[col] == 16) {
             // This type is read through getCellValue rather than a raw array cast.
             String outputValue = tabData.getCellValue(0, col);
             String outputStr = outputValue;
             setGmsVarFromString(varName, outputStr);
             return;
         } else {
             // any other column type is read as a string column
             String outputStr = ((String [])tabData.allData.elementAt(col))[0];
             setGmsVarFromString(varName, outputStr);
             return;
         }
    }

    /* NO-OPS TO PROVIDE INTERFACE */

    public void applyData(com.sl.gmsjrt.GmsDataObjectType dataObj, int dataSize){}
    /**
     * The members from here to processDsStringsNQ return fixed values, and the two process methods
     * hand back their input unchanged.
     */
    public void initializeVarTable(){ }
    public void populateVarTable(String varName){ }
    public String makeInternalVar(){ return ""; }
    public Enumeration<String> getInternalVars(){ return null; }
    public boolean containsInternalVar(String varName){ return false; } 
    public String processDsStrings(String buf, boolean processSubs) {
       return buf; 
    }
    public String processDsStringsNQ(String buf) {
       return buf;
    }

    /**
     * Returns false and changes nothing for another variable name. The client key is recomputed
     * because it is derived from dsString.
     */
    public boolean updateVarEntry(String varName, String dsString) {
       if (! this.varName.equals(varName)) {
              return false;
       }  else {
              this.dsString = dsString;
              if (clientDs) {
                     clientDsString = createClientDsString(this.dsString);
              }
              return true;
       }
    }

    /**
     * A table variable is cleared by dropping tableData, without a setData call. A scalar is
     * cleared with setData("").
     */
    public boolean resetVarValue(String varName) {
              if (! this.varName.equals(varName)) {
                     return false;
              }
              if (varType == 32768) {
                     setGmsArrayVar(varName, null);
              }
              else setGmsVarFromString(varName, "");
              return true;
       }

    public String varTableToString() { 
       System.out.println("++++ varTableToString");
       return "";
    }
    public String getDsString(String varName, boolean clientDs) {
              return getDsString(varName, clientDs, false);
    }
    /**
     * Returns null for another variable name. A client source or an escaped request gets dsString
     * as stored; otherwise quote escapes are removed only when serverDs reports substitution
     * panels.
     */
    public String getDsString(String varName, boolean clientDs, boolean escaped) {
              if (! this.varName.equals(varName)) {
                     return null;
              }
              if (clientDs || escaped) { 
                     return dsString;
              }
              if (serverDs.hasSubStringPanels)
                     return GmsRtViewDs.removeEscapeOnQuotes(dsString);
              else 
                     return(dsString);
    }

    public String processSubs(String s1) {
       return s1;
    }

    public String processSubs(String s1,  boolean clientDs) {
       return s1;
    }
    public Enumeration getVarNames(){ return null; }
    public int getVarCount(){ return 0; } 
    public Enumeration getDsStrings() { return null; }
    /**
     * True only for this object's own variable when its type code is 32768.
     */
    public boolean varIsTable(String varName) { 
              if (this.varName.equals(varName) &&
                  this.varType == 32768)
                  return true;
              return false;
    }

    public void setEditMode (boolean editMode) { }

    /**
     * Cuts off the last two tokens and the whitespace before them. For "ds tbl col evt key",
     * lastStr is "evt" and sstr is "key"; "key" starts at 15, so "evt" is searched from 11, found
     * at 11, and the cut moves back over the space to give "ds tbl col".
     */
    private String createClientDsString(String dsString) {
       StringTokenizer tokens = new StringTokenizer(dsString);
       String lastStr=null, sstr=null;

       while (tokens.hasMoreTokens()) {
          // lastStr ends as the second to last token, sstr as the last one
          lastStr = sstr;
          sstr = GmsRtViewDs.nextString(tokens);
       }
       // A string with fewer than two tokens, including an empty one, yields an empty key.
       if (lastStr == null) {
          return "";
       }
       // A token holding a space can only come from nextString, so it is wrapped in single quotes
       // to match its quoted form in the source text.
       if (lastStr.indexOf( " ") >= 0) {
          lastStr = "'" + lastStr + "'";
       }
       if (sstr.indexOf( " ") >= 0) {
          sstr = "'" + sstr + "'";
       }
       // The search for the second-to-last token starts before the last one, so a repeated token
       // such as "a b x x" matches the earlier "x".
       int eventIndex = dsString.lastIndexOf(lastStr,
             dsString.lastIndexOf(sstr) - lastStr.length() - 1);
       // Whitespace before the cut is dropped so the key carries no trailing blanks.
       while (eventIndex > 0 && Character.isWhitespace(dsString.charAt(eventIndex - 1))) {
          eventIndex--;
       }
       String clientDsStr = dsString.substring(0, eventIndex);
       return(clientDsStr);

    }

    /* Not used, but must be stubbed for the implemented interfaces */

    public void addListenersAndApplyData(Vector objs, 
               GmsRtViewDsManager dsManager, boolean addListeners) {
       // This method and removeListeners only print an error message.
       System.out.println("ERROR: GmsRtObjectSingle.addListenersAndApplyData not implemented!");
    }
    public void removeListeners(Vector objs, 
               GmsRtViewDsManager dsManager, boolean removeListeners) {
       System.out.println("ERROR: GmsRtObjectSingle.removeListeners not implemented!");
    }
    /**
     * The members from here to copyGmsVars, apart from those commented, return fixed values or do
     * nothing.
     */
    public void setCommandString(String cmdString){}
    public String getCommandString(boolean purge) { return null; }
    public void setCommandConfirm(boolean doConfirm){}
    public boolean getCommandConfirm(){return false;}
    public String getHistoryTableName() { return null; }
    public void setHistoryTableName(String historyTableName){ }
    public boolean getHistoryTableRowNameFlag(){ return false; }
    public void setHistoryTableRowNameFlag(boolean useRowNames){ }
 
    public void setConfirmText(String confirmMessage){}
    public String getConfirmText() { return null; }
    public void setCloseWinOnCmdSuccess(boolean closeWinOnCmdSuccess){}
    public boolean getCloseWinOnCmdSuccess() { return false; }
    public String getDrillDownTarget(boolean purge){ return "";}

    public void setStyleClassName(String styleClassName) { }
    public String getStyleClassName() { return ""; } 
    public Vector<String> getStyleOverrides() { return null; }
    public void addStyleOverride(String styleOverride) { }
    public void removeStyleOverride(String styleOverride) { }
    public void removeAllStyleOverrides(){ }

    public int getDock(){ return 0; }
    public void setDock(int dock){ }

    public String getAnchor(){ return ""; }
    public void setAnchor(String anchor){ }
    public boolean isAnchorObject(){ return false; }
    public void setIsAnchorObject(boolean isAnchorObject){ }

    public Rectangle getWCExtent(){ return null; }
    /**
     * A fixed large distance, whatever point or radius is given.
     */
    public int getDistanceFromPoint(Point pt, int radius){ return 9999999; }
    public void paintObject(GmsModelCode model, GmsModel basicModel,
                                        Graphics g, GmsMatrix m){ }
    public GmsAppObject getIcon(){ return defaultIcon; }
    public String getDrillDownTarget(){ return null; }
    public void setDrillDownTarget(String drillDownTarget) { }
    public String getName(){ return null; }
    public void setOwner(GmsModelCode model){ } 
    public GmsModelCode getOwner(){ return null; }
    public GmsPanelType getPanel(){ return null; } 
    public void setIcon(GmsAppObject icon){ }
    public void setConstantSizeFlag(boolean factor) { }

    public int getX(){ return 0; }
    public void setX(int x){ }
    public int getY(){ return 0; }
    public void setY(int y){ }
    public int getTransparencyPercent(){ return 0; }
    public void setTransparencyPercent(int percentTransparency){ }
    public void setName(String name){ }
    public void setScale(double scale){ }
    public void setScale(double scaleX, double scaleY){ }
    public void setScaleX(double scaleX){ }
    public void setScaleY(double scaleY){ }
    public double getScaleX(){ return 1.0f; }
    public double getScaleY(){ return 1.0f; }
    public double getScale(){ return 1.0f; }
    /**
     * Delegates to the shared DummyIcon.
     */
    public GmsModel getColorTableModel() {return defaultIcon.getColorTableModel();}
    public void pasteDataAttachments(GmsRtObject src, 
           GmsRtViewDsManager dsManager, boolean addListenerFlag) { }
    public void pasteStaticProperties(GmsRtObject src) { }
    public void copyGmsVars(GmsRtObject src){ }
    /**
     * Used by applyDataField when level 3 logging is on.
     */
    private void outputMessage(String prefix, String s){
            System.out.println("GmsRtObjectSingle: "+prefix+" -- "+s);
    }

    /**
    *Simulate an object with a visual representation
    */
    static class DummyIcon extends GmsAppObject implements GmsTableVariables{ 

        /**
         * DummyIcon accepts every string setting without storing it and reports every name as
         * unknown.
         */
        public void setGmsVarFromString(String name, String val){ }
        public int getVarIndex(String name){ return -1; }

        public void paintObject(GmsModelCode model, GmsModel basicModel,
                                        Graphics g, GmsMatrix m){ }
	}

   /**
   *GmsTableVariable stubs to provide interface only.
   */

    public double getGmsDoubleVar(int varNo) {
                // The getGmsDoubleVar, getGmsIntVar and getGmsStringVar overloads return 0 or
                // null, so updateRowData reads both flags as 0 from this object.
                return 0;
    }
    public double getGmsDoubleVar(String varName) {
                return 0;
    }
    public int getGmsIntVar(int varNo) {
                return 0;
    }
    public int getGmsIntVar(String varName) {
                return 0;
    }
    public String getGmsStringVar(int varNo) {
                return null;
    }
    public String getGmsStringVar(String varName) {
                return null;
    }

    /**
     * The single variable sits at index 0, matching getVarIndex and the index-based setGmsVar
     * overloads.
     */
    public String[] getGmsVarNames() {
                String[] vars = new String[1];
                vars[0] = varName;
                return vars;
    }


    /**
     * Holds this object's own type code, so 32768 marks a table here as well.
     */
    public int[] getGmsVarTypes() {
                int[] types = new int[1];
                types[0] = varType;
                return types;
    }


    public int getVarIndex(String varName) {
                if (this.varName.equals(varName))
                        return(0);
                return -1;
    }

    /**
     * Text is passed to setData only for this object's own variable name; other names are ignored.
     */
    public void setGmsVarFromString(String varName, String VarStr) {
                if (varName.equals(this.varName)) {
                        setData(VarStr); 
                }
    }
    /**
     * Name-based setters map this object's variable to index 0 and otherwise do nothing.
     */
    public void setGmsVar(String varName, int value) {
                if (varName.equals(this.varName)) {
                        setGmsVar(0, value); 
                }
    
    }
    public void setGmsVar(String varName, double value) {
            if (varName.equals(this.varName)) {
                        setGmsVar(0, value); 
                }
    
    }
    public void setGmsVar(String varName, String value) {
                if (this.varName.equals(varName)) {
                        setGmsVar(0, value); 
                }

    }

    /**
     * Numbers reach setData as text: setGmsVar(0, 7) passes "7" and setGmsVar(0, 2.5) passes
     * "2.5". Any index other than 0 is ignored.
     */
    public void setGmsVar(int varNo, int value) {
                if (varNo == 0) 
                         setData(String.valueOf(value));
    }
    public void setGmsVar(int varNo, double value) {
                if (varNo == 0) 
                         setData(String.valueOf(value));

    }
    public void setGmsVar(int varNo, String value) {
                if (varNo == 0) 
                         setData((String)value);
    }
        
     /**
      * Returns the table from the last setGmsArrayVar, or null for another name or before any
      * table is stored.
      */
     public Object getGmsArrayVar(String varName) {
                 if (varName.equals(this.varName))
                       return tableData;
                 return null;
                 
     }
     /**
      * Null is checked before the name, so any name clears tableData. A non-null value is stored
      * and passed to setData only if it is a GmsTabularData for this variable.
      */
     public void setGmsArrayVar(String varName, Object value) {
                if (value == null) {
                        tableData = null;
                        return;
                }
                if (varName.equals(this.varName) &&
                                (value instanceof GmsTabularData)) {
						
                        tableData = (GmsTabularData)value;
                        setData(tableData);
                        return;
                } 
    }
    public void updateVariables() {
    }

    /* Returns the client datasource string for client datasources,
       otherwise the full datasource string. */
    public String getKey() {
        if (clientDs)
          return clientDsString;
        else
          return dsString;
    }
    /**
     * Receives a String for scalar updates and a GmsTabularData for table updates; null tables
     * never arrive here.
     */
    protected void setData(Object tableData) {
        // Subclasses override this to receive the data
        return;
    }

    public boolean isGraphical() { return false; }
    public boolean isFunction() { return false; }
    public boolean isAlert() { return false; }
    public boolean isCache() { return false; }
    public boolean isControl() { return false; }
    public boolean isComposite() { return false; }
    
    /**
     * Names the icon after the shared DummyIcon that getIcon returns.
     */
    public String getIconName() { return "DummyIcon"; } 
    public boolean isExternal() { return false; }
    public String getIncludeFilename() { return null; }
    public long getModTime() { return 0; }
    /**
     * The server-name members keep nothing: the setter and the three-argument updateVarEntry do
     * nothing, and the getter returns null.
     */
    public void setVarServerName(String varName, String serverDsName) {}
    public String getVarServerName(String varName) { return null; }
    public void updateVarEntry(String varName, String serverDsName, String dsString){ }

}
