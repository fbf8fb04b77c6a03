package com.sl.gmsjrtview;

import java.util.Vector;

public class GmsCustomUserManager

{
	GmsUserManager userManager;
	
	// activate the user manager, return false if unsuccessful
	public boolean activate()
	{
		
		return true;
	}
	
	public Vector[] getSubstitutions(String remoteUser)
	{
		return null;
	}
	

	// get user password, null if non-existent
	public String getPassword(String userName)
	{
		return null;
	}
	
    // get login status
    public boolean validateLogin(String user,String pswd)
    {
    	return false;
    }

    public void invalidateLogin()
    {
    }
    
    public boolean userHasMultipleRoles(String user)
    {
    	return false;
    }
    
    public Vector getRoleNamesForUser(String user)
    {
    	return null;
    }

    protected int validateLoginOnDefaultDataServer(String user, String pswd,
        final Vector<String> listGroups)
    {
        return userManager.validateLoginWithServer(user, pswd, listGroups);
    }
    
    public boolean validateClientCredentials(String user,String pswd)
    {
       	return validateLogin(user,pswd);	
    }
    
    public void clientLogin(String srcIPAddress,String user,String dn)
    {
    }

    // session ID implementation
    protected void clientLogin(String srcIPAddress,String user,String dn, String sessionID)
    {
    	// needs to be overridden by any custom class that needs RTView sessionID support
    	clientLogin(srcIPAddress,user,dn);
    }

    public void clientLogout(String srcIPAddress,String user,String dn)
    {
    }

}
