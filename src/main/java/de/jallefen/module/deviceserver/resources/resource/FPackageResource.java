package de.jallefen.module.deviceserver.resources.resource;

import de.jallefen.module.deviceserver.FDeviceServerException;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;

/**
 * One resource entry of a package's content.xml: its name, type, version and file.
 */
public class FPackageResource
{
	private final FResourcePackage mPackage;
	private final String mName;
	private final String mType;
	private final String mVersion;
	private final String mFile;
	
	/**
	 * @param pPackage the package that holds the resource's file
	 * @param pName name of the resource
	 * @param pType type of the resource
	 * @param pVersion version of the resource
	 * @param pFile name of the resource's file in the package
	 */
	public FPackageResource( final FResourcePackage pPackage, final String pName,
			final String pType, final String pVersion, final String pFile )
	{
		mPackage = pPackage;
		mName = pName;
		mType = pType;
		mVersion = pVersion;
		mFile = pFile;
	}
	
	/**
	 * @return the resource with the bytes of its file
	 * @throws FDeviceServerException when the package has no such file
	 */
	public FResourceData getResourceData( ) throws FDeviceServerException
	{
		byte[] tData = mPackage.getEntry(mFile);
		if (tData == null)
		{
			throw new FDeviceServerException("The package has no file " + mFile + " for " + mName);
		}
		return new FResourceData(mName, mVersion, mType, tData);
	}
}
