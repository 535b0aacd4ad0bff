package de.jallefen.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images of the program by key, each loaded once from its file.
 */
public class FImageRegistry
{
	private static FImageRegistry sInstance;
	private final Map<String, Image> mImages = new HashMap<String, Image>();
	
	/**
	 * @return the registry shared by all windows
	 */
	public static synchronized FImageRegistry getInstance( )
	{
		if (sInstance == null)
		{
			sInstance = new FImageRegistry();
		}
		return sInstance;
	}
	
	/**
	 * Loads an image under a key, unless the key is already taken.
	 * @param pKey key of the image
	 * @param pFilePath path of the image file
	 */
	public synchronized void addImage( final String pKey, final String pFilePath )
	{
		if (!mImages.containsKey(pKey))
		{
			mImages.put(pKey, new Image(Display.getDefault(), pFilePath));
		}
	}
	
	/**
	 * @param pKey key of the image
	 * @return the image, or null for an unknown key
	 */
	public synchronized Image getImage( final String pKey )
	{
		return mImages.get(pKey);
	}
}
