/*
 * A view whose createContents lays out the shell and creates the content composite that the
 * subclass fills. createContents runs inside FView's constructor, before this class's own field
 * initialisers, so the composite field has none.
 */
package de.jallefen.view.widgets;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A view that frames a content composite.
 */
public abstract class FBorderView extends FView
{
	private Composite mComposite;
	
	/**
	 * @param pControl control of the view
	 * @param pCaption title of the window
	 * @param pSaved saved node of the view, null for a new one
	 * @param pStyle SWT shell style
	 */
	public FBorderView( final FControl pControl, final String pCaption,
			final FNode pSaved, final int pStyle )
	{
		super(pControl, pSaved, pStyle);
		setCaption(pCaption);
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.view.widgets.FView#createContents()
	 */
	@Override
	protected void createContents( )
	{
		GridLayout tLayout = new GridLayout();
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		setLayout(tLayout);
		mComposite = new Composite(this, SWT.NONE);
	}
	
	/**
	 * @return the composite that holds the view's contents
	 */
	public Composite getComposite( )
	{
		return mComposite;
	}
}
