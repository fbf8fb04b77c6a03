package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;

import java.applet.Applet;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 The object which is encapsulating information from the Model descriptor.
 ModelDescriptor ensures and verifies that the Model has supplied correct information
 about itself.
 **/
public class GmsRtViewModelDesc {
    private String name = null,
		caption = null,
		subtitle = null,
		iconPath = null,
		largeIconPath = null,
		smallIconPath = null,
		hoverIconPath = null,
		note = null,
		summary = null,
		hint = null,
		extra = null,
		extraText = null;

      private Image icon, largeIcon, smallIcon, hoverIcon;
      
      // the applet whose class loader is used to read the descriptor
      private Applet hostApplet = null;

      
      public GmsRtViewModelDesc(Applet applet) {
	 hostApplet = applet;
	 loadDescriptor();
      }

      public GmsRtViewModelDesc() {
	 this (null);
      }
      
      /** 
	  loads the model descriptor file and sets it internally.
      */
      private void loadDescriptor() {
	 BufferedReader  fp = openDescriptor("md");
	 if (fp == null)
	    return;
	 
	 String line = null;
	 String content = "";
	 do {
	    try {
	       line = fp.readLine();
	    } catch (IOException ioe) {
	       line = null;
	    }
	    if (line != null) {
	       if (line.startsWith("#"))
		  continue;
	       content += line;
	       parseLine(line);
	    }
	 } while (line != null);

	 if (!isChecksumValid(content))
	    clearFields();
      }

      private void parseLine(String line) {
	 StringTokenizer st = new StringTokenizer(line);
	 if (!st.hasMoreTokens())
	    return;
	 String field = st.nextToken();
	 if (field.equals("a"))
	    name = line.substring(2);
	 else if (field.equals("b")) {
	    if (st.hasMoreTokens())
	       iconPath = line.substring(2);
	 } else if (field.equals("c")) {
	    if (st.hasMoreTokens())
	       caption = line.substring(2);
	 } else if (field.equals("d")) {
	    if (st.hasMoreTokens())
	       subtitle = line.substring(2);
	 } else if (field.equals("e")) {
	    if (st.hasMoreTokens())
	       largeIconPath = line.substring(2);
	 } else if (field.equals("f")) {
	    if (st.hasMoreTokens())
	       smallIconPath = line.substring(2);
	 } else if (field.equals("g")) {
	    if (st.hasMoreTokens())
	       hoverIconPath = line.substring(2);
	 } else if (field.equals("h")) {
	    if (st.hasMoreTokens())
	       note = line.substring(2);
	 } else if (field.equals("i")) {
	    if (st.hasMoreTokens())
	       summary = line.substring(2);
	 } else if (field.equals("j")) {
	    if (st.hasMoreTokens())
	       hint = line.substring(2);
	 } else if (field.equals("k")) {
	    if (st.hasMoreTokens())
	       extra = line.substring(2);
            if (extra != null && extra.trim().length() == 0)
               extra = null;
         }
      }
      
      /** Checks the checksum held in the last five characters of the content.
      A failed checksum will simply clear the values, but loading continues.
      **/
      boolean isChecksumValid(String content) {
	 String cksum = content.substring(content.length() - 5, content.length());
	 String tmp_content = content.substring(0, content.length() - 5);
	 
	 int [] sum = new int[5];
	 char[] ch = tmp_content.toCharArray();
	 
	 for (int i = 0; i < ch.length; ++i){
	    switch(i % 4){
	       case 0: sum[0] += ch[i];  break;
	       case 1: sum[1] += ch[i];  break;
	       case 2: sum[2] += ch[i];  break;
	       case 3: sum[3] += ch[i];  break;
	    }
	 }
	 
	 // do mod on words
	 sum[0] %= 63;
	 sum[1] %= 63;
	 sum[2] %= 63;
	 sum[3] %= 63;
	 
	 sum[0] += 63;
	 sum[1] += 63;
	 sum[2] += 63;
	 sum[3] += 63;
	 
	 int  sumTotal = 87;
	 for (int i=0; i<4; ++i)
	    sumTotal += sum[i];
	 sum[4] = sumTotal / 5;
	 
	 char[] cks = new char[5];
	 for (int i=0; i<cks.length; ++i)
	    cks[i] = ((char) sum[i]);
	 
	 if (cksum.equals(new String(cks)))
	    return true;
	 
	 return false;
      }

