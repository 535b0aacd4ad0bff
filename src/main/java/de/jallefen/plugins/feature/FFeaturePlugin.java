package de.jallefen.plugins.feature;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;

/**
 * Plugin of the feature windows, which send single commands to the device.
 */
public class FFeaturePlugin extends FPlugin
{
	/** Action that opens a feature window. */
	public static final String SHOW = "feature_show";
	
	/** Number shown in the caption of the next feature window. */
	private int mViewCounter = 1;
	
	/**
	 * Creates the plugin.
	 */
	public FFeaturePlugin( )
	{
		super("feature");
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.plugins.FPlugin#execute(java.lang.String, de.jallefen.object.tree.FNode)
	 */
	@Override
	public void execute( final String pAction, final FNode pSaved )
	{
		if (SHOW.equals(pAction))
		{
			new FFeatureControl(this, pSaved);
		}
	}
	
	/**
	 * @return number shown in the caption of the next feature window
	 */
	public int getViewCounter( )
	{
		return mViewCounter;
	}
	
	/**
	 * @param pViewCounter number shown in the caption of the next feature window
	 */
	public void setViewCounter( final int pViewCounter )
	{
		mViewCounter = pViewCounter;
	}
}
