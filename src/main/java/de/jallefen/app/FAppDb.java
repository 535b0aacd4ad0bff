/*
 * The application's database: the settings (<user_app>/settings.json) and the active profile.
 * Saving writes the settings, the active profile or both; the active profile always goes to
 * <user_app>/profiles/<its file name>, so a shipped profile file is never written.
 */
package de.jallefen.app;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Settings and active profile of the application.
 */
public class FAppDb
{
	/** {@link #save(int)} part: the active profile. */
	public static final int SAVE_PROFILE = 2;
	/** {@link #save(int)} part: the settings, including the last used profile. */
	public static final int SAVE_SETTINGS = 4;
	
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private final ObjectMapper mMapper = new ObjectMapper();
	private final String mUserApp;
	private final FNode mSettings;
	private FNode mProfile = new FNode("profile");
	private FAppProfile mActiveProfile;
	
	/**
	 * Loads the settings of the user's folder; a missing or unreadable file gives empty settings.
	 * @param pUserApp the user's application folder, ending with a separator
	 */
	public FAppDb( final String pUserApp )
	{
		mUserApp = pUserApp;
		FNode tSettings = new FNode("settings");
		File tFile = new File(pUserApp + "settings.json");
		if (tFile.exists())
		{
			try
			{
				tSettings = FNode.fromMap("settings", mMapper.readValue(tFile, Map.class));
			}
			catch (IOException tE)
			{
				mLogger.error("Cannot read " + tFile, tE);
			}
		}
		mSettings = tSettings;
	}
	
	/**
	 * @return the settings tree
	 */
	public FNode getSettings( )
	{
		return mSettings;
	}
	
	/**
	 * @return the active profile's tree, or an empty tree while no profile is active
	 */
	public FNode getProfile( )
	{
		return mProfile;
	}
	
	/**
	 * @return the active profile, null while none is loaded
	 */
	public FAppProfile getActiveProfile( )
	{
		return mActiveProfile;
	}
	
	/**
	 * @param pProfile the profile whose tree the windows use from now on
	 */
	public void setActiveProfile( final FAppProfile pProfile )
	{
		mActiveProfile = pProfile;
		mProfile = pProfile.getRoot();
	}
	
	/**
	 * Writes the chosen parts; a part that cannot be written is logged.
	 * @param pParts sum of {@link #SAVE_PROFILE} and {@link #SAVE_SETTINGS}
	 */
	public void save( final int pParts )
	{
		try
		{
			if ((pParts & SAVE_SETTINGS) != 0)
			{
				new File(mUserApp).mkdirs();
				mMapper.writerWithDefaultPrettyPrinter().writeValue(
						new File(mUserApp + "settings.json"), mSettings.toMap());
			}
			if ((pParts & SAVE_PROFILE) != 0 && mActiveProfile != null)
			{
				mActiveProfile.save(new File(mUserApp + "profiles", mActiveProfile.getFileName()));
			}
		}
		catch (IOException tE)
		{
			mLogger.error("Cannot save", tE);
		}
	}
}
