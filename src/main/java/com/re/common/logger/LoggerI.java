package com.re.common.logger;

/**
 * The logging calls the project makes; each message is a String.format pattern and its arguments.
 */
public interface LoggerI 
{
	public void debug(String format, Object... args);
	
	public void error(String format, Object... args);
	
	public void exception(Exception e, String format, Object... args);
}
