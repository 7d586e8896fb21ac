/*
 * Loads hyphenation dictionaries through PatternParser into a HyphenationTree and checks the
 * hyphen points the tree then finds. load passes every consumer call straight on to the tree, and
 * points copies the positions out of a Hyphenation into an array for comparison. Further tests
 * check how patterns are split into letters and values, and that a malformed dictionary raises a
 * HyphenationException.
 */
package de.dorrevia.mtext.tonic.hyphenation;

import de.dorrevia.mtext.tonic.utils.shared.hyphenation.Hyphenation;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationException;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A hyphenation dictionary is read into a hyphenation tree, which then hyphenates words by its
 * patterns and exceptions.
 */
class PatternParserTest {

    /**
     * The doctype names a DTD file that need not exist, since PatternParser answers every entity
     * with empty input. With '=' as hyphen char, the exception reaches the tree as "table" and
     * "ta-ble"; the patterns arrive as "an" with "010" and ".ba" with "0004".
     */
    private static final String DICTIONARY = "<!DOCTYPE hyphenation-info SYSTEM \"hyphenation.dtd\">"
            + "<hyphenation-info><hyphen-char value=\"=\"/><hyphen-min before=\"2\" after=\"2\"/>"
            + "<exceptions>ta=ble</exceptions><patterns>a1n .ba4</patterns></hyphenation-info>";

    private static HyphenationTree load(String dictionary) throws HyphenationException {
        HyphenationTree tree = new HyphenationTree();
        // setHyphenMin gets null for a missing or unparsable attribute.
        new PatternParser(new PatternConsumer() {
            @Override
            public void addClass(String chargroup) {
                tree.addClass(chargroup);
            }

            @Override
            public void addException(String word, String hyphenatedword) {
                tree.addException(word, hyphenatedword);
            }

            @Override
            public void addPattern(String pattern, String values) {
                tree.addPattern(pattern, values);
            }

            @Override
            public void setHyphenMin(Integer before, Integer after) {
                tree.setHyphenMin(before, after);
            }
        }).parse(new InputSource(new StringReader(dictionary)));
        return tree;
    }

    private static int[] points(Hyphenation hyphenation) {
        int[] result = new int[hyphenation.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = hyphenation.getHyphenPosition(i);
        }
        return result;
    }

    @Test
    void hyphenatesByPatternsAndExceptions() throws Exception {
        HyphenationTree tree = load(DICTIONARY);
        assertEquals(2, tree.getHyphenMinBefore());
        assertEquals(2, tree.getHyphenMinAfter());

        char[] canada = "Canada".toCharArray();
        // "a1n" puts the odd value 1 between the a and the n, position 2, which leaves 2 letters
        // before and 4 after.
        assertArrayEquals(new int[] {2}, points(tree.hyphenate(canada, 0, canada.length, 2, 2)));
        // "a1n" permits ba-na-na, but the higher even value of ".ba4" forbids the first hyphen;
        // the leading non-letter is counted in the positions
        char[] banana = "(Banana".toCharArray();
        // In "(Banana" the pattern points fall at 3 and 5; ".ba4" puts 4 at position 3, and only 5
        // keeps the odd value.
        assertArrayEquals(new int[] {5}, points(tree.hyphenate(banana, 0, banana.length, 2, 2)));
        // the minimum after the hyphen leaves no point
        assertNull(tree.hyphenate(banana, 0, banana.length, 2, 3));

        char[] table = "Table".toCharArray();
        // The capitalized word still matches the lower-case exception.
        assertTrue(tree.isOnExceptionList(table, 0, table.length));
        // The exception "ta-ble" gives the single point 2.
        assertArrayEquals(new int[] {2}, points(tree.hyphenate(table, 0, table.length, 2, 2)));

        // A word with a digit in it is neither an exception nor given any point, even with
        // minimums of 1.
        char[] mixed = "ba1na".toCharArray();
        assertFalse(tree.isOnExceptionList(mixed, 0, mixed.length));
        assertNull(tree.hyphenate(mixed, 0, mixed.length, 1, 1));
    }

    @Test
    void patternValuesFollowTheLetters() {
        assertEquals(".ach", PatternParser.getPattern(".ach4"));
        // ".ach4" has a 0 before each of its four letters and the 4 after the last, five values in
        // all.
        assertEquals("00004", PatternParser.getInterletterValues(".ach4"));
        // For "1ban" the leading digit stands for the position before the b, and the other three
        // positions default to 0.
        assertEquals("1000", PatternParser.getInterletterValues("1ban"));
    }

    @Test
    void brokenDictionaryIsRejected() {
        // The patterns element is never closed, so the SAX parser fails, and parse wraps the
        // SAXException in a HyphenationException.
        assertThrows(HyphenationException.class, () -> load("<hyphenation-info><patterns>a1n</hyphenation-info>"));
    }
}
