package de.jallefen.logging;

import org.slf4j.LoggerFactory;

/**
 * Creates the {@link FLogger}s of the workbench.
 */
public final class FLoggerFactory
{
	private FLoggerFactory( ) {}
	
	/**
	 * @param pClass class that logs
	 * @return a logger named after the class
	 */
	public static FLogger getLogger( final Class<?> pClass )
	{
		return new FLogger(LoggerFactory.getLogger(pClass));
	}
}
