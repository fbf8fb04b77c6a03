package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Model Name: obj_function

/** The function object of a display.  It holds the name of a function ("function"),
* the arguments of that function as variables, and the name under which the function
* data source publishes its result ("resultName").  When an argument changes, the
* function is queued with the function data source, which calls it back to evaluate
* ("__updatePending"); with -nofuncdelay it is evaluated at once.
* The functions are those of the custom function handlers (MyFunctionHandler and the
* -funclib: classes) and EVALJ, whose Java code defines an eval(...) method whose
* parameters become the arguments of the function.
*/

public class obj_function extends GmsAppObject implements GmsTableVariables
{
  // variables of every function; the arguments of its function follow
  private static final String[] FIXED_VAR_NAMES = { "function", "resultName", "public", "description",
    "__depth", "__updateTrigger", "__updatePending", "__rtvloading",
    "__executionCount", "__executionNanos", "__totalExecutionNanos", "__lastRowCount", "__lastColCount" };
  /**
   * The type codes used here: 2 for int, 8 for double, 256 for string, 32768 for a table; they are
   * parallel to FIXED_VAR_NAMES.
   */
  private static final int[] FIXED_VAR_TYPES = { 256, 256, 2, 256, 2, 2, 2, 256, 8, 8, 8, 2, 2 };

  private static final String JAVA_CODE_VAR = "s_arg1";

  private static Vector<GmsRtViewFunctionDescriptor> functionDescriptors;
  private static GmsRtViewCustomFunctionHandlerLib customHandler = new GmsRtViewCustomFunctionHandlerLib();
  private static int javaFunctionCount = 0;

  /** Error of the last evaluation, set by the function handlers */
  public String errorMessage = null;

  private String[] varNames = FIXED_VAR_NAMES.clone();
  private int[] varTypes = FIXED_VAR_TYPES.clone();
  private Object[] values = new Object[varNames.length];
  private HashMap<String,Object> arrayVars = new HashMap<>();

  private GmsRtViewFunctionDescriptor descriptor = null;
  private boolean loaded = false;
  private boolean dirty = false;
  private ArrayList<String> updatedArgs = new ArrayList<>();
  private ArrayList<GmsTabularData> lockedTables = new ArrayList<>();
  private String lastError = null;
  private boolean evaluating = false;

  private GmsJavaFuncCompiler javaCompiler = null;
  private GmsJavaCodeExecutor javaExecutor = null;
  private String compiledCode = null;


  public obj_function()
  {
  }

  public String getModelName()
  {
    return "obj_function";
  }

  public void paintObject(GmsModelCode gmsCode, GmsModel gmsModel, Graphics g, GmsMatrix gmsMatrix)
  {
  }

  public synchronized Object clone()
  {
    obj_function copy = (obj_function) super.clone();
    copy.varNames = varNames.clone();
    copy.varTypes = varTypes.clone();
    copy.values = values.clone();
    // A table argument of the copy keeps only the current table; tables still queued in the
    // original are not carried over.
    for (int i = 0; i < copy.values.length; i++)
      if (copy.values[i] instanceof GmsTabularArgBuffer)
        copy.values[i] = new GmsTabularArgBuffer(((GmsTabularArgBuffer) values[i]).current);
    copy.arrayVars = new HashMap<>(arrayVars);
    // The copy is not attached to a function data source, so requestUpdate and evaluate do nothing
    // for it until a new one is set.
    copy.arrayVars.remove("__functionDs");
    // The EVALJ descriptor is copied for the same reason, since its arguments follow the Java code
    // of this object.
    if (descriptor != null && descriptor.isJavaEvalFunction())
      copy.setDescriptor(new GmsRtViewFunctionDescriptor(descriptor));
    copy.updatedArgs = new ArrayList<>();
    copy.lockedTables = new ArrayList<>();
    copy.javaCompiler = null;
    copy.javaExecutor = null;
    copy.compiledCode = null;
    return copy;
  }

  //------------------------------------------------------------------
  // variables

  public String[] getGmsVarNames()
  {
    return varNames;
  }

  public int[] getGmsVarTypes()
  {
    return varTypes;
  }

