package com.sl.gmsjrtview;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sl.gmsjrt.GmsTabularData;

import java.util.ArrayList;
import java.util.BitSet;

/**
 *
 * Support for encoding/decoding back-end support for Kendo UI server side
 * datatable sorting and filtering.
 *
 */
public class KendoUtils {

	public static boolean verbose = false;

	/**
	 * class to describe state of a table sort, from/to Kendo side
	 */
    public static class SortCols {

        public ArrayList<SortCol> sorts = new ArrayList<SortCol>();

        public void addColumn(int colNum, String ascending) {
            sorts.add(new SortCol(colNum, ascending));
        }

        public void addColumn(String colName, String ascending) {
            sorts.add(new SortCol(colName, ascending));
        }

        public boolean equals(Object o) {
            if (!(o instanceof SortCols)) {
                return false;
            }
            SortCols s = (SortCols) o;
            if (this.sorts.size() != s.sorts.size()) {
                return false;
            }
            for (int i = 0; i < this.sorts.size(); i++) {
                if (!this.sorts.get(i).equals(s.sorts.get(i))) {
                    return false;
                }
            }
            return true;
        }

        public String toString() {
            return "Sort on " + sorts.size() + " columns";
        }

        public void apply(GmsTabularData gms) {
            if (gms == null) {
                return;
            }
            int nSorts = sorts.size();
            if (nSorts == 0) {
                return;
            }
            long t1 = System.currentTimeMillis();
            int cols[] = new int[nSorts];
            boolean asc[] = new boolean[nSorts];
            for (int i = 0; i < nSorts; i++) {
                SortCol sc = sorts.get(i);
                if (sc.columnNumber < 0 && sc.columnName != null) {
                    // lookup column by name
                    sc.columnNumber = gms.getColumnIndex(sc.columnName);
                }
                cols[i] = sc.columnNumber;
                asc[i] = sc.ascending;
            }
            gms.sortRows(cols, asc, false);
            long t2 = System.currentTimeMillis();
            if (verbose) {
                System.out.println(toString() + ":" + (t2 - t1));
            }
        }
    }

	/**
	 * class to describe one column state of a table sort, from/to Kendo side.
	 */
    public static class SortCol {
        public int columnNumber = -1;
        public String columnName;
        public boolean ascending;

        public SortCol(int columnNumber, String dir) {
            this.columnNumber = columnNumber;
            ascending = !"desc".equals(dir);
        }
        public SortCol(String columnName, String dir) {
            this.columnName = columnName;
            this.columnNumber = -1; // symbolic, looked up by name in SortCols.apply
            ascending = !"desc".equals(dir);
        }

        public boolean equals(Object o) {
            if (!(o instanceof SortCol)) {
                return false;
            }
            SortCol s = (SortCol) o;
            return (s.ascending == this.ascending
                    && s.columnNumber == this.columnNumber
                    && strEquals(this.columnName, s.columnName, false)
                    );
        }

        public String toString() {
            return "sort col " + columnNumber + " " + (ascending?"asc":"desc");
        }
    }

	/**
	 * Process JSON describing a datatable sort request.
	 *
	 * @param json JSON sort array, or an object holding it under "sort", such as
	     {"sort":[{"column":"x","dir":"desc"}]}
	 * @return SortCols, or null if erroneous or empty
	 */
	 public static SortCols processSortJSON(JsonElement json) {

         SortCols resultSort = null;

         if (json != null) {
             if (!json.isJsonArray() && json.isJsonObject()) {
                 json = json.getAsJsonObject().get("sort");
             }
         }
         if (json != null && json.isJsonArray()) {
             try{
              resultSort = _processSortJSON(json.getAsJsonArray());
             }catch(Throwable t){
                 System.out.println("error " + t + " while parsing json sort: " + json.toString());
              return null;
             }
         }
		 return resultSort;
     }

