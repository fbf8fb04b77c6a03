/*
 * Event that carries only its source and reports a fixed label from toString.
 */
package com.sl.gmsjrt;

import java.util.EventObject;

public class GmsTimerEvent extends EventObject {

    public GmsTimerEvent(Object src) {
        super(src);
    }

    public String toString() {
        return "GMS TimerEvent";
    }

}
