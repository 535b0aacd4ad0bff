/*
 * Handles user login against a Keycloak realm and the grants that gate workbench features. A user
 * name and password are exchanged for a JWT access token, whose payload gives the user name,
 * expiry and a grant list. The token is also cached in the user's home directory. checkAutoLogin
 * re-reads that cache in the constructor, in setToolItem, and before each grant check or login. It
 * updates the shared fields mGrants, mTokenExpire, mAuthenticated and the tool item's icon and
 * tooltip. An active default profile disables both auto-login and the login prompt in checkGrant.
 */
package de.jallefen.project.workbench.app;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jallefen.app.FAppDb;
import de.jallefen.app.FAppProfile;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.project.workbench.app.profile.FProfileManager;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.keycloak.authorization.client.AuthzClient;
import org.keycloak.authorization.client.Configuration;
import org.keycloak.authorization.client.util.HttpResponseException;
import org.keycloak.representations.AccessTokenResponse;

public class FAuth
{
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private final Shell mShell;
	private String mToken;
	private String mUserName;
	/**
	 * JWT "exp" value in seconds since the epoch; it is multiplied by 1000 wherever it is compared
	 * with or formatted as milliseconds.
	 */
	private long mTokenExpire = 0;
	private boolean mAuthenticated = false;
	/**
	 * Null means no grants are known, and checkGrant treats that as not logged in.
	 */
	private ArrayList<String> mGrants;
	private ToolItem mAuthItem;
	/**
	 * Created in setToolItem and only used while mAuthItem is set, which happens in the same call.
	 */
	private Image mImage, mImage_denied, mImage_access;
	private FAppDb mAppDb;
	
	public FAuth(Shell pShell, FAppDb pAppDb)
	{
		mShell = pShell;
		mAppDb = pAppDb;
		// At this point no tool item exists yet, so only the login fields are updated.
		checkAutoLogin();
	}
			
	/**
	 * hand over control object which regulates login
	 * @param pAuthItem
	 */
	public void setToolItem(ToolItem pAuthItem)
	{
		mAuthItem = pAuthItem;
		
		// Relative paths, resolved against the working directory.
		mImage = new Image(mShell.getDisplay(), "data/images/icons/plugins/auth.png" );
		mImage_denied = new Image(mShell.getDisplay(), "data/images/icons/plugins/auth_denied.png");
		mImage_access = new Image(mShell.getDisplay(), "data/images/icons/plugins/auth_access.png");
		
		mAuthItem.setImage(mImage);
		mAuthItem.setText("Login");
		mAuthItem.setToolTipText("NOT AUTHORIZED!");
		mAuthItem.addListener( SWT.Selection, new Listener() {
  		@Override
      public void handleEvent(Event event) {
        ToolItem item = (ToolItem) event.widget;
        String string = item.getText();
        if (string.equals("Login")) {
        	login();
        } 
      }
    });
		// Repeated here so that a cached token is now shown on the tool item's icon and tooltip.
		checkAutoLogin();
	}

