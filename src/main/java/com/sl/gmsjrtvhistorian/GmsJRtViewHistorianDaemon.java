package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrtview.GmsRtViewAppManager;

public class GmsJRtViewHistorianDaemon
{
    public static void main(String[] args)
    {
        start(args, false);
    }

    /**
     * start the daemon and return its body.
     *
     * @param args command line arguments
     * @return body, or null if an exception is thrown
     */
    public static GmsRtViewHistorianBody start(String[] args)
    {
        try
        {
            return start(args, true);
        }
        catch (SecurityException ex)
        {
            System.out.println(ex);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static GmsRtViewHistorianBody start(String[] args, boolean retain)
    {
        String arg;

        for (int i = 0; i < args.length; i++)
        {
            arg = args[i];
            if (arg.equalsIgnoreCase("-display") ||
                    arg.equalsIgnoreCase("-image"))
            {
                // run headless when generating displays or images
                java.lang.System.setProperty("java.awt.headless", "true");
                break;
            }
        }

        GmsRtViewAppManager.redirCheck(args);
        System.out.println("");

        GmsJRtViewHistorianDaemonUI rtvUI = new GmsJRtViewHistorianDaemonUI();
        rtvUI.processMainArguments(args);

        GmsRtViewHistorianBody body;
        body = new GmsRtViewHistorianBody(retain);
        body.nogui = true;
        body.initialize();

        System.out.println("(running daemon)");
        body.processPropertiesForApplication(args);
        body.processMainArguments(args);

        // must set this so we look for display files where they really are
        GMS.setUrlBase("file:");

        rtvUI.setBody(body);
        body.setUI(rtvUI);

        body.makeMainPanel();
        body.initApplication();
        body.startApplication();

        return body;
    }
}
