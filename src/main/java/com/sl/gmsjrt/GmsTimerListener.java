/*
 * Listener callback that receives a GmsTimerEvent through its single method, gmsTimerFired.
 */
package com.sl.gmsjrt;

import java.util.EventListener;

public interface GmsTimerListener extends EventListener {
    public void gmsTimerFired(GmsTimerEvent  gte);
}
