/*
 * Tests the editor window through the FEditorTests helper: each test starts a saved view node with
 * an id and optional settings, restores the window from it and works on the StyledText of the
 * selected tab. Clicks and key strokes are sent as SWT events by the helpers at the end, and
 * FEditorTests.stop runs after every test.
 */
package de.jallefen.plugins.editor;

import static de.jallefen.plugins.editor.FEditorTests.editor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.FApp;
import de.jallefen.object.tree.FNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FEditorViewTest
{
	@TempDir
	Path mDir;
	
	@AfterEach
	void stop( )
	{
		FEditorTests.stop();
	}
	
	@Test
	void savedFilesReopenInTabsAndSaveWritesTheEdit( ) throws IOException
	{
		Path tA = Files.writeString(mDir.resolve("a.pfal"), "// c\n$PFAL,CNF.Set,A=1\n");
		Path tB = Files.writeString(mDir.resolve("b.pfal"), "x\n");
		// The values after the id are name/value pairs, and the file paths are kept as "files 0"
		// and "files 1", as the checks at the end read back.
		FNode tNode = FEditorTests.start("7", "editors", 2, "files 0", tA, "files 1", tB);
		FEditorView tView = FEditorTests.restore();
		assertEquals("a.pfal b.pfal ", titles(tView));
		StyledText tEditor = editor(tView);
		assertEquals("x\n", tEditor.getText());
		tEditor.replaceTextRange(0, 1, "y");
		assertEquals("*b.pfal", tView.mTabFolder.getSelection().getText());
		tView.save(tEditor);
		// The file holds the editor text plus the platform line separator, so "y\n" becomes
		// "y\n\n" where the separator is "\n".
		assertEquals("y\n" + System.lineSeparator(), Files.readString(tB));
		assertEquals("b.pfal", tView.mTabFolder.getSelection().getText());
		// closing the first tab saves the remaining one as "files 0"
		tView.mTabFolder.getItem(0).dispose();
		assertEquals(tB.toString(), tNode.property("files 0"));
		assertNull(tNode.property("files 1"));
	}
	
	@Test
	void savedBoundsApplyNewTabsCountOnAndClosingRemovesTheNode( )
	{
		FNode tNode = FEditorTests.start("8", "x", 40, "y", 50, "width", 600, "height", 500);
		FEditorView tView = FEditorTests.restore();
		assertEquals(new Rectangle(40, 50, 600, 500), tView.getBounds());
		tView.addNewTab();
		// The new tab is numbered after the restored one, and titles ends each title with a space.
		assertEquals("Editor 1 Editor 2 ", titles(tView));
		tView.close();
		assertFalse(FApp.AppDb.getProfile().node("gui", "views").getNodes().contains(tNode));
	}
	
	@Test
	void appendGoesToTheTabTheUserSelected( )
	{
		FEditorTests.start("11");
		FEditorView tView = FEditorTests.restore();
		StyledText tFirst = editor(tView);
		tFirst.setText("$PFAL,X\n");
		tView.addNewTab();
		// The click fires the folder's Selection listeners, as a real mouse click would.
		clickFirstTab(tView);
		tView.append("$PFAL,Y\n");
		assertEquals("$PFAL,X\n$PFAL,Y\n", tFirst.getText());
		// The newer tab stays empty, so the appended text followed the user's choice.
		assertEquals("", ((StyledText) tView.mTabFolder.getItem(1).getControl()).getText());
	}
	
	@Test
	void ctrlZUndoesTheLastEdit( )
	{
		FEditorTests.start("9");
		StyledText tEditor = editor(FEditorTests.restore());
		tEditor.insert("$PFAL");
		// The caret goes to offset 5, the end of "$PFAL", so ",X" is added after it and the undo
		// below removes only that.
		tEditor.setSelection(5);
		tEditor.insert(",X");
		tEditor.notifyListeners(SWT.KeyDown, ctrl('z'));
		assertEquals("$PFAL", tEditor.getText());
	}
	
	@Test
	void undoInATabUndoesOnlyThatTabsEdits( )
	{
		FEditorTests.start("12");
		FEditorView tView = FEditorTests.restore();
		StyledText tFirst = editor(tView);
		tFirst.insert("$PFAL");
		tView.addNewTab();
		editor(tView).insert("X");
		clickFirstTab(tView);
		// Undo in the first tab removes its "$PFAL" while the second tab keeps "X", so each tab
		// has its own undo history.
		tFirst.notifyListeners(SWT.KeyDown, ctrl('z'));
		assertEquals("", tFirst.getText());
		assertEquals("X", ((StyledText) tView.mTabFolder.getItem(1).getControl()).getText());
	}
	
	@Test
	void saveAfterACancelledSaveAsLeavesTheRestoredFileAlone( ) throws IOException
	{
		Path tA = Files.writeString(mDir.resolve("a.pfal"), "a\n");
		FEditorTests.start("13", "editors", 1, "files 0", tA);
		FEditorView tView = FEditorTests.restore();
		tView.addNewTab();
		StyledText tEditor = editor(tView);
		tEditor.setText("b");
		// saveAs opens a modal dialog and returns only after it closes, so the Escape must be
		// scheduled before the call.
		escapeSoon();
		tView.saveAs(tEditor);
		// the unsaved tab asks for a file again
		escapeSoon();
		tView.save(tEditor);
		assertEquals("a\n", Files.readString(tA));
	}
	
	@Test
	void findReplaceFindsTheNextMatchReplacesAllAndSaysWhenNothingIsFound( )
	{
		FEditorTests.start("10");
		FEditorView tView = FEditorTests.restore();
		StyledText tEditor = editor(tView);
		tEditor.setText("ab ab ab");
		tEditor.notifyListeners(SWT.KeyDown, ctrl('f'));
		FFindReplaceView tFind = (FFindReplaceView) tView.getShells()[0];
		assertTrue(tFind.isVisible());
		tFind.getFindData().setText("ab");
		// Each find searches on from the current selection: first 0 to 2, then the next "ab" at 3
		// to 5.
		assertTrue(tFind.find());
		assertTrue(tFind.find());
		assertEquals(new Point(3, 5), tEditor.getSelection());
		((Text) tFind.getChildren()[3]).setText("c");
		// Child 3 supplies "c" for the selected match 3 to 5, giving "ab c ab", and then the next
		// match, now at 5 to 7, is selected.
		tFind.replace();
		assertEquals("ab c ab", tEditor.getText());
		assertEquals(new Point(5, 7), tEditor.getSelection());
		assertEquals(2, tFind.replaceAll());
		assertEquals("c c c", tEditor.getText());
		assertFalse(tFind.find());
		assertEquals("Not found: ab", ((Label) tFind.getChildren()[5]).getText());
	}
	
	/**
	 * A click on the first tab: selects it and notifies the folder's selection listeners.
	 * @param pView editor window
	 */
	private static void clickFirstTab( final FEditorView pView )
	{
		// In SWT, setSelection sends no Selection event, so the listeners are notified by hand
		// with the tab as the event item.
		pView.mTabFolder.setSelection(0);
		Event tClick = new Event();
		tClick.item = pView.mTabFolder.getItem(0);
		pView.mTabFolder.notifyListeners(SWT.Selection, tClick);
	}
	
	/**
	 * Presses Escape in the file dialog that opens next.
	 */
	private static void escapeSoon( )
	{
		// After 500 ms the key is posted to the system event queue, so it reaches the native
		// dialog that is open by then; both down and up are sent, as for a real press.
		Display.getCurrent().timerExec(500, ( ) -> {
			for (int tType : new int[] { SWT.KeyDown, SWT.KeyUp })
			{
				Event tEvent = new Event();
				tEvent.type = tType;
				tEvent.keyCode = SWT.ESC;
				Display.getCurrent().post(tEvent);
			}
		});
	}
	
	private static Event ctrl( final char pKey )
	{
		Event tEvent = new Event();
		tEvent.stateMask = SWT.CTRL;
		tEvent.keyCode = pKey;
		// The character is the letter's control code, as a real Ctrl press reports it: 'z' gives
		// 26 and 'f' gives 6.
		tEvent.character = (char) (pKey - 'a' + 1);
		return tEvent;
	}
	
	private static String titles( final FEditorView pView )
	{
		StringBuilder tTitles = new StringBuilder();
		for (CTabItem tItem : pView.mTabFolder.getItems())
		{
			tTitles.append(tItem.getText()).append(' ');
		}
		return tTitles.toString();
	}
}
