package com.sl.gmsjrtview;

import javax.management.openmbean.TabularData;

/**
   This is the MBean interface which provides the property information.
   It provides the following attributes.
   Property Description Table
   Properties Configuration Table
   Raw Properties Table
   Applied Properties Table
   System Properties Table
*/
public interface GmsRtViewPropInfoMBean {
      
   /** Return the property descriptors. */   
      public TabularData getPropertyDescriptors();

   /** Return the config file list. */   
   public TabularData getPropertiesConfig();
      
   /** Return the raw property settings. */   
   public TabularData getRawProperties();
      
   /** Return the applied property settings. */   
   public TabularData getAppliedProperties();
   
   /** Return the system property settings. */   
   public TabularData getSystemProperties();
}
