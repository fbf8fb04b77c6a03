package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrtview.GmsRtHistorianCustomHandler;

/**
 * This class loads the class, by its configurable name, that supplies a
 * GmsRtHistorianCustomHandler.
 */
public class GmsRtHistorianCustomHandlerFactory {

    private static boolean resolved = false; // has loading already been attempted
    private static boolean loggedMissing = false;
    private static GmsRtHistorianCustomHandler handlerInstance;
    private static String handlerClassName = "MyHistorianHandler"; // default

    public GmsRtHistorianCustomHandlerFactory() {}

    public static String getCustomHistorianHandlerClassname() {
        return handlerClassName;
    }

    public static void setCustomHistorianHandlerClassname(String s) {
        handlerClassName = s;
    }


    /**
     * Get an instance of the custom historian handler object. This 
     * requires that you supply the class to the JVM. Loading is only
     * attempted once; later calls return the same result.
     */
    public static GmsRtHistorianCustomHandler getInstance() {

        boolean isDefault = handlerClassName.equals("MyHistorianHandler");
        if (resolved) {
            return handlerInstance;
        }
        resolved = true;

        try {
           handlerInstance = (GmsRtHistorianCustomHandler) 
               GMS.newObjectByClassName(handlerClassName);                
        } catch (ClassNotFoundException ee) {
            if (! loggedMissing) {
                loggedMissing = true;
                if (! isDefault) 
                    System.out.println("ERROR: can't load historian custom handler class " 
                                   + handlerClassName);
            }
        }
        return handlerInstance;
    }

}
