/*
 * Uploads one resource to the device on a thread of its own, through a link whose separator hands
 * the device's reply lines to receive():
 *   $PFAL,SYS.Upload.Start,<MODE>,<name>,<size>,<packetSize>,<packetCount>*CS  -> $UPLOAD,READY
 *   $PFAL,SYS.Upload.Data,<i>,<base64 of the bytes>*CS, at most `slots` unanswered at once
 *     -> $UPLOAD,ACK,<i> or $UPLOAD,NAK,<i>; a NAK, or no answer within the timeout, resends the
 *     packet; after maxRetries resends the observer is asked whether to retry or abort
 *   $PFAL,SYS.Upload.End,<CRC32 hex of all bytes>*CS -> $UPLOAD,DONE or $UPLOAD,ERROR,<text>
 * The observer hears of every state, the packet states and the progress, and of how it ended.
 */
package de.jallefen.module.deviceserver.upload;

import de.jallefen.com.FLink;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;
import de.jallefen.util.FGpsUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Upload of a resource to the device.
 */
public class FUpload
{
	private static final String REPLY = "$UPLOAD,";
	private static final int SENT = 1;
	private static final int ACKNOWLEDGED = 2;
	private static final int FAILED = 3;
	
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private final FLink mLink;
	private final FUploadConfig mConfig = new FUploadConfig();
	private final BlockingQueue<String> mReplies = new LinkedBlockingQueue<String>();
	private volatile IUploadObserver mObserver;
	private volatile boolean mRunning;
	private volatile boolean mAborted;
	private Thread mThread;
	
	// The running upload, used by its thread only.
	private byte[] mData;
	private int mPacketSize;
	private int[] mStates;
	private int[] mRetries;
	private long[] mSentAt;
	
	/**
	 * @param pLink the link to send through
	 */
	public FUpload( final FLink pLink )
	{
		mLink = pLink;
	}
	
	/**
	 * @param pObserver receiver of the upload's reports
	 */
	public void setObserver( final IUploadObserver pObserver )
	{
		mObserver = pObserver;
	}
	
	/**
	 * @return the transmission options
	 */
	public FUploadConfig getConfig( )
	{
		return mConfig;
	}
	
	/**
	 * @return true from startUpload until the upload has ended
	 */
	public boolean isRunning( )
	{
		return mRunning;
	}
	
	/**
	 * Starts uploading a resource on a new thread, unless an upload is running.
	 * @param pData the resource
	 * @param pMode channel to the device, named in the Start command
	 */
	public synchronized void startUpload( final FResourceData pData, final ETransmissionMode pMode )
	{
		if (mRunning)
		{
			return;
		}
		mRunning = true;
		mAborted = false;
		mReplies.clear();
		mThread = new Thread(() -> run(pData, pMode), "Upload " + pData.getName());
		mThread.setDaemon(true);
		mThread.start();
	}
	
	/**
	 * Ends the running upload; the observer hears onUploadAborted.
	 */
	public synchronized void interrupt( )
	{
		if (mRunning)
		{
			mAborted = true;
			mThread.interrupt();
		}
	}
	
	/**
	 * Takes a line the device sent.
	 * @param pLine the line without its line ending
	 */
	public void receive( final String pLine )
	{
		if (pLine.startsWith(REPLY))
		{
			mReplies.add(pLine.substring(REPLY.length()));
		}
	}
	
	private void run( final FResourceData pData, final ETransmissionMode pMode )
	{
		EUploadState tEnd;
		try
		{
			tEnd = transfer(pData, pMode) ? EUploadState.SUCCEEDED : EUploadState.FAILED;
		}
		catch (InterruptedException tE)
		{
			tEnd = EUploadState.ABORTED;
		}
		catch (Exception tE)
		{
			mLogger.error("Upload of " + pData.getName() + " failed", tE);
			tEnd = EUploadState.FAILED;
		}
		mRunning = false;
		mObserver.onStateChange(tEnd);
		if (tEnd == EUploadState.SUCCEEDED)
		{
			mObserver.onUploadSucceed();
			mObserver.onMessage(new FUploadMessage(EUploadMessage.SUCCEEDED));
			mObserver.onUploadCompleted();
		}
		else if (tEnd == EUploadState.FAILED)
		{
			mObserver.onMessage(new FUploadMessage(EUploadMessage.FAILED));
			mObserver.onUploadFailed();
		}
		else
		{
			mObserver.onMessage(new FUploadMessage(EUploadMessage.ABORTED));
			mObserver.onUploadAborted();
		}
	}
	
	/**
	 * Runs the protocol.
	 * @return true when the device took the resource
	 */
	private boolean transfer( final FResourceData pData, final ETransmissionMode pMode )
			throws InterruptedException, IOException
	{
		mData = pData.getData();
		mPacketSize = mConfig.getPacketSize();
		int tCount = pData.computePacketCount(mPacketSize);
		mStates = new int[tCount];
		mRetries = new int[tCount];
		mSentAt = new long[tCount];
		mObserver.onUploadStarted();
		enter(EUploadState.STARTING, EUploadMessage.STARTING, 0);
		send("SYS.Upload.Start," + pMode.name() + "," + pData.getName() + "," + mData.length + ","
				+ mPacketSize + "," + tCount);
		if (!"READY".equals(await()))
		{
			return false;
		}
		enter(EUploadState.SENDING, EUploadMessage.SENDING, 0);
		sendPackets(mConfig.getSlots());
		enter(EUploadState.FINISHING, EUploadMessage.FINISHING, 1);
		CRC32 tCrc = new CRC32();
		tCrc.update(mData);
		send("SYS.Upload.End," + String.format("%08X", tCrc.getValue()));
		return "DONE".equals(await());
	}
	
