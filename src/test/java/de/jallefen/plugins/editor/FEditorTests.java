/*
 * Builds editor windows for the tests as the program's start does (main window, then the saved
 * windows reopened through their plugin) and pumps the SWT event loop while background threads
 * of the window work.
 */
package de.jallefen.plugins.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers of the editor tests.
 */
final class FEditorTests
{
	private static FSwtApp sApp;
	
	private FEditorTests( ) {}
	
	/**
	 * Starts a program with an empty profile and saves an editor window's node in it.
	 * @param pNumber number of the window, the node's name under gui/views
	 * @param pProperties further properties of the node, as name, value, name, value...
	 * @return the node
	 */
	static FNode start( final String pNumber, final Object... pProperties )
	{
		sApp = new FSwtApp();
		sApp.openMainWindow();
		FNode tNode = FApp.AppDb.getProfile().node("gui", "views", pNumber);
		tNode.putProperty("plugin", "editor");
		tNode.putProperty("create", FEditorPlugin.SHOW);
		for (int i = 0; i < pProperties.length; i += 2)
		{
			tNode.putProperty((String) pProperties[i], pProperties[i + 1]);
		}
		return tNode;
	}
	
	/**
	 * Reopens the saved windows as the start does.
	 * @return the editor window
	 */
	static FEditorView restore( )
	{
		sApp.restoreViews();
		for (Shell tShell : sApp.getShell().getShells())
		{
			if (tShell instanceof FEditorView)
			{
				return (FEditorView) tShell;
			}
		}
		throw new AssertionError("no editor window");
	}
	
	/**
	 * Ends the program: its windows are disposed.
	 */
	static void stop( )
	{
		sApp.getShell().dispose();
	}
	
	/**
	 * @param pView editor window
	 * @return its selected editor
	 */
	static StyledText editor( final FEditorView pView )
	{
		return (StyledText) pView.mTabFolder.getSelection().getControl();
	}
	
	/**
	 * Runs the event loop until the condition holds, 10 s at most.
	 * @param pUntil the condition
	 */
	static void pump( final BooleanSupplier pUntil )
	{
		long tEnd = System.currentTimeMillis() + 10000;
		while (!pUntil.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < tEnd, "timed out");
			if (!sApp.getDisplay().readAndDispatch())
			{
				Thread.yield();
			}
		}
	}
}