	/**
	 * Helper function for processSortJSON.
	 *
	 * @param arr JSON Array
	 * @return SortCols, or null if no sort column was found
	 */
        private static SortCols _processSortJSON(JsonArray arr) {

        int nSorts = arr.size();
        if (nSorts == 0) {
            return null;
        }
        SortCols result = new SortCols();

        for (int i = 0; i < nSorts; i++) {
            JsonElement elem = arr.get(i);
            if (!elem.isJsonObject()) {
                continue;
            }
            JsonObject oeltObj = elem.getAsJsonObject();

            // Sort
            {
                String dir = "asc";
                JsonElement dirOult = oeltObj.get("dir");
                if (dirOult != null) {
                    dir = dirOult.getAsString();
                }
                int colNum = getColNumFromField(oeltObj);
                if (colNum > -1) {
                    result.addColumn(colNum, dir);
                } else {
                    String colName = getColName(oeltObj);
                    if (colName != null) {
                        result.addColumn(colName, dir);
                    }
                }
            }
        }
        if (result.sorts == null || result.sorts.size() == 0) {
            return null;
        }
        return result;
    }

	/**
	 * class to describe a table filter state, from/to Kendo side.
	 *
	 * Filters form a tree:
	 * <ul>
	 * <li>FilterList(logic) combines its child filters, such as and(X, or(Y, Z)).
	 * <li>FilterElement is a single test on one column, and is always a leaf.
	 * </ul>
	 * The root and the children of a FilterList can each be either kind.
	 */
    public static abstract class Filter {

        protected Filter parent;

        /**
         * Function to apply the filter to test a set of rows of a datatable.
         * @param gmsSrc table
         * @param startingRows rows to be tested
         * @return {@link KBitSet} with those rows matched noted
         */
        protected abstract KBitSet apply(GmsTabularData gmsSrc, KBitSet startingRows);


        /**
         * Apply this Filter object to a rowset.
         * @param gmsSrc source
         * @return new table with result of applying this filter to source
         */
        public GmsTabularData apply(GmsTabularData gmsSrc) {
            if (gmsSrc == null) {
                return null;
            }
            long st = System.currentTimeMillis();
			GmsTabularData gmsResult = null;
            try {
                gmsSrc.readLock();

                int nSrcRows = gmsSrc.getNumRows();
                BitSet matchedRows = findMatchingRows(gmsSrc);

                int nResultRows = matchedRows.cardinality();
                // optimization, no filter effect, no work to do
                if (nSrcRows == nResultRows) {
                    return gmsSrc;
                }
                gmsResult = gmsSrc.cloneStructure();
                gmsResult.setRowCapacity(nResultRows);
                int dstRow = 0;
                for (int srcRow = matchedRows.nextSetBit(0); srcRow >= 0;
                        srcRow = matchedRows.nextSetBit(srcRow+1)) {
                    gmsResult.addRow(gmsSrc.getRowName(srcRow));
                    GmsTabularData.copyRowData(gmsResult, dstRow, gmsSrc, srcRow, true, true);
                    dstRow++;
                }
            } catch (Throwable t) {
                if (verbose) {
                    t.printStackTrace();
                }
                gmsResult = gmsSrc;
            } finally {
                gmsSrc.readUnlock();
                long en = System.currentTimeMillis();
                if (verbose) {
                    System.out.println("filter time=" + (en - st) );
                }
            }
            return gmsResult;
        }

		/**
		 * Apply this Filter object to determine which rows if any are eligible
		 * @return {@link BitSet} with those eligible rows matched noted
		 */
        protected BitSet findMatchingRows(GmsTabularData gmsSrc) {
            if (gmsSrc == null) {
                return null;
            }
            BitSet result = null;

            try {
                gmsSrc.readLock();
                int nSrcRows = gmsSrc.getNumRows();
                KBitSet startingMatchedRows = new KBitSet(nSrcRows);
                startingMatchedRows.setAll();

                result = apply(gmsSrc, startingMatchedRows);
            } finally {
                gmsSrc.readUnlock();
            }

            return result;
        }

		/**
		 * for debug, number of parent filter levels between here and root
		 */
        int getDepth() {
            int result = 0;
            Filter node = parent;
            while (node != null) {
                result++;
                node = node.parent;
            }
            return result;
        }

    }
    public static enum Logic {
        OR,
        AND
    }

    /**
     * This is a form of Filter which is a list of sub-filters,
     * which are to be combined by a linear logic operation on the
     * row matches of its child filters.  Examples might be
     * "and(X,Y,Z)",  which reduces the set of eligible rows to the 
     * set for which X AND Y AND Z are all true, or "or(X,Y,Z)", 
     * which increases the set of eligible rows to the union of the
     * set of rows X or Y or Z are true on.
     *
     */
    public static class FilterList extends Filter {
		// list of child filters, whose results are to be combined            
        private ArrayList<Filter> filters = new ArrayList<Filter>();
        