  public int getGmsIntVar(int index)
  {
    Object v = values[index];
    if (v instanceof Number) return ((Number) v).intValue();
    if (v instanceof String) {
      try { return Integer.parseInt(((String) v).trim()); } catch (NumberFormatException e) { }
    }
    return 0;
  }

  public double getGmsDoubleVar(int index)
  {
    Object v = values[index];
    if (v instanceof Number) return ((Number) v).doubleValue();
    if (v instanceof String) {
      try { return Double.parseDouble(((String) v).trim()); } catch (NumberFormatException e) { }
    }
    return 0.0;
  }

  public String getGmsStringVar(int index)
  {
    Object v = values[index];
    // A table argument read as text is "".
    if (v == null || v instanceof GmsTabularArgBuffer) return "";
    return String.valueOf(v);
  }

  public void setGmsVar(int index, int value)
  {
    if (varTypes[index] == 8) setValue(index, Double.valueOf(value));
    else if (varTypes[index] == 256) setValue(index, String.valueOf(value));
    else if (varTypes[index] == 2) setValue(index, Integer.valueOf(value));
  }

  public void setGmsVar(int index, double value)
  {
    // The cast drops the fraction of a double set on an int variable.
    if (varTypes[index] == 2) setValue(index, Integer.valueOf((int) value));
    else if (varTypes[index] == 256) setValue(index, String.valueOf(value));
    else if (varTypes[index] == 8) setValue(index, Double.valueOf(value));
  }

  public void setGmsVar(int index, String value)
  {
    // Table variables are only set through setGmsArrayVar.
    if (varTypes[index] == 256) setValue(index, value == null ? "" : value);
    else if (varTypes[index] != 32768) setGmsVarFromString(varNames[index], value);
  }

  /** Attributes of a function whose definition is missing are kept, to be saved again. */
  public void setGmsVarFromString(String varName, String value)
  {
    // Names beginning with "__", and names of known variables, always go to the superclass.
    if (getVarIndex(varName) < 0 && descriptor == null && !varName.startsWith("__")) {
      Vector[] props = (Vector[]) arrayVars.get("__nullFDescProps");
      if (props == null) {
        props = new Vector[] { new Vector<String>(), new Vector<String>() };
        arrayVars.put("__nullFDescProps", props);
      }
      props[0].add(varName);
      props[1].add(value);
      return;
    }
    super.setGmsVarFromString(varName, value);
  }

  public Object getGmsArrayVar(String name)
  {
    if ("functionDescriptors".equals(name)) return getFunctionDescriptors();
    if ("functionDescriptor".equals(name)) return descriptor;
    int index = getVarIndex(name);
    if (index >= 0 && varTypes[index] == 32768) {
      // the arguments read the table of this update while evaluating; others (a data source merging rows) the last table
      if (!evaluating && values[index] instanceof GmsTabularArgBuffer) return ((GmsTabularArgBuffer) values[index]).getLastValue();
      if (values[index] instanceof GmsTabularArgBuffer) return ((GmsTabularArgBuffer) values[index]).getValueForThisUpdate();
      return values[index];
    }
    return arrayVars.get(name);
  }

  public void setGmsArrayVar(String name, Object value)
  {
    int index = getVarIndex(name);
    if (index >= 0 && varTypes[index] == 32768) {
      // The buffer is made on the first table. A value that is not a table queues null.
      if (!(values[index] instanceof GmsTabularArgBuffer)) values[index] = new GmsTabularArgBuffer(null);
      ((GmsTabularArgBuffer) values[index]).add(value instanceof GmsTabularData ? (GmsTabularData) value : null);
      argChanged(name);
      return;
    }
    arrayVars.put(name, value);
  }

