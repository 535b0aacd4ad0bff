package de.jallefen.util;

/**
 * Helpers for the device's NMEA-style command lines.
 */
public final class FGpsUtil
{
	private FGpsUtil( ) {}
	
	/**
	 * Checksum of a command: the XOR of its characters.
	 * @param pCommand the text between '$' and '*'
	 * @return two uppercase hex digits, e.g. "4A"
	 */
	public static String calc_check_sum( final String pCommand )
	{
		int tSum = 0;
		for (int i = 0; i < pCommand.length(); i++)
		{
			tSum ^= pCommand.charAt(i);
		}
		return String.format("%02X", tSum & 0xFF);
	}
}
