/*
 * Holds one cache definition, its settings kept as strings and its columns as an insertion-ordered
 * map of CacheField objects, and renders it as plain-text and HTML documentation, CREATE
 * TABLE/CREATE INDEX scripts for several databases, and a cost summary. The constructor parses
 * optional per-column string sizes. setRecordNewItems then turns the semicolon-separated history,
 * compaction, condense and index lists into fields and flags, and setRecordItems adds the named
 * item columns with their values. fixImplicitHistoryFields can then mark history columns when none
 * were listed. Every renderer walks the same fields map, so the order in which columns were first
 * inserted is the column order in all output.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Field values stay Strings as parsed, and flags such as modes are compared as text ("0", "1"),
 * not as numbers.
 */
public class CacheRecord
{
  private String cacheName;
  /**
   * Raw semicolon-separated list as given; the per-column history flags derived from it live on
   * the CacheField objects in fields.
   */
  private String historyColumns;
  private String itemNames;
  private String indexColumns;
  private String timeStampColumn;
  private String reservedField6;
  private String reservedField7;
  private String allowDuplicatesInHistory;
  private String compactionSpecs;
  private String compactionRules;
  private String compactionType;
  private String condenseCombineHistoryFlag;
  private String condenseRowFlag;
  private String condenseSpecs;
  private String condenseRowsInterval;
  private String condenseRowsRawDataTimeSpan;
  private String currentTableName;
  private String databaseName;
  private String description;
  private String historyTableName;
  private String historyTimeSpan;
  private String maxCurrentRows;
  private String maxHistoryRows;
  private String quoteColumnNameFlag;
  private String rowExpirationMode;
  private String rowExpirationTime;
  private String rowExpirationTimeForDelete;
  private String rowExpiredColumnName;
  private String rowExpiredIndexColumns;  
  private String reservedField30;
  private String valueTableCount;
  private String definitionFile;
  private String cacheGroupName;
  /**
   * Maps a column name to its size spec text; null when the constructor got no spec string, which
   * makes processCustomSizes be skipped.
   */
  private TreeMap<String, String> customStringSizes;
  
  /**
   * Keyed by column name; LinkedHashMap keeps first-insertion order, which decides column order in
   * every document, DDL script and GmsTabularData built from this record.
   */
  private LinkedHashMap<String, CacheField> fields;
  
  /**
   * Can refer to a field that is not in fields (a placeholder), so it is rendered separately from
   * the map-driven column lists.
   */
  private CacheField timeStampField;
  
  /**
   * customSizeSpec takes the form "name,size;name,size"; null means no custom sizes.
   */
  public CacheRecord(String cacheName,String group, String customSizeSpec)
  {
    // Every string field starts as "" so the renderers can call length() and equals() on settings
    // that the setters were never given.
    this.cacheName = "";
    this.historyColumns = "";
    this.itemNames = "";
    this.indexColumns ="";
    this.timeStampColumn = "";
    this.reservedField6 = "";
    this.reservedField7 = "";
    this.allowDuplicatesInHistory = "";
    this.compactionSpecs = "";
    this.compactionRules = "";
    this.compactionType = "";
    this.condenseCombineHistoryFlag = "";
    this.condenseRowFlag = "";
    this.condenseSpecs = "";
    this.condenseRowsInterval = "";
    this.condenseRowsRawDataTimeSpan ="";
    this.currentTableName = "";
    this.databaseName = "";
    this.description = "";
    this.historyTableName = "";
    this.historyTimeSpan = "";
    this.maxCurrentRows = "";
    this.maxHistoryRows = "";
    this.quoteColumnNameFlag = "";
    this.rowExpirationMode = "";
    this.rowExpirationTime = "";
    this.rowExpirationTimeForDelete = "";
    this.rowExpiredColumnName = "";
    this.rowExpiredIndexColumns = "";
    this.reservedField30 = "";
    this.valueTableCount = "";
    this.definitionFile = "";
    this.cacheGroupName = "";
    customStringSizes = null;
    // These two parameters overwrite the "" defaults and may be null; toTxtIndex and toHtmlIndex
    // test cacheGroupName for null to choose the file name.
    this.cacheName = cacheName;
    this.cacheGroupName = group;
    fields = new LinkedHashMap<String, CacheField>();  
    if(customSizeSpec != null)
    {
      customStringSizes = new TreeMap<>();
      // Each entry must contain a comma, otherwise parts has one element and parts[1] throws; a
      // repeated name keeps the last size given.
      String[] specs = customSizeSpec.split(";");
      Object previous = null;
      for(int i = 0; i < specs.length; i++ )
      {
        String[] parts = specs[i].split(",");
        customStringSizes.put(parts[0], parts[1]);
        
      }
    }
  }
  