  private void setValue(int index, Object value)
  {
    values[index] = value;
    String name = varNames[index];
    if (name.equals("function")) {
      setDescriptor(findDescriptor((String) value));
    } else if (name.equals("__rtvloading")) {
      // Only the string "false" ends loading. Until then requestUpdate ignores argument changes,
      // and one update is requested when loading ends.
      if ("false".equals(value)) {
        loaded = true;
        requestUpdate();
      }
    } else if (name.equals("__updatePending")) {
      if (getGmsIntVar(index) != 0) evaluate();
    } else if (name.equals("__updateTrigger")) {
      // A trigger only requests an update when an argument changed since the last evaluation.
      if (getGmsIntVar(index) != 0 && dirty) requestUpdate();
    } else if (index >= FIXED_VAR_NAMES.length) {
      if (name.equals(JAVA_CODE_VAR) && descriptor != null && descriptor.isJavaEvalFunction())
        setJavaArgs((String) value);
      argChanged(name);
    }
  }

  //------------------------------------------------------------------
  // function definitions

  /** The functions of the custom function handlers and EVALJ */
  static synchronized Vector<GmsRtViewFunctionDescriptor> getFunctionDescriptors()
  {
    // Built once, under the class lock; EVALJ always comes first, then the functions of the
    // handlers.
    if (functionDescriptors == null) {
      functionDescriptors = new Vector<>();
      functionDescriptors.add(new GmsRtViewFunctionDescriptor("EVALJ",
          new GmsRtViewFunctionArgument[] { new GmsRtViewFunctionArgument("Java Code", 256, JAVA_CODE_VAR) },
          32768, null, "Evaluate Java Code",
          "Compiles the Java code, which defines an eval(...) method, and returns what eval returns. " +
          "The parameters of eval are the other arguments of the function.", false));
      GmsRtViewCustomFunctionHandlerLib.addFunctionHandlerClass("MyFunctionHandler", false);
      Vector<GmsRtViewFunctionDescriptor> custom = customHandler.getFunctionDescriptors();
      if (custom != null) functionDescriptors.addAll(custom);
    }
    return functionDescriptors;
  }

  private static GmsRtViewFunctionDescriptor findDescriptor(String name)
  {
    for (GmsRtViewFunctionDescriptor desc : getFunctionDescriptors()) {
      if (desc.getName().equals(name))
        return desc.isJavaEvalFunction() ? new GmsRtViewFunctionDescriptor(desc) : desc;
    }
    return null;
  }

  // the variables are the fixed ones followed by the arguments of the function; values of kept names stay
  private void setDescriptor(GmsRtViewFunctionDescriptor desc)
  {
    descriptor = desc;
    GmsRtViewFunctionArgument[] args = desc == null ? null : desc.getArgs();
    int n = FIXED_VAR_NAMES.length + (args == null ? 0 : args.length);
    String[] names = new String[n];
    int[] types = new int[n];
    Object[] vals = new Object[n];
    for (int i = 0; i < n; i++) {
      if (i < FIXED_VAR_NAMES.length) {
        names[i] = FIXED_VAR_NAMES[i];
        types[i] = FIXED_VAR_TYPES[i];
      } else {
        names[i] = args[i - FIXED_VAR_NAMES.length].getArgVarName();
        types[i] = args[i - FIXED_VAR_NAMES.length].getArgType();
      }
      int old = getVarIndex(names[i]);
      // A value is kept only when both the name and the type match. Otherwise it starts at 0, 0.0
      // or "", and a table argument starts at null.
      if (old >= 0 && varTypes[old] == types[i]) vals[i] = values[old];
      else if (types[i] == 2) vals[i] = Integer.valueOf(0);
      else if (types[i] == 8) vals[i] = Double.valueOf(0.0);
      else if (types[i] == 256) vals[i] = "";
    }
    varNames = names;
    varTypes = types;
    values = vals;
  }

  // EVALJ: the arguments are the Java code and the parameters of its eval method
  private void setJavaArgs(String code)
  {
    List<GmsRtViewFunctionArgument> evalArgs = GmsJavaFuncCompiler.getEvalArgs(code);
    GmsRtViewFunctionArgument[] args = new GmsRtViewFunctionArgument[evalArgs.size() + 1];
    args[0] = new GmsRtViewFunctionArgument("Java Code", 256, JAVA_CODE_VAR);
    for (int i = 0; i < evalArgs.size(); i++) args[i + 1] = evalArgs.get(i);
    descriptor.setArgs(args);
    // This rebuilds the variables for the new arguments; the code itself survives because s_arg1
    // keeps its name and type 256.
    setDescriptor(descriptor);
  }

