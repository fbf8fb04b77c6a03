package com.sl.gmsjrtview;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**Logger for RTView.
 * 
 * This class provides basic logging services.
 * If log4j is available logging is provided by log4j. This is a workaround provided to allow RTView to
 * run in environments that do not have log4j without throwing classNotFoundExceptions.
 * @see com.sl.gmsjrtview.GmsRtViewAppManager
 *
 */
public class RTVLog {

	/** The instance we use for log4j. */
	public static Object logger = null;

	/** The instance we use for log4j to set default levels. */
	public static Object setLevelLogger = null;

	/* An ugly hack to allow dynamic access to log4j when log4j jars available. */	
	static Method fatalMethod = null;
	static Method errorMethod = null;
	static Method warnMethod = null;
	static Method infoMethod = null;
	static Method debugMethod = null;
	static Method traceMethod = null;
	static Method fatalThrowableMethod = null;
	static Method errorThrowableMethod = null;
	static Method warnThrowableMethod = null;
	static Method infoThrowableMethod = null;
	static Method debugThrowableMethod = null;
	static Method traceThrowableMethod = null;
	
	/**
	 * An enum of <code>log4j</code> Levels. These are used as described in the <code>log4j</code> documentation. The list should match the levels provides by log4j. The <code>ALL</code> and <code>OFF</code> values are added so that the values can be directly mapped by name to the log4j level.
	 */
	public enum RTVLog4jLevel {
	    OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL;
	    private static final RTVLog4jLevel[] allLevels = { 
	        OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL
	    };
	}	
	
	/** The application object. */
	public static GmsRtViewAppManager appMgr = null;
	
	/** Create a valid logger object. */
	public RTVLog() {
		try {
			Class methodClass = Class.forName("org.apache.log4j.Logger");
			Method getLoggerMethod = methodClass.getMethod("getLogger", Class.forName("java.lang.String"));

			String[] values = { new String("com.sl.gmsjrtview.RTVLog")};
			logger = getLoggerMethod.invoke(null, (Object[]) values );
			
			Class logClass = Class.forName("org.apache.log4j.Category");
			Class[] objectInfoType = { Class.forName("java.lang.Object")};
			infoMethod = logClass.getMethod("info", objectInfoType);
			fatalMethod = logClass.getMethod("fatal", objectInfoType);
			errorMethod = logClass.getMethod("error", objectInfoType);
			warnMethod = logClass.getMethod("warn", objectInfoType);
			debugMethod = logClass.getMethod("debug", objectInfoType);
			traceMethod = methodClass.getMethod("trace", objectInfoType);
			
			Class[] objectThrowableInfoType = { Class.forName("java.lang.Object"),Class.forName("java.lang.Throwable")};
			infoThrowableMethod = logClass.getMethod("info", objectThrowableInfoType);
			fatalThrowableMethod = logClass.getMethod("fatal", objectThrowableInfoType);
			errorThrowableMethod = logClass.getMethod("error", objectThrowableInfoType);
			warnThrowableMethod = logClass.getMethod("warn", objectThrowableInfoType);
			debugThrowableMethod = logClass.getMethod("debug", objectThrowableInfoType);
			traceThrowableMethod = methodClass.getMethod("trace", objectThrowableInfoType);
		} catch (ClassNotFoundException e) {
			// ignored
		} catch (NoSuchMethodException e) {
			// ignored
		} catch (SecurityException e) {
			// ignored
		} catch (IllegalAccessException e) {
			// ignored
		} catch (IllegalArgumentException e) {
			// ignored
		} catch (InvocationTargetException e) {
			// ignored
		}
	}
	
	/** 
	 * Create a valid logger object.
	 * @param appMgr the appMgr to set
	 */
	public RTVLog(GmsRtViewAppManager appMgr) {
		this();
		this.appMgr = appMgr;
	}

	/** If application true, this flag turns on application tracing which produces traceLevel >= 1 messages
	 */
	public static boolean application = true;
	
	/** Flag for tracing updates. */
	public static boolean traceUpdates = false;

	/** Controls level of RTView tracing. Values less than 1 turn tracing off. */
	public static int traceLevel = 0;

	public static boolean isLogEnabled() {
		return application && traceLevel > 0;
	}

	public static boolean isLog2Enabled() {
		return application && traceLevel > 2;
	}

	public static boolean isLog3Enabled() {
		return application && traceLevel > 3;
	}

	public static void logIt1(String msg) {
		if( !isLogEnabled() ) return;	
		log("   ... " + msg);
	}

	public static void logIt2(String msg) {
		if( !isLog2Enabled() ) return;	
		log("   ... " + msg);
	}

	public static void logIt3(String msg) {
		if( !isLog3Enabled() ) return;	
		log("   ... " + msg);
	}

	/** Prepends the passed-in string msg to logMsg and calls log(String).
	 * 
	 * @param msg the prefix logMsg string.
	 * @param logMsg the string to output.
	 */
    public static void log(String msg, String logMsg) {
		if (appMgr.showLogCat) {
			log(msg + logMsg);
		} else {
			log(logMsg);
		}
    }

