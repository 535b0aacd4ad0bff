package de.jallefen.plugins.firmware2;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;

/**
 * The Resource upload plugin: opens upload windows and reopens saved ones.
 */
public class FFirmwarePlugin extends FPlugin
{
	/** Action that opens a window; FFirmwareView saves it as the window's "create" property. */
	public static final String SHOW = "firmware_show";
	
	/**
	 * Creates the plugin "firmware".
	 */
	public FFirmwarePlugin( )
	{
		super("firmware");
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.plugins.FPlugin#execute(java.lang.String, de.jallefen.object.tree.FNode)
	 */
	@Override
	public void execute( final String pAction, final FNode pSaved )
	{
		if (SHOW.equals(pAction))
		{
			new FFirmwareControl(this, pSaved);
		}
	}
}
