package de.jallefen.module.deviceserver.upload.job;

/**
 * States an upload passes through.
 */
public enum EUploadState
{
	/** Start sent, waiting for the device to be ready. */
	STARTING,
	/** Sending the data packets. */
	SENDING,
	/** End sent, waiting for the device to check the resource. */
	FINISHING,
	/** The device took the resource. */
	SUCCEEDED,
	/** The device refused the resource or did not answer. */
	FAILED,
	/** Interrupted, or aborted by the user. */
	ABORTED
}
