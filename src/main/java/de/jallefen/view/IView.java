package de.jallefen.view;

import de.jallefen.plugins.FControl;

/**
 * A window of a plugin.
 */
public interface IView
{
	/**
	 * Clears the view's contents.
	 */
	void clear( );
	
	/**
	 * @return the control behind the view
	 */
	FControl getControl( );
	
	/**
	 * @return the view's title
	 */
	String getCaption( );
}
