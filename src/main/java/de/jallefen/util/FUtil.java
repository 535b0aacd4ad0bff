package de.jallefen.util;

/**
 * Text helpers.
 */
public final class FUtil
{
	private FUtil( ) {}
	
	/**
	 * Replaces every occurrence of a text, taken literally (not as a pattern).
	 * @param pText text to change
	 * @param pFrom text to find
	 * @param pTo replacement
	 * @return the changed text
	 */
	public static String replace( final String pText, final String pFrom, final String pTo )
	{
		return pText.replace(pFrom, pTo);
	}
}
