package de.jallefen.plugins.editor;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;

import java.io.File;

import org.eclipse.swt.custom.StyledText;

/**
 * Operations of an editor window: tabs, files, sending to and reading from the device.
 */
public interface IEditor
{
	/**
	 * @param pAction an action for the window
	 */
	void actionPerformed( FSwtAction pAction );
	
	/**
	 * Brings the window's menu up to date.
	 */
	void updateMenu( );
	
	/**
	 * Adds an empty editor tab and selects it.
	 */
	void addNewTab( );
	
	/**
	 * Waits the pause between two sent lines.
	 */
	void applyPause( );
	
	/**
	 * Resets the pause between two sent lines.
	 */
	void applyPauseReset( );
	
	/**
	 * @param pEditor editor to empty
	 */
	void clear( StyledText pEditor );
	
	/**
	 * Lets the user choose a file and opens it in a tab.
	 */
	void openFile( );
	
	/**
	 * Reads the configuration from the device into an editor.
	 */
	void readConfig( );
	
	/**
	 * @param pEditor editor to write to its file
	 */
	void save( StyledText pEditor );
	
	/**
	 * @param pEditor editor to write to a file the user chooses
	 */
	void saveAs( StyledText pEditor );
	
	/**
	 * @param pFile file whose name becomes the selected tab's title
	 */
	void setTabTitle( File pFile );
	
	/**
	 * @param pTitle title of the selected tab
	 */
	void setTabTitle( String pTitle );
	
	/**
	 * @param pEditor editor
	 * @param pString its new text
	 */
	void setText( StyledText pEditor, String pString );
	
	/**
	 * Starts sending the editor's command lines, or stops a send under way.
	 * @param pEditor editor to send
	 */
	void startLoading( StyledText pEditor );
	
	/**
	 * Stops sending.
	 */
	void stopLoading( );
	
	/**
	 * @param pString a line that came from the device
	 */
	void downLinkSend( String pString );
	
	/**
	 * @return link towards the device
	 */
	FLink getDownLink( );
	
	/**
	 * @return link towards other views
	 */
	FLink getUpLink( );
	
	/**
	 * @return parser of what comes from the device, null when there is none
	 */
	FDataConsumer getDownParser( );
}
