package com.sl.gmsjrt;

import java.io.BufferedReader;

public abstract class GmsCustomFileHandler {

  /** the GmsAppManager that is making use of this handler */
  protected GmsAppManager appMgr;
  
  /** 
      return true if the custom handler implements the semantics of the given file name */
  public abstract boolean isFileHandled(String fileName);
  
  /**
     Return true if a file exists with the given name and the provided
     custom handler supports reading it.
  */
  public abstract boolean isFileReadable(String fileName);
  
  /**
     Returns a reader for the file named fileName.
   */
  public abstract BufferedReader getReader(String fileName);

}
