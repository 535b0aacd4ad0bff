package de.jallefen.module.deviceserver.upload.observer;

import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * Receives the reports of an upload, on the upload's own thread.
 */
public interface IUploadObserver
{
	/**
	 * The upload was interrupted or aborted by the user.
	 */
	void onUploadAborted( );
	
	/**
	 * The upload ended successfully; called after onUploadSucceed and its message.
	 */
	void onUploadCompleted( );
	
	/**
	 * The upload failed; called after its message.
	 */
	void onUploadFailed( );
	
	/**
	 * The upload began.
	 */
	void onUploadStarted( );
	
	/**
	 * The device took the resource.
	 */
	void onUploadSucceed( );
	
	/**
	 * @param pState the state the upload entered
	 */
	void onStateChange( EUploadState pState );
	
	/**
	 * @param pMessage what the upload is doing
	 * @param pProgress acknowledged packets divided by all packets, 0 to 1
	 */
	void onProgress( FUploadMessage pMessage, double pProgress );
	
	/**
	 * @param pMessage a message for the user
	 */
	void onMessage( FUploadMessage pMessage );
	
	/**
	 * Asks the user; blocks the upload until answered.
	 * @param pMessage the question
	 * @param pResponses the answers offered
	 * @return the chosen answer
	 */
	EUserResponse onRequest( FUploadMessage pMessage, EUserResponse[] pResponses );
	
	/**
	 * @param pPackets state of every packet: 0 waiting, 1 sent, 2 acknowledged, 3 failed
	 */
	void setPackets( int[] pPackets );
	
	/**
	 * @param pPacketNo number of a packet, from 0
	 * @param pState its new state: 0 waiting, 1 sent, 2 acknowledged, 3 failed
	 */
	void setPacket( int pPacketNo, int pState );
}
