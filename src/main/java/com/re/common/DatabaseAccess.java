/*
 * Holds the connection and pool settings of one side of a database: the constructor sets each
 * field once, and getters expose every field except dbAccessId, which has no getter and is never
 * read in this class.
 */
package com.re.common;

/**
 * One side (master or backup) of a database: name is its JDBC URL, the rest its pool settings.
 */
public class DatabaseAccess 
{
	private int dbAccessId;
	private String name;
	private String username;
	private String password;
	private int maxActive;
	private int maxIdle;
	private int initialSize;
	private int maxWait;
	private int minIdle;
	private int removeAbandonedTimeout;
	
	/**
	 * Arguments are positional and six of them are adjacent ints (maxActive, maxIdle, initialSize,
	 * maxWait, minIdle, removeAbandonedTimeout), so swapping two still compiles; the test helpers
	 * pass 5, 5, 1, 30000, 1, 60 in this order.
	 */
	public DatabaseAccess(int dbAccessId, String name, String username, String password, int maxActive, 
			int maxIdle, int initialSize, int maxWait, int minIdle, int removeAbandonedTimeout)
	{
		this.dbAccessId = dbAccessId;
		this.name = name;
		this.username = username;
		this.password = password;
		this.maxActive = maxActive;
		this.maxIdle = maxIdle;
		this.initialSize = initialSize;
		this.maxWait = maxWait;
		this.minIdle = minIdle;
		this.removeAbandonedTimeout = removeAbandonedTimeout;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public int getMaxActive()
	{
		return maxActive;
	}
	
	public int getMaxIdle()
	{
		return maxIdle;
	}
	
	public int getInitialSize()
	{
		return initialSize;
	}
	
	public int getMaxWait()
	{
		return maxWait;
	}
	
	public int getMinIdle()
	{
		return minIdle;
	}
	
	public int getRemoveAbandonedTimeout()
	{
		return removeAbandonedTimeout;
	}
}
