package de.jallefen.view;

import de.jallefen.view.widgets.FView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the open views: adding a view opens it, disposing it removes it.
 */
public class FViewManager
{
	private static final FViewManager sManager = new FViewManager();
	private final List<FView> mViews = new ArrayList<FView>();
	
	/**
	 * @return the registry
	 */
	public static FViewManager getManager( )
	{
		return sManager;
	}
	
	/**
	 * Registers and opens a view.
	 * @param pView the view
	 */
	public synchronized void addView( final FView pView )
	{
		mViews.add(pView);
		pView.open();
	}
	
	/**
	 * Registers a view and opens it at a position.
	 * @param pView the view
	 * @param pX x of the window
	 * @param pY y of the window
	 */
	public synchronized void addView( final FView pView, final int pX, final int pY )
	{
		pView.setLocation(pX, pY);
		addView(pView);
	}
	
	/**
	 * @param pView a view that was disposed
	 */
	public synchronized void removeView( final FView pView )
	{
		mViews.remove(pView);
	}
}
