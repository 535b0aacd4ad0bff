package de.jallefen.module.deviceserver.resources.data;

/**
 * The payload of one resource: its name, version, type and bytes.
 */
public class FResourceData
{
	private final String mName;
	private final String mVersion;
	private final String mType;
	private final byte[] mData;
	
	/**
	 * @param pName name of the resource, the file name on the device
	 * @param pVersion version of the resource
	 * @param pType type of the resource
	 * @param pData the bytes
	 */
	public FResourceData( final String pName, final String pVersion, final String pType,
			final byte[] pData )
	{
		mName = pName;
		mVersion = pVersion;
		mType = pType;
		mData = pData;
	}
	
	/**
	 * @return name of the resource
	 */
	public String getName( )
	{
		return mName;
	}
	
	/**
	 * @return version of the resource
	 */
	public String getVersion( )
	{
		return mVersion;
	}
	
	/**
	 * @return type of the resource
	 */
	public String getType( )
	{
		return mType;
	}
	
	/**
	 * @return the bytes
	 */
	public byte[] getData( )
	{
		return mData;
	}
	
	/**
	 * @param pPacketSize bytes per packet
	 * @return number of packets the bytes need, the last one possibly shorter
	 */
	public int computePacketCount( final int pPacketSize )
	{
		return (mData.length + pPacketSize - 1) / pPacketSize;
	}
}
