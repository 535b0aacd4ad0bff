/*
 * A TCP connection to the device behind a link captioned "TCP host:port": what the link receives
 * is written to the socket, and what the socket delivers the link sends to its attached links.
 */
package de.jallefen.com;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * TCP port to the device.
 */
public class FTcpPort implements FDataConsumer
{
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private final Socket mSocket = new Socket();
	private final OutputStream mOut;
	private final FLink mLink;
	
	/**
	 * Connects and starts reading.
	 * @param pHost host name of the device
	 * @param pPort TCP port of the device
	 * @throws IOException when the connection fails
	 */
	public FTcpPort( final String pHost, final int pPort ) throws IOException
	{
		mSocket.connect(new InetSocketAddress(pHost, pPort), 5000);
		mOut = mSocket.getOutputStream();
		mLink = new FLink(this, "TCP " + pHost + ":" + pPort);
		Thread tReader = new Thread(this::read, mLink.getCaption());
		tReader.setDaemon(true);
		tReader.start();
	}
	
	private void read( )
	{
		byte[] tBuffer = new byte[4096];
		try (InputStream tIn = mSocket.getInputStream())
		{
			int tCount;
			while ((tCount = tIn.read(tBuffer)) > 0)
			{
				mLink.send(Arrays.copyOf(tBuffer, tCount));
			}
		}
		catch (IOException tE)
		{
			mLogger.debug("Port closed: {}", tE.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.com.FDataConsumer#consume(org.apache.mina.core.buffer.IoBuffer)
	 */
	@Override
	public synchronized void consume( final IoBuffer pBytes ) throws IOException
	{
		byte[] tBytes = new byte[pBytes.remaining()];
		pBytes.get(tBytes);
		mOut.write(tBytes);
		mOut.flush();
	}
	
	/**
	 * @return the port's link
	 */
	public FLink getLink( )
	{
		return mLink;
	}
	
	/**
	 * Closes the connection.
	 */
	public void close( )
	{
		try
		{
			mSocket.close();
		}
		catch (IOException tE)
		{
			mLogger.error("Cannot close port", tE);
		}
	}
}
