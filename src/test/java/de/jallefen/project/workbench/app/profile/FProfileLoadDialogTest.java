/*
 * Tests the profile choice dialog: a profile chosen there is stored as active for a new FAppDb on
 * the same user folder, a shipped profile is written only to the user folder when saved, and
 * closing the dialog without a button yields no profile. Each test first points user.home at a
 * temp folder.
 */
package de.jallefen.project.workbench.app.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppDb;
import de.jallefen.app.FAppProfile;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FProfileLoadDialogTest
{
	@TempDir
	Path mHome;
	
	@Test
	void chosenProfileIsActiveAtNextStartAndSavedOnlyToUserFolder( ) throws Exception
	{
		System.setProperty("user.home", mHome.toString());
		new FSwtApp();
		// A user profile is saved into the user's profiles folder before the dialog lists it.
		File tUserFile = new File(FApp.App.getPath("user_app") + "profiles", "mine.json");
		new FAppProfile(tUserFile, "Mine", "My profile", new FNode("profile")).save(tUserFile);
		
		FProfileLoadDialog tDialog = new FProfileLoadDialog(FSwtApp.SwtApp.getShell());
		// Without blocking, open returns at once, so the test can drive the dialog.
		tDialog.setBlockOnOpen(false);
		tDialog.open();
		// The user's own profile is preselected.
		assertEquals("Mine", tDialog.mComboProfile.getText());
		// Item 1 is the shipped default profile; the Selection event is fired by hand, since
		// select sends none.
		tDialog.mComboProfile.select(1);
		tDialog.mComboProfile.notifyListeners(SWT.Selection, new Event());
		tDialog.buttonPressed(IDialogConstants.OK_ID);
		FAppProfile tChosen = tDialog.getProfile();
		assertEquals("Default", tChosen.getShortDescription());
		
		// A new FAppDb on the same folder reads what the dialog saved, as the next start of the
		// program would.
		FAppDb tNextStart = new FAppDb(FApp.App.getPath("user_app"));
		assertEquals("default.json", new FProfileManager(tNextStart).getActiveProfile().getFileName());
		
		// The shipped profile, once saved, is written to the user's folder and listed from there.
		long tShipped = new File(tChosen.getPath()).lastModified();
		FApp.AppDb.setActiveProfile(tChosen);
		FApp.AppDb.getProfile().node("gui", "views", "1").putProperty("x", 5);
		FApp.AppDb.save(FAppDb.SAVE_PROFILE);
		// The shipped file keeps its modification time, so it was not written.
		assertEquals(tShipped, new File(tChosen.getPath()).lastModified());
		List<FAppProfile> tProfiles = new FProfileManager(tNextStart).getProfiles();
		// Two profiles are listed: the user's own and the saved copy of the default, the copy
		// first with x set to 5.
		assertEquals(2, tProfiles.size());
		assertTrue(tProfiles.get(0).getPath().startsWith(mHome.toString()));
		assertEquals("5", tProfiles.get(0).getRoot().node("gui", "views", "1").property("x"));
		assertTrue(Files.exists(mHome.resolve(".workbench/settings.json")));
	}
	
	@Test
	void closingTheDialogWithoutAButtonLeavesNoProfile( )
	{
		System.setProperty("user.home", mHome.toString());
		new FSwtApp();
		FProfileLoadDialog tDialog = new FProfileLoadDialog(FSwtApp.SwtApp.getShell());
		tDialog.setBlockOnOpen(false);
		tDialog.open();
		tDialog.getShell().close();
		// Closing the shell directly chooses nothing, so getProfile gives null.
		assertNull(tDialog.getProfile());
	}
}
