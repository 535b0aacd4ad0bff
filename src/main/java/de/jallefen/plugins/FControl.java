/*
 * The controller behind a view. It knows its plugin and registers the links that face the device;
 * while a device link is connected, every registered link is attached to it, also those registered
 * later. When the view closes, the control's links are detached and forgotten.
 */
package de.jallefen.plugins;

import de.jallefen.com.FLink;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller of a view.
 */
public abstract class FControl
{
	private static final List<FLink> sDownlinks = new ArrayList<FLink>();
	private static FLink sDevice;
	
	private final FPlugin mPlugin;
	private final List<FLink> mDownlinks = new ArrayList<FLink>();
	
	/**
	 * @param pPlugin plugin of the control
	 */
	protected FControl( final FPlugin pPlugin )
	{
		mPlugin = pPlugin;
	}
	
	/**
	 * @return plugin of the control
	 */
	public FPlugin getPlugin( )
	{
		return mPlugin;
	}
	
	/**
	 * Registers a link that faces the device, attaching it at once while a device is connected.
	 * @param pLink the link
	 */
	public void addDownlink( final FLink pLink )
	{
		synchronized (sDownlinks)
		{
			mDownlinks.add(pLink);
			sDownlinks.add(pLink);
			if (sDevice != null)
			{
				pLink.attach(sDevice);
			}
		}
	}
	
	/**
	 * Detaches and forgets the control's links.
	 * @param pView the view that was closed
	 */
	public void viewClosed( final FView pView )
	{
		synchronized (sDownlinks)
		{
			for (FLink tLink : mDownlinks)
			{
				sDownlinks.remove(tLink);
				if (sDevice != null)
				{
					tLink.detach(sDevice);
				}
			}
			mDownlinks.clear();
		}
	}
	
	/**
	 * Attaches every registered link to a device link, detaching them from the one before.
	 * @param pDevice the device's link, null to disconnect
	 */
	public static void connectDevice( final FLink pDevice )
	{
		synchronized (sDownlinks)
		{
			for (FLink tLink : sDownlinks)
			{
				if (sDevice != null)
				{
					tLink.detach(sDevice);
				}
				if (pDevice != null)
				{
					tLink.attach(pDevice);
				}
			}
			sDevice = pDevice;
		}
	}
}
