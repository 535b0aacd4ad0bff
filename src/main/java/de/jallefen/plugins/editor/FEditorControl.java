/*
 * Control of an editor window. Lines from the device (down link) go to the view's downLinkSend;
 * while the view is sending, each is also kept in the show list under the line being sent, which
 * the view shows as that line's tooltip. Lines from other views (up link) go to the device through
 * the view's upLinkSend. The file map and show list exist before the view is built, because the
 * view uses them while it restores its tabs.
 */
package de.jallefen.plugins.editor;

import de.jallefen.com.FLink;
import de.jallefen.com.FLinkFilter;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FCommandHandlerModule;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.custom.CTabItem;

/**
 * Controller of an editor window.
 */
public class FEditorControl extends FSingleViewControl
{
	private final Map<CTabItem, File> mFileList = new HashMap<CTabItem, File>();
	private final Map<Integer, String> mShowList = new ConcurrentHashMap<Integer, String>();
	private final FCommandHandlerModule mConfigModule = new FCommandHandlerModule();
	private final FParserSeparator mDownSeparator;
	private final FParserSeparator mUpSeparator;
	private final FLinkFilter mLinkFilter;
	
	/**
	 * Builds the links and opens the editor window.
	 * @param pPlugin the editor plugin
	 * @param pNode saved node of the window to reopen, null for a new one
	 */
	public FEditorControl( final FPlugin pPlugin, final FNode pNode )
	{
		super(pPlugin, pNode);
		mDownSeparator = new FParserSeparator()
		{
			@Override
			public void useString( final String pString )
			{
				FEditorView tView = (FEditorView) getView();
				if (tView == null || tView.isDisposed())
				{
					return;
				}
				if (tView.mRunning)
				{
					mShowList.merge(tView.getCaretLine(), pString, (pOld, pNew) -> pOld + "\n" + pNew);
				}
				tView.downLinkSend(pString);
			}
		};
		mUpSeparator = new FParserSeparator()
		{
			@Override
			public void useString( final String pString )
			{
				FEditorView tView = (FEditorView) getView();
				if (tView != null && !tView.isDisposed())
				{
					tView.upLinkSend(pString + getSeparator());
				}
			}
		};
		mLinkFilter = new FLinkFilter(new FLink(mDownSeparator), new FLink(mUpSeparator));
		setView(new FEditorView(this, pNode));
		addDownlink(mLinkFilter.getDownLink());
		FViewManager.getManager().addView(getView());
	}
	
	/**
	 * @return collector of the device's reply lines
	 */
	public FCommandHandlerModule getConfigModule( )
	{
		return mConfigModule;
	}
	
	/**
	 * @return separator of the up link, through which lines go to other views
	 */
	public FParserSeparator getUpSeparator( )
	{
		return mUpSeparator;
	}
	
	/**
	 * @return separator of the down link, through which lines go to the device
	 */
	public FParserSeparator getDownSeparator( )
	{
		return mDownSeparator;
	}
	
	/**
	 * @return the down (device) and up (other views) links
	 */
	public FLinkFilter getLinkFilter( )
	{
		return mLinkFilter;
	}
	
	/**
	 * @return the line ending of the device's protocol
	 */
	public String getSeparator( )
	{
		return "\r\n";
	}
	
	/**
	 * @return the file of each tab that has one
	 */
	public Map<CTabItem, File> getFileList( )
	{
		return mFileList;
	}
	
	/**
	 * @return the device's replies by the number of the line they answered
	 */
	public Map<Integer, String> getShowList( )
	{
		return mShowList;
	}
}
