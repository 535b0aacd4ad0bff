package de.jallefen.object.pfal;

/**
 * Holds the text of the last command response.
 */
public final class FCommandResponce
{
	private static final FCommandResponce sInstance = new FCommandResponce();
	private volatile String mResponce;
	
	private FCommandResponce( ) {}
	
	/**
	 * @return the holder shared by the program
	 */
	public static FCommandResponce getInstance( )
	{
		return sInstance;
	}
	
	/**
	 * @param pResponce text of the last command response
	 */
	public void setResponce( final String pResponce )
	{
		mResponce = pResponce;
	}
}
