package com.re.common;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * The config database reached through the master and backup DataSources that a web container
 * binds by JNDI name; starts on the master.
 */
public class ODBCContext 
{
	private String mMasterURI;
	private String mBackupURI;
	private String mActiveURI;
	
	public ODBCContext(String masterURI, String backupURI)
	{
		mMasterURI = masterURI;
		mBackupURI = backupURI;
		mActiveURI = masterURI;
	}
	
	/**
	 * Null when the look-up or the borrow fails; the caller owns and must close the connection.
	 */
	public Connection getActiveConnection()
	{
		try
		{
			DataSource dataSource = (DataSource) new InitialContext().lookup(mActiveURI);
			return dataSource.getConnection();
		}
		catch(Exception e)
		{
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "ODBCContext::getActiveConnection EXCEPTION [%s]", mActiveURI);
			return null;
		}
	}
	
	/**
	 * Makes the other name the active one.
	 */
	public void dataSourceFailed()
	{
		if(mActiveURI == mMasterURI)
			mActiveURI = mBackupURI;
		else
			mActiveURI = mMasterURI;
	}
}
