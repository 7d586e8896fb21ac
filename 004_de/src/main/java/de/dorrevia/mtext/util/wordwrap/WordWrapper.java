/*
 * Wraps text into lines no wider than a box, measuring width with the supplied ITextWidth rather
 * than by character count. The public wordwrap splits the text into lines, wraps each line on its
 * own and joins the results, so existing line breaks stay. Inside a line, words are packed
 * greedily, and a word wider than the box is cut into pieces by wordwrapWord.
 */
package de.dorrevia.mtext.util.wordwrap;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link WordWrapper} puts lines of text into boxes of the same width.
 */
public class WordWrapper {

	private WordWrapper()
	{ }

	/**
	 * Example with width equal to character count and boxWidth 10: "aaa bbb cccc" sums 3, then
	 * 3+1+3=7, then 7+4+1=12 > 10, so the result is "aaa bbb" and "cccc".
	 */
	private static List<String> wordwrapLine(String line, int boxWidth, ITextWidth textWidth)
	{
		List<String> res = new ArrayList<String>();
		// Consecutive spaces give empty pieces, and each empty piece adds one space to the pending
		// gap, so "a  b" keeps two spaces before b.
		String[] split = line.split(" ");
		StringBuilder sb = new StringBuilder();
		StringBuilder sbSpaces = new StringBuilder();
		int sumWidth = 0;
		for (int i = 0; i < split.length; i++) {
			String word = split[i];
			if (word.length() == 0) {
				sbSpaces.append(" ");
				continue;
			}
			int wordWidth = textWidth.textWidth(word);
			sumWidth += wordWidth;
			sumWidth += textWidth.textWidth(sbSpaces.toString());
	
			if (sumWidth <= boxWidth)
			{
				sb.append(sbSpaces);
				sb.append(word);
			}
			else if (wordWidth > boxWidth)
			{
				// a single word is longer than the box width,
				// so split it character-wise across several lines
				if (sb.length()>0)
				{
					res.add(sb.toString());
					sb.setLength(0);
				}
				// The list is never empty here, because the last character of a non-empty word
				// always stays in the buffer.
				List<String> splitWord = wordwrapWord(word, boxWidth, textWidth);
				for (int j=0;j<splitWord.size()-1;j++)
				{
					res.add(splitWord.get(j));
				}
				// The last piece stays open so the next words can join it, and the width count
				// restarts from that piece.
				String lastPart = splitWord.get(splitWord.size()-1);
				sumWidth = textWidth.textWidth(lastPart);
				sb.setLength(0);
				sb.append(lastPart);
			}
			else
			{
				if (sb.length()>0)
				{
					res.add(sb.toString());
				}
				// The pending gap is dropped when a word starts a new line, so wrapped lines do
				// not begin with spaces.
				sumWidth = wordWidth;
				sb.setLength(0);
				sb.append(word);
			}
			// Resets the gap to the single space that split removed between words.
			sbSpaces.setLength(0);
			sbSpaces.append(" ");
		}
		// An empty line still gives one empty output line.
		if (sb.length()!=0 || res.isEmpty())
		{
			res.add(sb.toString());
		}
		return res;
	}

	/**
	 * Each piece is the longest run of characters that measures at most boxWidth; for example,
	 * with boxWidth 3, "abcdefg" gives "abc", "def", "g".
	 */
	private static List<String> wordwrapWord(String word, int boxWidth, ITextWidth textWidth)
	{
		List<String> res = new ArrayList<String>();
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < word.length(); i++) {
		
			if (textWidth.textWidth(buffer.toString()+word.charAt(i)) <= boxWidth)
			{
				buffer.append(word.charAt(i));
			}
			else
			{
				res.add(buffer.toString());
				buffer = new StringBuffer();
				buffer.append(word.charAt(i));
			}
		}
		if (buffer.length()!=0)
		{
			res.add(buffer.toString());
		}
		
		return res;
	}

	private static List<String> wordwrap(List<String> lines, int boxWidth, ITextWidth textWidth)
	{
		List<String> result = new ArrayList<String>();
		for (int i=0;i<lines.size();i++)
		{
			result.addAll(wordwrapLine(lines.get(i), boxWidth, textWidth));
		}
		return result;
	}

	/**
	 * Blank input lines each give one empty output line, so blank lines survive wrapping.
	 */
	public static List<String> wordwrap(String text, int boxWidth, ITextWidth textWidth)
	{
		return wordwrap(splitLines(text), boxWidth, textWidth); 
	}

	public static List<String> splitLines(String text) 
	{
		return StringUtilities.splitLines(text);
	}

}
