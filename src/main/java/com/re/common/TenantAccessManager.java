/*
 * Routes each tenant to a pooled database connection by reading a configuration database. A
 * background loop in run() loads one ConnectionsManager per dbAccessId into read, write and report
 * maps, then refreshes the tenant-to-dbAccessId map every cycle. getODBCAccess resolves tenant,
 * then access id, then the manager for the requested type, then an active connection wrapped in a
 * new ODBCAccess. A tenant missing from the map triggers a single-row lookup first. A
 * configuration context or data source must be set before any load can connect, and the concurrent
 * maps are shared between the loop and callers.
 */
package com.re.common;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TenantAccessManager extends Thread
{
	/**
	 * Type codes for getODBCAccess; any other value makes it return null.
	 */
	public static int READ_CONNECTION = 1;
	public static int WRITE_CONNECTION = 2;
	public static int REPORT_CONNECTION = 3;
	
	/**
	 * Volatile so that a stopThread call from another thread is seen by the run loop.
	 */
	private volatile boolean alive;
	/**
	 * Set once the dbaccess query returns a result set; while false, each cycle of run retries
	 * loadDatabaseConnections.
	 */
	private boolean mConnectionsLoaded = false;
	private static TenantAccessManager cInstance = null;
	/**
	 * Compared case-insensitively with each row's masterLocation to decide which URI a
	 * ConnectionsManager treats as primary.
	 */
	private String location = "San Diego";
	/**
	 * When non-null, every loader uses this in preference to mConfigSource.
	 */
	private ODBCContext mConfigContext = null;
	private ODBCDataSource mConfigSource = null;
	
	/**
	 * Keyed by dbAccessId; one ConnectionsManager can sit in several of these maps when its row
	 * enables several uses.
	 */
	private Map<Integer,ConnectionsManager> mMapOfReadConnections = null;
	private Map<Integer,ConnectionsManager> mMapOfWriteConnections = null;
	private Map<Integer,ConnectionsManager> mMapOfReportConnections = null;
	/**
	 * Tenant id to dbAccessId, filled by the full refresh and by single-tenant lookups; this class
	 * only adds or overwrites entries, never removes them.
	 */
	private Map<Long,Integer> mMapOfTenantsDatabaseId = null;
	
	LoggerI log = Log5jImp.getInstance();
	
	/**
	 * Creates the instance lazily but does not start its thread; a caller must call start() for
	 * the periodic loading to run.
	 */
	public static TenantAccessManager getInstance()
	{
		if(cInstance==null)
		{
			cInstance = new TenantAccessManager();
		}
		
		return cInstance;
	}
	
	public ODBCAccess getODBCAccess(Long tenantId,int connectionType)
	{
		// Example: tenant 42 is not mapped yet, so its row is loaded and the map is read again; if
		// still absent, null is returned.
		Integer lvAccessId = mMapOfTenantsDatabaseId.get(tenantId);
		if(lvAccessId==null)
		{
			loadDatabaseInformationForTenant(tenantId);
		}
		lvAccessId = mMapOfTenantsDatabaseId.get(tenantId);
		if(lvAccessId==null)
		{
			log.error("TenantAccessManager::getODBCAccess NO Database CONNECTION Configured for tenant [%s]",tenantId.toString());
			return null;
		}
		ConnectionsManager lvConnectionManager = null;
		if(connectionType==READ_CONNECTION)
		{
			lvConnectionManager = mMapOfReadConnections.get(lvAccessId);
			if(lvConnectionManager==null)
			{
				log.error("TenantAccessManager::getODBCAccess NO READ CONNECTION Configured for tenant [%s]",tenantId.toString());
				return null;
			}
		}
		else if(connectionType==WRITE_CONNECTION)
		{
			lvConnectionManager = mMapOfWriteConnections.get(lvAccessId);
			if(lvConnectionManager==null)
			{
				log.error("TenantAccessManager::getODBCAccess NO WRITE CONNECTION Configured for tenant [%s]",tenantId.toString());
				return null;
			}
		}
		else if(connectionType==REPORT_CONNECTION)
		{
			lvConnectionManager = mMapOfReportConnections.get(lvAccessId);
			if(lvConnectionManager==null)
			{
				log.error("TenantAccessManager::getODBCAccess NO REPORT CONNECTION Configured for tenant [%s]",tenantId.toString());
				return null;
			}
		}
		
		// Reached only when connectionType matches none of the three constants.
		if(lvConnectionManager==null)
		{
			log.error("TenantAccessManager::getODBCAccess  CONNECTION Configured for tenant [%s]",tenantId.toString());
			return null;
		}
		Connection conn = lvConnectionManager.getActiveConnection();
		if(conn==null)
		{
			log.error("TenantAccessManager::getODBCAccess NO Active Connections avaialble for tenant [%s]",tenantId.toString());
			return null;
		}
		ODBCAccess odbcAccess = new ODBCAccess();
		String connectedTo = "Master Database";
		// The label passed with the connection becomes "BACKUP Database" whenever the manager
		// reports the master inactive.
		if(lvConnectionManager.isMasterActive()==false){
			connectedTo = "BACKUP Database";
		}
		odbcAccess.setConnection(conn, connectedTo);
		
		return odbcAccess;
	}
	
	private void loadDatabaseInformationForTenant(long tenantid)
	{
		log.debug("TenantAccessManagerThread::loadDatabaseInformationForTenant tenantid [%s]", tenantid);
		// Ids below 1 skip the lookup, so getODBCAccess returns null for them.
		if(tenantid<1)
		{
			return;
		}
		// Make sure we have the driver correct...
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e,"TenantAccessManagerThread::loadTenantsDatabaseInformation EXCEPTION drive name");
			return;
		}
		
		ODBCAccess odbcAccess = new ODBCAccess();
		boolean lvConnectToDB = false;
		// If neither config is set, lvConnectToDB stays false and the method returns without
		// querying.
		if(mConfigContext!=null)
			lvConnectToDB = odbcAccess.ConnectToContext(mConfigContext);
		else
		if(mConfigSource!=null)
			lvConnectToDB = odbcAccess.ConnectToDataSource(mConfigSource);
		
		if(lvConnectToDB==false)
		{
			return;
		}
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT id,dbAccessId FROM tenants WHERE id = ?");
			
			odbcAccess.SetField(1, tenantid);
			ResultSet resultSet = odbcAccess.Select();
			// At most one row is read; an unknown tenant leaves the map unchanged.
			if(resultSet.next())
			{
				mMapOfTenantsDatabaseId.put(resultSet.getLong("id"),resultSet.getInt("dbAccessId"));
			}
		}catch(Exception e){
			log.exception(e,"TenantAccessManagerThread::loadTenantsDatabaseInformation   EXCEPTION select");
			return;
		}finally {
			// The finally block disconnects after success, after an exception, and after the early
			// return in the catch.
			odbcAccess.Disconnect();
		}
	}
	/**
	 * The maps are created here so that getODBCAccess can use them before the thread has loaded
	 * anything.
	 */
	TenantAccessManager()
	{
		mMapOfReadConnections = new ConcurrentHashMap<>();
		mMapOfWriteConnections = new ConcurrentHashMap<>();
		mMapOfReportConnections = new ConcurrentHashMap<>();
		mMapOfTenantsDatabaseId = new ConcurrentHashMap<>();
		this.alive= true;
	}
	public void setLocation(String location)
	{
		this.location = location;
	}
	
	public void setConfigDataSourceInformation(String masterURI,String backupURI,String username,String password)
	{
		DatabaseAccess masterAccess = null;
		DatabaseAccess backupAccess = null;
		if(masterURI!=null)
		{
			// Fixed pool settings for the configuration database; ids 1 and 2 tell the master and
			// backup entries apart.
			masterAccess = new DatabaseAccess(1, masterURI, username, password,1, 1, 1, 30000,1,180000);
		}
		if(backupURI!=null)
		{
			backupAccess = new DatabaseAccess(2, backupURI, username, password,1, 1, 1, 30000,1,180000);
		}
		// Replaces any earlier data source; a null URI leaves that role unset.
		mConfigSource = new ODBCDataSource();
		
		if(masterAccess!=null)
			mConfigSource.createDataSource(masterAccess, ODBCDataSource.CONNECTION_MASTER);
		if(backupAccess!=null)
			mConfigSource.createDataSource(backupAccess, ODBCDataSource.CONNECTION_BACKUP);
	}
	
	public void setConfigWebContextInformation(String masterURI,String backupURI)
	{
		// Takes precedence over a data source set through setConfigDataSourceInformation.
		mConfigContext = new ODBCContext(masterURI, backupURI);
	}
	
	public void stopThread()
	{
		this.alive = false;
	}
	private void loadDatabaseConnections()
	{
		log.debug("TenantAccessManagerThread::loadDatabaseConnections");
		// Make sure we have the driver correct...
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e,"TenantAccessManagerThread::loadDatabaseConnections EXCEPTION drive name");
			return;
		}
		
		ODBCAccess odbcAccess = new ODBCAccess();
		boolean lvConnectToDB = false;
		if(mConfigContext!=null)
			lvConnectToDB = odbcAccess.ConnectToContext(mConfigContext);
		else
		if(mConfigSource!=null)
			lvConnectToDB = odbcAccess.ConnectToDataSource(mConfigSource);
		
		if(lvConnectToDB==false)
		{
			return;
		}
		try
		{
			String lvQuery = "SELECT dbAccessId,masterURI,backupURI,dbUsername,dbPassword, "+
				"maxActive,maxIdle,initialSize,maxWait,minIdle," +
				" useWrite,useRead,useReports,masterLocation,removeAbandonedTimeout FROM dbaccess";
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet resultSet = odbcAccess.Select();
			// Set before the rows are read, so an exception while reading still leaves it true and
			// no retry follows.
			mConnectionsLoaded = resultSet!=null;
			while(resultSet.next())
			{
				// Both accesses share the row's credentials and pool settings; only the URI
				// differs.
				DatabaseAccess masterAccess = new DatabaseAccess(resultSet.getInt("dbAccessId"), resultSet.getString("masterURI")
						, resultSet.getString("dbUsername") , resultSet.getString("dbPassword"), 
						resultSet.getInt("maxActive"),resultSet.getInt("maxIdle"),resultSet.getInt("initialSize"),
						resultSet.getInt("maxWait"),resultSet.getInt("minIdle"),resultSet.getInt("removeAbandonedTimeout"));
				DatabaseAccess backupAccess = new DatabaseAccess(resultSet.getInt("dbAccessId"), resultSet.getString("backupURI")
						, resultSet.getString("dbUsername") , resultSet.getString("dbPassword"), 
						resultSet.getInt("maxActive"),resultSet.getInt("maxIdle"),resultSet.getInt("initialSize"),
						resultSet.getInt("maxWait"),resultSet.getInt("minIdle"),resultSet.getInt("removeAbandonedTimeout"));
				
				ConnectionsManager lvConManager;
				// Example: if location matches masterLocation, the manager gets masterAccess
				// first; otherwise the roles swap, so the backup URI is treated as primary from
				// this location.
				if(this.location.compareToIgnoreCase(resultSet.getString("masterLocation"))==0)
					lvConManager = new ConnectionsManager(masterAccess,backupAccess,this.location);
				else
					lvConManager = new ConnectionsManager(backupAccess,masterAccess,this.location);
				// Each use flag equal to 1 registers the manager independently; a row with all
				// flags 0 is built but never reachable.
				if(resultSet.getInt("useWrite")==1)
				{
					mMapOfWriteConnections.put(resultSet.getInt("dbAccessId"), lvConManager);
				}
				if(resultSet.getInt("useRead")==1)
				{
					mMapOfReadConnections.put(resultSet.getInt("dbAccessId"), lvConManager);
				}
				if(resultSet.getInt("useReports")==1)
				{
					mMapOfReportConnections.put(resultSet.getInt("dbAccessId"), lvConManager);
				}
				log.debug("loadDatabaseConnections::  Id[%d] masterURI[%s] backupURI[%s] read[%d] write[%d] report[%d]", 
						resultSet.getInt("dbAccessId"),masterAccess.getName(),backupAccess.getName(),resultSet.getInt("useRead"),
						resultSet.getInt("useWrite"),resultSet.getInt("useReports"));
			}
		}catch(Exception e){
			log.exception(e,"TenantAccessManagerThread::loadDatabaseConnections EXCEPTION select");
			return;
		}finally {
			odbcAccess.Disconnect();
		}
	}
	private void loadTenantsDatabaseInformation()
	{
		log.debug("TenantAccessManagerThread::loadTenantsDatabaseInformation");
		// Make sure we have the driver correct...
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e,"TenantAccessManagerThread::loadTenantsDatabaseInformation EXCEPTION drive name");
			return;
		}
		
		ODBCAccess odbcAccess = new ODBCAccess();
		boolean lvConnectToDB = false;
		if(mConfigContext!=null)
			lvConnectToDB = odbcAccess.ConnectToContext(mConfigContext);
		else
		if(mConfigSource!=null)
			lvConnectToDB = odbcAccess.ConnectToDataSource(mConfigSource);
		
		if(lvConnectToDB==false)
		{
			return;
		}
		try
		{
			// A full refresh adds and overwrites entries; tenants removed from the table keep
			// their old mapping.
			odbcAccess.CreatePrepareStatement("SELECT id,dbAccessId FROM tenants");
			
			ResultSet resultSet = odbcAccess.Select();
			while(resultSet.next())
			{
				mMapOfTenantsDatabaseId.put(resultSet.getLong("id"),resultSet.getInt("dbAccessId"));
			}
		}catch(Exception e){
			log.exception(e,"TenantAccessManagerThread::loadTenantsDatabaseInformation   EXCEPTION select");
			return;
		}finally {
			odbcAccess.Disconnect();
		}
	}
	

	@Override
	public void run()
	{
		log.debug("TenantAccessManagerThread Started....");
		// Database connections are loaded once per thread start, and again on each refresh until
		// their query has run. The tenant mapping is refreshed every 120000 ms (2 minutes).
		this.loadDatabaseConnections();
		while (this.alive)
		{
			try 
			{
				// Reload connections only while the first load has not run its query.
				if(mConnectionsLoaded==false)
					this.loadDatabaseConnections();
				this.loadTenantsDatabaseInformation();
				// An interrupt during sleep is caught below and the loop continues, so stopThread
				// takes effect once the current cycle finishes and alive is checked again.
				Thread.sleep(120000);	// 2mins
			}catch (Exception  e)
			{
				log.exception(e, "PoolMasterDeciderThread EXCEPTION");
			}
		}
		log.debug("PoolMasterDeciderThread Ended...");
	}

}