	/** Outputs a message through log4j if it is configured, otherwise through printlnToSystem.
	 * @param s the string to output
	 */
	public static void log(String s) {
    	if (appMgr.useLog4j && appMgr.loggerInitialized) {
    		log4j(appMgr.log4jLevel, s);
    		return;
    	}

    	boolean useTimeStamp = appMgr.printTime && s != null && s.length() != 0 && !s.startsWith("\tat ");
    	if (useTimeStamp) {
    		printlnToSystem( s);
		} else {
	    	printlnToSystem(s);
	    }
    }

	/** Outputs a message to the log file.
	 * @param s the string to output
	 * @param logLevel the log level.
	 */
	public static void log(String s, RTVLog4jLevel logLevel) {
    	if (appMgr.useLog4j && appMgr.loggerInitialized) {
    		log4j(logLevel, s);
    		return;
    	}
    	printlnToSystem(s);
    }

	/**
	 * Outputs a log entry with a level of <code>ERROR</code>.
	 * @param s the string to output
	 */
	public static void logError(String s) {
    	if (appMgr.useLog4j && appMgr.loggerInitialized) {
    		log4j(RTVLog4jLevel.ERROR, s);
    		return;
    	}
    	printlnToSystem(s);
    }
    
	/**
	 * Outputs a log entry with a level of <code>ERROR</code>.
	 * @param s the string to output
	 * @param t an exception associated with the error.
	 */
	public static void logError(String s, Exception t) {
    	if (appMgr.useLog4j && appMgr.loggerInitialized) {
    		log4j(RTVLog4jLevel.ERROR, s, t);
    		return;
    	}
    	printlnToSystem(s);
    }

	/**
	 * Outputs a log entry with a level of <code>WARN</code>.
	 * @param s the string to output.
	 */
	public static void logWarn(String s) {
    	if (appMgr.useLog4j && appMgr.loggerInitialized) {
    		log4j(RTVLog4jLevel.WARN, s);
    		return;
    	}
    	printlnToSystem(s);
    }
    
	/**
	 * Outputs a log entry with a level of <code>WARN</code>.
	 * @param s the string to output.
	 * @param t an exception associated with the error.
	 */
	public static void logWarn(String s, Exception t) {
    	if (appMgr.useLog4j && appMgr.loggerInitialized) {
    		log4j(RTVLog4jLevel.WARN, s, t);
    		return;
    	}
    	printlnToSystem(s);
    }

	/**
	 * Outputs a string to the system output, prefixed with a time stamp if printTime is set.
	 * @param s the string to output.
	 */
	public static void printlnToSystem(String s)   {
		if (appMgr.printTime) {
			StringBuilder b = new StringBuilder(appMgr.dateFormat.format(System.currentTimeMillis()));
			b.append(" ");
			b.append(s);
			appMgr.rtvOut.printlnToSystem(b.toString());
		} else {
			appMgr.rtvOut.printlnToSystem(s);
		}
	}
	
	/**
     * Calls the appropriate level log4j level on the configured <code>logger</code>.
     * @param l  the log4j level.
     * @param s the string to output
     */
    public static void log4j(RTVLog4jLevel l, String s) {
        switch(l) {
            case INFO:  info(s);
                        break;
            case DEBUG: debug(s);
                        break;
            case TRACE: trace(s);
                        break;
            case WARN:  warn(s);
                        break;
            case ERROR: error(s);
                        break;
            case FATAL: fatal(s);
                        break;
            case ALL:   trace(s);
                        break;
            case OFF:   break;
            default:    info(s);
                        break;
        }
    }
    
	/**
     * Calls the appropriate level log4j level on the configured <code>logger</code>.
     * @param s the string to output.
     * @param t an exception associated with the error.
     */
    public static void log4j(RTVLog4jLevel l, String s, Exception t) {
        switch(l) {
            case INFO:  info(s, t);
                        break;
            case DEBUG: debug(s, t);
                        break;
            case TRACE: trace(s, t);
                        break;
            case WARN:  warn(s, t);
                        break;
            case ERROR: error(s, t);
                        break;
            case FATAL: fatal(s, t);
                        break;
            case ALL:   trace(s, t);
                        break;
            case OFF:   break;
            default:    info(s, t);
            break;
        }
    }
    
