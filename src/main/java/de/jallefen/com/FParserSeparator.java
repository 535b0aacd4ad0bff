/*
 * Collects the bytes that arrive at its link, splits them into lines at '\n' (dropping '\r') and
 * hands each whole line to useString; a line split over several arrivals is joined first.
 */
package de.jallefen.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Line separator of a link.
 */
public abstract class FParserSeparator implements FDataConsumer
{
	private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();
	private FLink mLink;
	
	/**
	 * @param pLink the link this separator sends through
	 */
	void setLink( final FLink pLink )
	{
		mLink = pLink;
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.com.FDataConsumer#consume(org.apache.mina.core.buffer.IoBuffer)
	 */
	@Override
	public synchronized void consume( final IoBuffer pBytes ) throws IOException
	{
		while (pBytes.hasRemaining())
		{
			byte tByte = pBytes.get();
			if (tByte == '\n')
			{
				String tLine = mLine.toString(StandardCharsets.UTF_8);
				mLine.reset();
				useString(tLine);
			}
			else if (tByte != '\r')
			{
				mLine.write(tByte);
			}
		}
	}
	
	/**
	 * Called for each whole line that arrived.
	 * @param pString the line without its line ending
	 */
	public abstract void useString( String pString );
	
	/**
	 * Sends the text through this separator's link as it is.
	 * @param pString the text
	 * @throws IOException when it cannot be sent
	 */
	public void send( final String pString ) throws IOException
	{
		mLink.send(pString.getBytes(StandardCharsets.UTF_8));
	}
}
