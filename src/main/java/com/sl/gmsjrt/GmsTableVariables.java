package com.sl.gmsjrt;

/**
 * Marker interface for table variables.
 */
public interface GmsTableVariables extends GmsModelVariables {}