	private boolean isDefaultProfile()
	{
		FAppProfile tActive = FProfileManager.getInstance().getActiveProfile();
		if ( tActive != null && tActive.getPath() != null )
		{
			// Backslashes are normalized so Windows paths also match, e.g.
			// "C:\x\defaults\profiles\p" becomes ".../defaults/profiles/...".
			String t = tActive.getPath().replace('\\', '/');
			if ( t.contains("/defaults/profiles/") ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Automatic login if user already registered.
	 * 
	 * @return true if access token found, else false
	 */
	private boolean checkAutoLogin()
	{
		// check if token exists
		mLogger.debug("checkAutoLogin()");
		
		if ( isDefaultProfile() ) {
			mLogger.debug("default profile active, autologin disabled");
			return false;
		}
		
		boolean tRet = false;
		if ( new File( System.getProperty("user.home") + File.separator + ".wbaccesstoken" ).exists() ) {
			
			boolean tValid = false;
			try {
				String tToken = new String( Files.readAllBytes( Paths.get( System.getProperty("user.home") + File.separator + ".wbaccesstoken" ) ) );
				mLogger.debug("access token found");
				// Reset before parsing so that a token lacking "exp" or grants counts as expired
				// instead of inheriting old values. Exceptions thrown by checkToken before its own
				// try block, such as a token with no dot or bad Base64, are caught below.
				mTokenExpire = 0;
				mGrants = null;
				checkToken(tToken);
				// For example, exp = 100 means 100000 ms; the token is valid only if the current
				// time is still below that.
				tValid = mTokenExpire * 1000 > System.currentTimeMillis();
			} catch ( Exception tE ){
				mLogger.error("Exception while checkToken() ", tE);
			}
			
			// The cached file is left in place; only the in-memory state and the tool item are
			// reset.
			if ( !tValid ) {
				mLogger.debug("access token invalid or expired");
				mGrants = null;
				mAuthenticated = false;
				if ( mAuthItem != null ) {
					mAuthItem.setImage(mImage);
					mAuthItem.setToolTipText("NOT AUTHORIZED!");
				}
				return false;
			}
			
			if ( mAuthItem != null )
			{
				mAuthItem.setImage(mImage_access);
				// The tooltip shows the user, the expiry formatted in a fixed time zone, and the
				// grant list.
				DateFormat tFormatter = new SimpleDateFormat("HH:mm:ss dd MMM yyyy z");
				tFormatter.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
				mAuthItem.setToolTipText( "AUTHORIZED as : " + mUserName + "\nEXPIRE : " + tFormatter.format( new Date(mTokenExpire * 1000)) + "\nGRANTS : " + String.valueOf(mGrants));
			}
			mAuthenticated = true;
			tRet = true;
		} else {
			mLogger.debug("NO access token found");
		}
		return tRet;
	}
	
	public boolean checkGrant(String pGrant)
	{
	
		// Re-reading the cache first means an expired token clears mGrants before the lookup.
		checkAutoLogin();
		
		if ( pGrant == null ) {
			return false;
		}
		
		// Ask for user/pass if not yet logged in
		if ( mGrants == null ) {
			// With a default profile no dialog appears, so mGrants stays null and the method
			// returns false.
			if ( !isDefaultProfile() ) {
				login();
			}
			if ( mGrants == null ) {
				return false;
			}
		}
		
		for ( String tStr : mGrants )
		{
			// Exact, case-sensitive match against each grant from the token's "workbench" claim.
			if ( tStr.equals( pGrant ) ) {
				return true;
			}
		}
		return false;
	}

	public boolean checkLogin()
	{
		// Reports the flag from the last check without re-reading the token file.
		return mAuthenticated;
	}	
	
	public void login()
	{
		// A valid cached token sets mAuthenticated and skips the dialog. Cancelling the dialog
		// leaves the state unchanged.
		checkAutoLogin();
		if ( !mAuthenticated ) {
  		FPasswordDialog tLogin = new FPasswordDialog(mShell);

  		// Prefills the user name taken from the last decoded token.
  		if ( mUserName != null ) {
  			tLogin.setUser(mUserName);
  		}
  		if (tLogin.open() == Window.OK) {
  			checkCredentials(tLogin.getUser(), tLogin.getPassword());
  		}
		}

	}
	
	/**
	 * Store and decode token
	 * @param pToken
	 */
	public void checkToken(String pToken)
	{
		mLogger.error("checkToken()");
		
		// A JWT has the form header.payload.signature in Base64url. Only the payload is read
		// below, and a token without a dot throws here to the caller.
		String[] tChunks = pToken.split("\\.");
		Base64.Decoder decoder = Base64.getUrlDecoder();

		String header = new String(decoder.decode(tChunks[0]));
		String payload = new String(decoder.decode(tChunks[1]));
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			Map<String,Object> tPayloadMap = mapper.readValue(payload, new TypeReference<Map<String, Object>>(){});

			// If the claim is missing or is not a list, mGrants keeps its previous value.
			Object tGrants = tPayloadMap.get("workbench");
			if ( tGrants instanceof List ) {
				mGrants = new ArrayList<String>();
				for ( Object tGrant : (List) tGrants )
				{
					mGrants.add( String.valueOf(tGrant) );	
				}
			}
			// A missing claim yields the string "null".
			mUserName = String.valueOf( tPayloadMap.get("preferred_username"));

			mLogger.debug("Expire : {}", tPayloadMap.get("exp").toString() );
			// A missing "exp" throws inside this try block, so mTokenExpire keeps its previous
			// value.
			mTokenExpire = Long.parseLong( tPayloadMap.get("exp").toString());
			
		} catch ( Exception tE ){
			mLogger.error("Exception while checkToken() ", tE);
		}

		// The token is stored and written to disk even when payload parsing failed above.
		mToken = pToken;
		
		// Write access token to home directory for reuse
		try {
			Path tTokenFile = Paths.get(System.getProperty("user.home") + File.separator + ".wbaccesstoken");
			Files.write(tTokenFile, mToken.getBytes(StandardCharsets.UTF_8));
			try
	    {
				// Restricts the file to owner read and write. File systems without POSIX
				// attributes throw, and that exception is ignored.
				Files.setPosixFilePermissions(tTokenFile, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE ));
	    }
	    catch ( UnsupportedOperationException pE ) {
	        // file system without POSIX permission support
	    }

		} catch ( Exception tE ){
			mLogger.error("Exception while write Token to File System ", tE);
		}
		
			
	}
		
	/**
	 * Keycloak instance of according realm
	 * @param pUser user name
	 * @param pPass user password
	 */
	public void checkCredentials(String pUser, String pPass)
  {
  	
  	String tSecret = mAppDb.getSettings().node("auth", "keycloak").property("client-secret");
  	String tUrl = mAppDb.getSettings().node("auth", "keycloak").property("url");
  	
  	Map<String, Object> clientSecret = new HashMap<>();
  	// The client secret is added only when it is configured and non-empty.
  	if ( tSecret != null && !tSecret.isEmpty() ) {
  		clientSecret.put("secret", tSecret);
  	}
  	
  	// Uses the configured URL when one is set; the realm and client id are fixed.
  	Configuration authConfig = new Configuration(
        tUrl != null ? tUrl : "https://auth.example/auth",
        "example-realm",
        "workbench",
        clientSecret,
        null
    );
  	
  	try {
	    AuthzClient authClient = AuthzClient.create(authConfig);
	    // Exchanges the user name and password directly for an access token; HTTP errors arrive as
	    // HttpResponseException.
	    AccessTokenResponse tokenResponse = authClient.obtainAccessToken(pUser, pPass);
	    checkToken( tokenResponse.getToken() );
	    
			if ( mAuthItem != null )
			{
				mAuthItem.setImage(mImage_access);
				DateFormat tFormatter = new SimpleDateFormat("HH:mm:ss dd MMM yyyy z");
				tFormatter.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
				mAuthItem.setToolTipText( "AUTHORIZED as : " + mUserName + "\nEXPIRE : " + tFormatter.format( new Date(mTokenExpire * 1000)) + "\nGRANTS : " + String.valueOf(mGrants));
			}
	    // Set after any successful exchange; expiry is checked again only by the next
	    // checkAutoLogin.
	    mAuthenticated = true;
	    
    } catch ( HttpResponseException tEK ) {
    	
    	String tErrorMsg = tEK.toString();
    	// without an error description (e.g. a plain 401) the whole exception text is shown
    	if ( tErrorMsg.indexOf("error_description") >= 0 && tErrorMsg.lastIndexOf("}") > tErrorMsg.indexOf("error_description") + 20 ) {
    		tErrorMsg = tErrorMsg.substring( tErrorMsg.indexOf("error_description") + 20, tErrorMsg.lastIndexOf("}") - 1 ) + "!";
    	}

    	MessageBox box = new MessageBox( mShell, SWT.OK );
  		box.setText( "ERROR" );
  		box.setMessage( tErrorMsg );
    	box.open();
    	
    	mLogger.error("Exception ",tEK);
    	if ( mAuthItem != null ) {
    		mAuthItem.setImage(mImage_denied);
    	}
    	mAuthenticated = false;

    } catch ( Exception tE ) {

    	// Any other failure, such as network or configuration errors, shows this fixed message.
    	MessageBox box = new MessageBox( mShell, SWT.OK );
  		box.setText( "ERROR" );
  		box.setMessage( "invalid credentials! please try again!" );
    	box.open();

    	mLogger.error("Exception ",tE);
    	if ( mAuthItem != null ) {
    		mAuthItem.setImage(mImage_denied);
    	}
    	mAuthenticated = false;
    }
  }
	
	/**
	 * Login Dialog
	 */
	public class FPasswordDialog extends Dialog {
		private Text txtUser;
		private Text txtPassword;
		/**
		 * Kept in sync by modify listeners and copied again in okPressed, so the values remain
		 * readable after the dialog's widgets are disposed.
		 */
		private String user="", password="";
		    

		public FPasswordDialog(Shell parentShell)
		{
		  super(parentShell);
		}

		@Override
		protected void configureShell(Shell newShell)
		{
		  super.configureShell(newShell);
		  newShell.setText("Please Enter your Credentials!");
		}

		@Override
		protected Control createDialogArea(Composite parent)
		{
		  Composite container = (Composite) super.createDialogArea(parent);
		  GridLayout layout = new GridLayout(2, false);
		  layout.marginRight = 5;
		  layout.marginLeft = 10;
		  container.setLayout(layout);

		  Label lblUser = new Label(container, SWT.NONE);
		  lblUser.setText("User:");

		  txtUser = new Text(container, SWT.BORDER);
		  txtUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		  // createDialogArea runs during open(), so setUser must be called before open() to
		  // prefill the field.
		  txtUser.setText(user);

		  txtUser.addModifyListener(e1 -> {
		    Text textWidget = (Text) e1.getSource();
		    user = textWidget.getText();
		  });

		  Label lblPassword = new Label(container, SWT.NONE);
		  GridData gridDataPasswordLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		  gridDataPasswordLabel.horizontalIndent = 1;
		  lblPassword.setLayoutData(gridDataPasswordLabel);
		  lblPassword.setText("Password:");

		  txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		  txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		  txtPassword.setText(password);

		  txtPassword.addModifyListener(e1 -> {
		    Text textWidget = (Text) e1.getSource();
		    password = textWidget.getText();
		  });
		  
		  Label lResetOrCreate = new Label(container, SWT.NONE);
		  GridData lGRResetOrCreate = new GridData(SWT.LEFT, SWT.CENTER, true, true);  
		  lGRResetOrCreate.horizontalSpan = 2; 
		  lResetOrCreate.setLayoutData( lGRResetOrCreate );
		  lResetOrCreate.setText("If you forgot your password or need to create an account go to");
		  
		  try {
		  	final URI tAUTH = new URI("https://auth.example/auth/realms/example-realm/account/");
		  	final Link link = new Link( container, SWT.NONE );
		  	GridData lLinkGD = new GridData(SWT.LEFT, SWT.CENTER, true, true);  
		  	lLinkGD.horizontalSpan = 2; 
		  	link.setLayoutData( lLinkGD );
		  	link.setText("<a href=\"" + tAUTH.toString() + "\">" + tAUTH.toString() + "</a>");
		  	
		  	link.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent (Event event) {
						// If Desktop is not supported, clicking the link does nothing.
						if (Desktop.isDesktopSupported()) {
							try {
								Desktop.getDesktop().browse( tAUTH );
	        		} catch ( Exception tE ) {
	        			mLogger.error("Exception ", tE);
	        		}
	        	}
					}
		  	});
		  	
		  } catch (Exception e)
		  {
		  	mLogger.error("Exception ",e);
		  }
		  
		  return container;
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
		  // "Login" is the default button, so pressing Enter submits.
		  createButton(parent, IDialogConstants.OK_ID, "Login", true);
		  createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}

		@Override
		protected Point getInitialSize() {
		  return new Point(450, 200);
		}

		@Override
		protected void okPressed()
		{
		  user = txtUser.getText();
		  password = txtPassword.getText();
		  // The text fields are read before super.okPressed() closes and disposes them.
		  super.okPressed();
		}

		public String getUser() {
		  return user;
		}

		public void setUser(String user) {
		  this.user = user;
		}

		public String getPassword() {
		  return password;
		}

		public void setPassword(String password) {
		  this.password = password;
		}
		
	}
	
}
