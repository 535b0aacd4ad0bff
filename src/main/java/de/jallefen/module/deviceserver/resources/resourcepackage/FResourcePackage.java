package de.jallefen.module.deviceserver.resources.resourcepackage;

import de.jallefen.module.deviceserver.FDeviceServerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A resource package: a zip file with content.xml and the resource files, read at once.
 */
public class FResourcePackage
{
	/** Name of the entry that lists the resources. */
	public static final String CONTENT = "content.xml";
	
	private final Map<String, byte[]> mEntries;
	
	private FResourcePackage( final Map<String, byte[]> pEntries )
	{
		mEntries = pEntries;
	}
	
	/**
	 * Reads a package file.
	 * @param pFile the package (.frp)
	 * @return the package
	 * @throws FDeviceServerException when it is not a zip or has no content.xml
	 */
	public static FResourcePackage createResourcePackage( final File pFile )
			throws FDeviceServerException
	{
		Map<String, byte[]> tEntries = new HashMap<String, byte[]>();
		try (ZipFile tZip = new ZipFile(pFile))
		{
			Enumeration<? extends ZipEntry> tList = tZip.entries();
			while (tList.hasMoreElements())
			{
				ZipEntry tEntry = tList.nextElement();
				try (InputStream tIn = tZip.getInputStream(tEntry))
				{
					tEntries.put(tEntry.getName(), tIn.readAllBytes());
				}
			}
		}
		catch (IOException tE)
		{
			throw new FDeviceServerException(pFile + " is not a resource package", tE);
		}
		if (!tEntries.containsKey(CONTENT))
		{
			throw new FDeviceServerException(pFile + " has no " + CONTENT);
		}
		return new FResourcePackage(tEntries);
	}
	
	/**
	 * @param pName name of an entry of the zip
	 * @return its bytes, or null when there is no such entry
	 */
	public byte[] getEntry( final String pName )
	{
		return mEntries.get(pName);
	}
}
