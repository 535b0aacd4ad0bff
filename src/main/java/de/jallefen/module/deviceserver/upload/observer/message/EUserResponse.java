package de.jallefen.module.deviceserver.upload.observer.message;

/**
 * Answers a user can give to a question of the upload.
 */
public enum EUserResponse
{
	/** Try again. */
	RETRY("upload.response.retry"),
	/** End the upload. */
	ABORT("upload.response.abort");
	
	private final String mLocalizationKey;
	
	private EUserResponse( final String pLocalizationKey )
	{
		mLocalizationKey = pLocalizationKey;
	}
	
	/**
	 * @return key of the answer's button label
	 */
	public String getLocalizationKey( )
	{
		return mLocalizationKey;
	}
}
