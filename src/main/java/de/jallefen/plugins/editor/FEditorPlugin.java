package de.jallefen.plugins.editor;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;

/**
 * Plugin of the editor windows, which send command files to the device.
 */
public class FEditorPlugin extends FPlugin
{
	/** Action that opens an editor window; FEditorView writes it as the "create" property. */
	public static final String SHOW = "editor_show";
	
	/**
	 * Creates the plugin.
	 */
	public FEditorPlugin( )
	{
		super("editor");
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.plugins.FPlugin#execute(java.lang.String, de.jallefen.object.tree.FNode)
	 */
	@Override
	public void execute( final String pAction, final FNode pSaved )
	{
		if (SHOW.equals(pAction))
		{
			new FEditorControl(this, pSaved);
		}
	}
}
