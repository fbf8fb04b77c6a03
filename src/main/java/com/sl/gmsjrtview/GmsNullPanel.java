/*
 * Extends AWT Container but overrides its size, parent, visibility and repaint methods to report
 * nothing, so it never takes part in real layout or drawing. A model state is created on the first
 * setModel or setModelName call and is reused afterwards; the name and model getters read through
 * it. Client properties live in a map created on first use. A single message listener receives
 * forwarded messages.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsControlManagerType;
import com.sl.gmsjrt.GmsEventState;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsModelState;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsObjRef;
import com.sl.gmsjrt.GmsObject;
import com.sl.gmsjrt.GmsObjectListener;
import com.sl.gmsjrt.GmsPanelType;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

// Placeholder GmsPanelType implementation: it keeps a model state, client
// properties and a message listener; most other operations do nothing.

public class GmsNullPanel extends Container implements GmsPanelType
{
  /**
   * Delegates to Container's own text form.
   */
  @Override
  public String toString()
  {
    return super.toString();
  }
  
  /**
   * Returns null, so callers get no world-coordinate point for any mouse event or position.
   */
  public Point getWCPoint(MouseEvent event)
  {
    return null;
  }
  
  public Point getWCPoint(int i, int i0)
  {
    return null;
  }
  
  public GmsObject findObject(MouseEvent mouseevent, int i)
  {
    return null;
  }
  
  public void setResizePolicy(int i)
  {
  }
  
  public int getResizePolicy()
  {
    return 0;
  }
  
  public void pta2dc(int[] ax, int[] ay, GmsMatrix matrix)
  {
  }
  
  /**
   * Overrides Component.setCursor to ignore the cursor.
   */
  public void setCursor(Cursor p1)
  {}
  
  /**
   * validate, invalidate and repaint are no-ops, so the invalidate calls in the model setters have
   * no effect.
   */
  public void validate()
  {}
  
  public void invalidate()
  {}
  
  public void repaint()
  {}
  
  public static final int CROP = 1;
  public static final int FIT = 2;
  
  /**
   * Reports no parent even when the panel has been added to a container.
   */
  public Container getParent()
  {
    return null;
  }
  
  public void setVisible(boolean p1)
  {
  }
  
  public boolean isVisible()
  {
    // Always false, because setVisible stores nothing.
    return false;
  }
  
  /**
   * Created only on the first non-null put. Hashtable throws NullPointerException on a null key in
   * put, get or remove.
   */
  private Hashtable<Object,Object> clientProperties;
  public void putClientProperty(Object key, Object value)
  {
    // A null value removes the key instead of storing it.
    if(value == null)
    {
      if(clientProperties != null)
      {
        clientProperties.remove(key);
      }
      return; // <<<--- EXIT --->>>
    }
    if(clientProperties == null)
    {
      clientProperties = new Hashtable<Object,Object>();
    }
    clientProperties.put(key, value);
  }
  
  public Object getClientProperty(Object key)
  {
    // Returns null when no property was ever set.
    return clientProperties != null ? clientProperties.get(key) : null;
  }
  
  public void setKeepAspectFlag(boolean p0)
  {}
  
  public boolean getKeepAspectFlag()
  { return false; }
  
  /**
   * Both size getters return null rather than a Dimension, unlike normal AWT components; callers
   * must check for null.
   */
  public Dimension getPreferredSize()
  {
    return null;
  }
  
  public Dimension getSize()
  {
    return null;
  }
  
  public void setComponentSize(Dimension d)
  {
  }
  
  public Dimension getScrollBarSizes()
  {
    return null;
  }
  
  public void hideScrollbars()
  {}
  
  public void restoreScrollbars()
  {}
  
  /**
   * Null until setModel or setModelName is first called; until then getModelName gives "" and
   * getModel gives null.
   */
  GmsModelState modelState = null;
  public String getModelName()
  {
    if(modelState == null)
    {
      return "";
    }
    return modelState.getModelName();
  }
  
  public GmsModelCode getModel()
  {
    if(modelState == null)
    {
      return null;
    }
    return modelState.getModel();
  }
  
  public GmsModelState getGmsModelState()
  {
    return modelState;
  }
  
  /**
   * The first call creates the state around the model and registers this panel as its container.
   * Later calls swap the model inside the same state object.
   */
  public void setModel(GmsModelCode gmscode)
  {
    if(modelState == null)
    {
      modelState = new GmsModelState(gmscode);
      modelState.setContainer(this);
      invalidate();
    }
    else
    {
      modelState.setModel(gmscode);
    }
  }
  
  /**
   * The ClassNotFoundException can only come from the GmsModelState calls, since nothing else here
   * throws it.
   */
  public void setModelName(String gmsName) throws ClassNotFoundException
  {
    if(modelState == null)
    {
      modelState = new GmsModelState(gmsName);
      modelState.setContainer(this);
      invalidate();
    }
    else
    {
      modelState.setModelName(gmsName);
    }
  }
  
  public void setModelSize(int p0, int p1)
  {
  }
  
  public Dimension getModelSize()
  {
    return null;
  }
  
  public void updateGms()
  {}
  
  public void redrawGms()
  {}
  
  public void parentResized(Container p0)
  {
  }
  
  public void setGmsTimerFlag(boolean p0)
  {}
  
  public void setUpdatePeriod(int p0)
  {}
  
  public void startTimer()
  {
  }
  
  public void setDatDsFlag(boolean p0)
  {}
  
  public String[] getGmsVarNames()
  {
    return null;
  }
  
  public int[] getGmsVarTypes()
  {
    return null;
  }
  
  public void setGmsVar(int p0, int p1)
  {}
  
  public void setGmsVar(int p0, double p1)
  {}
  
  public void setGmsVar(int p0, String p1)
  {}
  
  public int getGmsIntVar(int p0)
  {
    return 0;
  }
  
  public double getGmsDoubleVar(int p0)
  {
    return 0d;
  }
  
  public String getGmsStringVar(int p0)
  {
    return null;
  }
  
  public void updateVariables()
  {
  }
  
  public void setAppObjects(GmsObjRef[] p0)
  {}
  
  public void setLayers(GmsModelCode[] p0, boolean[] p1)
  {}
  
  public GmsEventState getGmsEventState()
  {
    return null;
  }
  
  public void addGmsObjectListener(GmsObjectListener p0)
  {}
  
  public void addGmsMouseListener(GmsMouseListener p0)
  {}
  
  public void addMouseListener(MouseListener p0)
  {
  }
  
  public void addGmsMouseMotionListener(GmsMouseMotionListener p0)
  {
  }

  public void addMouseMotionListener(MouseMotionListener p0)
  {}
  
  /**
   * Holds at most one listener; each add replaces the previous one.
   */
  private GmsMessageListener messageListener;
  public void addGmsMessageListener(GmsMessageListener listener)
  {
    messageListener = listener;
  }
  
  public void invokeMessage(String name, Object arg)
  {
    // Messages sent before any listener is added are dropped.
    if(messageListener != null)
    {
      messageListener.invokeMessage(name, arg);
    }
  }
  
  public void setViewMatrix(GmsMatrix p0)
  {
  }
  
  public GmsMatrix getViewMatrix()
  {
    return null;
  }
  
  /**
   * Returns zero rather than a neutral scale of 1.
   */
  public double getZoomScaleFactor()
  {
    return 0d;
  }
  
  public GmsMatrix getViewAndWindowMatrix()
  {
    return null;
  }
  
  public GmsMatrix getWindowMatrix()
  {
    return null;
  }
  
  public void setModelWCBounds(int p0, int p1, int p2, int p3)
  {
  }
  
  public void setWCExtent(double p0, double p1, double p2, double p3)
  {
  }
  
  public void setPortXY(double p0, double p1, double p2, double p3)
  {
  }
  
  public void setWindXY(double p0, double p1, double p2, double p3)
  {
  }
  
  public void resetView()
  {
  }
  
  public void panToPoint(int p0, int p1)
  {
  }
  
  public void setZoomScale(double p0)
  {
  }
  
  public void zoomInOutMode()
  {
  }
  
  public void zoomInMode()
  {
  }
  
  public void zoomOutMode()
  {
  }
  
  public void zoomRectMode()
  {
  }
  
  public void panGrabberMode()
  {
  }
  
  public void resetCurrentMode()
  {
  }
  
  public GmsControlManagerType getControlManager()
  {
    return null;
  }
  
  public boolean hasControlManager()
  {
     return false; 
  }
  
  public Rectangle getVisRectWC()
  {
    return null;
  }
  
  public int getIWidth()
  {
    return 0;
  }
  
  public int getIHeight()
  {
    return 0;
  }
  
  public double getPsf()
  {
    return 0.0;
  }
  
  public int getIxpsf()
  {
    return 0;
  }
  
  public int getIxoff()
  {
    return 0;
  }
  
  public int getIyoff()
  {
    return 0;
  }
  
  public void setIxoff(int p0)
  {
  }
  
  public void setIyoff(int p0)
  {
  }
  
  public boolean alignView()
  {
    return false;
  }
 
  /**
   * By the ImageObserver contract, returning false tells the image producer that no more updates
   * are wanted.
   */
  public boolean imageUpdate(Image p0, int p1, int p2, int p3, int p4, int p5)
  {
    return false;
  }
  
  public void setGmsVar(String s, int value)
  {
  }

  public void setGmsVar(String s, double value)
  {
  }

  public void setGmsVar(String s, String value)
  {
  }

  public int getGmsIntVar(String name)
  {
   return 0; 
  }

  public double getGmsDoubleVar(String name)
  {
    return 0d;
  }

  /**
   * The name-based string getter returns "" while the index-based one returns null.
   */
  public String getGmsStringVar(String name)
  {
    return "";
  }
  
  public void setGmsVarFromString(String name, String value)
  {
  }

  public Object getGmsArrayVar(String name)
  {
    return null;
  }

  public void setGmsArrayVar(String name, Object value)
  {
  }

  public int getVarIndex(String name)
  {
    // -1 signals that no variable of that name exists, which is consistent with the empty name and
    // type arrays.
    return -1;
  }

  public void markForRedraw(int v)
  {
  }

  public boolean redrawIfMarked()
  {
    return false;
  }
  
}
