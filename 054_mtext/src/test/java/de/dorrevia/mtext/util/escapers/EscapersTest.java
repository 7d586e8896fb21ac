/*
 * Checks the URI, CSS string and file name escapers with sample input and its expected output.
 */
package de.dorrevia.mtext.util.escapers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EscapersTest
{
    @Test
    void uriEscaperKeepsPathCharactersAndEncodesTheRest()
    {
        // A backslash becomes a slash, the blank becomes %20, and ä becomes its two UTF-8 bytes;
        // the ?, = and the dot stay.
        assertEquals("dir/my%20file%C3%A4.xml?x=1", URIEscaper.escape("dir\\my file\u00e4.xml?x=1"));
    }

    @Test
    void validUrisAreNotEncodedTwice()
    {
        // An existing %20 is kept as it is, and a blank gives the same result.
        assertEquals("a%20b/c", URIEscaper.toValidURIString("a%20b/c"));
        assertEquals("a%20b/c", URIEscaper.toValidURIString("a b/c"));
    }

    @Test
    void queryParameterSeparatorsStayUnencoded()
    {
        // The & between query parameters stays, as do ? and =.
        assertEquals("dir/a%20b.xml?x=1&y=2", URIEscaper.toValidURIString("dir/a b.xml?x=1&y=2"));
    }

    @Test
    void cssStringEscaperEscapesBackslashAndLineBreaks()
    {
        // CR and LF become \d and \a; a blank ends \a because b is a hex digit, while \5c at the
        // end of the string needs none.
        assertEquals("a\\d\\a b\\5c", CSSEscaper.escapeCSSString("a\r\nb\\"));
    }

    @Test
    void filenameEscaperReplacesReservedCharacters()
    {
        // Each of ?, :, / and | becomes an underscore; a name without them comes back unchanged.
        assertEquals("a_b_c_d_e.txt", FilenameEscaper.escape("a?b:c/d|e.txt"));
        assertEquals("plain.txt", FilenameEscaper.escape("plain.txt"));
    }
}