  //------------------------------------------------------------------
  // evaluation

  private GmsRtViewFunctionDs getFunctionDs()
  {
    return (GmsRtViewFunctionDs) arrayVars.get("__functionDs");
  }

  private void argChanged(String varName)
  {
    // Each name is listed once until the next evaluation.
    if (!updatedArgs.contains(varName)) updatedArgs.add(varName);
    dirty = true;
    requestUpdate();
  }

  // evaluate now when updates are immediate, else queue with the function data source
  private void requestUpdate()
  {
    GmsRtViewFunctionDs fds = getFunctionDs();
    if (!loaded || fds == null) return;
    if (fds.getImmediateUpdateFlag() || Boolean.TRUE.equals(arrayVars.get("__immedUpdate"))) {
      // Push and pop are paired by the finally, so an exception in evaluate leaves nothing pushed.
      // When the push returns true, nothing is evaluated and nothing is popped.
      if (fds.loopDetectorPush(this)) return;
      try {
        evaluate();
      } finally {
        fds.loopDetectorPop();
      }
    } else {
      fds.addToPendingFuncs(this);
    }
  }

  /** Evaluate the function and publish its result under the result name. */
  void evaluate()
  {
    GmsRtViewFunctionDs fds = getFunctionDs();
    dirty = false;
    if (descriptor == null || fds == null) return;

    boolean moreTables = false;
    // Each table argument moves to its next queued table. When any still has tables waiting, the
    // function is queued again at the end, so each table update gets its own evaluation.
    for (Object v : values) {
      if (v instanceof GmsTabularArgBuffer) moreTables |= ((GmsTabularArgBuffer) v).nextUpdate();
    }
    // The names are copied before the list is cleared, so the handlers see the arguments changed
    // since the last evaluation.
    arrayVars.put("__updatedArgNameList", new ArrayList<>(updatedArgs));
    updatedArgs.clear();
    // This is cleared before every evaluation; a handler that sets it stops this result from being
    // published.
    arrayVars.remove("__skipUpdate");
    errorMessage = null;

    Object result = null;
    long start = System.nanoTime();
    evaluating = true;
    try {
      result = descriptor.isJavaEvalFunction() ? evalJava() : evalCustom();
    } catch (Exception e) {
      // Returning here publishes nothing and skips the requeue for waiting tables; the finally
      // still unlocks and counts.
      handleError2("function " + descriptor.getName() + " failed: " + e);
      return;
    } finally {
      evaluating = false;
      // Tables locked through readLockTableArg during the evaluation are unlocked here, even when
      // it throws.
      for (GmsTabularData t : lockedTables) t.readUnlock();
      lockedTables.clear();
      countEvaluation(System.nanoTime() - start, result);
    }

    if (!Boolean.TRUE.equals(arrayVars.get("__skipUpdate"))) {
      if (result != null && !(result instanceof GmsTabularData)) result = String.valueOf(result);
      fds.applyFunctionResult(getPanel(), getGmsStringVar("resultName"), result);
    }
    if (moreTables) fds.addToPendingFuncs(this);
  }

  // the statistics of the evaluations (__executionCount ... __lastColCount), for the FunctionStatistics MBean
  private void countEvaluation(long nanos, Object result)
  {
    GmsTabularData table = result instanceof GmsTabularData ? (GmsTabularData) result : null;
    // The indices 8 to 12 are the positions of __executionCount to __lastColCount in
    // FIXED_VAR_NAMES, so reordering those names breaks these statistics. This runs from the
    // finally of evaluate, so a failed evaluation is counted too, with 0 rows and columns.
    values[8] = getGmsDoubleVar(8) + 1;
    values[9] = (double) nanos;
    values[10] = getGmsDoubleVar(10) + nanos;
    values[11] = table == null ? 0 : table.getNumRows();
    values[12] = table == null ? 0 : table.getNumColumns();
  }

