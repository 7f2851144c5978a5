/*
 * Wraps one JDBC connection holding at most one plain statement, one prepared statement and one
 * result set at a time, and logs SQL errors instead of throwing them. A connection comes from
 * ConnectToContext, ConnectToDataSource or setConnection. Callers then either run raw SQL through
 * Select(String) or InsertUpdate(String), or call CreatePrepareStatement, bind with SetField and
 * run Select() or InsertUpdate(). Starting a new query closes the previous object of its kind, so
 * a returned ResultSet is valid only until the next query or Disconnect. Failures appear as null,
 * or as -1 for an error or no connection and -2 for an integrity constraint violation.
 */
package com.re.common;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ODBCAccess 
{
				
	/**
	 * Label used only in log output, set only by setConnection; the ConnectTo methods leave it
	 * unchanged.
	 */
	String 			connectedTo;
	Connection conn = null;
	Statement  stm  = null;
	ResultSet  rst  = null;
	
	PreparedStatement ps = null;
		
	public String getConnectedTo()
	{
		return connectedTo;
	}
		
	public void setConnection(Connection conn, String connectedTo)
	{
		this.conn = conn;
		this.connectedTo = connectedTo;
	}
	
	/**
	 * On a null connection, the failure is reported through dataSourceFailed before a second
	 * getActiveConnection call, so the context can switch sources first.
	 */
	public boolean ConnectToContext(ODBCContext odbcDataContext)
	{
		LoggerI log =Log5jImp.getInstance();
		
		if(odbcDataContext == null)
		{
			log.error("ODBCAccess: Error getting DataSource");
			return false;
		}
		
		// Trying connecting to primary
		conn = odbcDataContext.getActiveConnection();
		if(conn == null) 
		{
			log.error("ODBCAccess::ConnectToContext Cannot access Context, Trying other connection");
			odbcDataContext.dataSourceFailed();
			return ConnectToSecondaryContext(odbcDataContext);
		}
		
		
		return true;
		
	}
	
	private boolean ConnectToSecondaryContext(ODBCContext odbcDataContext)
	{
		
		LoggerI log =Log5jImp.getInstance();
		
		if(odbcDataContext == null)
		{
			log.error("ODBCAccess::ConnectToSecondaryContext Error getting DataSource");
			return false;
		}
		
		// Retry after the failed data source has been reported
		conn = odbcDataContext.getActiveConnection();
		if(conn == null) 
		{
			log.error("ODBCAccess::ConnectToSecondaryContext No Connection available");
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Makes a single attempt with no logging on failure; master and backup fallback happen inside
	 * ODBCDataSource.getActiveConnection.
	 */
	public boolean ConnectToDataSource(ODBCDataSource odbcDataSource)
	{
		LoggerI log =Log5jImp.getInstance();
		
		if(odbcDataSource == null)
		{
			log.error("ODBCAccess: Error getting DataSource");
			return false;
		}
		
		// Trying connecting to primary
		conn = odbcDataSource.getActiveConnection();
		if(conn == null) 
		{
			return false;
		}
		
		
		return true;
		
	}
	
	/**
	 * If preparing throws, ps stays null because the old statement was already closed, so later
	 * SetField and Select() calls return without effect.
	 */
	public void CreatePrepareStatement(String prepareStm)
	{
		if(conn == null) return;
		
		closePStatement();
		
		try
		{
			ps = conn.prepareStatement(prepareStm);		
		}
		catch(SQLException e)
		{			
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:CreatePrepareStatement CreatePrepareStatement[%s] ",prepareStm);
		}
	}
			
	/**
	 * Parameter indexes are 1-based; every overload is a no-op when no prepared statement exists.
	 */
	public void SetField (int  index, String value)
	{
		if(ps == null) return;
		
		try
		{
			ps.setString(index, value);		
		}
		catch(SQLException e)
		{			
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
	}
	public void SetField (int index, int value)
	{		
		if(ps == null) return;
		try
		{
			ps.setInt(index, value);		
		}
		catch(SQLException e)
		{			
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
	}
	/**
	 * A null Long is unboxed for setLong and throws NullPointerException, which is not caught
	 * here.
	 */
	public void SetField (int index, Long value)
	{
		if(ps == null) return;
		
		try
		{
			ps.setLong(index, value);		
		}
		catch(SQLException e)
		{
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
	}
	/**
	 * A null Double is unboxed for setDouble and throws NullPointerException, which is not caught
	 * here.
	 */
	public void SetField (int index, Double value)
	{
		if(ps == null) return;
		
		try
		{
			ps.setDouble(index, value);
		}
		catch(SQLException e)
		{
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
	}
	
	/**
	 * The length gives the number of bytes the driver reads from the stream.
	 */
	public void SetField (int index, InputStream file, int length)
	{
		if(ps == null) return;
		
		try
		{
			ps.setBinaryStream(index, file, length);		
		}
		catch(SQLException e)
		{
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
	}

	/**
	 * Closes the result set and statements before their connection; each helper nulls its field,
	 * so repeated calls do nothing more.
	 */
	public void Disconnect()
	{
		closeResultSet();
		closeStatement();
		closePStatement();
						
		closeConnection();
	}
		
	private void closeConnection()
	{
		if(conn != null) 
		{
			try {
				conn.close();
			} catch (SQLException e) {
				
				e.printStackTrace();
			}
			conn = null;			
		}		
	}
	
	private void closeResultSet()
	{
		
		if(rst != null) 
		{
			try {
				rst.close();
			} catch (SQLException e) {
				
				e.printStackTrace();
			}
			rst = null;			
		}		
	}
	
	private void closeStatement()
	{
		if(stm != null) 
		{
			try {
				stm.close();
			} catch (SQLException e) {
				
				e.printStackTrace();
			}
			stm = null;	
		}		
	}
	
	private void closePStatement()
	{
		if( ps != null) 
		{
			try {
				ps.close();
			} catch (SQLException e) {
				
				e.printStackTrace();
			}
			ps = null;	
		}		
	}
	
	/**
	 * Returns the affected row count, so an UPDATE matching 3 rows returns 3. The nested try is
	 * needed because the MySQL constraint exception is a SQLException, and it must be caught first
	 * to yield -2 rather than the logged -1.
	 */
	public int InsertUpdate( String query)
	{		
		
		int result = -1;
		if(conn == null) return -1;
		
		closeStatement();
		
		try
		{			
			stm = conn.createStatement();
			try
			{
				result = stm.executeUpdate(query);						
			}
			catch(MySQLIntegrityConstraintViolationException sqle)
			{
				result = -2;
			}
		}
		catch(SQLException e)
		{			
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ",query);
		}
		
		return result;
		
	}
	
	/**
	 * Leaves ps open, so the same prepared statement can be rebound with SetField and executed
	 * again.
	 */
	public int InsertUpdate()
	{
		int result = -1;
		if(conn == null) return -1;
		if(ps == null) return -1;
		try
		{
			try
			{
				result = ps.executeUpdate();
			}			
			catch(MySQLIntegrityConstraintViolationException sqle)
			{
				result = -2;
			}					
		}
		catch(SQLException e)
		{			
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:InsertUpdate failed ");
		}		
		
		return result;
		
	}
	

	/**
	 * The returned ResultSet stays owned by this object and is closed by the next Select or by
	 * Disconnect.
	 */
	public ResultSet Select (String query)
	{
		if(conn == null) return null;
		closeResultSet();
		closeStatement();

		try
		{           

            stm = conn.createStatement();
			rst = stm.executeQuery(query);
			
			return rst;
		}
		catch(Exception  e)
		{			
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:Select failed[%s] ", query);
		}
		
		return null;
	}
	
	/**
	 * Returns null when there is no connection, no prepared statement, or the query throws.
	 */
	public ResultSet Select ()
	{
		if(conn == null) return null;
		if(ps == null) return null;
				
		closeResultSet();
		
		try
		{           
			rst = ps.executeQuery();
			
			return rst;
		}
		catch(Exception  e)
		{
			LoggerI log =Log5jImp.getInstance();
			log.exception(e, "EXCEPTION: ODBCAccess:Select failed ");
		}
		
		return null;
	}
	
}