		// type of filterlist join operation desired, AND or OR
        protected Logic logic = Logic.AND;

        public String toString() {
            return "FilterList of "+filters.size()+" elements, " + (logic == Logic.AND ? "ANDed" : "ORed");
        }

        public boolean equals(Object o) {
            if (!(o instanceof FilterList)) {
                return false;
            }
            if (this == o) return true;
            FilterList f2 = (FilterList)o;
            if (this.logic != f2.logic) {
                return false;
            }
            if (this.filters.size() != f2.filters.size()) {
                return false;
            }
            for (int i = 0; i < this.filters.size(); i++) {
                if (!this.filters.get(i).equals(f2.filters.get(i))) {
                    return false;
                }
            }
            return true;
        }

        public void add(Filter sub) {
            if (sub != null) {
                filters.add(sub);
                sub.parent = this;
            }
        }
        public void setLogic(String logicStr) {
            if ("or".equalsIgnoreCase(logicStr)) {
                logic = Logic.OR;
            } else {
                logic = Logic.AND;
            }
        }

		/**
		 * Test a set of rows of a datatable.
		 * @param gmsSrc table
		 * @param startRows rows to be tested
		 * @return {@link KBitSet} with those rows matched noted
		 */
        protected KBitSet apply(GmsTabularData gmsSrc, KBitSet startRows) {
            int nRows = gmsSrc.getNumRows();
			KBitSet resultRows = new KBitSet(nRows);
            int nFilters = (filters == null ? 0 : filters.size());
            if (nFilters == 0) {
                resultRows.setAll();
				return resultRows;
            } else {
				KBitSet subsRows = (KBitSet)startRows.clone();
                int nStartRows = subsRows.cardinality();
                if (logic == Logic.OR) {
                    resultRows.clear();
                } else {
                    resultRows.setAll();
                }
                if (verbose) {
					for (int ll = getDepth(); ll > 0; ll--) {
						System.out.print("\t");
					}
                    System.out.println(this + " testing " + nStartRows + " rows ...");
                }
                for (Filter child : filters) {
                    KBitSet matRowSet = child.apply(gmsSrc, subsRows);
                    if (logic == Logic.OR) {
                        resultRows.or(matRowSet);
						subsRows.andNot(resultRows);
                    } else {
                        resultRows.and(matRowSet);
						subsRows.and(resultRows);
                    }
                }
                if (verbose) {
					for (int ll = getDepth(); ll > 0; ll--) {
						System.out.print("\t");
					}
					System.out.println(this + " matched " + resultRows.cardinality() + 
							" of " + nStartRows + " rows tested."
					);
                }
            }
            return resultRows;
        }

    }
    public static enum Operator {
        BOGUS,
        EQ,
        NEQ,
        GT,
        GTE,
        LT,
        LTE,
        CONTAINS,
        NOT_CONTAINS,
        ENDS_WITH,
        STARTS_WITH
    }

    public static class FilterElement extends Filter {
        public int columnNumber = -1;
        public String columnName;
        public Operator operator;
        private String operatorName;
        public String filtVal = "";

        public void setOperator(String operator) {
            this.operator = convertOperator(operator);
        }

        private Operator convertOperator(String operator) {

            this.operatorName = operator;
            return (
                "eq".equals(operator) ? Operator.EQ :
                "neq".equals(operator) ? Operator.NEQ :
                "gt".equals(operator) ? Operator.GT :
                "gte".equals(operator) ? Operator.GTE :
                "lt".equals(operator) ? Operator.LT :
                "lte".equals(operator) ? Operator.LTE :
                "contains".equals(operator) ? Operator.CONTAINS :
                "doesnotcontain".equals(operator) ? Operator.NOT_CONTAINS :
                "endswith".equals(operator) ? Operator.ENDS_WITH :
                "startswith".equals(operator) ? Operator.STARTS_WITH : Operator.BOGUS
            );
        }

        public String toString() {
            return "FilterElement col " + (columnName != null ? columnName : columnNumber) + " " +
                    operatorName + " " + filtVal;
        }

        public boolean equals(Object o) {
            if (!(o instanceof FilterElement)) {
                return false;
            }
            if (this == o) return true;
            FilterElement f2 = (FilterElement)o;
            return (
                this.columnNumber == f2.columnNumber
                && strEquals(this.columnName, f2.columnName, false)
                && this.operator == f2.operator
                && this.filtVal.equals(f2.filtVal)
                    );
        }

