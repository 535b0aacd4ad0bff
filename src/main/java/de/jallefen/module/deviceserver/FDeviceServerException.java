package de.jallefen.module.deviceserver;

/**
 * Raised when a resource package cannot be opened or read.
 */
public class FDeviceServerException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * @param pMessage what went wrong
	 */
	public FDeviceServerException( final String pMessage )
	{
		super(pMessage);
	}
	
	/**
	 * @param pMessage what went wrong
	 * @param pCause the error behind it
	 */
	public FDeviceServerException( final String pMessage, final Throwable pCause )
	{
		super(pMessage, pCause);
	}
}
