/*
 * Collects the reply lines of the device that a control's separator hands it, for readers on other
 * threads, and sends commands with their checksum.
 */
package de.jallefen.plugins;

import de.jallefen.com.FLink;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.util.FGpsUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Command and reply handling of a control.
 */
public class FCommandHandlerModule
{
	/** Longest wait for an answer in {@link #writeCrcCommand(FLink, String, boolean)}, in ms. */
	private static final long ANSWER_TIMEOUT = 3000;
	
	private final List<String> mLines = new ArrayList<String>();
	
	/**
	 * Keeps a line received from the device.
	 * @param pLine the line
	 */
	public synchronized void parseAsciiData( final String pLine )
	{
		mLines.add(pLine);
		notifyAll();
	}
	
	/**
	 * @return the lines kept so far, joined by "\n", or null when there are none
	 */
	public synchronized String getResponse( )
	{
		return mLines.isEmpty() ? null : String.join("\n", mLines);
	}
	
	/**
	 * Forgets the lines kept so far.
	 */
	public synchronized void clear( )
	{
		mLines.clear();
	}
	
	/**
	 * Sends "$", the command, "*", its checksum and "\r\n", and waits for the answer if asked.
	 * @param pLink link towards the device
	 * @param pCommand the command, with or without its leading "$"
	 * @param pWait true to wait a few seconds at most for the next line received
	 * @return the command sent, with the answer when one came
	 */
	public FCmdObject writeCrcCommand( final FLink pLink, final String pCommand, final boolean pWait )
	{
		String tCommand = pCommand.startsWith("$") ? pCommand.substring(1) : pCommand;
		String tLine = "$" + tCommand + "*" + FGpsUtil.calc_check_sum(tCommand);
		synchronized (this)
		{
			clear();
			try
			{
				pLink.send((tLine + "\r\n").getBytes(StandardCharsets.UTF_8));
				long tEnd = System.currentTimeMillis() + ANSWER_TIMEOUT;
				while (pWait && mLines.isEmpty() && System.currentTimeMillis() < tEnd)
				{
					wait(Math.max(1, tEnd - System.currentTimeMillis()));
				}
			}
			catch (IOException | InterruptedException tE)
			{
				return new FCmdObject(tLine, null);
			}
			return new FCmdObject(tLine, pWait && !mLines.isEmpty() ? mLines.get(0) : null);
		}
	}
}