		/**
		 * Test a set of rows of a datatable.
		 * @param gmsSrc table
		 * @param startingMatchedRows rows to be tested
		 * @return {@link KBitSet} with those rows matched noted
		 */
		@Override
        protected KBitSet apply(GmsTabularData gmsSrc, KBitSet startingMatchedRows) {

            KBitSet matched = _apply(gmsSrc, startingMatchedRows);
            if (verbose) {
				for (int ll = getDepth(); ll > 0; ll--) {
					System.out.print("\t");
				}
                System.out.println(this + " matched " + matched.cardinality() +
                        " of " + startingMatchedRows.cardinality() + " rows tested."
                );
            }
			return matched;
        }

        private KBitSet _apply(GmsTabularData gmsSrc, KBitSet startingMatchedRows) {

            int nSrcRows = gmsSrc.getNumRows();
            KBitSet newMatched = new KBitSet(nSrcRows);

            // resolve the column by name without storing the result in columnNumber
            int colNo = columnNumber;
            if (colNo < 0 && columnName != null) {
                colNo = gmsSrc.getColumnIndex(columnName);
            }
            if (colNo < 0 || colNo >= gmsSrc.getNumColumns()) {
                newMatched.setAll();
                return newMatched;
            }
            if (startingMatchedRows.isEmpty()) {
                return newMatched;
            }
            Object colData = gmsSrc.getColumnData(colNo);
            switch (gmsSrc.getColumnTypeCode(colNo)) {
                case 256: { // String column
					boolean ignoreCase = true;
                    String[] ds = (String[])colData;
                    // only test the rows still eligible
                    for (int row = startingMatchedRows.nextSetBit(0); row >= 0;
                            row = startingMatchedRows.nextSetBit(row + 1)) {
	
						boolean match = false;
						String cellVal = ds[row];
						if (cellVal == null) {
							cellVal = "";
						}
                        switch (operator) {
                            case EQ:
                                match = strEquals(cellVal, filtVal, ignoreCase);
                                break;
                            case NEQ:
                                match = !strEquals(cellVal, filtVal, ignoreCase);
                                break;
                            case CONTAINS:
                                match = strContains(cellVal, filtVal, ignoreCase);
                                break;
                            case NOT_CONTAINS:
                                match = !strContains(cellVal, filtVal, ignoreCase);
                                break;
                            case STARTS_WITH:
                                match = strStartsWith(cellVal, filtVal, ignoreCase);
                                break;
                            case ENDS_WITH:
                                match = strEndsWith(cellVal, filtVal, ignoreCase);
                                break;
                        }
                        newMatched.set(row, match);
                    }
                    break;
                }
                case 3:
				case 16: { // date/time column stored as long
                    long[] ds = (long[])colData;
					long filtValLong = GmsTabularData.dateStringToLong2(filtVal);
					// only test the rows still eligible
                    for (int row = startingMatchedRows.nextSetBit(0); row >= 0;
                            row = startingMatchedRows.nextSetBit(row + 1)) {
	
						boolean match = false;
						long cell = ds[row];
                        switch (operator) {
                            case EQ:
                                match = (cell == filtValLong);
                                break;
                            case NEQ:
                                match = (cell != filtValLong);
                                break;
                            case GT:
                                match = (cell > filtValLong);
                                break;
                            case GTE:
                                match = (cell >= filtValLong);
                                break;
                            case LT:
                                match = (cell < filtValLong);
                                break;
                            case LTE:
                                match = (cell <= filtValLong);
                                break;
                        }
                        newMatched.set(row, match);
                    }
                    break;
                }
                case 8: { // double column
                    double[] ds = (double[])colData;
					double filtValDouble = 0d;
					try {
						filtValDouble = Double.valueOf(filtVal);
                    } catch (NumberFormatException nfe) {
						// parse problem, no rows match
						break;
                    }
					boolean filtValIsNan = Double.isNaN(filtValDouble);
					// only test the rows still eligible
                    for (int row = startingMatchedRows.nextSetBit(0); row >= 0;
                            row = startingMatchedRows.nextSetBit(row + 1)) {
	
						boolean match = false;
						double cell = ds[row];
                        switch (operator) {
                            case EQ:
                                match = (cell == filtValDouble ||
								(filtValIsNan && Double.isNaN(cell) ) );
                                break;
                            case NEQ:
                                match = (cell != filtValDouble);
                                break;
                            case GT:
                                match = (cell > filtValDouble);
                                break;
                            case GTE:
                                match = (cell >= filtValDouble);
                                break;
                            case LT:
                                match = (cell < filtValDouble);
                                break;
                            case LTE:
                                match = (cell <= filtValDouble);
                                break;
                        }
                        newMatched.set(row, match);
                    }
                    break;
                }
                case 4: { // float column
                    float[] ds = (float[])colData;
					float filtValFloat = 0f;
					try {
						filtValFloat = Float.valueOf(filtVal);
                    } catch (NumberFormatException nfe) {
						// parse problem, no rows match
						break;
                    }
					boolean filtValIsNan = Float.isNaN(filtValFloat);
					// only test the rows still eligible
                    for (int row = startingMatchedRows.nextSetBit(0); row >= 0;
                            row = startingMatchedRows.nextSetBit(row + 1)) {
	
						boolean match = false;
						float cell = ds[row];
                        switch (operator) {
                            case EQ:
                                match = (cell == filtValFloat ||
								(filtValIsNan && Double.isNaN(cell) ) );
                                break;
                            case NEQ:
                                match = (cell != filtValFloat);
                                break;
                            case GT:
                                match = (cell > filtValFloat);
                                break;
                            case GTE:
                                match = (cell >= filtValFloat);
                                break;
                            case LT:
                                match = (cell < filtValFloat);
                                break;
                            case LTE:
                                match = (cell <= filtValFloat);
                                break;
                        }
                        newMatched.set(row, match);
                    }
                    break;
                }
                case 2: { // int column
                    int[] ds = (int[])colData;
					int filtValInt = 0;
					try {
						filtValInt = Integer.valueOf(filtVal);
                    } catch (NumberFormatException nfe) {
						// parse problem, no rows match
						break;
                    }
					// only test the rows still eligible
                    for (int row = startingMatchedRows.nextSetBit(0); row >= 0;
                            row = startingMatchedRows.nextSetBit(row + 1)) {
	
						boolean match = false;
						int cell = ds[row];
                        switch (operator) {
                            case EQ:
                                match = (cell == filtValInt);
                                break;
                            case NEQ:
                                match = (cell != filtValInt);
                                break;
                            case GT:
                                match = (cell > filtValInt);
                                break;
                            case GTE:
                                match = (cell >= filtValInt);
                                break;
                            case LT:
                                match = (cell < filtValInt);
                                break;
                            case LTE:
                                match = (cell <= filtValInt);
                                break;
                        }
                        newMatched.set(row, match);
                    }
                    break;
                }
                case 32: { // boolean column
                    boolean[] ds = (boolean[])colData;
                    boolean filtValue = true;
					try {
						filtValue = Boolean.valueOf(filtVal);
                    } catch (Throwable t) {
						// parse problem, no rows match
						break;
                    }
					// only test the rows still eligible
                    for (int row = startingMatchedRows.nextSetBit(0); row >= 0;
                            row = startingMatchedRows.nextSetBit(row + 1)) {
	
                        newMatched.set(row, ds[row] == filtValue);
                    }
                }
            }
            return newMatched;
        }

    }

