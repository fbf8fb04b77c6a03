package com.sl.gmsjrtview;

import java.awt.Component;

public interface GmsRtViewOptionTabInt{
      
      /** return the AWT components which will be included in a dialog,
	  usually an AWT Panel.
      */
   public Component [] getTabComponents();

      /** Return the name or label that will be displayed 
	  on the tab in the dialog.
       */
      public String getCategoryName();

      /** Store the values in the current dialog.
	  
       */
      public void updateDialogData();
      
      /** Update the original data.
       */
      public void updateOptions();

      /** Update the current data.
       */
      public void updateCurrentData();


      /** Check to see if data was changed.
       */
      public boolean isDataChanged();

}
