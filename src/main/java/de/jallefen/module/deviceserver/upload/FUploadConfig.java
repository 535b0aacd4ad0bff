package de.jallefen.module.deviceserver.upload;

/**
 * Transmission options of an upload. Packet size and slots are read when an upload starts;
 * timeout and retries are read again for every packet, so they can change during an upload.
 */
public class FUploadConfig
{
	private volatile int mPacketSize = 2048;
	private volatile int mTimeout = 10000;
	private volatile byte mMaxRetries = 3;
	private volatile byte mSlots = 12;
	
	/**
	 * @return bytes per data packet
	 */
	public int getPacketSize( )
	{
		return mPacketSize;
	}
	
	/**
	 * @param pPacketSize bytes per data packet
	 */
	public void setPacketSize( final int pPacketSize )
	{
		mPacketSize = pPacketSize;
	}
	
	/**
	 * @return milliseconds to wait for an answer
	 */
	public int getTimeout( )
	{
		return mTimeout;
	}
	
	/**
	 * @param pTimeout milliseconds to wait for an answer
	 */
	public void setTimeout( final int pTimeout )
	{
		mTimeout = pTimeout;
	}
	
	/**
	 * @return resends of a packet before the user is asked
	 */
	public byte getMaxRetries( )
	{
		return mMaxRetries;
	}
	
	/**
	 * @param pMaxRetries resends of a packet before the user is asked
	 */
	public void setMaxRetries( final byte pMaxRetries )
	{
		mMaxRetries = pMaxRetries;
	}
	
	/**
	 * @return packets that may be unanswered at once
	 */
	public byte getSlots( )
	{
		return mSlots;
	}
	
	/**
	 * @param pSlots packets that may be unanswered at once
	 */
	public void setSlots( final byte pSlots )
	{
		mSlots = pSlots;
	}
}
