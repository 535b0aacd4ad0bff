package de.jallefen.project.workbench.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * Creates fonts once per name, size and style and keeps them for the program's run.
 */
public final class FFonts
{
	private static final Map<String, Font> sFonts = new HashMap<String, Font>();
	
	private FFonts( ) {}
	
	/**
	 * @param pSize height in points
	 * @param pStyle SWT style bits, e.g. SWT.NORMAL
	 * @return a fixed-width font
	 */
	public static Font getMonospacedFont( final int pSize, final int pStyle )
	{
		return getFont("Monospace", pSize, pStyle);
	}
	
	/**
	 * @param pSize height in points
	 * @param pStyle SWT style bits, e.g. SWT.NONE
	 * @return the system font in the given size and style
	 */
	public static Font getDefaultFont( final int pSize, final int pStyle )
	{
		return getFont(Display.getDefault().getSystemFont().getFontData()[0].getName(), pSize, pStyle);
	}
	
	private static synchronized Font getFont( final String pName, final int pSize, final int pStyle )
	{
		return sFonts.computeIfAbsent(pName + "-" + pSize + "-" + pStyle,
				k -> new Font(Display.getDefault(), pName, pSize, pStyle));
	}
}
