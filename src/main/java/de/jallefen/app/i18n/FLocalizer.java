package de.jallefen.app.i18n;

import java.util.ResourceBundle;

/**
 * Texts of the program by key, from a resource bundle.
 */
public class FLocalizer
{
	private final ResourceBundle mBundle;
	
	/**
	 * @param pBundle name of the bundle, e.g. "i18n.workbench" for i18n/workbench.properties
	 */
	public FLocalizer( final String pBundle )
	{
		mBundle = ResourceBundle.getBundle(pBundle);
	}
	
	/**
	 * @param pKey key of a text
	 * @return the text
	 */
	public String getL10nValue( final String pKey )
	{
		return mBundle.getString(pKey);
	}
}
