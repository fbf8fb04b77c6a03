package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;

import java.util.Arrays;

/**
 * Base class for a custom class that manages the storing of data to a historian.
 * <p>
 * The custom class implements the {@link #writeData(GmsTabularData, WriteDataParams)} method.
 */
public abstract class GmsRtHistorianCustomHandler {
  /**
   * When {@code writeData()} is called on a custom class, an instance of this class is passed as a
   * parameter describing the table to write.
   */
  public static class WriteDataParams {
    /** The name of the cache. */
    public String cacheName;

    /** The database name of the cache. */
    public String databaseName;

    /** The database table name of the cache. */
    public String dbTableName;

    /** Whether names should be quoted when producing SQL. */
    public boolean quoteNamesFlag;

    /** The column names of the index of the table being written.*/
    public String[] indexColumnNames;

    /** The timestamp column's name in the database. */
    public String timestampColumnName;

    /** The compaction type of the table; 0 when no compaction applies. */
    public int compactType;

    /** The compaction rules of the table. */
    public String compactRules;

    /** The compaction group-by value of the table. */
    public String compactGroupBy;

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("WriteDataParams{");
      sb.append("cacheName='").append(cacheName).append("'");
      sb.append(", databaseName='").append(databaseName).append("'");
      sb.append(", dbTableName='").append(dbTableName).append("'");
      sb.append(", quoteNamesFlag=").append(quoteNamesFlag);
      sb.append(", indexColumnNames=").append(Arrays.toString(indexColumnNames));
      sb.append(", timestampColumnName='").append(timestampColumnName).append("'");
      if (compactType != 0) {
        sb.append(", compactType=").append(compactType);
        sb.append(", compactGroupBy='").append(compactGroupBy).append("'");
        sb.append(", compactRules='").append(compactRules).append("'");
      }
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Write the tabular data to the historian.
   */
  public abstract void writeData(GmsTabularData data, WriteDataParams writeDataParams);

  /**
   * Write an error from {@code writeData()} to standard output.
   * @param params The parameters passed into the current call to {@code writeData()}. Will be included in the error string.
   * @param errorMessage The error string.
   */
  protected void writeErr(WriteDataParams params, String errorMessage) {
    System.out.println("ERROR in " + this.getClass().getSimpleName() + ".writeData() for historian " + params + ": " + errorMessage);
  }
}
