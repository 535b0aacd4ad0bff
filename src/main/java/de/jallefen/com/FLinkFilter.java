package de.jallefen.com;

/**
 * The pair of links of a control that sits between the device (down) and other views (up).
 */
public class FLinkFilter
{
	private final FLink mDownLink;
	private final FLink mUpLink;
	
	/**
	 * @param pDownLink link towards the device
	 * @param pUpLink link towards other views
	 */
	public FLinkFilter( final FLink pDownLink, final FLink pUpLink )
	{
		mDownLink = pDownLink;
		mUpLink = pUpLink;
	}
	
	/**
	 * @return link towards the device
	 */
	public FLink getDownLink( )
	{
		return mDownLink;
	}
	
	/**
	 * @return link towards other views
	 */
	public FLink getUpLink( )
	{
		return mUpLink;
	}
}