  /**
   * Takes the cache settings and derives column flags from the list-valued ones: historyColumns
   * and indexColumns are "name;name", compactionSpecs and condenseSpecs are "name:spec;name:spec".
   * Those four must be non-null because they are split directly. A column not yet in fields is
   * added with the value "<missing>", and a later setRecordItems call does not replace it, so call
   * order decides which value a column keeps.
   */
  public void setRecordNewItems(
          String allowDuplicatesInHistory,
          String compactionSpecs,
          String compactionRules,
          String compactionType,
          String condenseCombineHistoryFlag,
          String condenseRowFlag,
          String condenseSpecs,
          String condenseRowsInterval,
          String condenseRowsRawDataTimeSpan,
          String currentTableName,
          String databaseName,
          String description,
          String historyColumns,
          String historyTableName,
          String historyTimeSpan,
          String indexColumns,
          String maxCurrentRows,
          String maxHistoryRows,
          String quoteColumnNameFlag,
          String rowExpirationMode,
          String rowExpirationTime,
          String rowExpirationTimeForDelete,
          String rowExpiredColumnName,
           String rowExpiredIndexColumns,
          String timeStampColumn,
          String valueTableCount
          )
  {
     this.historyColumns = historyColumns;
     String[] split = historyColumns.split(";");
     CacheField field, field1;
     for(int i = 0; i < split.length; i++)
     {
       // Empty pieces come from doubled or trailing semicolons; "a;;b;" splits to a, "" and b, and
       // the empty piece is skipped.
       if(split[i] == null || split[i].length() == 0)
       {
         continue;
       }
       field = fields.get(split[i]);
       if(field == null )
       {
         // Created here with "<missing>", so a column first seen in the history list sits in the
         // map before columns added later by setRecordItems.
         field1 = new CacheField(split[i],"<missing>"); 
         field1.setHistory();
         fields.put(split[i], field1);
       }
       else
       {
         field.setHistory();
       }
     }
     
     this.allowDuplicatesInHistory = allowDuplicatesInHistory;
     
     this.compactionSpecs = compactionSpecs;
     // Each non-empty entry must contain a colon: "Temp:average" flags Temp with compaction
     // "average", while "Temp" alone makes split2[1] throw.
     split = compactionSpecs.split(";");
     String[] split2;
     for(int i = 0; i < split.length; i++)
     {
       if(split[i] == null || split[i].length() == 0)
       {
         continue;
       }
       split2 = split[i].split(":");
       field = fields.get(split2[0]);
       if(field == null)
       {
         field1 = new CacheField(split2[0], "<missing>");
         field1.setCompaction(split2[1]);
         fields.put(split2[0], field1);
       }
       else
       {
         field.setCompaction(split2[1]);
       }
     }
     
     this.compactionRules = compactionRules;
     this.compactionType = compactionType;
     this.condenseCombineHistoryFlag = condenseCombineHistoryFlag;
     this.condenseRowFlag = condenseRowFlag;
     
     this.condenseSpecs = condenseSpecs;
     // Same "name:spec" parsing as the compaction list, but sets the condense spec on the field.
     split = condenseSpecs.split(";");
     for(int i = 0; i < split.length; i++)
     {
       if(split[i]== null || split[i].length() == 0)
       {
         continue;
       }
       split2 = split[i].split(":");
       field = fields.get(split2[0]);
       if(field == null)
       {
         field1 = new CacheField(split2[0], "<missing>");
         field1.setCondense(split2[1]);
         fields.put(split2[0], field1);
       }
       else
       {
         field.setCondense(split2[1]);
       }
     }
     
     this.condenseRowsInterval = condenseRowsInterval;
     this.condenseRowsRawDataTimeSpan = condenseRowsRawDataTimeSpan;
     this.currentTableName = currentTableName;
     this.databaseName = databaseName;
     this.description = description;
     this.historyTableName = historyTableName;
     this.historyTimeSpan = historyTimeSpan;
     this.maxCurrentRows = maxCurrentRows;
     this.maxHistoryRows = maxHistoryRows;
     this.quoteColumnNameFlag = quoteColumnNameFlag;
     this.rowExpirationMode = rowExpirationMode;
     this.rowExpirationTime = rowExpirationTime;
     this.rowExpirationTimeForDelete = rowExpirationTimeForDelete;
     this.rowExpiredColumnName = rowExpiredColumnName;
     this.rowExpiredIndexColumns = rowExpiredIndexColumns;
     this.valueTableCount = valueTableCount;
     
    this.indexColumns = indexColumns;
    // Index flags are set after history flags, so a column in both lists carries both flags; the
    // renderers test isIndex first and list it only as an index column.
    split = indexColumns.split(";");
    for(int i = 0; i < split.length; i++)
     {
       if(split[i] == null || split[i].length() == 0)
       {
         continue;
       }
       field = fields.get(split[i]);
       if(field == null)
       {
         field1 = new CacheField(split[i], "<missing>");
         field1.setIndex();
         fields.put(split[i], field1);
       }
       else
       {
         field.setIndex();
       }
     }
     this.timeStampColumn = timeStampColumn;
     
    // A time stamp column found in fields is flagged in place. Otherwise a standalone placeholder
    // is flagged, which appears only in the time stamp sections and never in the column lists, DDL
    // or type counts.
    if(timeStampColumn != null && timeStampColumn.length() > 0)
    {
       field = fields.get(timeStampColumn);
       if(field != null)
       {
         timeStampField = field;
       }
       else
       {
         //placeholder field for a time stamp column that is not among the known fields
         timeStampField = new CacheField(timeStampColumn, "<missing>");
       }
       timeStampField.setTimeStamp();
     }
     // A null mode still passes the "0" test; only a column already in fields gets the expired
     // flag, and an unknown name is ignored.
     if(!"0".equals(rowExpirationMode) && rowExpiredColumnName != null)
     {
       field = fields.get(rowExpiredColumnName);
       if(field != null)
       {
         field.setExpiredCol();
       }
     }
  }
  
/**
 * Adds item columns from two parallel semicolon-separated lists, name i paired with value i. Null
 * lists count as empty.
 */
public void setRecordItems(String itemNames, String itemValues, String definitionFile)
{
  if(itemNames == null)
  {
      itemNames = "";
  }
  this.itemNames = itemNames;
   String[] nameSplit = itemNames.split(";");
    if(itemValues == null)
    {
      itemValues = "";
    }
    // Names past the end of the value list, or paired with an empty value, are skipped: names
    // "A;B;C" with values "1;;3" add A=1 and C=3 only.
    String[] valueSplit = itemValues.split(";");
       CacheField field;
       for(int i = 0;  i < nameSplit.length; i++)
       {
         if(valueSplit.length > i && valueSplit[i] != null && valueSplit[i].length() != 0)
          {
            if(nameSplit[i] == null || nameSplit[i].length() == 0)
            {
              continue;
            }
            String value = valueSplit[i];
            // A value wrapped in double quotes is stored without them, so "\"abc\"" becomes abc.
            if(value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
            {
              value = value.substring(1, value.length() -1);
            }
            // Only new names are added; a field already in the map, including a "<missing>" one
            // from setRecordNewItems, keeps its existing value.
            field = fields.get(nameSplit[i]);
            if(field == null)
            {
              field = new CacheField(nameSplit[i],value);
              fields.put(nameSplit[i], field);
            }
          }  
       }   
   this.definitionFile = definitionFile;
  // Custom sizes are applied here, at the end, so they reach every field that exists at this
  // point. A field added later would not get its custom size.
  if(customStringSizes != null)
  {
    processCustomSizes();
    System.out.println("####### Customized string sizes were found and processed .- ");
  }
}
  
 /**
  * Matches each field name against the custom size keys exactly (case-sensitive) and hands the
  * size spec text to the matching field.
  */
 private void processCustomSizes()
 {
   Collection<CacheField> values = fields.values();
   String name;
   String sizeSpec;
   for(CacheField f : values)
   {
      name = f.getName();
      sizeSpec = customStringSizes.get(name);
      if(sizeSpec != null)
      {
        f.setCustomSize(sizeSpec);
      }
   }
 }
  
 
  
  
  public String getCacheName()
  {
    return cacheName;
  }
  
  /**
   * Produces one numbered line for the text index, e.g. "   3. cache.Pumps.txt" followed on the
   * next line by the first description line when there is a description. The number is padded to
   * width 2.
   */
  public String toTxtIndex(int cacheCount)
  {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    sb.append("cache");
    // Without a group the file name is just "cache.txt"; with one, the cache name is inserted,
    // giving cache.<name>.txt.
    if(cacheGroupName != null)
    {
      sb.append("." +this.cacheName);
    }
    sb.append(".txt" + nl);
     // The first-line row carries its own line separator; the branch without a description relies
     // on the separator already appended after the file name.
     if(this.description.length() > 0)
      {
        return String.format("  %2d", cacheCount) + ". " + sb.toString() + "      " + getFirstLine(this.description) +  nl;
         
      }
      else
      {
        return String.format("  %2d", cacheCount) + ". "+ sb.toString();
      }
    
  }

  /**
   * Builds two table rows: the numbered link to cache.html or cache.<name>.html, then the first
   * description line (empty when there is none).
   */
  public String toHtmlIndex(int cacheCount)
  {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    StringBuilder fn = new StringBuilder();
    fn.append("cache");
    if(cacheGroupName != null)
    {
      fn.append("." +this.cacheName);
    }
   
    fn.append(".html");
    sb.append("<a href='" + fn.toString() + "'>" + this.cacheName+ "</a><br>" + nl);
     
        return String.format("<tr><td align=right>%2d", cacheCount) + ". </td><td>" + sb.toString()  + 
                "</td></tr><tr><td></td><td>" + getFirstLine(this.description) +
                "</td></tr>"; 
  }
  
  
  /**
   * The dbType is passed through to each field's size lookup; both callers pass "Oracle". Worked
   * example: 288 rows per index and a 40 row size give "288 row/index * 40 bytes/row = 11520
   * bytes/index = 0.01152 MB", followed by one " times the number of X" per index column.
   */
  private String toHtmlTableSizeEstimate(String dbType)
  {
     String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    StringBuilder fullDesc = new StringBuilder();
    // The product is computed in int arithmetic and then divided by 1000000.0 as a double to get
    // megabytes.
    sb.append("" +getRowsPerIndex() + " row/index" + " * " + getBitsOnHistoryPerIndex(dbType) + " bytes/row = " +
            (getRowsPerIndex() * getBitsOnHistoryPerIndex(dbType)) +
            " bytes/index = " + ((getRowsPerIndex() * getBitsOnHistoryPerIndex(dbType)) / 1000000.0) + " MB" + this.getIndexNames());
    return sb.toString();
            
  }

  /**
   * Descriptions mark line breaks with the two characters backslash and n, not a real newline, so
   * the regex "\\\\n" matches that pair; "Pumps\nArea 1" (with a literal backslash) yields
   * "Pumps".
   */
  private String getFirstLine(String desc)
  {
    if(desc != null && desc.length() > 0)
    {
      return desc.split("\\\\n")[0];
    }
    else
    {
      return "";
    }
  }
   /**
    * Joins the description's escaped-newline pieces with spaces, leaving a trailing space. It
    * expects a non-null description, which the constructor's "" default gives.
    */
   private String formatHtmlDescription(String desc)
   {
      String[] split = desc.split("\\\\n");
      StringBuilder sb = new StringBuilder();
      for(int i = 0; i < split.length; i++)
      {
        sb.append(split[i] + " ");
      }
      return sb.toString();
   }
   
      /**
       * Text layout: the first line follows the "Description: " label, and each later line is
       * indented four spaces. An empty or null description returns just a line separator.
       */
      private String formatTxtDescription(String desc)
   {
     String nl = System.getProperty("line.separator");
     if(desc == null || desc.length() <=0)
     {
       return nl;
     }
      StringBuilder sb = new StringBuilder();
      String[] split = desc.split("\\\\n");
      for(int i = 0; i < split.length; i++)
      {
        if(i != 0)
        {
          sb.append("    ");
        }
        sb.append(split[i] + nl);
      }
      return sb.toString();
   }

   
   /**
    * Sections are emitted in fixed order: properties with the time stamp, index and data column
    * tables; current table; history table; data; primary and secondary compaction; historian. The
    * index loop comes before the data loop, so each column appears under one heading.
    */
   public String toHtmlCache()
   {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    sb.append("<h3>" + nl);
    sb.append("<b>Cache Properties</b>" + nl);
    sb.append("</h3>" + nl);
    sb.append("<div style=\"margin:0px 10px\">"+ nl);
    
    sb.append("<ul>"+ nl);
    sb.append("<li><b>Description: </b>" + this.formatHtmlDescription(description) + "</li>" + nl);
    sb.append("<li><b>Cache Definition File: </b>" + definitionFile + "</li>" + nl);
    sb.append("</ul>");
    
    sb.append("<table border=\"1\" width=\"800\" cellpadding=\"3\" cellspacing=\"0\" summary=\"\">" + nl);
    sb.append("<tr class=\"TableHeading\">" + nl);
    sb.append("<th align=\"center\" width=10%>" + nl);
    sb.append("<b>Type</b></th><th width=80%><b>Time Stamp Column</b></th>" + nl);
    sb.append("</tr>" + nl);
    // With no time stamp column given, a warning sentence goes where the table row would be.
    if(timeStampField != null)
    {
      sb.append(timeStampField.toHtml() + nl);
    }
    else
    {
      sb.append("Warning, time stamp column not defined (no data in cache?)" + nl);
    }
    sb.append("</table><br>" + nl);
    
    /********************************************************************************/
    sb.append("<a name=\"Index Columns\"></a>" + nl);
    sb.append("<table border=\"1\" width=\"800\" cellpadding=\"3\" cellspacing=\"0\" summary=\"\">" + nl);
    sb.append("<tr class=\"TableHeading\">" + nl);
    sb.append("<th align=\"center\" width=10%>" + nl);
    sb.append("<b>Type</b></th><th width=80%><b>Index Columns</b></th>" + nl);
    sb.append("</tr>" + nl);
    
    Collection<CacheField> values = fields.values();
    //for the index columns print first
    for(CacheField field: values)
    {
      if(field.isIndex())
      {
        sb.append(field.toHtml());
      }
    }  
    sb.append("</table><br>" + nl);
    sb.append("<a name=\"Data Columns\"></a>" + nl);
    sb.append("<table border=\"1\" width=\"800\" cellpadding=\"3\" cellspacing=\"0\" summary=\"\">" + nl);
    sb.append("<tr class=\"TableHeading\">" + nl);
    sb.append("<th align=\"center\" width=10%>" + nl);
    sb.append("<b>Type</b></th><th><b>Data Columns</b></th><th><b>History</b></th><th><b>Condense</b></th><th><b>Compaction</b></th>" + nl);
    sb.append("</tr>" + nl);
    // Data columns are every field that is neither index nor time stamp, whether or not it carries
    // history, condense or compaction settings.
    for(CacheField field: values)
    {
      if(field.isIndex() || field.isTimeStamp())
      {
         continue;
      }
      else
      {
         sb.append("    " + field.toDataHtml() + nl);
      } 
    } 
    sb.append("</table>" + nl);
 
    sb.append("</div>");
    sb.append("<h3>" + nl);
    sb.append("<b>Cache Current Table</b>" + nl);
    sb.append("</h3>" + nl);
    sb.append("<div style=\"margin:0px 10px\">"+ nl);
    sb.append("<ul>"+ nl);
    sb.append("<li><b>Max Number Of Current Rows: </b>" + this.maxCurrentRows +  "</li>" + nl);
    sb.append("<li><b>Row Expiration Mode: </b>" + rowExpirationMode);
    // Only modes "0" to "3" get a label and detail items; any other value prints just the raw
    // code.
    if(rowExpirationMode.equals("0"))
    {
      sb.append("-Off" + nl);
    }
    else if (rowExpirationMode.equals("1"))
    {
      sb.append("-Mark" + nl);
      sb.append("<li><b>Row Expiration Time: </b>" + rowExpirationTime + nl);
      sb.append("<li><b>Row Expired Column Name: </b>" + rowExpiredColumnName + nl);
      sb.append("<li><b>Row Expired Index Columns: </b>" + rowExpiredIndexColumns + nl);
    } 
    else if (rowExpirationMode.equals("2"))
    {
      sb.append("-Delete" + nl);
      sb.append("<li><b>Row Expiration Time: </b>" + rowExpirationTime + nl);
      sb.append("<li><b>Row Expired Index Columns: </b>" + rowExpiredIndexColumns + nl);
    } 
    else if (rowExpirationMode.equals("3"))
    {
      sb.append("-Mark&Delete" + nl);
      sb.append("<li><b>Row Expiration Time: </b>" + rowExpirationTime + nl);
      sb.append("<li><b>Row Expiration Time For Delete: </b>" + rowExpirationTimeForDelete + nl);
      sb.append("<li><b>Row Expired Column Name: </b>" + rowExpiredColumnName + nl);
      sb.append("<li><b>Row Expired Index Columns: </b>" + rowExpiredIndexColumns + nl);
    } 
    sb.append("</ul>");
    sb.append("</div>");
    
    sb.append("<h3>" + nl);
    sb.append("<b>Cache History Table</b>" + nl);
    sb.append("</h3>" + nl);
    
    sb.append("<div style=\"margin:0px 10px\">"+ nl);
    sb.append("<ul>"+ nl);
    // Any value other than "1", including "", is shown as "0-no".
    if(allowDuplicatesInHistory.equals("1"))
    {
      sb.append("<li><b>Allow duplicates in History: </b> 1-yes </li>" + nl);
    }
    else
    {
      sb.append("<li><b>Allow duplicates in History: </b> 0-no </li>" + nl);
    }
    
    sb.append("<li><b>History Time Span:  </b>" + this.historyTimeSpan +  "</li>" + nl);
    sb.append("<li><b>Max Number Of History Rows:  </b>" + this.maxHistoryRows +  "</li>" + nl);
    sb.append("</ul>");
    sb.append("</div>");
    sb.append("<h3>" + nl);
    sb.append("<b>Data</b>" + nl);
    sb.append("</h3>" + nl);
    sb.append("<div style=\"margin:0px 10px\">"+ nl);
    sb.append("<ul>"+ nl);
    sb.append("<li><b>Value Table Count:  </b>" + this.valueTableCount +  "</li>" + nl);
    sb.append("</ul>");
    sb.append("</div>");
    sb.append("<h3>" + nl);
    sb.append("<b>Data Compaction: Primary (in memory)</b>" + nl);
    sb.append("</h3>" + nl);
    sb.append("<div style=\"margin:0px 10px\">"+ nl);
    sb.append("<ul>"+ nl);
    // The interval and raw-data span are shown only when condensing is on ("1"); otherwise only
    // the flag is listed.
    if(condenseRowFlag.equals("1"))
    {
    sb.append("<li><b>Condense Rows Combine History Flag: </b>" + this.condenseCombineHistoryFlag +  "</li>" + nl);
    sb.append("<li><b>Condense Row Flag: </b>" + this.condenseRowFlag +  "</li>" + nl);
    sb.append("<li><b>Condense Rows Interval: </b>" + this.condenseRowsInterval +  "</li>" + nl);
    sb.append("<li><b>Condense Rows Raw Data Time Span: </b>" + this.condenseRowsRawDataTimeSpan +  "</li>" + nl);
    }
    else
    {
    sb.append("<li><b>Condense Row Flag: </b>" + this.condenseRowFlag +  "</li>" + nl);
    }
    sb.append("</ul>");
    sb.append("</div>");
    sb.append("<h3>" + nl);
    sb.append("<b>Data Compaction: Secondary (Historian)</b>" + nl);
    sb.append("</h3>" + nl);
    sb.append("<div style=\"margin:0px 10px\">"+ nl);
    sb.append("<ul>"+ nl);
    sb.append("<li><b>Compaction Rules:  </b>" + this.compactionRules +  "</li>" + nl);
    // Any type other than "0" or "1", including "", is labeled "2-displace".
    if(compactionType.equals("0"))
    {
      sb.append("<li><b>Compaction Type:  </b> 0-none </li>" + nl); 
    }
    else if(compactionType.equals("1"))
    {
      sb.append("<li><b>Compaction Type:  </b> 1-aggregate </li>" + nl); 
    }
    else
    {
      sb.append("<li><b>Compaction Type:  </b> 2-displace </li>" + nl); 
    }
    sb.append("</ul>");
    sb.append("</div>");
    
    /************************************************************************************/
    sb.append("<h3>" + nl);
    sb.append("<b>Historian</b>" + nl);
    sb.append("</h3>" + nl);
    sb.append("<div style=\"margin:0px 10px\">"+ nl);
    sb.append("<ul>"+ nl);
    sb.append("<li><b>Current Table Name:  </b>" + currentTableName + "</li>" + nl);
    sb.append("<li><b>Database Name:  </b>" + this.databaseName +  "</li>" + nl);
    sb.append("<li><b>History Table Name:  </b>" + this.historyTableName +  "</li>" + nl);
    sb.append("<li><b>Quote Column Name Flag:  </b>" + this.quoteColumnNameFlag +  "</li>" + nl);
    // The estimate is shown only when the compaction rules give a positive row count and a history
    // table is named. An empty rule string returns 0 and hides it.
    if(this.getRowsPerIndex() > 0 && historyTableName.length() > 0)
    {
      sb.append("<li><b>Database Table Size Estimate:  </b>"+
        this.toHtmlTableSizeEstimate("Oracle") + "</li>" + nl);
    }			
    sb.append("</ul>"+ nl);
    sb.append("</div>"+ nl);
    
    return sb.toString();
   }

   /**
    * Plain-text version of toHtmlCache with the same section order and the same value-to-label
    * mappings, indented with spaces.
    */
   public String toTxtCache()
   {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    sb.append("  Cache Properties" + nl);
    sb.append("  -------------------------------------------------------" + nl);
   
    sb.append("  Cache Name: " + cacheName + nl + nl);
    sb.append("  Description: " + this.formatTxtDescription(description) + nl);
    sb.append("  Definition File: " + this.definitionFile + nl+ nl);
   
    sb.append("  Time Stamp Column: " + nl);
    if(timeStampField != null)
    {
      sb.append("    " + timeStampField.toTxt() + nl);
    }
    else
    {
      sb.append("    Warning: time stamp column not defined (no data in cache?)" + nl);
    }
     sb.append(nl);
    sb.append("  Index Columns: " + nl);

    Collection<CacheField> values = fields.values();
    //for the index columns print first
    for(CacheField field: values)
    {
      if(field.isIndex())
      {
        sb.append("    " + field.toTxt() + nl);
      }
    }  
    sb.append(nl);
    sb.append("  Data Columns: " + nl);
    for(CacheField field: values)
    {
      if(field.isIndex() || field.isTimeStamp())
      {
         continue;
      }
      else
      {
         sb.append("    " + field.toDataTxt() + nl);
      } 
    } 
     
    sb.append(nl);
    sb.append(nl);
    sb.append("  Cache Current Table" + nl);
    sb.append("  -------------------------------------------------------" + nl);
    sb.append("  Max Number Of Current Rows: " + this.maxCurrentRows +  nl);
    sb.append("  Row Expiration Mode: " + rowExpirationMode);
    if(rowExpirationMode.equals("0"))
    {
      sb.append("-Off" + nl);
    }
    else if (rowExpirationMode.equals("1"))
    {
      sb.append("-Mark" + nl);
      sb.append("  Row Expiration Time: " + rowExpirationTime + nl);
      sb.append("  Row Expired Column Name: " + rowExpiredColumnName + nl);
      sb.append("  Row Expired Index Columns: " + rowExpiredIndexColumns + nl);
    }else if (rowExpirationMode.equals("2"))
    {
      sb.append("-Delete" + nl);
      sb.append("  Row Expiration Time: " + rowExpirationTime + nl);
      sb.append("  Row Expired Index Columns: " + rowExpiredIndexColumns + nl);
    }else if (rowExpirationMode.equals("3"))
    {
      sb.append("-Mark&Delete" + nl);
      sb.append("  Row Expiration Time: " + rowExpirationTime + nl);
      sb.append("  Row Expiration Time For Delete: " + rowExpirationTimeForDelete + nl);
      sb.append("  Row Expired Column Name: " + rowExpiredColumnName + nl);
      sb.append("  Row Expired Index Columns: " + rowExpiredIndexColumns + nl);
    } 
    sb.append(nl);
    sb.append("  Cache History Table" + nl);
     sb.append("  -------------------------------------------------------" + nl);
    sb.append("  Allow duplicates in History: " + this.allowDuplicatesInHistory);
    // Shows the raw flag followed by a label, e.g. "1-yes"; anything other than "1" reads as
    // "-no".
    if(allowDuplicatesInHistory.equals("1"))
    {
      sb.append("-yes" + nl);
    }
    else
    {
      sb.append("-no" + nl);
    }
    
    sb.append("  History Time Span: " + this.historyTimeSpan +  nl);
    sb.append("  Max Number Of History Rows: " + this.maxHistoryRows +  nl);

    sb.append(nl);
    sb.append("  Data" + nl);
    sb.append("  -------------------------------------------------------" + nl);
    sb.append("  Value Table Count: " + this.valueTableCount +  nl);
    sb.append(nl);
    sb.append("  Data  Compaction: Primary (in memory)" + nl);
    sb.append("  -------------------------------------------------------" + nl);
    if(condenseRowFlag.equals("1"))
    {
    sb.append("  Condense Rows Combine History Flag: " + this.condenseCombineHistoryFlag +  nl);
    sb.append("  Condense Row Flag: " + this.condenseRowFlag +  nl);
    sb.append("  Condense Rows Interval: " + this.condenseRowsInterval +  nl);
    sb.append("  Condense Rows Raw Data Time Span: " + this.condenseRowsRawDataTimeSpan +  nl);
    }
    else
    {
    sb.append("  Condense Row Flag: " + this.condenseRowFlag +  nl);
    }
    sb.append(nl);
    sb.append("  Data  Compaction: Secondary (Historian)" + nl);
    sb.append("  -------------------------------------------------------" + nl);
    // Unlike the HTML output, compaction rules are printed only when the type is not "0".
    if(compactionType.equals("0"))
    {
      sb.append("  Compaction Type: 0-none" + nl);
    }
    else
    {
    sb.append("  Compaction Rules: " + this.compactionRules +  nl);
    sb.append("  Compaction Type: " + this.compactionType );
    if(compactionType.equals("1"))
    {
    sb.append("-aggregate" + nl) ;
    }
    else
    {
    sb.append("-displace" + nl);
    }
    
    }
    sb.append(nl);
    sb.append("  Historian" + nl);
    sb.append("  -------------------------------------------------------" + nl);
    sb.append("  Current Table Name: " + currentTableName + nl);
    sb.append("  Database Name: " + this.databaseName +  nl);
    sb.append("  History Table Name: " + this.historyTableName +  nl);
    sb.append("  Quote Column Name Flag: " + this.quoteColumnNameFlag +  nl);
    // Reuses the HTML-named estimate builder because its output has no markup.
    if(this.getRowsPerIndex() > 0 && historyTableName.length() > 0)
    {
      sb.append("  Database Table Size Estimate: "+
        this.toHtmlTableSizeEstimate("Oracle") + nl);
    }			
    
    return sb.toString(); 
   }
 
  
  /**
   * Builds the suffix shared by both index names, based on the lowercased history table name. For
   * ORACLE and SYBASE the name "rtvts"/"rtvpk" plus the suffix is kept within 30 characters; other
   * database types always get "_" plus the name.
   */
  private String getIndexString(String databaseType)
  {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    String lowerTableName = historyTableName.toLowerCase();
    if("ORACLE".equals(databaseType) || "SYBASE".equals(databaseType))
    {
      // The 6 counts the "rtvts" or "rtvpk" prefix plus the underscore, so table names up to 24
      // characters are used as they are.
      if(6 + lowerTableName.length() <= 30)
      {
         sb.append("_" + lowerTableName);
      }
      else
      {
        if("ORACLE".equals(databaseType) || "SYBASE".equals(databaseType))
        {
          int tableHash = 0;
          //hash of the table name, used to shorten index names that would be too long
          for(int i = 0; i  < lowerTableName.length(); i++)
          {
            tableHash += (int)lowerTableName.charAt(i) * (i + 1);
          }
          // Example: a 30-character name gives a hex hash plus "_" plus the name, cut to 25
          // characters. With the 5-character prefix that makes exactly 30, and the hash keeps
          // different long names with the same start apart.
          String shortName = Integer.toString(tableHash,16).toUpperCase();
          shortName = shortName + '_' + lowerTableName;
          shortName = shortName.substring(0,25);
          sb.append(shortName);
       
        }
      }
    }
    else
    {
       sb.append("_" + lowerTableName);
    }
    return sb.toString();
  }
  
  /**
   * Emits a time stamp index (rtvts...) on the history table and, when index columns exist, a
   * composite index (rtvpk...) on the index columns followed by the time stamp. shouldAddSemiColon
   * ends each statement with ";".
   */
  private String writeDbIndexes(boolean shouldAddSemiColon, String databaseType)
  {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    String indexString = this.getIndexString(databaseType);
    sb.append("CREATE INDEX \"rtvts" + indexString + "\" ON \"" + this.historyTableName+ "\" (\"" + timeStampColumn+ "\")");
    if(shouldAddSemiColon) sb.append(";");
    sb.append(nl);  
    if(indexColumns.length() > 0)
	{
	  // This rewrites the indexColumns field itself, removing one trailing semicolon; the change
	  // persists for later calls and for the HTML/text output.
	  if(this.indexColumns.endsWith(";"))
	   {
		   this.indexColumns = this.indexColumns.substring(0,this.indexColumns.length() - 1  );
	   }
	   // Turns "Site;Tag" into Site","Tag so that, inside the surrounding quotes, each column is
	   // quoted: ("Site","Tag","TS").
	   String indexes = this.indexColumns.replace(";","\",\"");
     sb.append("CREATE INDEX \"rtvpk" + indexString  + "\" ON \"" + historyTableName + "\" (\"" + indexes+ "\",\"" + timeStampColumn + "\")");
     if(shouldAddSemiColon)sb.append(";");
     sb.append(nl);
  }
  return sb.toString();
}

   /**
    * DB2 DDL: one column line per field whose toDB2() text is non-empty, then the USERSPACE1
    * tablespace clause and the indexes. It returns "" and prints a message when either the
    * database name or the history table name is empty.
    */
   public String toDB2Doc()
   {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    String field;
    if(databaseName.length() <= 0 || historyTableName.length() <= 0)
    {
        System.out.println(cacheName+ ": DB name or table name are empty: DB name is " + 
                databaseName +
          ", table name is " + historyTableName);
        return "";
    } 
    sb.append("CREATE TABLE \"" + historyTableName + "\" (" + nl);
    Collection<CacheField> values = fields.values();
    for(CacheField cf : values)
    {
      field = cf.toDB2();
      if(field.length() > 0)
      {
        sb.append(field + " ," + nl);
      }
    }
    // Removes three characters, the " ," separator plus a one-character line separator, after the
    // last column.
    if(sb.length() > 3)
    {
      sb.deleteCharAt(sb.length()-1);
      sb.deleteCharAt(sb.length()-1);
      sb.deleteCharAt(sb.length()-1);
    }
    sb.append(")" + nl + "IN \"USERSPACE1\" ;" + nl);
    sb.append(writeDbIndexes(true,"DB2"));
    return sb.toString();
   }
  
   /**
    * MySQL DDL on one line: columns joined by " ,", the last two characters removed, then the
    * index statements ending in semicolons.
    */
   public String toMySqlDoc()
   {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    String field;
    if(databaseName.length() <= 0 || historyTableName.length() <= 0)
    {
        System.out.println(cacheName+ ": DB name or table name are empty: DB name is " + 
                databaseName +
          ", table name is " + historyTableName);
        return "";
    }
    sb.append("CREATE TABLE \"" + historyTableName + "\" (");
    Collection<CacheField> values = fields.values();
    for(CacheField cf : values)
    {
      field = cf.toMySql();
      if(field.length() >0 )
      {
       sb.append(field + " ,");
      }
    }
    if(sb.length() > 2)
    {
     sb.deleteCharAt(sb.length()-1);
     sb.deleteCharAt(sb.length()-1);
    }
    sb.append(");" + nl);
    sb.append(writeDbIndexes(true, "MySQL"));
    return sb.toString();
   }
   
   /**
    * Oracle DDL: columns joined by ", " on one line, followed by fixed storage clauses. It needs
    * both the database and history table names.
    */
   public String toOracleDoc()
   {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    String field;
    
	
    if(databaseName.length() <= 0 || historyTableName.length() <= 0)
    {
        System.out.println(cacheName+ ": DB name or table name are empty: DB name is " + 
                databaseName +
          ", table name is " + historyTableName);
        return "";
    }
	
    sb.append("CREATE TABLE \"" + historyTableName + "\" (");
    Collection<CacheField> values = fields.values();
    for(CacheField cf : values)
    {
      field = cf.toOracle();
      if(field.length() >0 )
      {
       sb.append(field + ", ");
      }
    }
	
    // Drops the ", " left after the last column.
    if(sb.length() > 2)
    {
     sb.deleteCharAt(sb.length()-1);
     sb.deleteCharAt(sb.length()-1);
    }
    
    sb.append(" ) TABLESPACE \"USERS\" PCTFREE 10 INITRANS 1 MAXTRANS 255 STORAGE ( INITIAL 64K BUFFER_POOL DEFAULT) LOGGING NOCOMPRESS;" + nl);

    sb.append(writeDbIndexes(true, "ORACLE"));
    return sb.toString();
   }
    
 
   /**
    * SQL Server DDL uses bracketed names and ends the table with a GO batch line. Only the history
    * table name is required here, and the index statements get no semicolons.
    */
   public String toSqlServerDoc()
   {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    String field;
	
     if(historyTableName.length() <= 0 )
    {
        System.out.println(cacheName+ ": DB name or table name are empty: DB name is " + 
                databaseName +
          ", table name is " + historyTableName);
        return "";
    }
    sb.append("CREATE TABLE [" + historyTableName + "] (" + nl);
    Collection<CacheField> values = fields.values();
    for(CacheField cf : values)
    {
      field = cf.toSqlServer();
      if(field.length() >0 )
      {
       sb.append("\t\t" +field + " ," + nl);
      }
    }
    // Three characters again stand for " ," plus a one-character line separator after the last
    // column.
    if(sb.length()>2)
    {
      sb.deleteCharAt(sb.length()-1);
      sb.deleteCharAt(sb.length()-1);
      sb.deleteCharAt(sb.length()-1);
    } 
    sb.append(nl + ") ON [PRIMARY]" + nl + "GO" + nl);
    sb.append(writeDbIndexes(false, "SQLSERVER"));
    return sb.toString();
   }
   
   
   /**
    * Sybase DDL: columns joined by ", " on one line, then the index statements without semicolons.
    * It needs both the database and history table names.
    */
   public String toSyBaseDoc()
   {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    String field;
    if(databaseName.length() <= 0 || historyTableName.length() <= 0)
    {
        System.out.println(cacheName+ ": DB name or table name are empty: DB name is " + 
                databaseName +
          ", table name is " + historyTableName);
        return "";
    }
    sb.append("CREATE TABLE \"" + historyTableName + "\" (");
    Collection<CacheField> values = fields.values();
    for(CacheField cf : values)
    {
      field = cf.toSyBase();
      if(field.length() >0 )
      {
       sb.append(field + ", ");
      }
    }
	if(sb.length() > 2)
    {
     sb.deleteCharAt(sb.length()-1);
     sb.deleteCharAt(sb.length()-1);
    }
    sb.append(")" + nl);
    sb.append(writeDbIndexes(false, "SYBASE"));
    return sb.toString();
   }
   
   /**
    * HSQLDB DDL creates a MEMORY table with one tab-indented column per line, then the index
    * statements with semicolons. Only the history table name is required.
    */
   public String toHsqlServerDoc()
   {
    String nl = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder();
    String field;
	if(historyTableName.length() <= 0)
    {
        System.out.println(cacheName+ ": DB name or table name are empty: DB name is " + 
                databaseName +
          ", table name is " + historyTableName);
        return "";
    }
    // The trailing " ," and separator are removed afterwards the same way as in the DB2 and SQL
    // Server scripts.
    sb.append("CREATE MEMORY TABLE \"" + historyTableName + "\" ("+nl);
    Collection<CacheField> values = fields.values();
    for(CacheField cf : values)
    {
      field = cf.toHSQLDB();
      if(field.length() >0 )
      {
       sb.append("\t\t" +field + " ," + nl);
      }
    }
	if(sb.length()>2)
    {
      sb.deleteCharAt(sb.length()-1);
      sb.deleteCharAt(sb.length()-1);
      sb.deleteCharAt(sb.length()-1);
    } 
    sb.append(nl + ");" + nl);
    sb.append(writeDbIndexes(true, "HSQLDB"));
    return sb.toString();
   }
   
   /**
    * Relies on the flags set by setRecordNewItems, so it only has something to change after that
    * call. If at least one field already has history, nothing changes.
    */
   public void fixImplicitHistoryFields()
   {
     if(fields == null) return;
     if(fields.isEmpty()) return;
     boolean hasHistory = false;
     for(CacheField field: fields.values())
     {
       if(field.isHistory())
       {
         hasHistory = true;
         break;
       }
     }
     // With no history column listed, every plain column becomes a history column; for example,
     // fields TS (time stamp), Site (index) and Temp leave only Temp newly flagged.
     if(!hasHistory)
     {
       for(CacheField field : fields.values())
       {
         if(field.isIndex() || field.isTimeStamp() || field.isExpiredCol())
         {
           //index, time stamp and expired columns keep their flags
           continue;
         }
         else
         {
           field.setHistory();
         }
       }
     }
   }
   
   
   /**
    * Column count and order follow the fields map; each CacheField adds its own column definition
    * to the table.
    */
   public GmsTabularData makeGmsTabularData()
  {
  GmsTabularData table = new GmsTabularData(fields.size());
  for(CacheField cf : this.fields.values() )
  {
    cf.addColumnDefinition(table);
  }
  return table;
  }
   
  
  //keys are the column type codes, in the order DATE, STRING, LONG, BOOLEAN, INTEGER, DOUBLE, FLOAT
  public HashMap<Integer,Integer> getHistoryColumnTypeCounts()
  {
    // Every expected type code starts at 0 so the counters can be incremented. A field whose
    // getGmsTabularDataType() returns any other code would find null here and throw on ++val.
    HashMap<Integer, Integer> map = new HashMap<>(fields.size());
    Integer val;
    map.put(16,0);
    map.put(256,0);
    map.put(3,0);
    map.put(32,0);
    map.put(2,0);
    map.put(8,0);
    map.put(4,0);
    
    int type;
    for(CacheField cf : fields.values())
    {
       // Counts only the columns that go into the history table: history, index or time stamp
       // fields. The time stamp counts only when its field is in the map.
       if(!cf.isHistory() && !cf.isIndex() && !cf.isTimeStamp())
       {
         continue;
       }
       else
       {
         type = cf.getGmsTabularDataType();
         val = map.get(type);
         map.put(type, ++val);
       }
    }
    return map;
  }
  
  /**
   * Same seven zero-initialised type codes as getHistoryColumnTypeCounts, but counts every field
   * regardless of flags.
   */
  public HashMap<Integer,Integer> getColumnTypeCounts()
  {
    HashMap<Integer, Integer> map = new HashMap<>(fields.size());
    Integer val;
    map.put(16,0);
    map.put(256,0);
    map.put(3,0);
    map.put(32,0);
    map.put(2,0);
    map.put(8,0);
    map.put(4,0);
    
    int type;
    for(CacheField cf : fields.values())
    {
      type = cf.getGmsTabularDataType();
      val = map.get(type);
      map.put(type, ++val);
    }
    return map;
  }
  
  
  /**
   * Estimates rows per index value by summing one figure per compaction rule. Rules are separated
   * by ";" and each has the form "<number><unit> <number><unit>", e.g. "2d 10m". An empty rule
   * string returns 0.
   */
  private int getRowsPerIndex()
  {
    Double rowsPerEveryTwoSeconds;
    if(this.condenseRowsInterval.length() <=0 )
    {
      rowsPerEveryTwoSeconds = 1.0;
    }
    else
    {
       // Per-minute base rate: an interval of "30" gives 2.0 and "45" gives about 1.33, which is
       // later rounded up to 2. With no interval the rate is 1.0. A non-numeric interval throws
       // NumberFormatException.
       rowsPerEveryTwoSeconds = 60.0 / Integer.valueOf(this.condenseRowsInterval).intValue();
    }
    int rows=0;
    int newRows = 0;
    int number = 0;
    if(this.compactionRules.length() <= 0)
    {
      return 0;
    }
    String[] split = compactionRules.split(";");
    String s;
    String[] split2;
    char timeUnit;
    char newTimeUnit;
    for(int i = 0; i < split.length; i++)
    {
      // Each rule needs a space-separated second token, otherwise split2[1] throws.
      split2 = split[i].split(" ");
      // A first token of one character or less leaves rows at the previous rule's value.
      if(split2[0].length() > 1)
      {
        timeUnit = split2[0].charAt(split2[0].length() - 1);
        
        number = Integer.valueOf(split2[0].substring(0, split2[0].length() - 1));
        
        rows  = (int) Math.ceil(rowsPerEveryTwoSeconds);
        rows = rows * number;
        // Units scale minutes to the period: h*60, d*1440, w*10080, M*44640 (31 days). Any other
        // unit, such as m, leaves the count as it is. Example with rate 1.0: "2d" gives 1*2*1440 =
        // 2880.
        switch(timeUnit)
        {
          case 'h': rows = rows * 60; break;
          case 'd': rows = rows * 60 * 24; break;
          case 'w': rows = rows * 60 * 24 * 7; break;
          case 'M': rows = rows * 60 * 24 * 31; break;
          default:
        }
      }
      
      // The second token gives the bucket size. "10m" divides 2880 by 10 to get 288; a "-" or an
      // empty number leaves rows unchanged; any unit other than m sets a flat 10000.
      if(split2[1].length() >= 1)
      {
        newTimeUnit = split2[1].charAt(split2[1].length() - 1);
        s = split2[1].substring(0,split2[1].length() - 1);
        if(s.length() > 0 && (s.compareTo("-") != 0))
        {  
          number = Integer.valueOf(s);
          if (newTimeUnit == 'm')
          {
            rows = rows / number;
          }
          else
          {
            rows = 10000; 
          }
        }
      }
      // Rules are summed; "2d 10m;1w 1h" adds 288 and 10000 for 10288.
      newRows += rows;
    }
    return newRows;
  }
 
  /**
   * Produces the " times the number of <index column>" tail of the size estimate, once per index
   * field in map order.
   */
  public String getIndexNames()
  {
    StringBuilder sb = new StringBuilder();
    for(CacheField cf : fields.values() )
    {
      if(cf.isIndex())
      {
        sb.append(" times the number of " + cf.getName());
      }
    }
    return sb.toString();
  }
  
  
  /**
   * Sums the field sizes for the given database type over index, history and time stamp columns.
   * Each field is counted once even if it has several flags, and the sum is integer-divided by 8,
   * e.g. 330 gives 41.
   */
  private int getBitsOnHistoryPerIndex(String dbType)
  {
    int bits = 0;
    for(CacheField field: fields.values())
    {
      if(field.isIndex())
      {
        bits+=field.getCacheFieldSize(dbType);
      }
      else if(field.isHistory())
      {
        bits+=field.getCacheFieldSize(dbType);
      }
      else if(field.isTimeStamp())
      {
        bits+=field.getCacheFieldSize(dbType);
      }
    }
    return bits/8;
    
  }
  
   
  /**
   * Writes a header line of type names and, under it, the history column counts in the same order,
   * read from getHistoryColumnTypeCounts.
   */
  private void addCacheCostInfo(StringBuffer sb,String nl)
  {
    sb.append(nl);
    sb.append("  Cache Cost Info").append(nl);
    sb.append("  ===============").append(nl);
    HashMap<Integer,Integer> types = getHistoryColumnTypeCounts();
    sb.append("  ");
    sb.append("DATE").append(", ");
    sb.append("STRING").append(", ");
    sb.append("LONG").append(", ");
    sb.append("BOOLEAN").append(", ");
    sb.append("INTEGER").append(", ");
    sb.append("DOUBLE").append(", ");
    sb.append("FLOAT").append(" ");
    sb.append(nl);
    sb.append("  ");
    sb.append(types.get(Integer.valueOf(16))).append(", ");
    sb.append(types.get(Integer.valueOf(256))).append(", ");
    sb.append(types.get(Integer.valueOf(3))).append(", ");
    sb.append(types.get(Integer.valueOf(32))).append(", ");
    sb.append(types.get(Integer.valueOf(2))).append(", ");
    sb.append(types.get(Integer.valueOf(8))).append(", ");
    sb.append(types.get(Integer.valueOf(4))).append(" ");
    sb.append(nl);
    sb.append(nl);
  }
  
  /**
   * Lists the history column names separated by semicolons and then, if any exist, the names over
   * 30 characters. After that it writes two identical group-by lists. DeltaLONG_TIME_STAMP and
   * RateLONG_TIME_STAMP are always left out.
   */
  private void addCacheHistoryInfo(StringBuffer sb,String nl)
  {
     sb.append(nl);
     sb.append("  Cache History Info").append(nl);
     sb.append("  ==================").append(nl);
     //empty line
     sb.append(nl);
     sb.append("  ");
     sb.append("historyColumnNames: ").append(nl);
     //names longer than 30 characters are collected as too long for Oracle
     sb.append("  ");
     List<String> olst = new ArrayList<>();
     for(CacheField field : fields.values())
     {
       if(field.isHistory())
       {
         String name = field.getName();
         if(!name.equals("DeltaLONG_TIME_STAMP") && !name.equals("RateLONG_TIME_STAMP"))
         {
           sb.append(name).append(";");
           if(name.length() > 30 )
           {
             olst.add(name);
           }
         }
       }
     }
     sb.append(nl);
     if(!olst.isEmpty())
     {
      sb.append(nl);
      sb.append("  History Column Names too long for oracle ").append("(max 30 chars)").append(nl);
      sb.append("  ******************************").append(nl);
      // Each long name is prefixed with two spaces, with no separator between names, so they all
      // stay on one line.
      for(String ol: olst)
      {
        sb.append("  ").append(ol);
      }
      sb.append(nl);
      sb.append(nl);
       
     }
     sb.append(nl);
     sb.append("  ");
     sb.append("condenseRowsGroupBy: ").append(nl);
     sb.append("  ");
     addGroupByFields(sb);
     sb.append(nl);
     sb.append(nl);
     sb.append("  ");
     sb.append("compactionGroupBy: ").append(nl);
     sb.append("  ");
     addGroupByFields(sb);
     sb.append(nl);
     sb.append(nl);
    
  }
  
 /**
  * Every branch appends the same ":average ;" suffix, so the result is each history column except
  * the two LONG_TIME_STAMP names with ":average ;" appended, in map order.
  */
 private void addGroupByFields(StringBuffer sb)
 {
   for(CacheField cf : fields.values() )
   {
     if(!cf.isHistory()) continue; 
    String name = cf.getName();
    if(!name.equals("DeltaLONG_TIME_STAMP") && !name.equals("RateLONG_TIME_STAMP"))
    {
      
      if(name.startsWith("Delta"))
     {
       sb.append(name).append(":average ;");  
     }
    else if(name.startsWith("Rate"))
    {
      sb.append(name).append(":average ;");
    }
    else
    {
        sb.append(name).append(":average ;");
    }
    }
   } 
 }
    
    
    
    
 
 /**
  * Cost report for one cache: the table line, history info, then type counts. Like most DDL
  * builders it needs both the database and history table names, and otherwise it prints a message
  * and returns "".
  */
 public String toCostDoc(String nl)
 {
  
   StringBuffer sb = new StringBuffer();
   if(databaseName.length() <= 0 || historyTableName.length() <= 0)
    {
        System.out.println(cacheName+ ": DB name or table name are empty: DB name is " + 
                databaseName +
          ", table name is " + historyTableName);
        return "";
    }

    sb.append(nl);
    sb.append("  TABLE " + historyTableName + "\" (" + nl);
    addCacheHistoryInfo(sb, nl);
    addCacheCostInfo(sb, nl);
    return sb.toString();
 }
}
