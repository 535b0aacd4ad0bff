package de.jallefen.project.workbench.util;

import org.eclipse.swt.graphics.Color;

/**
 * Colours shared by the workbench's windows.
 */
public final class FColors
{
	/** Light gray. */
	public static final Color GRAY = new Color(192, 192, 192);
	/** Yellow. */
	public static final Color YELLOW = new Color(255, 255, 0);
	
	private FColors( ) {}
}
