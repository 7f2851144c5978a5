package com.re.common;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Once a second probes the master pool and sets masterValue to CONNECTION_MASTER or
 * CONNECTION_BACKUP for ODBCDataSource.getActiveConnection.
 */
public class PoolMasterDeciderThread  extends Thread
{
	private volatile boolean alive;
	private ODBCDataSource mDataSource;
	private String mMasterLocation;
	
	PoolMasterDeciderThread(ODBCDataSource dataSource, String location)
	{
		mDataSource = dataSource;
		mMasterLocation = location;
		alive = true;
		
	}
	

	public void stopThread()
	{
		alive =false;
	}
	
	@Override
    public void run()
	{
		LoggerI log =Log5jImp.getInstance();
		log.debug("PoolMasterDeciderThread Started....");
		// Starts false to match masterValue's initial CONNECTION_MASTER, which is written back only
		// when leaving failover.
		boolean inFailover = false;
		while(alive)
		{
			try
			{
				Thread.sleep(1000);
				// A null here means there is no master pool or the borrow failed; both count as
				// master down.
				Connection conn = mDataSource.getMasterConnection();
				
				if(conn != null)
				{
					if (masterIsAlive(conn, mMasterLocation))
					{
						// Set in failover false, we are now on the master
						if (inFailover == true)	
						{
							// we are in failover. and agent maste ris up
							inFailover = false;
							// Congratulations you are the master 
							mDataSource.setMasterValue(ODBCDataSource.CONNECTION_MASTER);
						}
						else
						{
							// we have an active master connected to in the pool
							inFailover=false;
						}
						
						try 
						{
							conn.close();
						}
						catch (SQLException e)
						{
						}
						
						// we have a valid agent master
						continue;
					}
				}
				
				// if we get here we no longer have an active master
				mDataSource.setMasterValue(ODBCDataSource.CONNECTION_BACKUP);
				// we are connected to the backup. Yikes
				inFailover=true;
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, is logged and the loop goes on
				// while alive is true.
				log.exception(e,"PoolMasterDeciderThread EXCEPTION");
			}
		}
		
		log.debug("PoolMasterDeciderThread Ended...");
		
	}
		
	// Checks whether the master database reports itself alive for the given location
	private boolean masterIsAlive(Connection conn, String location) 
	{
		LoggerI log =Log5jImp.getInstance();
		
		try 
		{
			Class.forName("com.mysql.jdbc.Driver");        			
		} 
		catch (ClassNotFoundException e) 
		{ 					
			log.exception(e, "masterIsAlive::  EXCEPTION drive name");
			return false;
		}
    	
		// Disconnect in the finally block also closes conn, so the caller's connection is used up.
		ODBCAccess odbcAccess = new ODBCAccess();
		odbcAccess.setConnection(conn, "Master Database");
		
        try 
        {
			odbcAccess.CreatePrepareStatement("SELECT alive FROM dbalive where id = ?");       
			
			odbcAccess.SetField(1, location);
			
			ResultSet r = odbcAccess.Select();
			if(r.next()) 
			{					
				
				// Only alive equal to 1 counts; a missing row or any other value means down.
				if( r.getInt("alive" ) == 1)
				{
					return true;
				}
				return false;
			}
        }
	     catch(Exception e)
	     {
	    	 log.exception(e, "masterIsAlive::   EXCEPTION select");
	    	 return false;
	     }
        finally
        {
        	odbcAccess.Disconnect();
        }
	
		return false;
	}


}
