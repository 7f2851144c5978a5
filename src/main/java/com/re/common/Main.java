/*
 * Runs a standalone loop that configures tenant database access from system properties, falling
 * back to built-in defaults, starts it, then every three seconds probes the database.
 * checkConnection borrows a read connection for tenant 7 through ODBCAccess in a fixed order:
 * prepare the statement, bind the parameter, select, and release the connection in the finally
 * block even when the query fails.
 */
package com.re.common;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Main 
{
        
    public static void main(String[] args)
    {
    	
        Logger logger = Logger.getLogger(Main.class);
		// The logger is obtained before configuration, but the first message is written after
		// BasicConfigurator attaches a console appender, so it is printed.
		BasicConfigurator.configure();

		logger.debug("Starting Agent Server Version 3.36");
		

        TenantAccessManager.getInstance().setLocation("Phoenix");
        // set the connection manager to provide the ability to connect to ALL General DBs
        TenantAccessManager.getInstance().setConfigDataSourceInformation(System.getProperty("masterURI", "jdbc:mysql://10.10.110.122:3306/SCIM"),
				System.getProperty("backupURI", "jdbc:mysql://10.10.210.122:3306/SCIM"),
				System.getProperty("dbUsername", "<db-username>"), System.getProperty("dbPassword", "<db-password>"));
        
        // Start Database Connections 
        TenantAccessManager.getInstance().start(); 
        
		// There is no exit condition, and an interrupted sleep is caught so the next probe still
		// runs.
		while(true)
		{
	       	try 
				{
					Thread.sleep(3000);
					checkConnection(7L, TenantAccessManager.READ_CONNECTION);
					
				} 
				catch (InterruptedException e) 
				{
					
				}					
		}		
     }
    
    public static void checkConnection(Long tenantId, int connectionType)
    {
        
    	LoggerI log =Log5jImp.getInstance();
    	
    	log.debug("checkConnection:: Checking Life Database");    	
		
		try 
		{
			// Loads the MySQL driver class; if it is missing, the method logs and returns before
			// any connection is requested.
			Class.forName("com.mysql.jdbc.Driver");        
		} 
		catch (ClassNotFoundException e) 
		{ 					
			log.exception(e, "checkConnection::  EXCEPTION drive name");
			return;
		}
    	
    	// A null access object is logged, and the method returns before the try, so Disconnect is
    	// not reached.
    	ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, connectionType);

        if(odbcAccess == null ) 
		{
			log.debug("ERROR: No database Connections SHOULD NOT GET HERE");
			return;
		}
        try 
        {
			odbcAccess.CreatePrepareStatement("SELECT alive FROM dbalive where id = ?");       
			
			// Binds the single 1-based placeholder; if preparing failed, ps is null and SetField
			// does nothing.
			odbcAccess.SetField(1, "San Diego");
			
			ResultSet r = odbcAccess.Select();
			// A null from Select throws here and lands in the catch below, which logs it.
			if(r.next()) 
			{					
				// We are all connected and ok
			    log.debug("checkConnection:: CONENCTED TO DB [%s]: [%d]", odbcAccess.getConnectedTo(), r.getInt("alive"));
			}
        }
	     catch(Exception e)
	     {
	    	 log.exception(e, "checkConnection::  EXCEPTION select");
	     }
        finally
        {
        	odbcAccess.Disconnect();
        }
        
    }

    
}
