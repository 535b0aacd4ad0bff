/*
 * One end of a link. Links are attached both ways; send hands the bytes to every attached link,
 * which passes them to its consumer. A link can make itself the only sender to the links it is
 * attached to: sends of other links to them are then dropped until it lets go.
 */
package de.jallefen.com;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Endpoint of a communication link.
 */
public class FLink
{
	private static final Object sLock = new Object();
	
	private final FDataConsumer mConsumer;
	private final String mCaption;
	private final List<FLink> mAttached = new CopyOnWriteArrayList<FLink>();
	private volatile FLink mOnlySender;
	
	/**
	 * @param pConsumer receiver of what arrives at this link, may be null
	 */
	public FLink( final FDataConsumer pConsumer )
	{
		this(pConsumer, "");
	}
	
	/**
	 * @param pConsumer receiver of what arrives at this link, may be null; a separator sends
	 *        through this link
	 * @param pCaption name of the link, e.g. "TCP localhost:7000"
	 */
	public FLink( final FDataConsumer pConsumer, final String pCaption )
	{
		mConsumer = pConsumer;
		mCaption = pCaption;
		if (pConsumer instanceof FParserSeparator)
		{
			((FParserSeparator) pConsumer).setLink(this);
		}
	}
	
	/**
	 * Attaches this link and another one to each other.
	 * @param pLink the other link
	 */
	public void attach( final FLink pLink )
	{
		synchronized (sLock)
		{
			if (!mAttached.contains(pLink))
			{
				mAttached.add(pLink);
				pLink.mAttached.add(this);
			}
		}
	}
	
	/**
	 * Detaches this link and another one, and drops an exclusive sender between them.
	 * @param pLink the other link
	 */
	public void detach( final FLink pLink )
	{
		synchronized (sLock)
		{
			mAttached.remove(pLink);
			pLink.mAttached.remove(this);
			if (pLink.mOnlySender == this)
			{
				pLink.mOnlySender = null;
			}
			if (mOnlySender == pLink)
			{
				mOnlySender = null;
			}
		}
	}
	
	/**
	 * @return true when at least one link is attached
	 */
	public boolean isAttached( )
	{
		return !mAttached.isEmpty();
	}
	
	/**
	 * @return a copy of the list of attached links
	 */
	public List<FLink> getAttachedLinks( )
	{
		return new ArrayList<FLink>(mAttached);
	}
	
	/**
	 * @return name of the link
	 */
	public String getCaption( )
	{
		return mCaption;
	}
	
	/**
	 * Hands the bytes to every attached link that takes them from this one.
	 * @param pBytes the bytes
	 * @throws IOException when a receiver cannot take them
	 */
	public void send( final byte[] pBytes ) throws IOException
	{
		for (FLink tLink : mAttached)
		{
			FLink tOnly = tLink.mOnlySender;
			if ((tOnly == null || tOnly == this) && tLink.mConsumer != null)
			{
				tLink.mConsumer.consume(IoBuffer.wrap(pBytes));
			}
		}
	}
	
	/**
	 * @return false while another link is the only sender to a link attached to this one
	 */
	public boolean canMakeOnlySender( )
	{
		for (FLink tLink : mAttached)
		{
			FLink tOnly = tLink.mOnlySender;
			if (tOnly != null && tOnly != this)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Lets only this link send to the links attached to it.
	 */
	public void makeOnlySender( )
	{
		for (FLink tLink : mAttached)
		{
			tLink.mOnlySender = this;
		}
	}
	
	/**
	 * Lets every link send again to the links attached to this one.
	 */
	public void unsetOnlySender( )
	{
		for (FLink tLink : mAttached)
		{
			if (tLink.mOnlySender == this)
			{
				tLink.mOnlySender = null;
			}
		}
	}
}
