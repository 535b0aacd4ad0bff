package de.jallefen.view.widgets;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;

/**
 * A view without a frame: the subclass fills the shell itself.
 */
public abstract class FSimpleView extends FView
{
	/**
	 * @param pControl control of the view
	 * @param pSaved saved node of the view, null for a new one
	 * @param pStyle SWT shell style
	 */
	public FSimpleView( final FControl pControl, final FNode pSaved, final int pStyle )
	{
		super(pControl, pSaved, pStyle);
	}
}
