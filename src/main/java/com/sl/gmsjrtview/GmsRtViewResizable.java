package com.sl.gmsjrtview;

/**
 An empty marker interface for components that respond to resizing.
 **/
public interface GmsRtViewResizable
{
}
