/*
 * Role manager that grants everything: activation always reports success, every principal is
 * allowed every role in any application, and no substitutions are returned.
 */
package com.sl.gmsjrtview;

import java.util.Vector;

public class GmsCustomRoleManager
{
        // activate role management - return true if successful
        public boolean activate()
        {
            return true;
        }

        public boolean isAllowed(String principalName,String roleName)
        {
            return true;
        }

        public boolean isAllowed(String principalName,String appName,String roleName)
        {
            // The application name is ignored, so this gives the same answer as the two-argument
            // check.
            return isAllowed(principalName,roleName);
        }

        public Vector[] getSubstitutions(String token)
        {
            return null;
        }
}
