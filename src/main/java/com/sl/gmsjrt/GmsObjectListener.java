package com.sl.gmsjrt;

import java.util.EventListener;

/**
 * Listener notified when an object under the mouse is selected.
 */
public interface GmsObjectListener extends EventListener
{
   public void gmsObjectSelected(GmsMouseEvent e);
}
