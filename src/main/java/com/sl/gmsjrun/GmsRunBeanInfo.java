/*
 * An empty class in this package, with no members.
 */
package com.sl.gmsjrun;

public class GmsRunBeanInfo {

}
