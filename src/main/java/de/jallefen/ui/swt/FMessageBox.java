package de.jallefen.ui.swt;

import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Message box of a window; the window system places it on the window's monitor.
 */
public class FMessageBox
{
	private final MessageBox mBox;
	
	/**
	 * @param pMonitor monitor of the application
	 * @param pShell parent window
	 * @param pStyle SWT icon and button style, e.g. SWT.ICON_ERROR
	 */
	public FMessageBox( final Monitor pMonitor, final Shell pShell, final int pStyle )
	{
		mBox = new MessageBox(pShell, pStyle);
	}
	
	/**
	 * @param pMessage text of the box
	 */
	public void setMessage( final String pMessage )
	{
		mBox.setMessage(pMessage);
	}
	
	/**
	 * Shows the box and waits until it is closed.
	 * @return the SWT id of the pressed button
	 */
	public int open( )
	{
		return mBox.open();
	}
}