      /** 
	  unload all structures from the descriptor.
      */
      private void clearFields () {
	 name = null;
	 caption = null;
	 subtitle = null;
	 iconPath = null;
	 icon = null;
	 largeIconPath = null;
	 largeIcon = null;
	 smallIconPath = null;
	 smallIcon = null;
	 hoverIconPath = null;
	 hoverIcon = null;
	 note = null;
	 summary = null;
	 hint = null;
      }                     
      
      /** returns the model name **/
      public String getName(){
	 return name;
      }
      
      /** returns the model icon **/
      public Image getIcon(){
	 if (icon == null) {
	    if (iconPath == null)
	       return null;
	    icon = GMS.getImageFromPackage(iconPath);
	 }
	 return icon;
      }

      /** returns the model caption **/
      public String getCaption(){
	 return caption;
      }
      
      /** returns the model subtitle **/
      public String getSubtitle(){
	 return subtitle;
      }

      /** returns the model large icon **/
      public Image getLargeIcon(){
	 if (largeIcon == null) {
	    if (largeIconPath == null)
	       return null;
	    largeIcon = GMS.getImageFromPackage(largeIconPath);
	 }
	 return largeIcon;
      }
      
      /** returns the model small icon **/
      public Image getSmallIcon(){
	 if (smallIcon == null) {
	    if (smallIconPath == null)
	       return null;
	    smallIcon = GMS.getImageFromPackage(smallIconPath);
	 }
	 return smallIcon;
      }

      public String getSmallIconPath() {
	 return smallIconPath;
      }
      
      /** returns the model hover icon **/
      public Image getHoverIcon(){
	 if (hoverIcon == null) {
	    if (hoverIconPath == null)
	       return null;
	    hoverIcon = GMS.getImageFromPackage(hoverIconPath);
	 }
	 return hoverIcon;
      }

      public String getHoverIconPath() {
	 return hoverIconPath;
      }
      
      /** returns the model notes **/
      public String getNote(){
	 return note;
      }
      
      /** returns the model hint **/
      public String getHint(){
	 return hint;
      }
      
      /** returns the model summary **/
      public String getSummary(){
	 return summary;
      }

      /** returns the extra text from the descriptor, or null if it is blank **/
      public String getExtra(){
	 return extra;
      }

      // branding getters: each is the name of a descriptor field reversed with a 9 inserted;
      // the branding fields are the descriptor lines in their order (a, c, d, h, i, j, k and b, e, f, g)
      public String gete9man() { return getName(); }
      public String getr9tsger() { return getCaption(); }
      public String gett9hgirypoc() { return getSubtitle(); }
      public String get2t9hgirypoc() { return getNote(); }
      public String gett9catnoctuoba() { return getSummary(); }
      public String gete9lifesnecil() { return getHint(); }
      public String getr9orreesnecil() { return getExtra(); }
      public Image getn9ociniw() { return getIcon(); }
      public Image getn9ocituoba() { return getLargeIcon(); }
      public Image getn9ocireweiv() { return getSmallIcon(); }
      public String gete9mannocireweiv() { return getSmallIconPath(); }
      public Image getn9ocilru() { return getHoverIcon(); }
      public String gete9mannocilru() { return getHoverIconPath(); }

      /**
	 attempts to get a reader to the descriptor resource, if there is no descriptor, return null.
	 @param type the name of the descriptor resource
	 */
      private BufferedReader openDescriptor(String type){
	 InputStream stream = null;
	 BufferedReader reader = null;

	 // if the applet is specified then its class loader is used to read the resource
	 ClassLoader classLoader = null;
	 if (hostApplet != null)
	    classLoader = hostApplet.getClass().getClassLoader();
	 else
	    classLoader =  this.getClass().getClassLoader();
	 
	 if (classLoader == null)
	    return null;
	 
	 stream = classLoader.getResourceAsStream(type);
	 if (stream !=  null) {
	    try {
	       reader = new BufferedReader(new InputStreamReader(stream, GMS.getCharEncoding()));
	    } catch (UnsupportedEncodingException uee) {
	       // if the encoding not found, fall back to the default encoding
	       reader = new BufferedReader(new InputStreamReader(stream));
	    }
	       
	    return reader;
	 }
	 return null;
      }
}
