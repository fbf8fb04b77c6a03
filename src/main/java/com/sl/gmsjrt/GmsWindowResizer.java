package com.sl.gmsjrt;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * GmsWindowResizer - packs a window back to its preferred size when it is resized.
 */

public class GmsWindowResizer extends ComponentAdapter {

    private Window window;
    private boolean resizing = false;
    private long lastResizeTime;

    public GmsWindowResizer(Window w) {
        this.window = w;
        window.addComponentListener(this);
        lastResizeTime = System.currentTimeMillis()+200; // no resize within the first 200 ms
    }

    // packWindow() causes resize event...

     public void componentResized(ComponentEvent e)
    {
        if (!resizing)
            resizeIfNeeded();
    }

    public void packWindow() {
        window.removeComponentListener(this);
        window.pack();
        window.addComponentListener(this);
    }

    private void resizeIfNeeded() {
       if (resizing || window == null || !window.isVisible())
            return;
       if (window.getPreferredSize().equals(window.getSize()))
           return;
       long now = System.currentTimeMillis();
       if (now - lastResizeTime <= 200)  // at most one pack per 200 ms
          return;

       resizing = true;
       packWindow();
       resizing = false;
       lastResizeTime = now;
   }
}
