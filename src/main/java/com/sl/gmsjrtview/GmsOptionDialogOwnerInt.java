/*
 * Declares what an options dialog needs from its owner: the application manager, the UI, stopping
 * the application, and flags and values it can read or change. It also covers writing chosen
 * options out through a PrintWriter and a lookup for files to delete.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrun.GmsRunUIInt;

import java.io.File;
import java.io.PrintWriter;

public interface GmsOptionDialogOwnerInt
{
  public GmsRtViewAppManager getAppMgr();

  public GmsRunUIInt getUI();
  
  public void stopApplication();

  public boolean getEditFlag();

  public boolean getDataServerViewerOnlyFlag();

  public boolean getUsePropsInAppOptions();

  public boolean getEncodeAppletSaveString();

  public boolean getSaveOptionsEnabled();

  public String[] getSecurity();

  /**
   * Takes the security flag, host and port separately, while getSecurity returns them as a single
   * string array.
   */
  public void setSecurity(boolean securityOn, String hostAddr, String port);

  public boolean getAntiAliasEnabled();

  public void setAntiAliasEnabled(boolean b);

  public int  getConfirmFlag();

  public void setConfirmFlag(int f);

  public boolean getDataEnabled();

  public void setDataEnabled(boolean b);

  public boolean getDialogFlag();

  public void setDialogFlag(boolean b);

  public int getMaxDataRedrawRate();

  public void setMaxDataRedrawRate(int n);

  public boolean getSingleClickFlag();

  public void setSingleClickFlag(boolean b);

  public int getUpdatePeriod();

  public void setUpdatePeriod(int n);

  public int getXmlRedirect();

  public void setXmlRedirect(int n);

  public boolean getDataServerFlag();

  public String getDataServerFilename();

  public int getDisplayCacheMax();

  public void setDisplayCacheMax(int max);

  public int getResizeModeValue();

  public void setResizeMode(int resizeModeValue);

  public String getCustomWindowTitle();

  public void setCustomWindowTitle(String s);
  
  public void globalFilesChanged();

  /**
   * The interface itself enforces no order among getting a writer, the saveOption calls and
   * closing it. error_level is passed through for the implementation to interpret.
   */
  public PrintWriter getPrintWriter(String filename, int error_level);

  public void saveOption(PrintWriter pw, boolean flag, String option);

  public void saveOption(PrintWriter pw, String option);

  public void closePrintWriter(PrintWriter pw);

  /**
   * Marking fileType final in an interface has no effect on implementations.
   */
  public File getFileToDelete(String filename, final int fileType);
}
