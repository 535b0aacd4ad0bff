/*
 * Colours script text line by line: keywords, string and character literals, and "//" comments
 * to the end of the line. It keeps no state, so one styler can serve several editors.
 */
package de.jallefen.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

/**
 * Syntax colouring of script lines.
 */
public class FLineStyler implements LineStyleListener
{
	/**
	 * All instances share these static colours.
	 */
	private static final Color KEYWORD = new Color(127, 0, 85);
	private static final Color STRING = new Color(42, 0, 255);
	private static final Color COMMENT = new Color(63, 127, 95);
	/**
	 * The lookup is exact and case-sensitive, and it matches only whole identifiers, so "format"
	 * is not coloured for its "for".
	 */
	private static final Set<String> KEYWORDS = Set.of("boolean", "break", "byte", "case", "catch",
			"char", "class", "continue", "default", "do", "double", "else", "false", "final", "finally",
			"float", "for", "if", "import", "instanceof", "int", "long", "new", "null", "private",
			"protected", "public", "return", "short", "static", "super", "switch", "this", "throw",
			"true", "try", "void", "while");
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.custom.LineStyleListener#lineGetStyle(org.eclipse.swt.custom.LineStyleEvent)
	 */
	@Override
	public void lineGetStyle( final LineStyleEvent pEvent )
	{
		// The scan runs left to right and never overlaps, so the ranges come out sorted as
		// StyledText needs them.
		List<StyleRange> tStyles = new ArrayList<StyleRange>();
		String tLine = pEvent.lineText;
		int i = 0;
		while (i < tLine.length())
		{
			char tChar = tLine.charAt(i);
			// A "//" inside a literal is never reached here, because the literal branch skips past
			// it, so "a//b" stays one string.
			if (tLine.startsWith("//", i))
			{
				// Style ranges use offsets into the whole text, hence lineOffset plus the index
				// within the line.
				tStyles.add(style(pEvent.lineOffset + i, tLine.length() - i, COMMENT, SWT.NORMAL));
				break;
			}
			if (tChar == '"' || tChar == '\'')
			{
				int tEnd = i + 1;
				while (tEnd < tLine.length() && tLine.charAt(tEnd) != tChar)
				{
					// A backslash skips the escaped character: in "a\"b" the scan steps 1, 2, 4, 5
					// and stops on the closing quote at 5.
					tEnd += tLine.charAt(tEnd) == '\\' ? 2 : 1;
				}
				// The bound also covers unterminated literals and a trailing backslash that
				// stepped past the end: for "a\ of length 3, tEnd reaches 4 and is clamped to 3.
				tEnd = Math.min(tEnd + 1, tLine.length());
				tStyles.add(style(pEvent.lineOffset + i, tEnd - i, STRING, SWT.NORMAL));
				i = tEnd;
			}
			else if (Character.isJavaIdentifierStart(tChar))
			{
				int tEnd = i + 1;
				while (tEnd < tLine.length() && Character.isJavaIdentifierPart(tLine.charAt(tEnd)))
				{
					tEnd++;
				}
				// Only whole identifiers are looked up, and other identifiers just advance the
				// scan.
				if (KEYWORDS.contains(tLine.substring(i, tEnd)))
				{
					tStyles.add(style(pEvent.lineOffset + i, tEnd - i, KEYWORD, SWT.BOLD));
				}
				i = tEnd;
			}
			else
			{
				i++;
			}
		}
		// The event's styles are replaced; a line with nothing to colour gets an empty array.
		pEvent.styles = tStyles.toArray(new StyleRange[0]);
	}
	
	private static StyleRange style( final int pStart, final int pLength, final Color pColor, final int pFontStyle )
	{
		// A null background leaves the widget's own background.
		return new StyleRange(pStart, pLength, pColor, null, pFontStyle);
	}
}
