/*
 * DeviceStandIn - a stand-in for the tracking device, which the project cannot have at hand.
 *
 * It serves the device protocol ($PFAL,<command>[,<args>][*<CS>] lines ending in \r\n) over TCP
 * on 127.0.0.1: configuration commands (CNF.Set, CNF.ShowUser, CNF.Show) and file uploads
 * (SYS.Upload.Start / SYS.Upload.Data / SYS.Upload.End). Every connection gets its own thread;
 * the configuration is kept in memory and shared by all connections.
 *
 * Start (JDK 17, no dependencies):
 *     java stubs/DeviceStandIn.java <port> <upload-dir>
 * Uploaded files are written to <upload-dir>/<name>.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Stand-in for the tracking device: a small TCP server speaking the $PFAL protocol.
 */
public class DeviceStandIn
{
	private static final String sPrefix = "$PFAL,";
	private static final int sMaxLine = 1 << 20;
	private static final long sMaxUpload = 64L << 20;
	private static final Map<String, String> sDefaults = new TreeMap<>();
	private static final Map<String, String> sUser = new TreeMap<>();
	private static final AtomicInteger sConnections = new AtomicInteger();
	private static Path sUploadDir;

	static
	{
		sDefaults.put("DEVICE.NAME", "standin");
		sDefaults.put("DEVICE.SERIAL", "000000001");
		sDefaults.put("GPS.MODE", "1");
		sDefaults.put("ALIAS.1", "home");
	}

	/**
	 * Starts the server and serves connections until the process is killed.
	 *
	 * @param pArgs {@code <port> <upload-dir>}
	 * @throws IOException if the server socket cannot be opened
	 */
	public static void main(String[] pArgs) throws IOException
	{
		if (pArgs.length != 2)
		{
			System.err.println("usage: java stubs/DeviceStandIn.java <port> <upload-dir>");
			System.exit(2);
		}
		int tPort = Integer.parseInt(pArgs[0]);
		sUploadDir = Paths.get(pArgs[1]);
		try (ServerSocket tServer = new ServerSocket(tPort, 50, InetAddress.getByName("127.0.0.1")))
		{
			log("listening on 127.0.0.1:" + tServer.getLocalPort() + ", uploads to " + sUploadDir.toAbsolutePath());
			while (true)
			{
				Socket tSocket = tServer.accept();
				Thread tThread = new Thread(new FConnection(tSocket, sConnections.incrementAndGet()));
				tThread.setDaemon(true);
				tThread.start();
			}
		}
	}

	/**
	 * Computes the protocol checksum: XOR of all characters, as two uppercase hex digits.
	 *
	 * @param pText the text between {@code $} and {@code *}
	 * @return the checksum, e.g. {@code "4A"}
	 */
	public static String checksum(String pText)
	{
		int tSum = 0;
		for (int i = 0; i < pText.length(); i++)
		{
			tSum ^= pText.charAt(i);
		}
		return String.format("%02X", tSum & 0xFF);
	}

	private static synchronized void log(String pText)
	{
		System.out.println(pText);
		System.out.flush();
	}

	/** State of one upload in progress on a connection. */
	private static final class FUpload
	{
		private String mMode;
		private String mName;
		private long mSize;
		private int mPacketSize;
		private byte[][] mPackets;
	}

	/** Serves one client connection on its own thread. */
	private static final class FConnection implements Runnable
	{
		private final Socket mSocket;
		private final String mTag;
		private OutputStream mOut;
		private FUpload mUpload;

		FConnection(Socket pSocket, int pId)
		{
			mSocket = pSocket;
			mTag = "[conn " + pId + "] ";
		}

		/** Reads lines and answers them until the client closes the connection. */
		@Override
		public void run()
		{
			log(mTag + "connected from " + mSocket.getRemoteSocketAddress());
			try (Socket tSocket = mSocket)
			{
				InputStream tIn = new BufferedInputStream(tSocket.getInputStream());
				mOut = tSocket.getOutputStream();
				String tLine;
				while ((tLine = readLine(tIn)) != null)
				{
					if (tLine.isEmpty())
					{
						continue;
					}
					log(mTag + "> " + (tLine.length() > 100 ? tLine.substring(0, 100) + "..." : tLine));
					List<String> tReply = new ArrayList<>();
					handle(tLine, tReply);
					send(tReply);
				}
			}
			catch (IOException e)
			{
				log(mTag + "error: " + e.getMessage());
			}
			log(mTag + "closed");
		}

