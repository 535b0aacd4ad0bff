package de.jallefen.view.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A bordered box that groups controls.
 */
public class FGroup extends Composite
{
	/**
	 * @param pParent parent composite
	 * @param pStyle SWT style
	 */
	public FGroup( final Composite pParent, final int pStyle )
	{
		super(pParent, pStyle | SWT.BORDER);
	}
}
