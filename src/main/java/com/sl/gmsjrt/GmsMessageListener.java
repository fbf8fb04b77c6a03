package com.sl.gmsjrt;

import java.util.EventListener;

/**
 * <p>An event listener that receives messages through
 * <code>invokeMessage(String, Object)</code>.</p>
 */
public interface GmsMessageListener extends EventListener
{
    void invokeMessage( String pv_string, Object pv_listener );
}
