package de.jallefen.plugins.editor;

import de.jallefen.app.FApp;
import de.jallefen.util.FImageRegistry;

/**
 * Loads the editor's toolbar images into the image registry.
 */
public final class FRegistryImageLoader
{
	/** Keys of the toolbar images; each also has a "_act" (hot) image. */
	private static final String[] KEYS = { "new_editor", "open_file", "send_config", "stop_loading",
			"read_user", "read_all", "clear", "save", "save_as", "cut", "copy", "paste" };
	
	private FRegistryImageLoader( ) {}
	
	/**
	 * Adds every toolbar image, from data/images/editor/&lt;key&gt;.gif, to the registry.
	 * @return the registry
	 */
	public static FImageRegistry loadImages( )
	{
		FImageRegistry tRegistry = FImageRegistry.getInstance();
		String tFolder = FApp.App.getPath("data") + "images/editor/";
		for (String tKey : KEYS)
		{
			tRegistry.addImage(tKey, tFolder + tKey + ".gif");
			tRegistry.addImage(tKey + "_act", tFolder + tKey + "_act.gif");
		}
		return tRegistry;
	}
}
