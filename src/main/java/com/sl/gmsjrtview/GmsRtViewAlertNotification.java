package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;

import java.text.ParseException;

/*********************************************************************************
* The Class GmsRtViewAlertNotification represents a notification event. It contains all the fields that describe the alert event that has to be notified.
*/
public class GmsRtViewAlertNotification {

   public int type;
   public String name;
   public String index;
   public long time;
   public long lastUpdateTime;
   public int severity;
   public String text;
   public long id;

   public String label;
   public String commandText;
   public String currentValue;
   public String comparisonValue;
   public String eventType;
   
   /*********************************************************************************
   * Class constructor.
   */
   public GmsRtViewAlertNotification() {
      type = 0;
      name = "";
      index = "";
      time = 0;
      lastUpdateTime = 0;
      severity = 0;
      text = "";
      id = 0;
      
      label = "";
      commandText = "";
      currentValue = "";
      comparisonValue = "";
      eventType = "";
   }

   /*********************************************************************************
   * Builds a notification instance from a serialized XML string.
   *
   * @param xmlStr    the serialized XML string representing the notification alert.
   * @return          a new instance of the GmsRtViewAlertNotification class, or null if the string cannot be parsed.
   */
   public static GmsRtViewAlertNotification newFromString(String xmlStr) {
      if (xmlStr == null || xmlStr.length() == 0) return null;
      
      int startLoc = xmlStr.indexOf("<?xml?>");
      if (startLoc < 0) return null;
      
      GmsRtViewAlertNotification notification = new GmsRtViewAlertNotification();
      xmlStr = xmlStr.substring(startLoc);
      try {
         notification.name = getFieldFromXmlString(xmlStr, "<name>", "</name>");
         notification.index = getFieldFromXmlString(xmlStr, "<index>", "</index>");
         try {
            notification.time = Long.parseLong(getFieldFromXmlString(xmlStr, "<time>", "</time>"));
         } catch (Exception ex) {
            notification.type = 1;
            long startTime = GmsTabularData.dateStringToLong2(getFieldFromXmlString(xmlStr, "<time>", "</time>"));
            if (startTime == -2)
               throw(ex);
            notification.time = startTime;
         }
         try {
            notification.lastUpdateTime = Long.parseLong(getFieldFromXmlString(xmlStr, "<last>", "</last>"));
         } catch (Exception ex) {
            notification.type = 1;
            long lastUpdateTime = GmsTabularData.dateStringToLong2(getFieldFromXmlString(xmlStr, "<last>", "</last>"));
            if (lastUpdateTime == -2)
               throw(ex);
            notification.lastUpdateTime = lastUpdateTime;
         }
         notification.severity = Integer.parseInt(getFieldFromXmlString(xmlStr, "<sev>", "</sev>"));
         notification.text = getFieldFromXmlString(xmlStr, "<text>", "</text>");
         notification.id = Long.parseLong(getFieldFromXmlString(xmlStr, "<id>", "</id>"));
         
         if (notification.type == 1) {
            notification.eventType = getFieldFromXmlString(xmlStr, "<notiftype>", "</notiftype>");
            return (notification);
         } else {
            notification.label = getFieldFromXmlString(xmlStr, "<label>", "</label>");
            notification.commandText = getFieldFromXmlString(xmlStr, "<cmd>", "</cmd>");
            notification.currentValue = getFieldFromXmlString(xmlStr, "<curr>", "</curr>");
            notification.comparisonValue = getFieldFromXmlString(xmlStr, "<comp>", "</comp>");
            return (notification);
         }
      } catch (Exception ex) {
      }
      
      return null;
   }
   
   /*********************************************************************************
   * Represents the GmsRtViewAlertNotification in a serialized XML format.
   *
   * @return      the xml representation of the instance.
   */
   @Override
   public String toString() {
      StringBuilder buffer = new StringBuilder("<?xml?>");
      buffer.append("<name>"); buffer.append(name); buffer.append("</name>");
      buffer.append("<index>"); buffer.append(index); buffer.append("</index>");
      buffer.append("<time>"); buffer.append(time); buffer.append("</time>");
      buffer.append("<last>"); buffer.append(lastUpdateTime); buffer.append("</last>");
      buffer.append("<sev>"); buffer.append(severity); buffer.append("</sev>");
      buffer.append("<text>"); buffer.append(text); buffer.append("</text>");
      buffer.append("<id>"); buffer.append(id); buffer.append("</id>");
      
      buffer.append("<label>"); buffer.append(label); buffer.append("</label>");
      buffer.append("<cmd>"); buffer.append(commandText); buffer.append("</cmd>");
      buffer.append("<curr>"); buffer.append(currentValue); buffer.append("</curr>");
      buffer.append("<comp>"); buffer.append(comparisonValue); buffer.append("</comp>");
      
      return buffer.toString();
   }

   /*******************************************************************************
   * Retrieves a field from a serialized XML string representing a notification alert.
   *
    * @param str           the serialized XML string representing a notification alert.
    * @param startToken    the start token delimiting the beginning of the field to be parsed from the string.
    * @param endToken      the end token delimiting the end of the field to be parsed from the string.
    * @return              the value of the field bounded by the start and end token.
    * @exception ParseException  if the start or end token is not found.
   */
   private static String getFieldFromXmlString(String str, String startToken, String endToken) throws ParseException {
         int i1 = str.indexOf(startToken);
         if (i1 < 0)
            throw new ParseException(startToken, 0);
         i1 += startToken.length();

         int i2 = str.indexOf(endToken);
         if (i2 < 0)
            throw new ParseException(endToken, 0);

         return str.substring(i1, i2);
   }
          
}
