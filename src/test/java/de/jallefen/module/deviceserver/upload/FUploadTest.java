/*
 * The upload as the program joins it: FFirmwareControl's link, attached to a device link as
 * Connect does, and its separator feeding the FUpload. The device is a test peer that answers the
 * upload protocol, with NAKs and silences where a test wants them.
 */
package de.jallefen.module.deviceserver.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.firmware2.FFirmwareControl;
import de.jallefen.plugins.firmware2.FFirmwarePlugin;
import de.jallefen.plugins.firmware2.FFirmwareView;
import de.jallefen.util.FGpsUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.IntStream;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FUploadTest
{
	/**
	 * 1000 bytes in 256-byte packets make 4 packets (three of 256, one of 232), which is the 4 in
	 * the start line and in "packets 4".
	 */
	private final byte[] mBytes = new byte[1000];
	private FFirmwareControl mControl;
	private FPeer mPeer;
	private FObserver mObserver;
	
	@BeforeEach
	void setUp( )
	{
		// A program is built only while FSwtApp.SwtApp is null, so later tests reuse it.
		if (FSwtApp.SwtApp == null)
		{
			new FSwtApp();
		}
		// The fixed seed gives the same firmware bytes on every run.
		new Random(8).nextBytes(mBytes);
		mControl = new FFirmwareControl(new FFirmwarePlugin(), null);
		mPeer = new FPeer();
		// The control's link now talks to the peer, which answers on the same link.
		FControl.connectDevice(new FLink(mPeer, "TCP peer"));
		mObserver = new FObserver();
		FUpload tUpload = mControl.getUpload();
		tUpload.setObserver(mObserver);
		tUpload.getConfig().setPacketSize(256);
		// A short 500 ms timeout lets an unanswered packet be resent quickly; the second test
		// raises it.
		tUpload.getConfig().setTimeout(500);
		tUpload.getConfig().setMaxRetries((byte) 2);
		tUpload.getConfig().setSlots((byte) 3);
	}
	
	@AfterEach
	void tearDown( )
	{
		// Disconnecting first leaves no device for the next test.
		FControl.connectDevice(null);
		mControl.getView().dispose();
	}
	
	private void start( )
	{
		mControl.getUpload().startUpload(new FResourceData("fw.bin", "1", "firmware", mBytes), ETransmissionMode.TCP);
	}
	
	private List<String> ended( ) throws InterruptedException
	{
		// mEnded falls on aborted, completed or failed, so this waits for the first end report, at
		// most 20 s.
		assertTrue(mObserver.mEnded.await(20, TimeUnit.SECONDS));
		return mObserver.mEvents;
	}
	
	@Test
	void uploadsResendingNakedAndUnansweredPackets( ) throws InterruptedException
	{
		// packet 1 is refused once, packet 2 unanswered once
		mPeer.mAnswer = (pNo, pTry) -> pTry > 1 ? "ACK" : pNo == 1 ? "NAK" : pNo == 2 ? null : "ACK";
		start();
		List<String> tEvents = ended();
		// The peer stores the start line without "PFAL,SYS.Upload.", so the mode, name, size,
		// packet size and packet count follow "Start".
		assertEquals("Start,TCP,fw.bin,1000,256,4", mPeer.mStart);
		assertArrayEquals(mBytes, mPeer.mReceived);
		// Packet 0 is sent once; packet 1 twice (NAK, then ACK on try 2); packet 2 twice (silence,
		// then resent after the timeout and ACKed); packet 3 once.
		assertEquals(List.of(1, 2, 2, 1),
				IntStream.range(0, 4).mapToObj(i -> Collections.frequency(mPeer.mSent, i)).toList());
		assertEquals("progress 1.0", tEvents.get(tEvents.indexOf("state FINISHING") - 1));
		assertEquals(List.of("state SUCCEEDED", "succeed", "message The upload succeeded.", "completed"),
				tEvents.subList(tEvents.size() - 4, tEvents.size()));
		assertTrue(tEvents.containsAll(List.of("started", "packets 4", "packet 3 2")));
	}
	
	@Test
	void asksAfterRetriesAndAbortsOnRequestOrInterrupt( ) throws InterruptedException
	{
		// packet 0 is always refused: 1 send + 2 resends, asked (RETRY), 3 more, asked (ABORT);
		// the timeout is long, so only the NAKs can make the resends
		mPeer.mAnswer = (pNo, pTry) -> pNo == 0 ? "NAK" : "ACK";
		mControl.getUpload().getConfig().setTimeout(60000);
		// onRequest takes these in order with remove(0), so a third question would throw.
		mObserver.mResponses.addAll(List.of(EUserResponse.RETRY, EUserResponse.ABORT));
		start();
		List<String> tEvents = ended();
		assertEquals(6, Collections.frequency(mPeer.mSent, 0));
		assertEquals(2, Collections.frequency(tEvents, "request " + FFirmwareView.getLocalizer()
				.getL10nValue("upload.question.retry") + " [Retry, Abort]"));
		assertTrue(tEvents.contains("packet 0 3"));
		assertEquals("aborted", tEvents.get(tEvents.size() - 1));
		// mReceived stays null because the peer's final check either never ran or found a CRC
		// mismatch.
		assertNull(mPeer.mReceived);
		
		// an unanswered upload is ended by interrupt()
		mObserver = new FObserver();
		mControl.getUpload().setObserver(mObserver);
		mPeer.mAnswer = (pNo, pTry) -> null;
		// Clearing the list lets the loop below wait for this upload's first send.
		mPeer.mSent.clear();
		start();
		while (mPeer.mSent.isEmpty())
		{
			Thread.sleep(10);
		}
		// Interrupting once a packet has gone out ends the upload mid-transfer.
		mControl.getUpload().interrupt();
		tEvents = ended();
		assertEquals(List.of("state ABORTED", "message The upload was aborted.", "aborted"),
				tEvents.subList(tEvents.size() - 3, tEvents.size()));
		// The timeout is still 60000 from above and no answer comes, so none of these three sends
		// is a resend.
		assertEquals(3, mPeer.mSent.size());
	}
	
	/**
	 * Answers the upload protocol as the device does; mAnswer tells per packet number and try
	 * whether to ACK, NAK or stay silent (null).
	 */
	private static final class FPeer extends FParserSeparator
	{
		/**
		 * The test thread sets this while the link's side reads it.
		 */
		volatile BiFunction<Integer, Integer, String> mAnswer;
		/**
		 * A synchronized list, because the test thread counts and waits on it while the peer adds
		 * to it.
		 */
		final List<Integer> mSent = Collections.synchronizedList(new ArrayList<Integer>());
		volatile String mStart;
		volatile byte[] mReceived;
		private byte[][] mPackets;
		
		@Override
		public void useString( final String pLine )
		{
			// A line looks like "$<body>*<checksum>", and the body lies between the first
			// character and the last '*'.
			String tBody = pLine.substring(1, pLine.lastIndexOf('*'));
			String[] tArgs = tBody.split(",");
			// A wrong checksum gets an error reply and is not otherwise handled.
			if (!pLine.endsWith("*" + FGpsUtil.calc_check_sum(tBody)))
			{
				reply("$ERROR,checksum");
			}
			else if (tArgs[1].equals("SYS.Upload.Start"))
			{
				mStart = tBody.substring("PFAL,SYS.Upload.".length());
				// The seventh field of the start line is the packet count and sizes the packet
				// table.
				mPackets = new byte[Integer.parseInt(tArgs[6])][];
				reply("$UPLOAD,READY");
			}
			else if (tArgs[1].equals("SYS.Upload.Data"))
			{
				int tNo = Integer.parseInt(tArgs[2]);
				mSent.add(tNo);
				// The try number counts this packet number in mSent including this send, so the
				// first send is try 1.
				String tAnswer = mAnswer.apply(tNo, Collections.frequency(mSent, tNo));
				if ("ACK".equals(tAnswer))
				{
					// Only ACKed payloads are stored, decoded from Base64; a later ACK of the same
					// packet overwrites it.
					mPackets[tNo] = Base64.getDecoder().decode(tArgs[3]);
				}
				// A null answer sends nothing, so the upload has to time out or be interrupted.
				if (tAnswer != null)
				{
					reply("$UPLOAD," + tAnswer + "," + tNo);
				}
			}
			else
			{
				// Any other command is taken as the final check: the packets are joined in order
				// and their CRC32 is compared with the hex value in the third field.
				ByteArrayOutputStream tAll = new ByteArrayOutputStream();
				Arrays.stream(mPackets).forEach(tAll::writeBytes);
				CRC32 tCrc = new CRC32();
				tCrc.update(tAll.toByteArray());
				boolean tOk = Long.parseLong(tArgs[2], 16) == tCrc.getValue();
				mReceived = tOk ? tAll.toByteArray() : null;
				reply(tOk ? "$UPLOAD,DONE" : "$UPLOAD,ERROR,crc");
			}
		}
		
		/**
		 * send's checked exception is wrapped so that useString keeps its signature.
		 */
		private void reply( final String pLine )
		{
			try
			{
				send(pLine + "\r\n");
			}
			catch (Exception tE)
			{
				throw new IllegalStateException(tE);
			}
		}
	}
	
	/**
	 * Records the upload's reports as text, with the texts the window would show.
	 */
	private static final class FObserver implements IUploadObserver
	{
		/**
		 * A synchronized list, because the upload reports from its own thread while the test
		 * reads.
		 */
		final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
		final List<EUserResponse> mResponses = new ArrayList<EUserResponse>();
		final CountDownLatch mEnded = new CountDownLatch(1);
		
		private String text( final FUploadMessage pMessage )
		{
			return FFirmwareView.getLocalizer().getL10nValue(pMessage.getUploadMessage().getLocalizationKey());
		}
		
		@Override
		public void onUploadAborted( )
		{
			mEvents.add("aborted");
			mEnded.countDown();
		}
		
		@Override
		public void onUploadCompleted( )
		{
			mEvents.add("completed");
			mEnded.countDown();
		}
		
		@Override
		public void onUploadFailed( )
		{
			mEvents.add("failed");
			mEnded.countDown();
		}
		
		@Override
		public void onUploadStarted( )
		{
			mEvents.add("started");
		}
		
		@Override
		public void onUploadSucceed( )
		{
			mEvents.add("succeed");
		}
		
		@Override
		public void onStateChange( final EUploadState pState )
		{
			mEvents.add("state " + pState);
		}
		
		@Override
		public void onProgress( final FUploadMessage pMessage, final double pProgress )
		{
			// The text is looked up as the window would look it up, but only the progress value is
			// recorded.
			text(pMessage);
			mEvents.add("progress " + pProgress);
		}
		
		@Override
		public void onMessage( final FUploadMessage pMessage )
		{
			mEvents.add("message " + text(pMessage));
		}
		
		@Override
		public EUserResponse onRequest( final FUploadMessage pMessage, final EUserResponse[] pResponses )
		{
			List<String> tButtons = new ArrayList<String>();
			for (EUserResponse tResponse : pResponses)
			{
				tButtons.add(FFirmwareView.getLocalizer().getL10nValue(tResponse.getLocalizationKey()));
			}
			// The buttons are recorded as their localized texts in list form, e.g. "[Retry,
			// Abort]".
			mEvents.add("request " + text(pMessage) + " " + tButtons);
			return mResponses.remove(0);
		}
		
		@Override
		public void setPackets( final int[] pPackets )
		{
			mEvents.add("packets " + pPackets.length);
		}
		
		@Override
		public void setPacket( final int pPacketNo, final int pState )
		{
			mEvents.add("packet " + pPacketNo + " " + pState);
		}
	}
}
