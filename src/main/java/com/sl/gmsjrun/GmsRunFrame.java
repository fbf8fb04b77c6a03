/*
 * Wraps an AWT Window and its GmsRunPanel and keeps every frame passed through setFrame in a
 * static table keyed by the window's name. setFrame places windows in a cascade, attaches a close
 * listener and a resizer when a run panel is already set, and registers the frame. When the window
 * closes, the listener sends "panel_closing" and then "panel_closed" to the panel and removes the
 * table entry. setRunPanel must be called before setFrame, or no listener or resizer is attached.
 */
package com.sl.gmsjrun;

import com.sl.gmsjrt.GmsWindowResizer;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;

public class GmsRunFrame
{

  public Window w;
  public GmsRunPanel rp;

  private WindowListener windowListener = null;
  private GmsWindowResizer windowResizer = null;

  protected String name;

  protected static Hashtable allRunFrames = new Hashtable(10);

  protected static int runFrameCount = 0;

  /**
   * Next cascade position shared by all frames; each setFrame call advances it by the deltas
   * below.
   */
  protected static int winx = 75, winy = 75;
  protected static int winx_delta = 18, winy_delta = 22;

  public GmsRunFrame()
  {
  }

  public GmsRunFrame(Window w, GmsRunPanel rp)
  {
    this.w = w;
    this.rp = rp;
  }

  public static void closeAllRunFrames()
  {
    GmsRunFrame f;

    Enumeration e = allRunFrames.elements();
    while (e.hasMoreElements())
    {
      f = (GmsRunFrame) e.nextElement();
      f.w.dispose();
    }
    allRunFrames.clear();
  }

  public static Enumeration getAllRunFrames()
  {
    return allRunFrames.elements();
  }

  public void setFrame(Window w)
  {

    if (w == null)
    {
      return;
    }

    this.w = w;
    w.setLocation(winx, winy);

    winx += winx_delta;
    winy += winy_delta;

    // Each axis wraps on its own: an x of 624 advances to 642, which exceeds 633 and resets to 75,
    // while y keeps stepping by 22.
    if (winx > 633)
    {
      winx = 75;
    }

    if (winy > 405)
    {
      winy = 75;
    }

    if (this.w != null && this.rp != null)
    {
      windowListener = new RunFrameCloseListener(this);
      this.w.addWindowListener(windowListener);

      windowResizer = new GmsWindowResizer(this.w);
    }

    this.name = this.w.getName();
    // A second window with the same name replaces the earlier entry, so only the latest one can be
    // found or removed by that name.
    allRunFrames.put(name, this);

  }

  final class RunFrameCloseListener extends WindowAdapter
  {
    private GmsRunFrame thisFrame;
    private GmsRunFrame frame;

    public RunFrameCloseListener(GmsRunFrame frame)
    {
      thisFrame = GmsRunFrame.this;
      this.frame = frame;
    }

    public final void windowClosing(WindowEvent e)
    {
      Window w = (Window) e.getSource();
      if (thisFrame.rp != null)
      {
        // The panel hears about the close before the window is disposed, which later triggers
        // windowClosed.
        thisFrame.rp.invokeMessage("panel_closing",
                                   thisFrame.rp);
      }
      w.dispose();
    }

    public final void windowClosed(WindowEvent e)
    {

      e.getSource();

      if (thisFrame.rp != null)
      {
        thisFrame.rp.invokeMessage("panel_closed",
                                   thisFrame.rp);
      }

      removeRunFrame(frame.name);

    }
  }

  /**
   * Only valid when the wrapped window is a Frame; if it is a Dialog, the cast throws.
   */
  public Frame getFrame()
  {
    return (Frame) w;
  }

  public Window getWindow()
  {
    return w;
  }

  public WindowListener getWindowListener()
  {
    return windowListener;
  }

  public GmsWindowResizer getWindowResizer()
  {
    return windowResizer;
  }

  public void setRunPanel(GmsRunPanel rp)
  {
    this.rp = rp;
  }

  public GmsRunPanel getRunPanel()
  {
    return rp;
  }

  public void setTitle(String title)
  {

    if (w == null)
    {
      return;
    }

    // A window that is neither a Frame nor a Dialog fails the cast in the else branch.
    if (w instanceof Frame)
    {
      Frame frame = (Frame) w;
      frame.setTitle(title);
    }
    else
    {
      Dialog dialog = (Dialog) w;
      dialog.setTitle(title);
    }
  }

  static void removeRunFrame(String name)
  {
    allRunFrames.remove(name);
  }
}
