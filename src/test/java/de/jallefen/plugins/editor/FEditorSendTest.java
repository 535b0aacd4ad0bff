/*
 * Drives the editor window through its controls against a peer FLink installed with
 * FControl.connectDevice. Load sends the uncommented PFAL lines with a checksum, and hovering
 * shows each reply on its line. Read turns the device's keys into Set lines in natural order. Stop
 * ends the looping sends. Load without a device shows an information box. Each test starts a fresh
 * program with a saved editor node through FEditorTests.start, and stop disconnects and disposes
 * it.
 */
package de.jallefen.plugins.editor;

import static de.jallefen.plugins.editor.FEditorTests.editor;
import static de.jallefen.plugins.editor.FEditorTests.pump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.jallefen.com.FLink;
import de.jallefen.plugins.FControl;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FEditorSendTest
{
	/**
	 * A synchronized buffer, because the peer appends in its link callback while the test thread
	 * reads it.
	 */
	private final StringBuffer mReceived = new StringBuffer();
	
	@AfterEach
	void stop( )
	{
		FControl.connectDevice(null);
		FEditorTests.stop();
	}
	
	@Test
	void loadSendsPfalLinesWithChecksumAndShowsEachReplyOnItsLine( )
	{
		FEditorTests.start("11", "delay", 10);
		FEditorView tView = FEditorTests.restore();
		connect(pLine -> "$OK,CNF.Set,A\r\n");
		StyledText tEditor = editor(tView);
		tEditor.setText("// $PFAL,CNF.Set,X=0\n$PFAL,CNF.Set,A=1\n/*\n$PFAL,CNF.Set,C=3\n*/\n");
		tView.mLoad.notifyListeners(SWT.Selection, new Event());
		pump(() -> !tView.mRunning);
		assertEquals("$PFAL,CNF.Set,A=1*71\r\n", mReceived.toString());
		Point tAt = tEditor.getLocationAtOffset(tEditor.getOffsetAtLine(1) + 1);
		Event tHover = new Event();
		tHover.x = tAt.x;
		tHover.y = tAt.y + 1;
		tEditor.notifyListeners(SWT.MouseHover, tHover);
		assertEquals("$OK,CNF.Set,A", tEditor.getToolTipText());
	}
	
	@Test
	void readAppendsTheDeviceKeysAsSetCommandsInNaturalOrder( )
	{
		FEditorTests.start("12", "delay", 5000);
		FEditorView tView = FEditorTests.restore();
		// Only ShowUser gets the key list, ended by "!All sent"; any other line gets an empty
		// answer.
		connect(pLine -> pLine.equals("$PFAL,CNF.ShowUser\r\n")
				? "$B=2\r\n$C10=1\r\n$A=1\r\n$C2=1\r\n!All sent\r\n" : "");
		tView.readConfig();
		// Natural order puts C2 before C10.
		pump(() -> editor(tView).getText().equals("$PFAL,CNF.Set,A=1\r\n$PFAL,CNF.Set,B=2\r\n"
				+ "$PFAL,CNF.Set,C2=1\r\n$PFAL,CNF.Set,C10=1\r\n"));
		// the window goes before the count box can open
		tView.dispose();
		Display.getCurrent().readAndDispatch();
	}
	
	@Test
	void stopEndsTheLoopsAtOnce( )
	{
		FEditorTests.start("14", "delay", 1000);
		FEditorView tView = FEditorTests.restore();
		// The peer answers nothing, so the loop never waits on a reply.
		connect(pLine -> "");
		editor(tView).setText("$PFAL,CNF.Set,A=1\n$PFAL,CNF.Set,B=2");
		String tA = "$PFAL,CNF.Set,A=1*71\r\n";
		// the caret line
		tView.loopCommand();
		pump(() -> mReceived.length() > 0);
		tView.stopLoading();
		// After stopLoading, 200 ms of event loop add no second line.
		idle(200);
		assertEquals(tA, mReceived.toString());
		// the whole editor
		for (Control tChild : tView.mCRC.getParent().getChildren())
		{
			// Ticking the Loop box beside mCRC makes Load repeat the whole editor.
			if (tChild instanceof Button && "Loop".equals(((Button) tChild).getText()))
			{
				((Button) tChild).setSelection(true);
			}
		}
		tView.mLoad.notifyListeners(SWT.Selection, new Event());
		pump(() -> mReceived.length() > tA.length());
		// The second press stops the loop before B is sent, so exactly two A lines arrive.
		tView.mLoad.notifyListeners(SWT.Selection, new Event());
		idle(200);
		assertEquals(tA + tA, mReceived.toString());
	}
	
	@Test
	void loadWithoutConnectionSaysSo( )
	{
		// No connectDevice call here, so the editor has no device link.
		FEditorTests.start("13");
		FEditorView tView = FEditorTests.restore();
		String[] tMessage = new String[1];
		// The information box blocks the Load press below in its own event loop; this timer runs
		// inside that loop, polling every 50 ms until the box appears, then records its labels and
		// closes it.
		Display.getCurrent().timerExec(50, new Runnable()
		{
			@Override
			public void run( )
			{
				for (Shell tShell : tView.getShells())
				{
					if ("Information".equals(tShell.getText()))
					{
						tMessage[0] = labels(tShell);
						tShell.close();
						return;
					}
				}
				Display.getCurrent().timerExec(50, this);
			}
		});
		tView.mLoad.notifyListeners(SWT.Selection, new Event());
		// trim drops whitespace around the joined label texts.
		assertEquals("Editor is not connected. please check connections", tMessage[0].trim());
		assertFalse(tView.mRunning);
	}
	
	/**
	 * Attaches the editor's down link to a peer that keeps what it receives and answers it.
	 * @param pAnswer the answer to each line received
	 */
	private void connect( final Function<String, String> pAnswer )
	{
		// The one-element array lets the callback reach the link it is passed to.
		FLink[] tPeer = new FLink[1];
		tPeer[0] = new FLink(pBytes -> {
			// Each received chunk is taken whole as one line; an empty answer sends zero bytes.
			byte[] tBytes = new byte[pBytes.remaining()];
			pBytes.get(tBytes);
			String tLine = new String(tBytes, StandardCharsets.UTF_8);
			mReceived.append(tLine);
			tPeer[0].send(pAnswer.apply(tLine).getBytes(StandardCharsets.UTF_8));
		});
		FControl.connectDevice(tPeer[0]);
	}
	
	/**
	 * Runs the event loop for a while.
	 * @param pMillis how long
	 */
	private static void idle( final long pMillis )
	{
		long tEnd = System.currentTimeMillis() + pMillis;
		// pump's own 10 s limit still applies, so pMillis must stay below it.
		pump(() -> System.currentTimeMillis() > tEnd);
	}
	
	private static String labels( final Composite pComposite )
	{
		// Depth first, in child order, so nested labels are joined where they sit.
		StringBuilder tText = new StringBuilder();
		for (Control tChild : pComposite.getChildren())
		{
			if (tChild instanceof Label)
			{
				tText.append(((Label) tChild).getText());
			}
			else if (tChild instanceof Composite)
			{
				tText.append(labels((Composite) tChild));
			}
		}
		return tText.toString();
	}
}