  private Object evalCustom()
  {
    String name = descriptor.getName();
    boolean withDesc = descriptor.getVersion() == GmsRtViewFunctionDescriptor.VERSION_ARG_OBJECTS;
    switch (descriptor.getReturnType()) {
      case 2:
        return withDesc ? customHandler.getIntResult(name, descriptor, this) : customHandler.getIntResult(name, this);
      case 8:
        return withDesc ? customHandler.getDoubleResult(name, descriptor, this) : customHandler.getDoubleResult(name, this);
      case 32768:
        return withDesc ? customHandler.getTabularResult(name, descriptor, this) : customHandler.getTabularResult(name, this);
      default:
        return withDesc ? customHandler.getStringResult(name, descriptor, this) : customHandler.getStringResult(name, this);
    }
  }

  private Object evalJava() throws Exception
  {
    String code = getGmsStringVar(JAVA_CODE_VAR);
    if (isEmptyStr(code)) return null;
    // The code is compiled again only when its text changed or there is no executor yet.
    if (javaExecutor == null || !code.equals(compiledCode)) {
      if (javaCompiler == null) {
        synchronized (obj_function.class) {
          // javaFunctionCount is shared by all objects, so it is raised under the class lock,
          // giving class names RtvJavaFunction1, RtvJavaFunction2 and so on.
          javaCompiler = new GmsJavaFuncCompiler("RtvJavaFunction" + (++javaFunctionCount));
        }
      }
      javaExecutor = null;
      compiledCode = code;
      if (!javaCompiler.compileFunctionCode(this, code, getFunctionDs().getCompilerTool())) return null;
      javaExecutor = javaCompiler.makeInstance(this);
      if (javaExecutor == null) return null;
    }
    GmsRtViewFunctionArgument[] args = descriptor.getArgs();
    // args[0] is the Java code, so eval gets one parameter fewer; for eval(double a, String b)
    // args has 3 entries and params 2.
    Object[] params = new Object[args.length - 1];
    for (int i = 1; i < args.length; i++) {
      String argName = args[i].getArgName();
      switch (args[i].getArgType()) {
        case 32768: params[i - 1] = descriptor.getArgTableValue(argName, this); break;
        case 8: params[i - 1] = descriptor.getArgDoubleValue(argName, this); break;
        case 2: params[i - 1] = descriptor.getArgIntValue(argName, this); break;
        default: params[i - 1] = descriptor.getArgStringValue(argName, this); break;
      }
    }
    return javaExecutor.eval(params);
  }

  /** Read lock a table argument until the evaluation ends. */
  void readLockTableArg(GmsTabularData table)
  {
    // Each table is locked at most once per evaluation, so it is unlocked exactly once in
    // evaluate.
    if (!GmsRtViewFunctionDs.readLocks || lockedTables.contains(table)) return;
    table.readLock();
    lockedTables.add(table);
  }

  /** Report an error of this function; returns false if it repeats the last one. */
  boolean handleError2(String message)
  {
    errorMessage = message;
    // A repeat of the last message sets errorMessage but is not printed again; null clears
    // errorMessage.
    if (message == null || message.equals(lastError)) return false;
    lastError = message;
    System.out.println("ERROR: function <" + getGmsStringVar("resultName") + ">: " + message);
    return true;
  }

  public static boolean isEvalFunction(String name)
  {
    return "EVALD".equals(name) || "EVALS".equals(name) || "EVALR".equals(name) || "EVALJ".equals(name);
  }

  public static boolean isEmptyStr(String s)
  {
    return s == null || s.trim().length() == 0;
  }

  /**
  * The tables received by a table argument.  Each evaluation takes the oldest one
  * not yet used, so no table update is lost between evaluations.
  */
  static class GmsTabularArgBuffer
  {
    private GmsTabularData current;
    private LinkedList<GmsTabularData> queue = new LinkedList<>();

    GmsTabularArgBuffer(GmsTabularData current)
    {
      this.current = current;
    }

    synchronized void add(GmsTabularData table)
    {
      queue.add(table);
    }

    // take the next table; returns true if more are waiting
    synchronized boolean nextUpdate()
    {
      // With nothing queued, the current table is used again.
      if (!queue.isEmpty()) current = queue.removeFirst();
      return !queue.isEmpty();
    }

