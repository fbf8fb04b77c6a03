/*
 * Keeps a list of GmsControl objects and mirrors each as an AWT component in the container given
 * to setContainer, which must be set before add or any removal touches it. Adding takes a control
 * away from any previous manager, and every removal goes through removeControlAt, which clears the
 * control's manager link and removes its component. Subclasses supply control creation, while
 * setEnabled and getDefaultButton walk the list in insertion order.
 */
package com.sl.gmsjrt;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

public abstract class GmsControlManager implements GmsControlManagerType
{
  private Container container;
  private Vector<GmsControl>    controls;

  public GmsControlManager() {
    this.controls      = new Vector<GmsControl>();
  }

  public void setContainer(Container container) {
    this.container = container;
  }

  public abstract GmsControl CreateControl(int            type,
					   GmsModel model);

  public void add(GmsControl control, int position) {
    // Re-adding to the same manager does nothing, so the control is never listed twice and
    // position is ignored.
    if (control.manager == this) {
      return;
    }
    // Detaching from the old manager first keeps a control in at most one manager's list.
    if (control.manager != null) {
      control.manager.remove(control);
    }

    control.manager = this;
    this.controls.add(control);
    this.container.add(control.component, position);
  }

  public void remove(GmsControl control) {
    int idx = this.controls.indexOf(control);
    removeControlAt(control, idx);
  }

  private void removeControlAt(GmsControl control, int idx) {
    // indexOf gives -1 for a control not held here, so removing a foreign control is a no-op.
    if (control == null || idx < 0) {
      return;
    }
    controls.remove(idx);
    control.manager = null;
    this.container.remove(control.component);
  }

  public void removeAll() {
    while (this.controls.size() > 0) {
      GmsControl control = this.controls.lastElement();
      removeControlAt(control, this.controls.size()-1);
    }
  }

  public void removeAll(GmsAppObject appobj) {
    // Walking backwards means removing index cnt never shifts the entries still to visit.
    for (int cnt = this.controls.size() - 1; cnt >= 0; cnt--) {
      GmsControl control = (GmsControl)this.controls.elementAt(cnt);

      if (control.owner_appobj == appobj) {
        removeControlAt(control, cnt);
      }
    }
  }

  public void setEnabled(boolean enabled) {
	  /**
	   * disables/enables all controls in this manager
	   */
	  GmsControl control;
    for (int cnt = 0; cnt < this.controls.size() ; cnt++) {
      control = (GmsControl)this.controls.elementAt(cnt);
      
      if (!enabled) {
    	  control.component.setEnabled(false);
          if (control.getChildComponent() != null) {
        	control.getChildComponent().setEnabled(false);
          }
      }
      else {
    	  // Re-enabling restores each control's saved sensitivity (zero means disabled) instead of
    	  // turning every control on.
    	  control.component.setEnabled(control.sensitivity_old != 0);
          if (control.getChildComponent() != null) {
        	  control.getChildComponent().setEnabled(control.sensitivity_old != 0);
          }
      }
    }
  }

  public Component getDefaultButton() {
    GmsControl control;
    Component child;
    for (int cnt = 0; cnt < this.controls.size() ; cnt++) {
      control = (GmsControl)this.controls.get(cnt);
      // Only buttons whose owning app object has a nonzero defaultButtonFlag qualify; the first
      // one that is enabled and displayable wins, otherwise null.
      if (control.component_type != GmsControl.G_CT_BUTTON ||
          control.owner_appobj == null ||
          control.owner_appobj.getGmsIntVar("defaultButtonFlag") == 0
          ) continue;

      child = control.component;
      // Check enabled and displayable state of the button.
      if (child.isEnabled() && child.isDisplayable()) {
        return (child);
      }
    }

    return (null);
  }
}