	/**
     * Calls infoMethod on log4j logger.
     * @param s the string to output
     */
    public static void info(String s) {
        if(infoMethod == null) {
            printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] passedParameters = { s };
        	infoMethod.invoke(logger, passedParameters);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.info(): " + e);
        }
    }
    
	/**
     * Calls infoThrowableMethod on log4j logger.
     * @param s the string to output
     * @param t an exception associated with the error.
     */
    public static void info(String s, Exception t) {
        if(infoThrowableMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] objects = { s, t } ;
        	infoThrowableMethod.invoke(logger, objects);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.info(): " + e);
        }
    }
    
	/**
     * Calls debugMethod on log4j logger.
     * @param s the string to output
     */
    public static void debug(String s) {
        if(debugMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] passedParameters = { s };
        	debugMethod.invoke(logger, passedParameters);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.debug(): " + e);
        }
    }

    /**
     * Calls debugThrowableMethod on log4j logger.
     * @param s the string to output
     * @param t an exception associated with the error.
     */
    public static void debug(String s, Exception t) {
        if(debugThrowableMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] objects = { s, t} ;
        	debugThrowableMethod.invoke(logger, objects);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.debug(): " + e);
        }
    }
    
	/**
     * Calls warnMethod on log4j logger.
     * @param s the string to output.
     */
    public static void warn(String s) {
        if(warnMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] passedParameters = { s };
        	warnMethod.invoke(logger, passedParameters);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.warn(): " + e);
        }
    }
    
	/**
     * Calls warnThrowableMethod on log4j logger.
     * @param s the string to output
     * @param t an exception associated with the error.
     */
    public static void warn(String s, Exception t) {
        if(warnThrowableMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] objects = { s, t} ;
        	warnThrowableMethod.invoke(logger, objects);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.warn(): " + e);
        }
    }
    
    /**
     * Calls errorMethod on log4j logger.
     * @param s the string to output
     */
    public static void error(String s) {
        if(errorMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] passedParameters = { s };
        	errorMethod.invoke(logger, passedParameters);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.error(): " + e);
        }
    }
    
    /**
     * Calls errorThrowableMethod on log4j logger.
     
     * @param s the string to output
     * @param t an exception associated with the error.
     */
    public static void error(String s, Exception t) {
        if(errorThrowableMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] objects = { s, t} ;
        	errorThrowableMethod.invoke(logger, objects);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.error(): " + e);
        }
    }

    /**
     * Calls fatalMethod on log4j logger.
     * @param s the string to output
     */
    public static void fatal(String s) {
        if(fatalMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] passedParameters = { s };
        	fatalMethod.invoke(logger, passedParameters);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.fatal(): " + e);
        }
    }
    
    /**
     * Calls fatalThrowableMethod on log4j logger.
     * @param s the string to output
     * @param t an exception associated with the error.
     */
    public static void fatal(String s, Exception t) {
        if(fatalThrowableMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] objects = { s, t} ;
        	fatalThrowableMethod.invoke(logger, objects);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.fatal(): " + e);
        }
    }
    
    /**
     * Calls traceMethod on log4j logger.
     * @param s the string to output.
     */
    public static void trace(String s) {
        if(traceMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] passedParameters = { s };
        	traceMethod.invoke(logger, passedParameters);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.trace(): " + e);
        }
    }
    
    /**
     * Calls traceThrowableMethod on log4j logger.
     * @param s the string to output
     * @param t an exception associated with the error.
     */
    public static void trace(String s, Exception t) {
        if(traceThrowableMethod == null) {
        	printlnToSystem("ERROR: log4j is not configured.");
            return;
        }
        try {
        	Object[] objects = { s, t} ;
        	traceThrowableMethod.invoke(logger, objects);
        } catch(Exception e) {
        	printlnToSystem("ERROR: there was a problem invoking RTVLog.trace(): " + e);
        }
    }
    
    /**
     * Prints an exception.
     * @param msg the string.
     * @param e an exception.
     */
    public static void errorException(String msg, Exception e) {
		error(msg, e);
    }
	
	static void setDefaultINFOLevel(RTVLog4jLevel level) {
		try {
			Class methodClass = Class.forName("org.apache.log4j.Logger");
			Method getLoggerMethod = methodClass.getMethod("getLogger", Class.forName("java.lang.String"));
			String[] values = { new String("com.sl.gmsjrtview.RTVLog")};
			setLevelLogger = getLoggerMethod.invoke(null, (Object[]) values );
		
			// lets use reflection to set the level...
			Object infoLevel = null;
			Class log4jLevel = Class.forName("org.apache.log4j.Level");
			Constructor constructor = null;
			Constructor[] constructors = log4jLevel.getDeclaredConstructors();
			if(constructors != null && constructors.length > 0) {
				constructor = constructors[0];
			}
			Object[] data = { 20000, new String("INFO"), 0 } ;
			constructor.setAccessible(true);
			infoLevel = constructor.newInstance(data);

			Class logClass = Class.forName("org.apache.log4j.Category");
			Class[] types = { Class.forName("org.apache.log4j.Level")};
			Method setLevelMethod = logClass.getMethod("setLevel", types);
			
			if(setLevelMethod == null) {
				printlnToSystem("ERROR: log4j default setLevelMethod is not configured.");
				return;
			} else {
		        try {
		            Object[] objects = { infoLevel } ;
		            setLevelMethod.invoke(setLevelLogger, objects);
		        } catch(Exception e) {
		        	printlnToSystem("ERROR: there was a problem invoking setLevel(Level.INFO): " + e);
		        }
			}
		} catch(Exception e) {
			printlnToSystem("ERROR: an Exception was thrown in setDefaultINFOLevel: " + e);
		}
		
		return;
	}
}
