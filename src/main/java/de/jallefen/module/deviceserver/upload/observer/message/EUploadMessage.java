package de.jallefen.module.deviceserver.upload.observer.message;

/**
 * Kinds of messages an upload reports; progress texts are shown in the row, not in a dialog.
 */
public enum EUploadMessage
{
	/** Start sent. */
	STARTING("upload.progress.starting", true),
	/** Packets are being sent. */
	SENDING("upload.progress.sending", true),
	/** All packets sent, the device checks the resource. */
	FINISHING("upload.progress.finishing", true),
	/** The device took the resource. */
	SUCCEEDED("upload.succeeded", false),
	/** The upload failed. */
	FAILED("upload.failed", false),
	/** The upload was aborted. */
	ABORTED("upload.aborted", true),
	/** A packet failed after all retries: retry or abort? */
	RETRY_QUESTION("upload.question.retry", false);
	
	private final String mLocalizationKey;
	private final boolean mSuppressDialog;
	
	private EUploadMessage( final String pLocalizationKey, final boolean pSuppressDialog )
	{
		mLocalizationKey = pLocalizationKey;
		mSuppressDialog = pSuppressDialog;
	}
	
	/**
	 * @return key of the message's text
	 */
	public String getLocalizationKey( )
	{
		return mLocalizationKey;
	}
	
	/**
	 * @return true when the message is not to be shown in a dialog
	 */
	public boolean isSuppressDialog( )
	{
		return mSuppressDialog;
	}
}
