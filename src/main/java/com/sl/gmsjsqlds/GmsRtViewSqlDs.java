package com.sl.gmsjsqlds;

import com.sl.gmsjrtview.GmsRtObject;
import com.sl.gmsjrtview.GmsRtViewDataObjectType;
import com.sl.gmsjrtview.GmsRtViewDs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The SQL data source, key "sql": opens the JDBC connections used by the historian.
 */
public class GmsRtViewSqlDs extends GmsRtViewDs
{
	public GmsRtViewSqlDs()
	{
	}

	/**
	 * Opens a new JDBC connection.
	 * @param name		connection name, used in messages
	 * @param driver	JDBC driver class name, may be null if the driver registers itself
	 * @param url		JDBC url
	 * @param user		user name, may be null
	 * @param password	password, may be null
	 * @param quiet		if true, errors are not reported
	 * @return the connection, or null if it cannot be opened
	 */
	public Connection getDBConnection(String name, String driver, String url, String user, String password, boolean quiet)
	{
		try {
			if (driver != null && driver.length() > 0)
				Class.forName(driver);
			Connection connection = DriverManager.getConnection(url, user, password);
			if (traceLevel > 0)
				System.out.println("SQL connection <" + name + "> opened: " + url);
			return connection;
		}
		catch (ClassNotFoundException e) {
			if (!quiet)
				System.out.println("ERROR: JDBC driver not found for <" + name + ">: " + driver);
		}
		catch (SQLException e) {
			if (!quiet)
				System.out.println("ERROR: cannot connect to <" + name + "> " + url + ": " + e.getMessage());
		}
		return null;
	}

	@Override
	public boolean updateData()
	{
		return dataEnabled;
	}

	@Override
	public GmsRtViewDataObjectType getDataObject(GmsRtObject objectname, String fieldname)
	{
		return null;
	}

	@Override
	public boolean addListener(GmsRtObject rtobj, String fieldname)
	{
		return false;
	}

	@Override
	public boolean removeListener(GmsRtObject rtobj, String fieldname)
	{
		return false;
	}

	@Override
	public String getDsKey()
	{
		return "sql";
	}

	@Override
	public Vector<String> getDsFileNames()
	{
		return null;
	}
}
