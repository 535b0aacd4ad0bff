package de.jallefen.util;

import java.io.File;

/**
 * Helpers for file paths.
 */
public final class FFileUtils
{
	private FFileUtils( ) {}
	
	/**
	 * @param pPath file path
	 * @return the text after the file name's last '.', or "" when there is none
	 */
	public static String parseFileExtention( final String pPath )
	{
		String tName = parseFileName(pPath);
		int tDot = tName.lastIndexOf('.');
		return tDot < 0 ? "" : tName.substring(tDot + 1);
	}
	
	/**
	 * @param pPath file path
	 * @return the last part of the path
	 */
	public static String parseFileName( final String pPath )
	{
		return new File(pPath).getName();
	}
	
	/**
	 * @param pPath file or folder path
	 * @return true when it exists
	 */
	public static boolean fileExist( final String pPath )
	{
		return new File(pPath).exists();
	}
}