    /**
     * BitSet that remembers the size it was created with, so that all
     * of its bits can be set at once.
     */
    private static class KBitSet extends BitSet implements Cloneable {
        private int size;

        KBitSet(int nSize) {
            super(nSize);
            this.size = nSize;
        }
        void setAll() {
            this.set(0, size);
        }
        public Object clone() {
            return (KBitSet)super.clone();
        }
    }


    public static Filter processFilterJSON(JsonObject oult) {
        if (oult == null) {
            return null;
        }
        Filter filter = null;
        try {
            filter = processFilterJSON(oult, true);
        }catch(Throwable t) {
            System.out.println("error " + t + " parsing json filter: " + oult.toString());
            return null;
        }
        return filter;
    }

	/**
	 * Helper function for processFilterJSON.
	 *
	 * @param oult JSON filter node
	 * @param isOuterNode true if the node may hold the filter under "filter"
	 * @return Filter
	 */
    private static Filter processFilterJSON(JsonObject oult, boolean isOuterNode) {

        FilterList nodeList;
        if (isOuterNode) {
            JsonElement oeltF = oult.get("filter");
            if (oeltF != null && oeltF.isJsonObject()) {
                return processFilterJSON(oeltF.getAsJsonObject(), false);
            }
        }
        JsonElement jsubFiltsUlt = oult.get("filters");
        if (jsubFiltsUlt != null && jsubFiltsUlt.isJsonArray()) {
            nodeList = new FilterList();
            JsonArray subFiltsArr = jsubFiltsUlt.getAsJsonArray();
            int nSubFilts = subFiltsArr.size();
            JsonElement logicUlt = oult.get("logic");
            if (logicUlt != null) {
                nodeList.setLogic(logicUlt.getAsString());
            }
            for (int i = 0; i < nSubFilts; i++) {
                JsonElement elt = subFiltsArr.get(i);
                if (!elt.isJsonObject()) {
                    continue;
                }
                Filter subFilt = processFilterJSON(elt.getAsJsonObject(), false);
                nodeList.add(subFilt);
            }
            return nodeList;
        }
        String colName = null;
        int filtColNumber = getColNumFromField(oult);
        if (filtColNumber < 0) {
            colName = getColName(oult);
        }
        if (filtColNumber >= 0 || colName != null) {

            // from filter / column
            JsonElement operOult = oult.get("operator");
            String operator = operOult.getAsString();
            // from value
            JsonElement fvalOult = oult.get("value");
            String fvalAsStr = fvalOult.getAsString();

            FilterElement fe = new FilterElement();
            fe.columnNumber = filtColNumber;
            fe.columnName = colName;
            fe.setOperator(operator);
            fe.filtVal = fvalAsStr;
            return fe;
        }
        return null;
    }

