/*
 * The application's access point: the one running application (App) and its database (AppDb),
 * its name and the folders it reads and writes. "data" is the data/ folder of the working
 * directory, "user_app" the user's .workbench folder, created on first use.
 */
package de.jallefen.app;

import java.io.File;

/**
 * Base class of the application.
 */
public abstract class FApp
{
	/** The running application. */
	public static FApp App;
	/** The running application's settings and active profile. */
	public static FAppDb AppDb;
	
	private final FVersion mVersion;
	
	/**
	 * Makes this the running application and loads its database.
	 * @param pName name of the program
	 */
	protected FApp( final String pName )
	{
		App = this;
		mVersion = new FVersion(pName);
		AppDb = new FAppDb(getPath("user_app"));
	}
	
	/**
	 * @return the program's version information
	 */
	public FVersion getVersion( )
	{
		return mVersion;
	}
	
	/**
	 * @param pKey "data" or "user_app"
	 * @return the folder's path, ending with a separator
	 */
	public String getPath( final String pKey )
	{
		switch (pKey)
		{
			case "data":
				return "data" + File.separator;
			case "user_app":
				File tFolder = new File(System.getProperty("user.home"), ".workbench");
				tFolder.mkdirs();
				return tFolder.getPath() + File.separator;
			default:
				throw new IllegalArgumentException("Unknown path " + pKey);
		}
	}
	
	/**
	 * Version information of the program.
	 */
	public static class FVersion
	{
		private final String mName;
		
		/**
		 * @param pName name of the program
		 */
		public FVersion( final String pName )
		{
			mName = pName;
		}
		
		/**
		 * @return name of the program
		 */
		public String getName( )
		{
			return mName;
		}
	}
}