		/** Reads one line ending in \n (a trailing \r is stripped); null at end of stream. */
		private String readLine(InputStream pIn) throws IOException
		{
			StringBuilder tLine = new StringBuilder();
			int tByte;
			while ((tByte = pIn.read()) != -1 && tByte != '\n')
			{
				if (tLine.length() >= sMaxLine)
				{
					throw new IOException("line too long");
				}
				tLine.append((char) tByte);
			}
			if (tByte == -1 && tLine.length() == 0)
			{
				return null;
			}
			if (tLine.length() > 0 && tLine.charAt(tLine.length() - 1) == '\r')
			{
				tLine.setLength(tLine.length() - 1);
			}
			return tLine.toString();
		}

		private void send(List<String> pLines) throws IOException
		{
			StringBuilder tText = new StringBuilder();
			for (String tLine : pLines)
			{
				tText.append(tLine).append("\r\n");
			}
			mOut.write(tText.toString().getBytes(StandardCharsets.ISO_8859_1));
			mOut.flush();
		}

		/** Checks frame and checksum, then dispatches the command. */
		private void handle(String pLine, List<String> pReply)
		{
			if (!pLine.startsWith(sPrefix))
			{
				pReply.add("$ERROR,unknown command");
				return;
			}
			String tBody = pLine.substring(1);
			int tStar = tBody.lastIndexOf('*');
			if (tStar >= 0)
			{
				String tGiven = tBody.substring(tStar + 1);
				tBody = tBody.substring(0, tStar);
				if (!checksum(tBody).equalsIgnoreCase(tGiven))
				{
					pReply.add("$ERROR,checksum");
					return;
				}
			}
			String tCommand = tBody.substring(sPrefix.length() - 1);
			int tComma = tCommand.indexOf(',');
			String tArgs = tComma < 0 ? null : tCommand.substring(tComma + 1);
			String tName = tComma < 0 ? tCommand : tCommand.substring(0, tComma);
			switch (tName)
			{
				case "CNF.Set" -> configSet(tArgs, pReply);
				case "CNF.ShowUser" -> configShow(false, pReply);
				case "CNF.Show" -> configShow(true, pReply);
				case "SYS.Upload.Start" -> uploadStart(tArgs, pReply);
				case "SYS.Upload.Data" -> uploadData(tArgs, pReply);
				case "SYS.Upload.End" -> uploadEnd(tArgs, pReply);
				default -> pReply.add("$ERROR,unknown command");
			}
		}

		private void configSet(String pArgs, List<String> pReply)
		{
			int tEq = pArgs == null ? -1 : pArgs.indexOf('=');
			if (tEq <= 0)
			{
				pReply.add("$ERROR,syntax");
				return;
			}
			String tKey = pArgs.substring(0, tEq);
			synchronized (sUser)
			{
				sUser.put(tKey, pArgs.substring(tEq + 1));
			}
			pReply.add("$OK,CNF.Set," + tKey);
		}

		private void configShow(boolean pAll, List<String> pReply)
		{
			Map<String, String> tConfig = new TreeMap<>();
			if (pAll)
			{
				tConfig.putAll(sDefaults);
			}
			synchronized (sUser)
			{
				tConfig.putAll(sUser);
			}
			if (tConfig.isEmpty())
			{
				pReply.add("$NODATA");
				return;
			}
			tConfig.forEach((pKey, pValue) -> pReply.add("$" + pKey + "=" + pValue));
			pReply.add("!All sent");
		}