    GmsTabularData getValueForThisUpdate()
    {
      return current;
    }

    // the last table received
    synchronized GmsTabularData getLastValue()
    {
      return queue.isEmpty() ? current : queue.getLast();
    }
  }

  //------------------------------------------------------------------
  // time grouping, also used by the historian's compaction

  private static final String[] GROUP_TYPES = { "sum", "avg", "count", "min", "max", "first", "last" };

  /** The index of a group calculation (sum, avg, count, min, max, first, last), -1 if unknown */
  public int getGroupTypeCode(String groupType)
  {
    for (int i = 0; i < GROUP_TYPES.length; i++)
      if (GROUP_TYPES[i].equalsIgnoreCase(groupType == null ? "" : groupType.trim())) return i;
    return -1;
  }

  /**
  * Parse a time span such as "90", "1d 12h" or "30m": numbers with the units
  * s, m, h, d or w (seconds when there is none).
  * @return the span in seconds, -1 if the text is not a time span
  */
  public static long parseTimeSpan(String text)
  {
    if (isEmptyStr(text)) return -1;
    Matcher m = Pattern.compile("\\s*(\\d+)\\s*([smhdw]?)").matcher(text);
    long seconds = 0;
    int end = 0;
    // Matches must follow one another with no gap, so the first stray character stops the loop;
    // "1d 12h" gives 86400 + 43200 = 129600 and "1 d" gives 86400.
    while (m.find() && m.start() == end) {
      long n = Long.parseLong(m.group(1));
      switch (m.group(2)) {
        case "m": n *= 60; break;
        case "h": n *= 3600; break;
        case "d": n *= 86400; break;
        case "w": n *= 604800; break;
      }
      seconds += n;
      end = m.end();
    }
    // Empty text, text without a leading number, or text left after the last match, such as "5x"
    // or "2M", gives -1. A number too large for a long makes parseLong throw.
    return (end > 0 && text.substring(end).trim().length() == 0) ? seconds : -1;
  }

