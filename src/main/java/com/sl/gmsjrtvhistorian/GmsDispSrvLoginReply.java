/*
 * Serializable login reply carrying whether the login was accepted, the user ID and role names.
 */
package com.sl.gmsjrtvhistorian;

import java.io.Serializable;

public class GmsDispSrvLoginReply
    implements Serializable
{
    private static final long serialVersionUID = 1L;
    public boolean valid;
    public String userID;
    public String roles[];	//  list of role names
}
