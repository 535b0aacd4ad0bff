/*
 * One start profile: the JSON file it was read from, its short and long description and its node
 * tree (the windows under gui/views and their settings).
 */
package de.jallefen.app;

import de.jallefen.object.tree.FNode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Start profile of the application.
 */
public class FAppProfile
{
	private static final ObjectMapper sMapper = new ObjectMapper();
	
	private final File mFile;
	private final String mShortDescription;
	private final String mLongDescription;
	private final FNode mRoot;
	
	/**
	 * @param pFile file the profile was read from
	 * @param pShortDescription name shown in the profile list
	 * @param pLongDescription text shown for the selected profile
	 * @param pRoot node tree of the profile
	 */
	public FAppProfile( final File pFile, final String pShortDescription,
			final String pLongDescription, final FNode pRoot )
	{
		mFile = pFile;
		mShortDescription = pShortDescription;
		mLongDescription = pLongDescription;
		mRoot = pRoot;
	}
	
	/**
	 * @param pFile profile file
	 * @return the profile read from it
	 * @throws IOException when the file cannot be read or parsed
	 */
	public static FAppProfile load( final File pFile ) throws IOException
	{
		Map<?, ?> tMap = sMapper.readValue(pFile, Map.class);
		return new FAppProfile(pFile, String.valueOf(tMap.get("shortDescription")),
				String.valueOf(tMap.get("longDescription")),
				FNode.fromMap("profile", (Map<?, ?>) tMap.get("root")));
	}
	
	/**
	 * Writes the descriptions and the node tree.
	 * @param pFile file to write
	 * @throws IOException when the file cannot be written
	 */
	public void save( final File pFile ) throws IOException
	{
		Map<String, Object> tMap = new LinkedHashMap<String, Object>();
		tMap.put("shortDescription", mShortDescription);
		tMap.put("longDescription", mLongDescription);
		tMap.put("root", mRoot.toMap());
		pFile.getParentFile().mkdirs();
		sMapper.writerWithDefaultPrettyPrinter().writeValue(pFile, tMap);
	}
	
	/**
	 * @return path of the profile's file
	 */
	public String getPath( )
	{
		return mFile.getPath();
	}
	
	/**
	 * @return name of the profile's file
	 */
	public String getFileName( )
	{
		return mFile.getName();
	}
	
	/**
	 * @return name shown in the profile list
	 */
	public String getShortDescription( )
	{
		return mShortDescription;
	}
	
	/**
	 * @return text shown for the selected profile
	 */
	public String getLongDescription( )
	{
		return mLongDescription;
	}
	
	/**
	 * @return node tree of the profile
	 */
	public FNode getRoot( )
	{
		return mRoot;
	}
}
