package com.sl.gmsjrtview;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Used by the GmsJrtView application to write the output either to the
   * underlying stream or as log4j messages.
    This object overrides the print and println to provide these functionalities.
 */

public class GmsRtViewPrintStream extends PrintStream
{
   private boolean atLineStart = true; // GmsJrtView always prefixes the line with time or other information

   // used to store the partial log message (with out \n) from the print() method
   // the buffer will be flushed when println is invoked
   private StringBuilder logBuffer;

   /**
    * This is static, so one simulated time is shared by every instance.
    */
   public static long simLogTime = 0l; // 0 means no sim log time ..
   
   private GmsRtViewAppManager appManager = null;

   public GmsRtViewPrintStream(OutputStream output, GmsRtViewAppManager apm)
{
   super(output);
   appManager = apm;

   logBuffer = new StringBuilder();
}

@Override
   public void println() {
   // In log4j mode an empty println() logs nothing unless print() has buffered text.
   atLineStart = true;
   if (appManager.useLog4j && appManager.loggerInitialized) {
      if (logBuffer.length() > 0)
	 flush_log4j();
   } else
      super.println();
}

/**
 * println method comment.
 */
public void println(String x)
{
   _print(x, appManager.printTime, true);
}

   public void print(String s) {
   _print(s, appManager.printTime, false);
}

/** The method which controls which location, console or log4j,
    the message should go.
    It is also responsible for adding the time based on whether the printTime is set or not.
 */
private void _print(String logMsg, boolean printTime, boolean printNewLine) {
   // Outside application mode every print is dropped and the line state is left as is.
   if (!RTVLog.application) // non application mode should not print anything
      return;
   
   if (logMsg == null)
      logMsg = "null";

   // This is read before any prefixing, so the tag and time go only on the first piece of a line.
   // For example, print("a") then println("b") gives one prefix.
   boolean startOfLine = atLineStart;
   
   if (appManager.showLogCat) { // if the startOfLine add a tag
      if (startOfLine)
	 logMsg = prePendCategoryName(logMsg);
   }
   
   if (appManager.useLog4j && appManager.loggerInitialized) {
      // log4j only works with println, so use the buffer to hold the intermediate message during the print ..
      print_log4j(logMsg, printNewLine);
   } else {
      if (startOfLine
	  && printTime && logMsg.length() > 0
	  && !logMsg.startsWith("\tat ") // stack trace lines get no time prefix
	  ) {
	 StringBuilder sb = new StringBuilder(logMsg.length() + 30);
    	   // A positive simLogTime replaces the wall clock, so timestamps follow the simulation.
    	   if (simLogTime > 0) // This is valid only for the simulation mode ..
      	      sb.append(appManager.dateFormat.format(simLogTime));
    	   else
      	      sb.append(appManager.dateFormat.format(System.currentTimeMillis()));
	 sb.append(" ").append(logMsg);
		 logMsg = sb.toString();
	  }

      super.print(logMsg);
      if (printNewLine)
	 super.println();
      else if (logMsg.length() == 0 && atLineStart)
	 return;
   }
   atLineStart = printNewLine;
}
   
/**
 * Log4j gets whole lines only. Text from print() is held in logBuffer, and a newline call sends
 * the buffer plus the message as one event. Empty partial text is not buffered, and a null message
 * just flushes what is held.
 */
private synchronized void print_log4j(String logMsg, boolean printNewLine) {
   if (printNewLine) {
   if (logBuffer.length() > 0) {
      if (logMsg != null)
	 logBuffer.append(logMsg);
      logMsg = logBuffer.toString();
      logBuffer.setLength(0);
   }
      if (logMsg != null)
	 RTVLog.log4j(appManager.log4jLevel, logMsg);
   } else {
      if (logMsg != null && logMsg.length() > 0) 
	 logBuffer.append(logMsg);
   }
}   

private void flush_log4j()
{
   print_log4j(null, true);
}

public void println(String x, boolean tm) {
   _print(x, tm, true);
}   

public void println(String loggerey, String output)
{
   String xx = loggerey + output;
   _print(xx, appManager.printTime, true);
}   

private String prePendCategoryName(String logMsg) {
      StringBuilder sb = new StringBuilder("[");
      sb.append(appManager.currentLogCatStr).append("] ").append(logMsg);
      return sb.toString();
}

   /**
    * This writes straight to the stream with no tag, time, log4j routing or application check, and
    * leaves atLineStart unchanged.
    */
   public void printlnToSystem(String s) {
   super.print(s);
   super.println();
   }
   
   /** Prints the specified boolean. */

   public void print(boolean b){
      print(String.valueOf(b));
   }

   /** Prints the specified character. */

   public void print(char c){
      print(String.valueOf(c));
   }

   /** Prints the specified integer. */

   public void print(int i){
      print(String.valueOf(i));
   }

   /** Prints the specified long. */

   public void print(long l){
      print(String.valueOf(l));
   }

   /** Prints the specified float. */

   public void print(float f){
      print(String.valueOf(f));
   }

   /** Prints the specified double. */

   public void print(double d){
      print(String.valueOf(d));
   }

   /** Prints the specified array of chars. */

   public void print(char s[]){
      // A null array prints as an empty string rather than "null".
      print((s != null) ? String.valueOf(s) : "");
   }

   /** Prints the specified Object. */

   public void print(Object o){
      print(String.valueOf(o));
   }

   /** Prints the specified boolean and then terminates the line. */

   public void println(boolean b){
      println(String.valueOf(b));
   }

   /** Prints the specified character and then terminates the line. */

   public void println(char c){
      println(String.valueOf(c));
   }

   /** Prints the specified integer and then terminates the line. */

   public void println(int i){
      println(String.valueOf(i));
   }

   /** Prints the specified long and then terminates the line. */

   public void println(long l){
      println(String.valueOf(l));
   }

   /** Prints the specified float and then terminates the line. */

   public void println(float f){
      println(String.valueOf(f));
   }

   /** Prints the specified double and then terminates the line. */

   public void println(double d){
      println(String.valueOf(d));
   }

   /** Prints the specified array of chars and then terminates the
       * line. */

   public void println(char s[]){
      println((s != null) ? String.valueOf(s) : "");
   }

   /** Prints the specified Object and then terminates the line. */

   public void println(Object o){
      println(String.valueOf(o));
   }
}
