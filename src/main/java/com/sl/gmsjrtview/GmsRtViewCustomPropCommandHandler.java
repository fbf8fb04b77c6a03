package com.sl.gmsjrtview;

import java.util.Hashtable;

/** This class provides an interface for writing custom keywords and components to the rtv properties.
 */
public interface GmsRtViewCustomPropCommandHandler
{
   /** Return custom text to write at the end of a package.
    * @param componentName The component name.
    * @param numTabs The current number of tabs in the line.
    */
   public String endWritePackage(String componentName, int numTabs);

   /** Return custom text to write after a property.
    * @param componentName The component name of the property.
    * @param propertyName The property name.
    * @param numTabs The current number of tabs in the line.
    */
   public String endWriteProperty(String componentName, String propertyName, int numTabs);

   /** Pre-process the properties of the specified component and return the resulting text.
    */
   public String preProcessProperties(String componentName, String propertyName, boolean fetchpropertyValues, int propAt);

   /** Return the property string to write for the specified property.
    */
   public String getPropertyString(String propertyName, String propertyValue, Hashtable<String,String> subList, String compName, int propAt);

}