  /**
  * Group the rows of a table by time interval and by the unique values of some columns.
  * Each other column is calculated over the rows of a group with its group type
  * (sum, avg, count, min, max, first, last; one type for all columns or one per column,
  * separated by ";"); a single "count" gives one column of row counts instead.
  * @param table the rows
  * @param groupTypes group types of the other columns, in their order
  * @param timeColumn the column of the row times
  * @param timeUnits unit of the interval: s, m, h, d, w, M (month) or y
  * @param timeInterval number of units in an interval
  * @param fillEmptyIntervals 1 to add rows for intervals without rows, for each unique value seen
  * @param startTime start of the first interval in ms, "" for the first row time
  * @param endTime rows at or after this time in ms are left out, "" for none
  * @param timeAtIntervalStart 1 to give each group the start time of its interval, 0 the end time
  * @param uniqueValueColumns the columns whose unique values form the groups, separated by ";"
  * @param countColumnName name of the single count column, null for "Count"
  * @param sortDescending 1 for the latest interval first
  * @param keepColumnOrder 1 to keep the column order of the table, 0 for time, unique value columns, others
  * @param skipEmptyValues true to leave empty (NaN) numbers out of the calculations
  */
  public GmsTabularData getGroupByTimeAndUniqueValues(GmsTabularData table, String groupTypes, String timeColumn,
      String timeUnits, int timeInterval, int fillEmptyIntervals, String startTime, String endTime,
      int timeAtIntervalStart, String uniqueValueColumns, String countColumnName, int sortDescending,
      int keepColumnOrder, boolean skipEmptyValues)
  {
    int timeCol = table.getColumnIndex(timeColumn);
    if (timeCol < 0 || timeInterval <= 0 || timeUnits == null || timeUnits.length() != 1 ||
        "smhdwMy".indexOf(timeUnits.charAt(0)) < 0)
      return null;
    char unit = timeUnits.charAt(0);
    ArrayList<Integer> uniqueCols = new ArrayList<>();
    for (String name : isEmptyStr(uniqueValueColumns) ? new String[0] : uniqueValueColumns.split(";")) {
      int c = table.getColumnIndex(name.trim());
      if (c < 0) return null;
      uniqueCols.add(c);
    }
    ArrayList<Integer> valueCols = new ArrayList<>();
    for (int c = 0; c < table.getNumColumns(); c++)
      if (c != timeCol && !uniqueCols.contains(c)) valueCols.add(c);
    ArrayList<Integer> types = new ArrayList<>();
    // Blank entries are skipped; an unknown type, or none at all, makes the result null.
    for (String type : (groupTypes == null ? "" : groupTypes).split(";")) {
      if (type.trim().length() == 0) continue;
      int code = getGroupTypeCode(type);
      if (code < 0) return null;
      types.add(code);
    }
    if (types.isEmpty()) return null;
    boolean countOnly = types.size() == 1 && types.get(0) == 2;

    // Text that is not a number of ms makes parseLong throw.
    long start = isEmptyStr(startTime) ? Long.MIN_VALUE : Long.parseLong(startTime.trim());
    long end = isEmptyStr(endTime) ? Long.MAX_VALUE : Long.parseLong(endTime.trim());
    // Without a start time the earliest row time is the start. With no rows it stays
    // Long.MIN_VALUE, and no groups are made.
    if (start == Long.MIN_VALUE) {
      for (int r = 0; r < table.getNumRows(); r++) start = r == 0 ? table.getDateCellValue(r, timeCol) :
                                                             Math.min(start, table.getDateCellValue(r, timeCol));
    }

    // rows grouped by interval start, then by unique values in order of appearance
    TreeMap<Long, LinkedHashMap<String, ArrayList<Integer>>> groups = new TreeMap<>();
    LinkedHashMap<String, Integer> uniqueRows = new LinkedHashMap<>();
    for (int r = 0; r < table.getNumRows(); r++) {
      long t = table.getDateCellValue(r, timeCol);
      if (t < start || t >= end) continue;
      StringBuilder key = new StringBuilder();
      // The key joins the unique values with tabs; with no unique columns every row of an interval
      // has the key "".
      for (int c : uniqueCols) key.append(table.getCellValue(r, c)).append('\t');
      // The first row of each key supplies its unique values in the result, also for filled
      // intervals.
      uniqueRows.putIfAbsent(key.toString(), r);
      groups.computeIfAbsent(intervalStart(start, t, unit, timeInterval), k -> new LinkedHashMap<>())
            .computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(r);
    }
    if (fillEmptyIntervals == 1 && !groups.isEmpty()) {
      // With an end time, intervals are filled up to it; otherwise up to and including the last
      // interval with rows.
      long last = end != Long.MAX_VALUE ? end : groups.lastKey() + 1;
      // Filling starts at the first interval with rows, not at the start time. Filled groups have
      // no rows: count gives 0, sum 0, avg, min and max NaN, and first and last leave the cell
      // unset.
      for (long t = groups.firstKey(); t < last; t = addInterval(t, unit, timeInterval)) {
        LinkedHashMap<String, ArrayList<Integer>> byKey = groups.computeIfAbsent(t, k -> new LinkedHashMap<>());
        for (String key : uniqueRows.keySet()) byKey.computeIfAbsent(key, k -> new ArrayList<>());
      }
    }

    // result columns
    GmsTabularData result = new GmsTabularData();
    ArrayList<Integer> order = new ArrayList<>();
    if (keepColumnOrder == 1) {
      for (int c = 0; c < table.getNumColumns(); c++)
        if (!countOnly || !valueCols.contains(c)) order.add(c);
    } else {
      order.add(timeCol);
      order.addAll(uniqueCols);
      if (!countOnly) order.addAll(valueCols);
    }
    for (int c : order) {
      int type = table.getColumnTypeCode(c);
      if (valueCols.contains(c)) {
        // Value column k uses type k, and the last type covers any further columns; "sum;max" over
        // 3 value columns gives sum, max, max.
        int groupType = types.get(Math.min(valueCols.indexOf(c), types.size() - 1));
        // avg always yields doubles and count ints; other types keep the column type.
        if (groupType == 1) type = 8;
        else if (groupType == 2) type = 2;
      }
      result.addColumn(table.getColumnName(c), type);
    }
    // The count column comes after all ordered columns, hence index order.size() below.
    if (countOnly) result.addColumn(countColumnName == null ? "Count" : countColumnName, 2);

    ArrayList<Long> times = new ArrayList<>(groups.keySet());
    if (sortDescending == 1) Collections.reverse(times);
    for (long intervalStart : times) {
      for (Map.Entry<String, ArrayList<Integer>> entry : groups.get(intervalStart).entrySet()) {
        List<Integer> rows = entry.getValue();
        int sample = uniqueRows.get(entry.getKey());
        int row = result.getNumRows();
        result.addRow("");
        for (int i = 0; i < order.size(); i++) {
          int c = order.get(i);
          if (c == timeCol)
            result.setCellValue(timeAtIntervalStart == 1 ? intervalStart : addInterval(intervalStart, unit, timeInterval), row, i);
          else if (uniqueCols.contains(c))
            result.setCellValueFromString(table.getCellValue(sample, c), row, i);
          else
            setGroupValue(result, row, i, table, rows, c, types.get(Math.min(valueCols.indexOf(c), types.size() - 1)),
                          skipEmptyValues);
        }
        if (countOnly) result.setCellValue(rows.size(), row, order.size());
      }
    }
    return result;
  }

