package de.jallefen.plugins.editor;

import org.eclipse.swt.graphics.Color;

/**
 * Colours of the editor's lines by kind.
 */
public final class FEditorColors
{
	/** A line that was sent. */
	public static final Color SUCCESS = new Color(0, 150, 0);
	/** A comment line. */
	public static final Color COMMENT = new Color(63, 127, 95);
	/** A line that is neither a comment nor a command. */
	public static final Color OTHERS = new Color(128, 128, 128);
	/** A PFAL command line. */
	public static final Color PFAL = new Color(0, 0, 192);
	/** Background of a selection being sent. */
	public static final Color GRAY = new Color(220, 220, 220);
	
	private FEditorColors( ) {}
}
