package de.jallefen.module.deviceserver.command.transmitter;

/**
 * Channel over which the device is reached; its name is sent in the upload's Start command.
 */
public enum ETransmissionMode
{
	/** Serial port. */
	SERIAL,
	/** TCP connection. */
	TCP
}
