package de.jallefen.plugins.editor;

/**
 * One edit of an editor, as undo needs it: where the new text starts, how long it is and the text
 * it replaced.
 */
public class TextChange
{
	private final int mStart;
	private final int mLength;
	private final String mReplacedText;
	
	/**
	 * @param pStart offset of the inserted text
	 * @param pLength length of the inserted text
	 * @param pReplacedText the text the edit replaced
	 */
	public TextChange( final int pStart, final int pLength, final String pReplacedText )
	{
		mStart = pStart;
		mLength = pLength;
		mReplacedText = pReplacedText;
	}
	
	/**
	 * @return offset of the inserted text
	 */
	public int getStart( )
	{
		return mStart;
	}
	
	/**
	 * @return length of the inserted text
	 */
	public int getLength( )
	{
		return mLength;
	}
	
	/**
	 * @return the text the edit replaced
	 */
	public String getReplacedText( )
	{
		return mReplacedText;
	}
}
