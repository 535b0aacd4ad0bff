/*
 * Natural order of texts: runs of digits compare by their number, everything else character by
 * character, so "A2" comes before "A10".
 */
package de.jallefen.util.compare;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares texts in natural ("alphanumeric") order.
 */
public class FAlphaNumericComparator implements Comparator<String>
{
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare( final String pFirst, final String pSecond )
	{
		int i = 0;
		int j = 0;
		while (i < pFirst.length() && j < pSecond.length())
		{
			char tA = pFirst.charAt(i);
			char tB = pSecond.charAt(j);
			if (Character.isDigit(tA) && Character.isDigit(tB))
			{
				int tEndA = endOfDigits(pFirst, i);
				int tEndB = endOfDigits(pSecond, j);
				int tResult = new BigInteger(pFirst.substring(i, tEndA))
						.compareTo(new BigInteger(pSecond.substring(j, tEndB)));
				if (tResult != 0)
				{
					return tResult;
				}
				i = tEndA;
				j = tEndB;
			}
			else
			{
				if (tA != tB)
				{
					return tA - tB;
				}
				i++;
				j++;
			}
		}
		return (pFirst.length() - i) - (pSecond.length() - j);
	}
	
	private static int endOfDigits( final String pText, final int pStart )
	{
		int tEnd = pStart;
		while (tEnd < pText.length() && Character.isDigit(pText.charAt(tEnd)))
		{
			tEnd++;
		}
		return tEnd;
	}
}
