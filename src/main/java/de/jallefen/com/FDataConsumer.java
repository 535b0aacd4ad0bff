package de.jallefen.com;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Receiver of the bytes that arrive at a link.
 */
public interface FDataConsumer
{
	/**
	 * @param pBytes the bytes that arrived
	 * @throws IOException when they cannot be passed on
	 */
	void consume( IoBuffer pBytes ) throws IOException;
}
