/*
 * Base class for windows that are their own Shell, each tied to an FControl and backed by a config
 * node gui/views/<number> in the app profile. New views take the next number from a static
 * counter; reopened views reuse the number given as the saved node's name and raise the counter so
 * later new views get higher numbers. After the subclass builds its contents, saved x, y, width
 * and height are applied, and move and resize listeners write the current bounds back into the
 * node. Disposal removes that node, unregisters the view from FViewManager and notifies the
 * control.
 */
package de.jallefen.view.widgets;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FSystem;
import de.jallefen.view.FViewManager;
import de.jallefen.view.IView;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract base implementation of an {@link IView} which provides some
 * helper methods.
 */
public abstract class FView extends Shell implements IView, DisposeListener
{
	
	/**
	 * Highest view number assigned or restored so far, shared by all FView instances.
	 */
	private static int sLastNumber = 0;
	
	/**
	 * Also the name of this view's config node under gui/views.
	 */
	final int mViewNumber;
    private final FLogger mLogger = FLoggerFactory.getLogger(this.getClass());
	private final FControl mControl;
	private final FNode mConfigNode;
	private Rectangle mSavedBounds;
	
	/**
	 * Default constructor for new view.
	 * @param pControl
	 * @param pDecorations
	 */
	public FView( final FControl pControl, final int pDecorations )
	{
		// The application's main shell becomes the parent.
		this(((FSwtApp)FApp.App).getShell(), pControl, pDecorations);
	}
	
	/**
	 * Default constructor for opening saved view.
	 * @param pControl
	 * @param pSaved
	 * @param pDecorations
	 */
	public FView( final FControl pControl,
			final FNode pSaved,
			final int pDecorations )
	{
		this(((FSwtApp)FApp.App).getShell(), pControl,
				pSaved, pDecorations);
	}
	
	/**
	 * Constructor for new view with defined parent.
	 * @param pParent
	 * @param pControl
	 * @param pDecorations
	 */
	public FView( final Shell pParent,
			final FControl pControl,
			final int pDecorations )
	{
		// A null saved node takes the new-view path with a fresh number.
		this(pParent, pControl, null, pDecorations);
	}
	
