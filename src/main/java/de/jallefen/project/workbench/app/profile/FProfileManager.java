/*
 * Knows the start profiles: the user's (<user_app>/profiles/*.json) and then each shipped one
 * (data/defaults/profiles/*.json) the user has no copy of. The active profile is the loaded one
 * or, before one is loaded, the last used one recorded in the settings.
 */
package de.jallefen.project.workbench.app.profile;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppDb;
import de.jallefen.app.FAppProfile;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manager of the start profiles of the application database.
 */
public class FProfileManager
{
	private static FProfileManager sInstance;
	
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private final FAppDb mDb;
	
	/**
	 * @param pDb database whose settings record the last used profile
	 */
	public FProfileManager( final FAppDb pDb )
	{
		mDb = pDb;
	}
	
	/**
	 * @return the manager of the running application's database
	 */
	public static synchronized FProfileManager getInstance( )
	{
		if (sInstance == null || sInstance.mDb != FApp.AppDb)
		{
			sInstance = new FProfileManager(FApp.AppDb);
		}
		return sInstance;
	}
	
	/**
	 * @return the user's profiles, then the shipped ones without a user copy of the same name
	 */
	public List<FAppProfile> getProfiles( )
	{
		List<FAppProfile> tProfiles = new ArrayList<FAppProfile>();
		Set<String> tNames = new HashSet<String>();
		for (String tFolder : new String[] {FApp.App.getPath("user_app") + "profiles",
				FApp.App.getPath("data") + "defaults" + File.separator + "profiles"})
		{
			File[] tFiles = new File(tFolder).listFiles((pDir, pName) -> pName.endsWith(".json"));
			if (tFiles == null)
			{
				continue;
			}
			Arrays.sort(tFiles);
			for (File tFile : tFiles)
			{
				if (tNames.add(tFile.getName()))
				{
					try
					{
						tProfiles.add(FAppProfile.load(tFile));
					}
					catch (IOException tE)
					{
						mLogger.error("Cannot read profile " + tFile, tE);
					}
				}
			}
		}
		return tProfiles;
	}
	
	/**
	 * @return the loaded profile, else the last used one, else null
	 */
	public FAppProfile getActiveProfile( )
	{
		if (mDb.getActiveProfile() != null)
		{
			return mDb.getActiveProfile();
		}
		String tName = mDb.getSettings().node("profiles").property("lastused");
		for (FAppProfile tProfile : getProfiles())
		{
			if (tProfile.getFileName().equals(tName))
			{
				return tProfile;
			}
		}
		return null;
	}
	
	/**
	 * Records the profile in the settings, to be preselected at the next start.
	 * @param pProfile the chosen profile
	 */
	public void setLastUsedProfile( final FAppProfile pProfile )
	{
		mDb.getSettings().node("profiles").putProperty("lastused", pProfile.getFileName());
	}
}