		private void uploadStart(String pArgs, List<String> pReply)
		{
			mUpload = null;
			String[] tParts = pArgs == null ? new String[0] : pArgs.split(",", -1);
			if (tParts.length != 5)
			{
				pReply.add("$UPLOAD,ERROR,syntax");
				return;
			}
			String tName = tParts[1];
			if (tName.isEmpty() || tName.contains("/") || tName.contains("\\") || tName.contains("..")
				|| tName.contains(":"))
			{
				pReply.add("$UPLOAD,ERROR,bad name");
				return;
			}
			long tSize;
			int tPacketSize;
			int tCount;
			try
			{
				tSize = Long.parseLong(tParts[2]);
				tPacketSize = Integer.parseInt(tParts[3]);
				tCount = Integer.parseInt(tParts[4]);
			}
			catch (NumberFormatException e)
			{
				pReply.add("$UPLOAD,ERROR,bad numbers");
				return;
			}
			if (tSize < 0 || tPacketSize <= 0 || tCount < 0
				|| (tSize + tPacketSize - 1) / tPacketSize != tCount)
			{
				pReply.add("$UPLOAD,ERROR,bad numbers");
				return;
			}
			if (tSize > sMaxUpload)
			{
				pReply.add("$UPLOAD,ERROR,too large");
				return;
			}
			FUpload tUpload = new FUpload();
			tUpload.mMode = tParts[0];
			tUpload.mName = tName;
			tUpload.mSize = tSize;
			tUpload.mPacketSize = tPacketSize;
			tUpload.mPackets = new byte[tCount][];
			mUpload = tUpload;
			log(mTag + "upload of " + tName + " (" + tSize + " bytes, " + tCount + " packets, mode " + tUpload.mMode + ")");
			pReply.add("$UPLOAD,READY");
		}

		private void uploadData(String pArgs, List<String> pReply)
		{
			if (mUpload == null)
			{
				pReply.add("$UPLOAD,ERROR,no upload");
				return;
			}
			int tComma = pArgs == null ? -1 : pArgs.indexOf(',');
			String tIndexText = tComma < 0 ? (pArgs == null ? "" : pArgs) : pArgs.substring(0, tComma);
			try
			{
				int tIndex = Integer.parseInt(tIndexText);
				if (tComma < 0 || tIndex < 0 || tIndex >= mUpload.mPackets.length)
				{
					pReply.add("$UPLOAD,NAK," + tIndexText);
					return;
				}
				byte[] tBytes = Base64.getDecoder().decode(pArgs.substring(tComma + 1));
				long tExpected = Math.min(mUpload.mPacketSize, mUpload.mSize - (long) tIndex * mUpload.mPacketSize);
				if (tBytes.length != tExpected)
				{
					pReply.add("$UPLOAD,NAK," + tIndexText);
					return;
				}
				mUpload.mPackets[tIndex] = tBytes;
				pReply.add("$UPLOAD,ACK," + tIndex);
			}
			catch (IllegalArgumentException e)
			{
				// covers NumberFormatException (index) and bad base64
				pReply.add("$UPLOAD,NAK," + tIndexText);
			}
		}

		private void uploadEnd(String pArgs, List<String> pReply)
		{
			FUpload tUpload = mUpload;
			mUpload = null;
			if (tUpload == null)
			{
				pReply.add("$UPLOAD,ERROR,no upload");
				return;
			}
			ByteArrayOutputStream tAll = new ByteArrayOutputStream();
			for (byte[] tPacket : tUpload.mPackets)
			{
				if (tPacket == null)
				{
					pReply.add("$UPLOAD,ERROR,missing packets");
					return;
				}
				tAll.writeBytes(tPacket);
			}
			byte[] tBytes = tAll.toByteArray();
			if (tBytes.length != tUpload.mSize)
			{
				pReply.add("$UPLOAD,ERROR,size mismatch");
				return;
			}
			long tGiven;
			try
			{
				tGiven = Long.parseLong(pArgs == null ? "" : pArgs.trim(), 16);
			}
			catch (NumberFormatException e)
			{
				pReply.add("$UPLOAD,ERROR,bad crc");
				return;
			}
			CRC32 tCrc = new CRC32();
			tCrc.update(tBytes);
			if (tCrc.getValue() != tGiven)
			{
				pReply.add("$UPLOAD,ERROR,crc mismatch");
				return;
			}
			try
			{
				Files.createDirectories(sUploadDir);
				Files.write(sUploadDir.resolve(tUpload.mName), tBytes);
			}
			catch (IOException e)
			{
				pReply.add("$UPLOAD,ERROR,write failed");
				return;
			}
			log(mTag + "upload of " + tUpload.mName + " done, " + tBytes.length + " bytes");
			pReply.add("$UPLOAD,DONE");
		}
	}
}