	/**
	 * Sends all packets, at most pSlots unanswered at once, until each is acknowledged.
	 */
	private void sendPackets( final int pSlots ) throws InterruptedException, IOException
	{
		int tCount = mStates.length;
		mObserver.setPackets(mStates.clone());
		List<Integer> tOpen = new ArrayList<Integer>();
		int tNext = 0;
		int tAcknowledged = 0;
		while (tAcknowledged < tCount)
		{
			while (tOpen.size() < pSlots && tNext < tCount)
			{
				tOpen.add(tNext);
				sendPacket(tNext++);
			}
			long tFirst = Long.MAX_VALUE;
			for (int tNo : tOpen)
			{
				tFirst = Math.min(tFirst, mSentAt[tNo]);
			}
			String tReply = mReplies.poll(
					Math.max(1, tFirst + mConfig.getTimeout() - System.currentTimeMillis()),
					TimeUnit.MILLISECONDS);
			checkAborted();
			if (tReply != null)
			{
				String[] tParts = tReply.split(",");
				if (tParts[0].equals("ERROR"))
				{
					throw new IOException("The device answered " + tReply);
				}
				Integer tNo = tParts.length == 2 && tParts[1].matches("\\d{1,9}") ? Integer.valueOf(tParts[1]) : null;
				if (tParts[0].equals("ACK") && tOpen.remove(tNo))
				{
					setState(tNo, ACKNOWLEDGED);
					tAcknowledged++;
					mObserver.onProgress(new FUploadMessage(EUploadMessage.SENDING),
							(double) tAcknowledged / tCount);
				}
				else if (tParts[0].equals("NAK") && tOpen.contains(tNo))
				{
					resend(tNo);
				}
			}
			for (int tNo : tOpen)
			{
				if (System.currentTimeMillis() - mSentAt[tNo] >= mConfig.getTimeout())
				{
					resend(tNo);
				}
			}
		}
	}
	
	/**
	 * Sends a packet again; after maxRetries resends the observer decides.
	 */
	private void resend( final int pNo ) throws InterruptedException, IOException
	{
		if (mRetries[pNo] < mConfig.getMaxRetries())
		{
			mRetries[pNo]++;
		}
		else
		{
			setState(pNo, FAILED);
			EUserResponse tResponse = mObserver.onRequest(
					new FUploadMessage(EUploadMessage.RETRY_QUESTION),
					new EUserResponse[] {EUserResponse.RETRY, EUserResponse.ABORT});
			if (tResponse != EUserResponse.RETRY)
			{
				throw new InterruptedException();
			}
			checkAborted();
			mRetries[pNo] = 0;
		}
		sendPacket(pNo);
	}
	
	private void sendPacket( final int pNo ) throws IOException
	{
		int tFrom = pNo * mPacketSize;
		byte[] tBytes = Arrays.copyOfRange(mData, tFrom, Math.min(mData.length, tFrom + mPacketSize));
		setState(pNo, SENT);
		mSentAt[pNo] = System.currentTimeMillis();
		send("SYS.Upload.Data," + pNo + "," + Base64.getEncoder().encodeToString(tBytes));
	}
	
	private void setState( final int pNo, final int pState )
	{
		if (mStates[pNo] != pState)
		{
			mStates[pNo] = pState;
			mObserver.setPacket(pNo, pState);
		}
	}
	
	/**
	 * Waits for the answer to Start or End; acknowledgements of packets are passed over.
	 * @return the answer without "$UPLOAD,", or null when none came within the timeout
	 */
	private String await( ) throws InterruptedException
	{
		long tEnd = System.currentTimeMillis() + mConfig.getTimeout();
		String tReply;
		do
		{
			tReply = mReplies.poll(Math.max(0, tEnd - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			checkAborted();
		}
		while (tReply != null && (tReply.startsWith("ACK,") || tReply.startsWith("NAK,")));
		if (tReply == null || tReply.startsWith("ERROR"))
		{
			mLogger.error("The device answered " + (tReply == null ? "nothing" : tReply));
		}
		return tReply;
	}
	
	private void checkAborted( ) throws InterruptedException
	{
		if (mAborted)
		{
			throw new InterruptedException();
		}
	}
	
	private void enter( final EUploadState pState, final EUploadMessage pMessage, final double pProgress )
	{
		mObserver.onStateChange(pState);
		mObserver.onProgress(new FUploadMessage(pMessage), pProgress);
	}
	
	/**
	 * Sends a command with its checksum and line ending.
	 */
	private void send( final String pCommand ) throws IOException
	{
		String tBody = "PFAL," + pCommand;
		mLink.send(("$" + tBody + "*" + FGpsUtil.calc_check_sum(tBody) + "\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
	}
}
