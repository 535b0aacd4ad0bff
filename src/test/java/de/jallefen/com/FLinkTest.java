/*
 * Tests FLink over an FTcpPort connected to a loopback server socket. Bytes sent through a link
 * reach the peer unchanged, and the peer's replies come back to the parser as whole lines. A link
 * made the only sender keeps the other links' sends from reaching the port. Each test gets a fresh
 * server, port and link from connect, and close shuts all three in reverse order.
 */
package de.jallefen.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FLinkTest
{
	private ServerSocket mServer;
	private Socket mPeer;
	private FTcpPort mPort;
	private final BlockingQueue<String> mLines = new LinkedBlockingQueue<String>();
	private FLink mLink;
	
	@BeforeEach
	void connect( ) throws Exception
	{
		// Port 0 lets the system pick a free port, with a backlog of one, bound to loopback only.
		mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		mPort = new FTcpPort("localhost", mServer.getLocalPort());
		// accept is called only after the port is built, so the port has already connected by
		// then; the 2 s read timeout makes a missing byte fail the test instead of hanging it.
		mPeer = mServer.accept();
		mPeer.setSoTimeout(2000);
		mLink = new FLink(new FParserSeparator()
		{
			@Override
			public void useString( final String pString )
			{
				mLines.add(pString);
			}
		});
		mLink.attach(mPort.getLink());
	}
	
	@AfterEach
	void close( ) throws Exception
	{
		mPort.close();
		mPeer.close();
		mServer.close();
	}
	
	@Test
	void bytesReachPeerAndRepliesComeBackAsWholeLines( ) throws Exception
	{
		assertEquals("TCP localhost:" + mServer.getLocalPort(), mPort.getLink().getCaption());
		mLink.send("$PFAL,CNF.Show\r\n".getBytes());
		byte[] tBuffer = new byte[16];
		InputStream tIn = mPeer.getInputStream();
		assertEquals(16, tIn.readNBytes(tBuffer, 0, 16));
		assertEquals("$PFAL,CNF.Show\r\n", new String(tBuffer));
		
		OutputStream tOut = mPeer.getOutputStream();
		tOut.write("$OK,CNF".getBytes());
		tOut.flush();
		// "$OK,CNF" has no line end, so no line may reach the parser within 300 ms.
		assertNull(mLines.poll(300, TimeUnit.MILLISECONDS));
		tOut.write(".Set,A\r\n!All sent\n".getBytes());
		tOut.flush();
		// Both "\r\n" and a bare "\n" end a line, and the parser gets each line without its
		// terminator.
		assertEquals("$OK,CNF.Set,A", mLines.poll(2, TimeUnit.SECONDS));
		assertEquals("!All sent", mLines.poll(2, TimeUnit.SECONDS));
	}
	
	@Test
	void exclusiveSenderBlocksOtherLinks( ) throws Exception
	{
		// A null parser: this link is only used to send.
		FLink tOther = new FLink(null);
		tOther.attach(mPort.getLink());
		mLink.makeOnlySender();
		assertFalse(tOther.canMakeOnlySender());
		assertTrue(mLink.canMakeOnlySender());
		// The peer's next bytes are "only\n" and, after the release below, "again\n", so "other\n"
		// was dropped rather than held back and sent later.
		tOther.send("other\n".getBytes());
		mLink.send("only\n".getBytes());
		byte[] tBuffer = new byte[5];
		assertEquals(5, mPeer.getInputStream().readNBytes(tBuffer, 0, 5));
		assertEquals("only\n", new String(tBuffer));
		
		mLink.unsetOnlySender();
		assertTrue(tOther.canMakeOnlySender());
		tOther.send("again\n".getBytes());
		tBuffer = new byte[6];
		assertEquals(6, mPeer.getInputStream().readNBytes(tBuffer, 0, 6));
		assertEquals("again\n", new String(tBuffer));
	}
}
