package de.jallefen.plugins;

import de.jallefen.object.tree.FNode;

/**
 * A plugin: it opens its windows for the main window's item and reopens saved ones at start.
 */
public abstract class FPlugin
{
	private final String mName;
	
	/**
	 * @param pName name of the plugin, written to each view's "plugin" property
	 */
	protected FPlugin( final String pName )
	{
		mName = pName;
	}
	
	/**
	 * @return name of the plugin
	 */
	public String getName( )
	{
		return mName;
	}
	
	/**
	 * Runs an action of the plugin.
	 * @param pAction the action, as a view's "create" property names it
	 * @param pSaved the saved node of the view to reopen, null for a new view
	 */
	public abstract void execute( String pAction, FNode pSaved );
}
