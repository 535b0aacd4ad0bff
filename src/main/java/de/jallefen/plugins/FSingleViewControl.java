package de.jallefen.plugins;

import de.jallefen.object.tree.FNode;
import de.jallefen.view.widgets.FView;

/**
 * A control that owns exactly one view.
 */
public abstract class FSingleViewControl extends FControl
{
	private FView mView;
	
	/**
	 * @param pPlugin plugin of the control
	 * @param pNode saved node of the view the subclass builds, null for a new one
	 */
	public FSingleViewControl( final FPlugin pPlugin, final FNode pNode )
	{
		super(pPlugin);
	}
	
	/**
	 * @return the view of the control
	 */
	public FView getView( )
	{
		return mView;
	}
	
	/**
	 * @param pView the view of the control
	 */
	public void setView( final FView pView )
	{
		mView = pView;
	}
}
