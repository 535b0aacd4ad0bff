package de.jallefen.logging;

import org.slf4j.Logger;

/**
 * Logger of the workbench; messages use slf4j's "{}" placeholders.
 */
public class FLogger
{
	private final Logger mLogger;
	
	/**
	 * @param pLogger the slf4j logger that writes the messages
	 */
	public FLogger( final Logger pLogger )
	{
		mLogger = pLogger;
	}
	
	/**
	 * @param pMessage debug message
	 */
	public void debug( final String pMessage )
	{
		mLogger.debug(pMessage);
	}
	
	/**
	 * @param pFormat debug message with one "{}" placeholder
	 * @param pArgument value for the placeholder
	 */
	public void debug( final String pFormat, final Object pArgument )
	{
		mLogger.debug(pFormat, pArgument);
	}
	
	/**
	 * @param pMessage error message
	 */
	public void error( final String pMessage )
	{
		mLogger.error(pMessage);
	}
	
	/**
	 * @param pMessage error message
	 * @param pThrowable the cause, logged with its stack trace
	 */
	public void error( final String pMessage, final Throwable pThrowable )
	{
		mLogger.error(pMessage, pThrowable);
	}
}
