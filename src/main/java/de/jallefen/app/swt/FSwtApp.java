/*
 * The SWT application and its start: the display, the database, the profile dialog on the main
 * shell (Cancel ends the program), the chosen profile made active, the main window with its
 * toolbar (Login, Connect and one item per plugin), the saved windows reopened through their plugins,
 * and the event loop. When the main window is asked to close, the profile and the settings are
 * saved, before its child windows are disposed and remove their nodes.
 */
package de.jallefen.app.swt;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppDb;
import de.jallefen.com.FTcpPort;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.editor.FEditorPlugin;
import de.jallefen.plugins.feature.FFeaturePlugin;
import de.jallefen.plugins.firmware2.FFirmwarePlugin;
import de.jallefen.project.workbench.app.FAuth;
import de.jallefen.project.workbench.app.profile.FProfileLoadDialog;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The SWT application.
 */
public class FSwtApp extends FApp
{
	/** The running SWT application. */
	public static FSwtApp SwtApp;
	
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private final Display mDisplay;
	private final Shell mShell;
	private final Map<String, FPlugin> mPlugins = new HashMap<String, FPlugin>();
	private FTcpPort mPort;
	
	/**
	 * Creates the display, the database and the main shell (not yet open).
	 */
	public FSwtApp( )
	{
		super("Workbench");
		SwtApp = this;
		mDisplay = Display.getDefault();
		mShell = new Shell(mDisplay);
		mShell.setText(getVersion().getName());
	}
	
	/**
	 * Starts the program.
	 * @param pArgs not used
	 */
	public static void main( final String[] pArgs )
	{
		new FSwtApp().run();
	}
	
	/**
	 * Lets the user choose the profile, opens the main window and its saved windows, and runs the
	 * event loop until the main window is closed.
	 */
	public void run( )
	{
		FProfileLoadDialog tDialog = new FProfileLoadDialog(mShell);
		if (tDialog.open() != Window.OK || tDialog.getProfile() == null)
		{
			mDisplay.dispose();
			return;
		}
		AppDb.setActiveProfile(tDialog.getProfile());
		openMainWindow();
		restoreViews();
		while (!mShell.isDisposed())
		{
			if (!mDisplay.readAndDispatch())
			{
				mDisplay.sleep();
			}
		}
		mDisplay.dispose();
	}
	
	/**
	 * Builds and opens the main window with its toolbar.
	 */
	public void openMainWindow( )
	{
		mShell.setLayout(new FillLayout());
		ToolBar tToolBar = new ToolBar(mShell, SWT.FLAT | SWT.RIGHT);
		new FAuth(mShell, AppDb).setToolItem(new ToolItem(tToolBar, SWT.PUSH));
		ToolItem tConnect = new ToolItem(tToolBar, SWT.PUSH);
		tConnect.setText("Connect");
		tConnect.addListener(SWT.Selection, pEvent -> connect(tConnect));
		addPlugin(tToolBar, "Editor", new FEditorPlugin(), FEditorPlugin.SHOW);
		addPlugin(tToolBar, "Feature", new FFeaturePlugin(), FFeaturePlugin.SHOW);
		addPlugin(tToolBar, "Resource upload", new FFirmwarePlugin(), FFirmwarePlugin.SHOW);
		mShell.addListener(SWT.Close, pEvent -> {
			AppDb.save(FAppDb.SAVE_PROFILE | FAppDb.SAVE_SETTINGS);
			if (mPort != null)
			{
				mPort.close();
			}
		});
		mShell.pack();
		mShell.open();
	}
	
	/**
	 * Adds a plugin and its toolbar item, which runs the plugin's action for a new window.
	 * @param pToolBar the main window's toolbar
	 * @param pCaption text of the item
	 * @param pPlugin the plugin
	 * @param pAction the action that opens a new window of the plugin
	 */
	private void addPlugin( final ToolBar pToolBar, final String pCaption,
			final FPlugin pPlugin, final String pAction )
	{
		mPlugins.put(pPlugin.getName(), pPlugin);
		ToolItem tItem = new ToolItem(pToolBar, SWT.PUSH);
		tItem.setText(pCaption);
		tItem.addListener(SWT.Selection, pEvent -> pPlugin.execute(pAction, null));
	}
	
	/**
	 * Reopens every window saved under the profile's gui/views through the plugin it names.
	 */
	public void restoreViews( )
	{
		for (FNode tNode : AppDb.getProfile().node("gui", "views").getNodes())
		{
			FPlugin tPlugin = mPlugins.get(tNode.property("plugin"));
			try
			{
				if (tPlugin != null)
				{
					tPlugin.execute(tNode.property("create"), tNode);
				}
			}
			catch (RuntimeException tE)
			{
				mLogger.error("Cannot reopen view " + tNode.getName(), tE);
			}
		}
	}
	
	/**
	 * Connects to the device at an address the user enters, or disconnects.
	 * @param pItem the Connect item, whose text shows the state
	 */
	private void connect( final ToolItem pItem )
	{
		if (mPort != null)
		{
			FControl.connectDevice(null);
			mPort.close();
			mPort = null;
			pItem.setText("Connect");
			return;
		}
		FNode tSettings = AppDb.getSettings().node("port");
		String tLast = tSettings.property("address");
		InputDialog tDialog = new InputDialog(mShell, "Connect", "Device address (host:port)",
				tLast == null ? "localhost:7000" : tLast, null);
		if (tDialog.open() != Window.OK)
		{
			return;
		}
		String tAddress = tDialog.getValue().trim();
		try
		{
			int tColon = tAddress.lastIndexOf(':');
			mPort = new FTcpPort(tAddress.substring(0, tColon),
					Integer.parseInt(tAddress.substring(tColon + 1)));
		}
		catch (Exception tE)
		{
			MessageDialog.openError(mShell, "Connect", "Cannot connect to " + tAddress + ":\n" + tE);
			return;
		}
		tSettings.putProperty("address", tAddress);
		FControl.connectDevice(mPort.getLink());
		pItem.setText("Disconnect");
		mShell.pack();
	}
	
	/**
	 * @return the main shell
	 */
	public Shell getShell( )
	{
		return mShell;
	}
	
	/**
	 * @return the display
	 */
	public Display getDisplay( )
	{
		return mDisplay;
	}
	
	/**
	 * @return the monitor of the main shell
	 */
	public Monitor getMonitor( )
	{
		return mShell.getMonitor();
	}
}
