/*
 * Tests login at start from a token saved in the user's home, the grants read from it, the default
 * profile that gets no login, and a login against a port where nothing listens. start points
 * user.home at a temp folder, activates a profile, writes the token file and opens the main
 * window, whose first toolbar item is the Login item checked here. Dialogs are driven by display
 * timers, since a dialog opened from a listener blocks until it closes.
 */
package de.jallefen.project.workbench.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppProfile;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FAuthTest
{
	@TempDir
	Path mHome;
	
	/**
	 * Starts the main window with a token of the given expiry saved in the user's home.
	 * @return the main window's Login item
	 */
	private ToolItem start( final String pProfilePath, final long pExp ) throws Exception
	{
		// Redirects the home folder, so the token file and profile paths land in the test's temp
		// folder.
		System.setProperty("user.home", mHome.toString());
		new FSwtApp();
		FApp.AppDb.setActiveProfile(new FAppProfile(new File(pProfilePath), "x", "x", new FNode("profile")));
		// base64url parts like a real token; "zoé" gives a '_' in the payload
		Base64.Encoder tEnc = Base64.getUrlEncoder().withoutPadding();
		// exp is in seconds, the current time plus pExp: 300 stays valid for five minutes and -10
		// expired ten seconds ago.
		String tPayload = "{\"sub\":\"zoé\",\"preferred_username\":\"zoé\",\"workbench\":[\"editor\",\"upload\"],\"exp\":"
				+ (System.currentTimeMillis() / 1000 + pExp) + "}";
		// The token is three dot-separated base64url parts: a header, the payload and a fixed
		// third part.
		Files.writeString(mHome.resolve(".wbaccesstoken"), tEnc.encodeToString("{\"alg\":\"HS256\"}".getBytes())
				+ "." + tEnc.encodeToString(tPayload.getBytes(StandardCharsets.UTF_8)) + ".c2ln");
		FSwtApp.SwtApp.openMainWindow();
		return ((ToolBar) FSwtApp.SwtApp.getShell().getChildren()[0]).getItem(0);
	}
	
	@Test
	void savedTokenLogsInAtStartUnlessExpired( ) throws Exception
	{
		String tProfile = mHome.resolve(".workbench/profiles/x.json").toString();
		ToolItem tLogin = start(tProfile, 300);
		try
		{
			assertEquals("Login", tLogin.getText());
			// Only the prefix "zo" is compared, so the accented letter need not survive into the
			// tooltip unchanged.
			assertTrue(tLogin.getToolTipText().startsWith("AUTHORIZED as : zo"), tLogin.getToolTipText());
			assertTrue(tLogin.getToolTipText().contains("\nGRANTS : [editor, upload]"));
			FAuth tAuth = new FAuth(FSwtApp.SwtApp.getShell(), FApp.AppDb);
			assertTrue(tAuth.checkGrant("upload"));
			assertFalse(tAuth.checkGrant("admin"));
			// A null grant is refused rather than raising an error.
			assertFalse(tAuth.checkGrant(null));
		}
		finally
		{
			FSwtApp.SwtApp.getShell().dispose();
		}
		// A second start in the same test, now with a token that expired ten seconds ago.
		tLogin = start(tProfile, -10);
		try
		{
			assertEquals("NOT AUTHORIZED!", tLogin.getToolTipText());
			assertFalse(new FAuth(FSwtApp.SwtApp.getShell(), FApp.AppDb).checkLogin());
		}
		finally
		{
			FSwtApp.SwtApp.getShell().dispose();
		}
	}
	
	@Test
	void defaultProfileGetsNoAutomaticLogin( ) throws Exception
	{
		// The shipped default profile gets no login even with a valid token.
		ToolItem tLogin = start("data/defaults/profiles/default.json", 300);
		try
		{
			assertEquals("NOT AUTHORIZED!", tLogin.getToolTipText());
			FAuth tAuth = new FAuth(FSwtApp.SwtApp.getShell(), FApp.AppDb);
			assertFalse(tAuth.checkLogin());
			assertFalse(tAuth.checkGrant("editor"));
		}
		finally
		{
			FSwtApp.SwtApp.getShell().dispose();
		}
	}
	
	@Test
	void loginWithUnreachableServiceShowsErrorAndKeepsRunning( ) throws Exception
	{
		ToolItem tLogin = start(mHome.resolve(".workbench/profiles/x.json").toString(), -10);
		int tPort;
		// Binding port 0 picks a free port, and closing the socket at once leaves a port where
		// nothing listens.
		try (ServerSocket tFree = new ServerSocket(0))
		{
			tPort = tFree.getLocalPort();
		}
		FApp.AppDb.getSettings().node("auth", "keycloak").putProperty("url", "http://localhost:" + tPort + "/auth");
		Shell tMain = FSwtApp.SwtApp.getShell();
		Display tDisplay = tMain.getDisplay();
		boolean[] tConfirmed = { false };
		// confirms the password dialog with its Login button, then answers the error box with Enter
		tDisplay.timerExec(200, new Runnable()
		{
			@Override
			public void run( )
			{
				if (tMain.isDisposed())
				{
					return;
				}
				for (Shell tShell : tDisplay.getShells())
				{
					if ("Please Enter your Credentials!".equals(tShell.getText()))
					{
						// Pressing the dialog's default button, its Login button, submits the
						// credentials as they stand.
						tShell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						tConfirmed[0] = true;
						tDisplay.timerExec(500, this);
						return;
					}
				}
				// Once the credentials were sent, Enter is posted to the system queue to close the
				// error box left by the failed request.
				if (tConfirmed[0])
				{
					for (int tType : new int[] { SWT.KeyDown, SWT.KeyUp })
					{
						Event tEvent = new Event();
						tEvent.type = tType;
						tEvent.keyCode = SWT.CR;
						tDisplay.post(tEvent);
					}
				}
				// Polls again until the main window is disposed.
				tDisplay.timerExec(500, this);
			}
		});
		try
		{
			// notifyListeners returns only after the timer has closed the password dialog and the
			// error box.
			tLogin.notifyListeners(SWT.Selection, new Event());
			assertTrue(tConfirmed[0]);
			assertEquals("NOT AUTHORIZED!", tLogin.getToolTipText());
		}
		finally
		{
			tMain.dispose();
		}
	}
}
