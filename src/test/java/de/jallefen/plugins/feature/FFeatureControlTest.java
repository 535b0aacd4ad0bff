/*
 * Checks that a feature control opens a view captioned "Feature 1", answers null while no device
 * is connected, and, once an in-memory link is connected, sends the command with a leading "$" and
 * a checksum and returns the link's reply.
 */
package de.jallefen.plugins.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.plugins.FControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FFeatureControlTest
{
	@Test
	void writeCrcCommandSendsWithChecksumAndReturnsAnswer( )
	{
		new FSwtApp();
		FFeaturePlugin tPlugin = new FFeaturePlugin();
		FFeatureControl tControl = new FFeatureControl(tPlugin, null);
		assertEquals("Feature 1", tControl.getView().getCaption());
		assertEquals(2, tPlugin.getViewCounter());
		// No device is connected yet, so there is no answer.
		assertNull(tControl.writeCrcCommand("PFAL,CNF.Set,C=3"));
		
		List<String> tReceived = new ArrayList<String>();
		// The peer records each parsed string and replies with an OK line, which writeCrcCommand
		// hands back as the answer.
		FLink tPeer = new FLink(new FParserSeparator()
		{
			@Override
			public void useString( final String pString )
			{
				tReceived.add(pString);
				try
				{
					send("$OK,CNF.Set,C\r\n");
				}
				catch (IOException tE)
				{
					throw new IllegalStateException(tE);
				}
			}
		});
		FControl.connectDevice(tPeer);
		try
		{
			assertEquals("$OK,CNF.Set,C", tControl.writeCrcCommand("PFAL,CNF.Set,C=3").getAnswer());
			// The device receives the command with "$" put in front and "*" plus two hex digits
			// appended.
			assertEquals(List.of("$PFAL,CNF.Set,C=3*71"), tReceived);
		}
		finally
		{
			// Disconnecting in finally keeps the link from carrying over into other tests.
			FControl.connectDevice(null);
			tControl.getView().dispose();
		}
	}
}
