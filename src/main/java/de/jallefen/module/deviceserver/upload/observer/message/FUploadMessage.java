package de.jallefen.module.deviceserver.upload.observer.message;

/**
 * A message from the upload to its observer.
 */
public class FUploadMessage
{
	private final EUploadMessage mUploadMessage;
	
	/**
	 * @param pUploadMessage kind of the message
	 */
	public FUploadMessage( final EUploadMessage pUploadMessage )
	{
		mUploadMessage = pUploadMessage;
	}
	
	/**
	 * @return kind of the message
	 */
	public EUploadMessage getUploadMessage( )
	{
		return mUploadMessage;
	}
}
