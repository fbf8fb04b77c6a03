/*
 * Contract for managers that create GMS controls, place them in an AWT container, and remove them
 * singly, all together, or by owning app object.
 */
package com.sl.gmsjrt;

import java.awt.Container;

public interface GmsControlManagerType
{
  public void setContainer(Container cnt);

  public GmsControl CreateControl(int                  type,
				  GmsModel     model);
  public void add(GmsControl control, int cnt);
  public void remove(GmsControl control);
  public void removeAll();
  public void removeAll(GmsAppObject appobj);
  public void setEnabled(boolean enabled);
}
