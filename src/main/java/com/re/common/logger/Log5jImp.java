package com.re.common.logger;

import org.apache.log4j.Logger;

/**
 * LoggerI on log4j 1.2; exception logs at error level with the exception and its stack trace.
 */
public class Log5jImp implements LoggerI
{
	private static Log5jImp cInstance = null;
	private final Logger logger = Logger.getLogger(Log5jImp.class);
	
	/**
	 * Created on first call.
	 */
	public static Log5jImp getInstance()
	{
		if(cInstance==null)
		{
			cInstance = new Log5jImp();
		}
		
		return cInstance;
	}
	
	public void debug(String format, Object... args)
	{
		logger.debug(String.format(format, args));
	}
	
	public void error(String format, Object... args)
	{
		logger.error(String.format(format, args));
	}
	
	public void exception(Exception e, String format, Object... args)
	{
		logger.error(String.format(format, args), e);
	}
}