	/**
	 * {@link String} prefix test, optionally ignoring case; false if either is null.
	 */
    static boolean strStartsWith(String str, String prefix, boolean ignoreCase) {
        if (str == null || prefix == null) {
            return false;
        }
        return str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
	/**
	 * {@link String} suffix test, optionally ignoring case; false if either is null.
	 */
    static boolean strEndsWith(String str, String suffix, boolean ignoreCase) {
        if (str == null || suffix == null) {
            return false;
        }
        int len1 = str.length();
        int len2 = suffix.length();
        return str.regionMatches(ignoreCase, len1 - len2, suffix, 0, len2);
    }
	/**
	 * {@link String} substring test, optionally ignoring case; false if either is null.
	 */
    static boolean strContains(String strSrc, String strPattern, boolean ignoreCase) {
        if (strSrc == null || strPattern == null) {
            return false;
        }
        if (!ignoreCase) {
            return strSrc.contains(strPattern);
        }
        int srcCount = strSrc.length();
        int patCount = strPattern.length();

        // an empty pattern is contained in any string
        if (patCount == 0) {
            return true;
        }

        int uLim = srcCount - patCount;
        char pc0 = Character.toLowerCase(strPattern.charAt(0));
        for (int i = 0; i <= uLim; i++) { // start at this column of strSrc
            if (Character.toLowerCase(strSrc.charAt(i)) == pc0 &&
                    (patCount == 1 || strSrc.regionMatches(true, i+1, strPattern, 1, patCount-1))) {
                return true;
            }
        }
        return false;
    }
	/**
	 * {@link String} equality test, optionally ignoring case; two nulls are equal.
	 */
    static boolean strEquals(String str1, String str2, boolean ignoreCase) {
        if (str1 == str2)
            return true;
        if (str1 == null)
            return false;
        return ignoreCase ? str1.equalsIgnoreCase(str2) : str1.equals(str2);
    }

	/**
	 * return column number parsed from the "field" value after its first character, or -1.
	 */
    private static int getColNumFromField(JsonObject oult) {
        JsonElement oFld = oult.get("field");
        if (oFld != null && oFld.isJsonPrimitive()) {
            String strCol = oFld.getAsString();
            try {
                int colNo = Integer.valueOf(strCol.substring(1));
                return colNo;
            } catch (Throwable t) {
            }
        }
        return -1;
    }
	/**
	 * return column name from the "column" value, or null.
	 */
    private static String getColName(JsonObject oult) {
        JsonElement oColName = oult.get("column");
        if (oColName != null && oColName.isJsonPrimitive()) {
            String name = oColName.getAsString();
            return name;
        }
        return null;
    }

}
