/*
 * Runs the net program as an applet or an application, using the net body and the net UI.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjrun.GmsRun;

public class GmsNetRun extends GmsRun
{
   public void init()
   {
      super.init(new GmsNetRunBody(), new GmsNetRunUI());
   }
   
   public static void main(String[] args)
   {
      main(args, new GmsNetRunBody(), new GmsNetRunUI());
   }
}
