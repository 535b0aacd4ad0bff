/*
 * Controller for a feature view: the constructor creates the view, appends a per-plugin counter to
 * its caption, and registers it with the view manager. It also sets up a downlink whose incoming
 * text is passed to a command handler module. Outgoing binary or CRC commands go out over that
 * same link, but only while it is attached.
 */
package de.jallefen.plugins.feature;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FCommandHandlerModule;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Controller Class for Control Feature View Plugin
 */
public class FFeatureControl extends FSingleViewControl
{
	/** Plugin */
  private final FFeaturePlugin mPlugin;

  private FLink             mDownLink;
  private FCommandHandlerModule mConfigModule;
	
  public FFeatureControl(FPlugin pPlugin, FNode pNode)
  {
  	super(pPlugin, pNode);
    // Runs before mPlugin is assigned, so initialize() must not use the plugin field.
    initialize();

    mPlugin = (FFeaturePlugin) pPlugin;
    setView( new FFeatureView(this, pNode));
		
    FView tView = getView();
    try {
    	// A disposed view returns here, so the counter is not advanced and the view is not
    	// registered.
    	if (tView.isDisposed()) {
        return;
      }
    	// The caption takes the current counter before it is advanced: with counter 3 the caption
    	// ends in " 3" and the counter becomes 4.
    	tView.setCaption( tView.getCaption() + " " + mPlugin.getViewCounter());
			Rectangle tBounds = getView().getBounds();
			mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
			
			// With no node, the manager chooses the placement; otherwise the view keeps the x/y
			// position from its current bounds.
			if ( pNode==null ) {
				FViewManager.getManager().addView(tView);
			} else {
				FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
			}
    }	catch (Exception tE) {
			tE.printStackTrace();
		}
  }

  /* CONVENIENCE METHODS */
  /**
   * parses enclosing string and returns vector of contained substrings, delimited by given delimiters. 
   * trims substrings.
   * 
   * @param pString string to parse
   * @param pDelimiter string with delimiting characters
   * @return vector with trimmed substrings
   */
  public static final Vector<String> parseStringToVectorNewNoDelim(String pString, String pDelimiter)
  {
    Vector<String> tRetVector = new Vector<String>();
    // Delimiters are not returned as tokens, so "a,,b" with "," gives [a, b]. A whitespace-only
    // token such as " " still yields an empty string after trimming.
    StringTokenizer tTokenizer = new StringTokenizer(pString,pDelimiter,false);
    while ( tTokenizer.hasMoreTokens() )
      tRetVector.add(tTokenizer.nextToken().trim());
    
    return tRetVector;
  }

  
  private void initialize()
  {
    mConfigModule = new FCommandHandlerModule();
    
    // Each string the separator delivers from the link is parsed as ASCII command data by the
    // config module.
    mDownLink = new FLink( new FParserSeparator() {
          @Override
          public void useString(String pString) {
            mConfigModule.parseAsciiData(pString);
            }
          }
        );
    
    addDownlink(mDownLink);
  }

  /**
   * Always returns null. If the link is not attached the bytes are dropped, and send failures are
   * only printed.
   */
  public FCmdObject writeBinCommand(byte[] pBytes)
  {
  	if ( mDownLink.isAttached() )
    {
  		try {
  			mDownLink.send(pBytes);
  		} catch (IOException e) {
  			e.printStackTrace();
  		}
    }
    return null;
  }

  public FCmdObject writeCrcCommand(String pCmd)
  {
  	// Returns the module's result, or null when no link is attached.
  	if (mDownLink.isAttached() )
    {
      return mConfigModule.writeCrcCommand( mDownLink, pCmd, true );
    }
    return null;
  }
  
    
}
