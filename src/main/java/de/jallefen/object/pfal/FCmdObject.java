package de.jallefen.object.pfal;

/**
 * A command sent to the device and the answer it gave.
 */
public class FCmdObject
{
	private final String mCommand;
	private final String mAnswer;
	
	/**
	 * @param pCommand the command line as sent, without its line ending
	 * @param pAnswer the device's answer, null when none came
	 */
	public FCmdObject( final String pCommand, final String pAnswer )
	{
		mCommand = pCommand;
		mAnswer = pAnswer;
	}
	
	/**
	 * @return the command line as sent, without its line ending
	 */
	public String getCommand( )
	{
		return mCommand;
	}
	
	/**
	 * @return the device's answer, null when none came
	 */
	public String getAnswer( )
	{
		return mAnswer;
	}
}