  private static void setGroupValue(GmsTabularData result, int row, int col, GmsTabularData table, List<Integer> rows,
      int c, int groupType, boolean skipEmptyValues)
  {
    int type = table.getColumnTypeCode(c);
    boolean numeric = type == 2 || type == 3 || type == 4 || type == 8;
    if (groupType == 2) {
      result.setCellValue(rows.size(), row, col);
      return;
    }
    // For a column that is not numeric, sum, avg, min and max take the last value as well.
    if (!numeric || groupType >= 5) {
      // first, last, and any calculation of a column that is not a number: the first or last value
      if (!rows.isEmpty())
        result.setCellValueFromString(table.getCellValue(rows.get(groupType == 5 ? 0 : rows.size() - 1), c), row, col);
      return;
    }
    double sum = 0, min = Double.NaN, max = Double.NaN;
    int n = 0;
    for (int r : rows) {
      double v = table.getDoubleCellValue(r, c);
      // An empty value that is not skipped makes sum, avg, min and max NaN.
      if (Double.isNaN(v) && skipEmptyValues) continue;
      sum += v;
      min = n == 0 ? v : Math.min(min, v);
      max = n == 0 ? v : Math.max(max, v);
      n++;
    }
    double value = groupType == 0 ? sum : groupType == 1 ? (n == 0 ? Double.NaN : sum / n) : groupType == 3 ? min : max;
    result.setCellValue(value, row, col);
  }

  private static long intervalStart(long start, long t, char unit, int count)
  {
    // Months and years differ in length, so the start steps forward by the calendar until the next
    // step passes t. A time before the start gives the start.
    if (unit == 'M' || unit == 'y') {
      long s = start;
      for (long next = addInterval(s, unit, count); next <= t; next = addInterval(s, unit, count)) s = next;
      return s;
    }
    long length = addInterval(0, unit, count);
    // With start 0 and 15 minutes, length is 900000; t = 2000000 gives floorDiv 2 and start
    // 1800000.
    return start + Math.floorDiv(t - start, length) * length;
  }

  // months and years by the calendar, the other units by their length
  private static long addInterval(long t, char unit, int count)
  {
    if (unit == 'M' || unit == 'y') {
      // Calendar uses the default time zone and cuts the day to the month's length, so stepping a
      // month from Jan 31 gives Feb 28, then Mar 28.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(t);
      cal.add(unit == 'M' ? Calendar.MONTH : Calendar.YEAR, count);
      return cal.getTimeInMillis();
    }
    // The long factor keeps count times the unit length from overflowing int.
    return t + count * (unit == 's' ? 1000L : unit == 'm' ? 60000L : unit == 'h' ? 3600000L :
                        unit == 'd' ? 86400000L : 604800000L);
  }
}
