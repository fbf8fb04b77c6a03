package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsTabularData;

import java.awt.Rectangle;
import java.io.Serializable;

    //  Table Object
public class GmsDispSrvTableObj
				implements Serializable
{
    private static final long serialVersionUID = 1L;
	public String objName;      //  name of table object
	public boolean visible = true;  //  initially visible?
    public Rectangle extent;   	//  client area of table
    public Rectangle clip;		//  element's clipping extent (or min,max if not clipped)
    public GmsDispSrvActions actions;  //  actions
	public String[] ddColSubs;		//  if isDDCol(), spec for each col which provides 1st sub or null
    public int rowLabelMode;
    public String cellTextColor;
    public String cellBgColor;
    public String cellBgColorStripe;
    public int cellTextFont;
    public int cellTextSize;
    public String colHdrTextColor;
    public String colHdrBgColor;
    public int colHdrTextFont;
    public int colHdrTextSize;
    public String tableBgColor;
    public boolean horizGridVisFlag;    
    public boolean vertGridVisFlag;
    
    //  Data
    //  this table contains columns:
    //	if haveRownames
    //	  rowName
    //	else
    //    0, 1, 2, ...		//  row numbers from server polygon conversion (for certain use cases)
    //  L0, L1, ...			//  RAW labels: get image values from here
    //  [display cols]      //  various links, images, etc. set up by server
    public int numCols, totalNumRows;
    public int clientNumRows;   //  number of rows actually transmit (server may restrict this)
    public int clientRowOffset; // first row as absolute index (for new client-side sort, paging etc)
    public String colnames[];   //  column names as displayed in table
    public String tabdata_colnames[];		//  RAW column names from database
    public int coltypes[];		//  database column types
    public int index_colnums[];	//  cols used in index (PK), database col nums, null = rownum
    public boolean haveRownames;  //  first column of tabdata is rowname (t/f)
    public GmsTabularData rowdata;  //  holds actual database data (may be trimmed/serialized later)
    public String coldata_formatted[][];  //  string representation of data with formatting
    public int colwidths[];     //  widths in characters (as displayed on client)
    public int colaligns[];     //  -1 = left, 0 = center, 1 = right
    public short cellTextColors[][];    //  index to entry in cellColorMap[]
    public short cellBgColors[][];      //  same
    public String cellColorMap[];   //  map of specialized or conditional colors used in table
    public String imageNames[];  	//  names of image files that correspond to this table
    public int imageHeights[];  
    public byte[][] images;			//  image data (sent as binary base64-string)
    public boolean ddAnywhere;		//  drilldown anywhere?
    public boolean rowHeaderEnabledFlag;
    public boolean rowHeaderFilterColorsEnabledFlag;  //  show row-label column colors from server-side map
    public String rowHeaderBgColor;
    public String rowHeaderTextColor;
    public int rowHeaderTextFont;
    public int rowHeaderTextSize;
	public boolean multiSelect;			//  allow selection of multiple rows?
	public boolean scrollToSelection;		//  if true, select going to row will scroll table to show that row
    public boolean colResize;
    public boolean disableSort;
    public boolean rClickActFlag;
    public String menuGrp;
    public boolean removeLineBreaks;
    public int selectionClearedCounter;
    public int selectionClearedValue;
    public boolean ddSubsAutoUpdate; // mode: update dd subs on arrow-keys
    public boolean autoResizeFlag; // mode: resize currently-top modal window according to table's 'desired' size
    public boolean useKendo;        //  use Kendo Grid plugin?
    public int rowsPerPage;      //  rows per page, or 0 for no paging
    public boolean srvrPaging;      //  is paging implemented on server?
	public String hoverColor;  //  hover bg color, or null for default
	public String styleClass;	//  style-class
	public boolean treeGridFlag;   //  KENDO-only: is this a tree grid
	public String nodeIdColName, parentIdColName;   //  KENDO-only: names of id/parent cols for tree grid

    public static final String imagePrefix = "_Img>";  //  table content is image path

    public GmsDispSrvTableObj ()
    {
    }
}
