/*
 * Control of a Resource upload window. Its link faces the device (registered as a down link, so
 * Connect attaches it to the port); its separator hands each line the device sends to the upload,
 * which sends through the same link and reports to the window.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.module.deviceserver.upload.FUpload;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;

/**
 * Control of the Resource upload window.
 */
public class FFirmwareControl extends FSingleViewControl
{
	private final FLink mLink;
	private final FUpload mUpload;
	
	/**
	 * Builds the window, the link and the upload, and opens the window.
	 * @param pPlugin the plugin
	 * @param pSaved saved node of the window, null for a new one
	 */
	public FFirmwareControl( final FPlugin pPlugin, final FNode pSaved )
	{
		super(pPlugin, pSaved);
		mLink = new FLink(new FParserSeparator()
		{
			@Override
			public void useString( final String pString )
			{
				mUpload.receive(pString);
			}
		}, "Resource upload");
		mUpload = new FUpload(mLink);
		FFirmwareView tView = new FFirmwareView(this, pSaved);
		setView(tView);
		mUpload.setObserver(tView);
		addDownlink(mLink);
		FViewManager.getManager().addView(tView);
	}
	
	/**
	 * @return the upload of the window
	 */
	public FUpload getUpload( )
	{
		return mUpload;
	}
	
	/**
	 * @return the link that faces the device
	 */
	public FLink getLink( )
	{
		return mLink;
	}
}