	/**
	 * Constructor for opening saved view with defined parent.
	 * @param pParent
	 * @param pControl
	 * @param pSaved
	 * @param pDecorations
	 */
	public FView( final Shell pParent,
			final FControl pControl,
			final FNode pSaved,
			final int pDecorations )
	{
		super(pParent, pDecorations);
		this.mControl = pControl;
		if (pSaved == null)
		{
			// Example: counter at 3 gives this view number 4 and the node gui/views/4.
			mViewNumber = ++sLastNumber;
			mConfigNode = FApp.AppDb.getProfile().node("gui", "views",
					String.valueOf(mViewNumber));
		}
		else
		{
			// The saved node's name must be a decimal integer, otherwise parseInt throws
			// NumberFormatException and construction fails; the node is looked up again under
			// gui/views by that name.
			String tNum = pSaved.getName();
			mConfigNode = FApp.AppDb.getProfile().node("gui", "views", tNum);
			mViewNumber = Integer.parseInt(tNum);
			// Restoring view 7 while the counter is 4 raises it to 7, so the next new view gets 8.
			if (sLastNumber < mViewNumber)
			{
				sLastNumber = mViewNumber;
			}
		}
		// Runs after mControl and mConfigNode are set, so subclasses can use them, and before the
		// listeners below exist, so sizes set here are not written to the node.
		createContents();
		
		// Initialize window dimension and position
		if (pSaved != null)
		{
			// Position and size are parsed separately: a bad x or y keeps the default position but
			// still tries width and height, and a bad width or height after a valid position only
			// moves the window.
			try
			{
				int tX = Integer.parseInt(mConfigNode.property("x"));
				int tY = Integer.parseInt(mConfigNode.property("y"));
				try
				{
					int tW = Integer.parseInt(mConfigNode.property("width"));
					int tH = Integer.parseInt(mConfigNode.property("height"));
					this.setBounds(tX, tY, tW, tH);
					// Only a fully parsed rectangle is kept for setVisible to apply again.
					mSavedBounds = new Rectangle(tX, tY, tW, tH);
				}
				catch (NumberFormatException e)
				{
					this.setLocation(tX, tY);
					this.getLogger().debug("[{}] No dimensions found in profile. Use defaults instead.");
				}
			}
			catch (NumberFormatException e)
			{
				try
				{
					int tW = Integer.parseInt(mConfigNode.property("width"));
					int tH = Integer.parseInt(mConfigNode.property("height"));
					this.setSize(tW, tH);
					this.getLogger().debug("[{}] No position found in profile. Use defaults instead.");
				}
				catch (NumberFormatException e1)
				{
					this.getLogger().debug("[{}] No dimensions / position found in profile. Use defaults instead.");
				}
			}
		}
		
		// Set listeners
		addControlListener(new ControlListener()
		{
			@Override
			public void controlMoved( final ControlEvent pEvent )
			{
				// getShell of a Shell is the view itself, so these are the view's own bounds.
				Shell tShell = FView.this.getShell();
				FView.this.getConfigNode().putProperty("x",
						tShell.getBounds().x);
				FView.this.getConfigNode().putProperty("y",
						tShell.getBounds().y);
			}
			
			@Override
			public void controlResized( final ControlEvent pEvent )
			{
				Shell tShell = FView.this.getShell();
				FView.this.getConfigNode().putProperty("width",
						tShell.getBounds().width);
				FView.this.getConfigNode().putProperty("height",
						tShell.getBounds().height);
			}
		});
		// The view listens to its own disposal to clean up in widgetDisposed.
		this.addDisposeListener(this);
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Control#setVisible(boolean)
	 */
	@Override
	public void setVisible( final boolean pVisible )
	{
		super.setVisible(pVisible);
		// On Unix the rectangle restored in the constructor is applied once more after showing,
		// deferred through asyncExec and skipped if the view was disposed; later moves do not
		// update mSavedBounds, so each show restores the constructor's rectangle.
		if (pVisible && FSystem.IS_UNIX && mSavedBounds != null)
		{
			// Final local copy for use inside the anonymous Runnable.
			final Rectangle tBounds = mSavedBounds;
			this.getDisplay().asyncExec(new Runnable()
			{
				@Override
				public void run( )
				{
					if (!FView.this.isDisposed())
					{
						FView.this.setBounds(tBounds);
					}
				}
			});
		}
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Shell#checkSubclass()
	 */
	@Override
	protected void checkSubclass( ) {}
	
	/**
	 * The view contents have to be created in this method.
	 */
	protected abstract void createContents( );
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
	 */
	@Override
	public void widgetDisposed( final DisposeEvent pEvent )
	{
		if (mConfigNode != null && mConfigNode.getParent() != null)
		{
			// Removes gui/views/<number> from its parent, after which the view is unregistered and
			// its control told it closed.
			mConfigNode.getParent().removeNode(mConfigNode.getName());
		}
		FViewManager.getManager().removeView(this);
		FControl tControl = this.getControl();
		if (tControl != null)
		{
			tControl.viewClosed(this);
		}
	}
	
	/**
	 * @return the viewNumber
	 */
	public final synchronized int getViewNumber( )
	{
		return mViewNumber;
	}
	
	/**
	 * @return the configNode
	 */
	public FNode getConfigNode( )
	{
		return mConfigNode;
	}
	
	/**
	 * @return The {@link FLogger} of this view.
	 */
	public FLogger getLogger( )
	{
		return mLogger;
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.view.IView#clear()
	 */
	@Override
	public void clear( ) {}
	
	/* (non-Javadoc)
	 * @see de.jallefen.view.IView#getControl()
	 */
	@Override
	public FControl getControl( )
	{
		return mControl;
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.view.IView#getCaption()
	 */
	@Override
	public String getCaption( )
	{
		// The caption is the shell's title text.
		return this.getText();
	}
	
	/**
	 * Sets the caption of this view.
	 * @param pCaption
	 */
	public void setCaption( final String pCaption )
	{
		this.setText(pCaption);
	}
	
}
