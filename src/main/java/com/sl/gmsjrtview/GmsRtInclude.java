package com.sl.gmsjrtview;

import java.io.File;
import java.util.ArrayList;

/**
 * A node in the tree of included RTView files.
 */
class GmsRtInclude {
   private GmsRtViewPanel panel;
   private String filename;
   private GmsRtInclude  parent;
   private ArrayList<GmsRtInclude> children;

   /**
    * Instantiate a GmsRtInclude for the file and its parent if nested.
    */
   GmsRtInclude(GmsRtViewPanel panel, String file, GmsRtInclude parent) {
      this.panel = panel;
      this.parent = parent;
      filename = getPortablePath(file);
   }

   String getFilename() {
      return filename;
   }

   boolean isAbsolute() {
      return GmsRtViewPanel.isURL(filename) || new File(filename).isAbsolute();
   }

   /**
    * Convert the pathname stored in {@code filename} to a pathname for reading the file: absolute names are returned
    * unchanged, relative ones are prefixed with the include directory.
    */
   String getReadPath(boolean useSource) {
      if (isAbsolute())
         return filename;
      return getIncludeDir(useSource) + getFilePortion(filename);
   }

   /**
    * Get the directory of this include file, built from the top level file's directory and the path portions of
    * the parent include files. A non-empty result ends with "/".
    */
   private String getIncludeDir(boolean useSource) {
      String topdir = "";
      if (!isAbsolute()) {
         if (parent == null) {
            if (useSource) {
               topdir = getPortablePath(panel.getPath());
               if (topdir != null && new File(topdir).isAbsolute())
                  topdir = null;
            }
            else
               topdir = getPortablePath(panel.getRtvFilePath());
            if (topdir == null) // reading a pathless file
               topdir = "";
            else if (topdir.length() > 0 && !topdir.endsWith("/"))
               topdir += "/";
         }
         else {
            topdir = parent.getIncludeDir(useSource);
         }
      }
      topdir += getPathPortion(filename);
      if (topdir.length() == 0)
         return "";
      if (!topdir.endsWith("/"))
         topdir += "/";
      return topdir;
   }

   /**
    * Get whether a given filename is the name of this file, or of any of its descendant included files.
    * The names are compared ignoring the directory.
    */
   boolean contains(String filename) {
      filename = getFilePortion(getPortablePath(filename));
      if (filename.equals(getFilePortion(this.filename)))
         return true;
      if (children == null)
         return false;
      for (GmsRtInclude child : children)
         if (child.contains(filename))
            return true;
      return false;
   }

   void addChild(GmsRtInclude child) {
      if (children == null)
         children = new ArrayList<GmsRtInclude>();
      children.add(child);
   }

   String getTopIncludeFilename() {
      return parent == null ? filename : parent.getTopIncludeFilename();
   }

   private String getPortablePath(String pathname) {
      if (pathname == null || pathname.indexOf('\\') < 0)
         return pathname;
      char[] a = pathname.toCharArray();
      for (int i = 0; i < a.length; ++i) {
         if (a[i] == '\\')
            a[i] = '/';
      }
      return new String(a);
   }

   private String getFilePortion(String filepath) {
      if (filepath == null)
         return "";
      int k = filepath.lastIndexOf("/");
      return k < 0 ? filepath : filepath.substring(k + 1);
   }

   private String getPathPortion(String filepath) {
      if (filepath == null)
         return "";
      int k = filepath.lastIndexOf("/");
      return k < 0 ? "" : filepath.substring(0, k + 1);
   }
}
