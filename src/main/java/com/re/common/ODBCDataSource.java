/*
 * Builds two Tomcat JDBC pools from DatabaseAccess settings and hands out connections according to
 * a flag that a PoolMasterDeciderThread writes from its own thread. createDataSource must be
 * called for a pool before getActiveConnection can return anything from it.
 * startMasterBackupThread then keeps the flag current. The flag is an AtomicInteger because the
 * decider thread writes it while caller threads read it.
 */
package com.re.common;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * Holds a master pool and a backup pool. When masterValue is CONNECTION_MASTER,
 * connections come from the master first; any other value goes straight to backup.
 */
public class ODBCDataSource 
{	
	/**
	 * Values for masterValue and for createDataSource's connectionNumber; any number other than
	 * CONNECTION_MASTER selects the backup pool.
	 */
	public static int  CONNECTION_MASTER = 1;
	public static int  CONNECTION_BACKUP = 2;
	private DataSource mMasterDataSource = null;
	private DataSource mBackupDataSource = null;
	private PoolMasterDeciderThread mMasterBackupThread = null;
	
	private final AtomicInteger masterValue = new AtomicInteger(CONNECTION_MASTER);
	  
		  
	/**
	 * Every borrowed connection is checked with SELECT 1, so a dead server makes getConnection
	 * throw rather than hand out a broken connection.
	 */
	private DataSource setupDataSource(String connectURI,String username, 
								String password, int maxActive, int maxIdle, int initialSize, int maxWait, int minIdle, int removeAbandonedTimeout) 
	{
		 //
        // Create a new PoolProperties object, the object to a Pool through its data source.
        //
        PoolProperties p = new PoolProperties();
        p.setUrl(connectURI);
        p.setDriverClassName("com.mysql.jdbc.Driver");
        p.setUsername(username);
        p.setPassword(password);
        p.setJmxEnabled(true);
        p.setTestWhileIdle(false);
        p.setTestOnBorrow(true);
        p.setValidationQuery("SELECT 1");
        p.setTestOnReturn(false);
        // An interval of 0 forces validation on every borrow instead of reusing a recent result.
        p.setValidationInterval(0);
        // Every 30 seconds the evictor closes connections idle longer than 30 seconds, keeping at
        // least minIdle.
        p.setTimeBetweenEvictionRunsMillis(30000);
        
        p.setRemoveAbandonedTimeout(removeAbandonedTimeout);
        p.setMaxActive(maxActive);
        p.setMaxIdle(maxIdle);
        p.setInitialSize(initialSize);
        p.setMaxWait(maxWait);
        p.setMinIdle(minIdle);
        p.setMinEvictableIdleTimeMillis(30000);
        
        p.setLogAbandoned(true);
        p.setRemoveAbandoned(true);
        p.setFairQueue(true);
        // ConnectionState caches connection settings, and StatementFinalizer closes statements
        // left open when a connection returns to the pool.
        p.setJdbcInterceptors(
                "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;"+
                "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");
        //
        // Next, we'll create the pooled DataSource, passing in the configuration we just created
        //
        DataSource datasource = new DataSource();
        datasource.setPoolProperties(p);
        
		return datasource;

	}
	
	/**
	 * Swallows any exception, including a failed validation or a maxWait timeout, so callers see
	 * only null and can fall back to the backup.
	 */
	public Connection getMasterConnection()
	{
		try
		{
			
			if(mMasterDataSource!=null)
			{
				return mMasterDataSource.getConnection();
			}
			return null;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public ODBCDataSource(
			) 
	{		
		LoggerI log =Log5jImp.getInstance();
		log.debug("ODBCDataSource InitialContext");
	}
		
	public boolean isMasterActive()
	{
		if ( masterValue.get() == CONNECTION_MASTER)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * With the flag at CONNECTION_MASTER, a null master falls through to the backup. With the flag
	 * at CONNECTION_BACKUP, the master is skipped entirely. Null is returned when neither pool
	 * yields a connection.
	 */
	public Connection getActiveConnection()
	{
		
		LoggerI log =Log5jImp.getInstance();
		log.debug("ODBCDataSource:: getActiveConnection");
		Connection conn = null;
		if ( masterValue.get() == CONNECTION_MASTER)
		{
			// try master
			log.debug("ODBCDataSource:: getMasterConnection");
			conn = getMasterConnection();
			if(conn!=null)
			{
				// if we get th emaster use it
				return conn;
			}
		}
		
		// try backup
		log.debug("ODBCDataSource:: getBackupConnection");
		if(mBackupDataSource!=null)
		{
			try
			{
				return mBackupDataSource.getConnection();
			}
			catch(Exception e)
			{
				return null; 
			}
		}
		else
		{
			return null;
		}
		
	}
	
	/**
	 * Any int is stored; every value except CONNECTION_MASTER routes getActiveConnection to the
	 * backup.
	 */
	public void setMasterValue(int value)
	{
		masterValue.getAndSet(value);
		
	}

	public void createDataSource(DatabaseAccess accessData, int connectionNumber) 
	{
		if(connectionNumber == ODBCDataSource.CONNECTION_MASTER)
		{
			
			mMasterDataSource = setupDataSource(accessData.getName(), 
														accessData.getUsername(), 
														accessData.getPassword(), 
														accessData.getMaxActive(), 
														accessData.getMaxIdle(), 
														accessData.getInitialSize() , 
														accessData.getMaxWait(), 
														accessData.getMinIdle(), 
														accessData.getRemoveAbandonedTimeout()
														);
		}
		else
		{
			mBackupDataSource = setupDataSource(accessData.getName(), 
														accessData.getUsername(), 
														accessData.getPassword(), 
														accessData.getMaxActive(), 
														accessData.getMaxIdle(), 
														accessData.getInitialSize() , 
														accessData.getMaxWait(), 
														accessData.getMinIdle(), 
														accessData.getRemoveAbandonedTimeout()
														);
			
		}
		
	}

	/**
	 * Only the first call starts a thread; because stopping never clears the field, later calls do
	 * nothing.
	 */
	public void startMasterBackupThread(String location) {
		
		if(mMasterBackupThread != null) return;
		
		mMasterBackupThread = new PoolMasterDeciderThread(this, location);
		mMasterBackupThread.start();
		
	}
	
	/**
	 * Only clears the run flag, so the thread exits after its current sleep and probe.
	 */
	public void stopMasterBackupThread()
	{
		if(mMasterBackupThread == null) return;
		mMasterBackupThread.stopThread();
			
	}
	
	
}
