/*
 * Checks that a tab holding a .bsh file gets a script pane beside the tab folder, that
 * sendToInterpret runs the script into the pane's output and that the pane's command line keeps
 * working after a failing command.
 */
package de.jallefen.plugins.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.view.dialogs.FAutoCompletionEditor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FScriptPaneTest
{
	@TempDir
	Path mDir;
	
	@AfterEach
	void stop( )
	{
		FEditorTests.stop();
	}
	
	@Test
	void bshTabGetsThePaneWhichRunsTheScriptAndGoesOnAfterAnError( ) throws IOException
	{
		Path tScript = Files.writeString(mDir.resolve("sum.bsh"),
				"int s = 0;\nfor (int i = 1; i <= 4; i++) {\n  s += i;\n}\nprint(\"sum=\" + s);\n");
		FEditorTests.start("14", "editors", 1, "files 0", tScript);
		FEditorView tView = FEditorTests.restore();
		FAutoCompletionEditor tPane = null;
		// The pane is a sibling of the tab folder, so it is searched among the children of the
		// folder's parent.
		for (Control tChild : tView.mTabFolder.getParent().getChildren())
		{
			if (tChild instanceof FAutoCompletionEditor)
			{
				tPane = (FAutoCompletionEditor) tChild;
			}
		}
		StyledText tOutput = (StyledText) tPane.getChildren()[0];
		tView.sendToInterpret();
		// The loop adds 1+2+3+4, so the script prints sum=10.
		assertTrue(tOutput.getText().contains("sum=10\n"), tOutput.getText());
		tPane.setLineCommand("print(;");
		tPane.getChildren()[1].notifyListeners(SWT.KeyDown, enter());
		tPane.setLineCommand("print(s * 2);");
		tPane.getChildren()[1].notifyListeners(SWT.KeyDown, enter());
		// The broken command prints an error, yet the next one still sees s from the script and
		// prints 2 × 10 = 20.
		assertTrue(tOutput.getText().matches("(?s).*Error: .*20\n"), tOutput.getText());
	}
	
	private static Event enter( )
	{
		Event tEvent = new Event();
		tEvent.keyCode = SWT.CR;
		// CR as both key code and character matches a real Enter press.
		tEvent.character = SWT.CR;
		return tEvent;
	}
}
