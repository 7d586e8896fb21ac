/*
 * Wraps text into lines that fit a width, measuring every candidate through the ITextWidth
 * callback. The text is first split into lines, and each line is wrapped on its own, with the
 * results joined in order. Within a line, words are added greedily, and a word wider than the box
 * on its own is cut character by character.
 */
package de.dorrevia.mtext.format.extensions.iforms.components.renderer.wordwrapper;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Wordwrapper class is used to break strings apart to fill a given width.
 *
 */
public class WordWrapper {
    /**
     * Splits at single spaces. Runs of spaces become empty tokens, which are collected in sbSpaces
     * and kept between words on the same output line. An empty line yields one empty entry. Example
     * with width 1 per char and box 10: "aaaa bbbb cc" gives "aaaa bbbb" (9) and then "cc",
     * because adding it makes 12.
     */
    private List<String> wordwrapLine(String line,int boxWidth,ITextWidth textWidth) {
        ArrayList<String> result = new ArrayList<String>();

        // String.split drops trailing empty strings, so trailing spaces vanish. Leading and
        // repeated spaces remain as empty tokens.
        String splited[] = line.split(" ");
        StringBuilder sb = new StringBuilder();
        StringBuilder sbSpaces = new StringBuilder();
        int sumWidth = 0;

        for ( int i = 0 ; i < splited.length ; i++ ) {
            String word = splited[i];

            if ( word.equals("") ) {
                sbSpaces.append(" ");
            } else {
                int wordWidth = textWidth.textWidth(word);
                sumWidth += wordWidth;
                // The pending separator is measured as well. After the first word, sbSpaces holds
                // one space, or more if several spaces followed.
                sumWidth += textWidth.textWidth(sbSpaces.toString());
                if ( sumWidth <= boxWidth ) {
                    sb.append(sbSpaces);
                    sb.append(word);
                } else {
                    if ( wordWidth > boxWidth ) {
                        if ( sb.length() > 0 ) {
                            result.add(sb.toString());
                            sb.setLength(0);
                        }

                        List<String> splittedWord = wordwrapWord(word,boxWidth,textWidth);
                        for ( int j = 0 ; j < splittedWord.size() - 1 ; j++ ) {
                            result.add(splittedWord.get(j));
                        }
                        String lastPart = splittedWord.get(splittedWord.size() - 1);
                        // The running width restarts at the width of the last fragment, so
                        // following words can still join that fragment's line.
                        sumWidth = textWidth.textWidth(lastPart);
                        sb.setLength(0);
                        sb.append(lastPart);
                    } else {
                        if ( sb.length() > 0 ) {
                            result.add(sb.toString());
                        }
                        // A break drops the pending spaces, so the new line starts directly with
                        // the word.
                        sumWidth = wordWidth;
                        sb.setLength(0);
                        sb.append(word);
                    }
                }
                sbSpaces.setLength(0);
                sbSpaces.append(" ");
            }
        }

        if ( sb.length() != 0 || result.isEmpty() ) {
            result.add(sb.toString());
        }

        return result;
    }

    private List<String> wordwrapWord(String word,int boxWidth,ITextWidth textWidth) {
        ArrayList<String> res = new ArrayList<String>();

        StringBuffer buffer = new StringBuffer();
        for ( int i = 0 ; i < word.length() ; i++ ) {
            // Greedy per character: the whole buffer plus the next character is measured each
            // time. For example, with width 1 per character and box 3, "abcdefg" gives "abc",
            // "def", "g".
            if ( textWidth.textWidth(buffer.toString() + word.charAt(i)) <= boxWidth ) {
                buffer.append(word.charAt(i));
            } else {
                res.add(buffer.toString());
                buffer = new StringBuffer();
                buffer.append(word.charAt(i));
            }
        }

        if ( buffer.length() != 0 ) {
            res.add(buffer.toString());
        }

        return res;
    }

    private List<String> wordwrap(List<String> lines,int boxWidth,ITextWidth textWidth) {
        ArrayList<String> result = new ArrayList<String>();
        for ( int i = 0 ; i < lines.size() ; i++ ) {
            result.addAll(wordwrapLine(lines.get(i),boxWidth,textWidth));
        }
        return result;
    }

    /**
     * Public entry point. The width units are whatever textWidth returns, and boxWidth has to use
     * the same units.
     */
    public List<String> wordwrap(String text,int boxWidth,ITextWidth textWidth) {
        return wordwrap(StringUtilities.splitLines(text),boxWidth,textWidth);
    }
}
