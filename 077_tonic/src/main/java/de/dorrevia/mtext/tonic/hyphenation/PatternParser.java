package de.dorrevia.mtext.tonic.hyphenation;

import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a hyphenation dictionary and hands its entries to a {@link PatternConsumer}.
 * <p>
 * The dictionary is an XML document with the root {@code hyphenation-info} holding
 * <ul>
 * <li>{@code hyphen-char value="-"}: the character that marks the hyphens in the exceptions,</li>
 * <li>{@code hyphen-min before="2" after="3"}: the minimum number of characters before and after a
 * hyphen,</li>
 * <li>{@code classes}: whitespace separated character groups; all characters of a group are
 * letters equivalent to the first one,</li>
 * <li>{@code exceptions}: whitespace separated words with the hyphen character at each permitted
 * hyphen position (a {@code hyphen} element counts as a hyphen character too),</li>
 * <li>{@code patterns}: whitespace separated Liang patterns such as {@code .ach4}: letters with a
 * digit at the positions whose value is not 0.</li>
 * </ul>
 * Each exception is handed on as the word and the word with '-' at its hyphen positions; each
 * pattern as its letters and its inter-letter values, one digit more than letters.
 */
public class PatternParser extends DefaultHandler {

    private static final int NONE = 0;
    private static final int CLASSES = 1;
    private static final int EXCEPTIONS = 2;
    private static final int PATTERNS = 3;

    private final PatternConsumer mConsumer;
    private char mHyphenChar = '-';
    private int mSection = NONE;
    private final StringBuilder mToken = new StringBuilder();

    public PatternParser(PatternConsumer consumer) {
        mConsumer = consumer;
    }

    /**
     * Parses the dictionary.
     *
     * @param source the dictionary
     * @throws HyphenationException if the dictionary can't be read
     */
    public void parse(InputSource source) throws HyphenationException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(this);
            reader.setErrorHandler(this);
            reader.setEntityResolver(this);
            reader.parse(source);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new HyphenationException(e.getMessage(), e);
        }
    }

    /** The document type definition of the dictionary is not needed, so it is never loaded. */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("hyphen-char".equals(qName)) {
            String value = attributes.getValue("value");
            if (value != null && value.length() == 1) {
                mHyphenChar = value.charAt(0);
            }
        } else if ("hyphen-min".equals(qName)) {
            mConsumer.setHyphenMin(toInteger(attributes.getValue("before")), toInteger(attributes.getValue("after")));
        } else if ("classes".equals(qName)) {
            mSection = CLASSES;
        } else if ("exceptions".equals(qName)) {
            mSection = EXCEPTIONS;
        } else if ("patterns".equals(qName)) {
            mSection = PATTERNS;
        } else if ("hyphen".equals(qName) && mSection == EXCEPTIONS) {
            mToken.append(mHyphenChar);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("classes".equals(qName) || "exceptions".equals(qName) || "patterns".equals(qName)) {
            endToken();
            mSection = NONE;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (mSection == NONE) {
            return;
        }
        for (int i = start; i < start + length; i++) {
            if (Character.isWhitespace(ch[i])) {
                endToken();
            } else {
                mToken.append(ch[i]);
            }
        }
    }

    @Override
    public void error(org.xml.sax.SAXParseException e) throws SAXException {
        throw e;
    }

    private void endToken() {
        if (mToken.length() == 0) {
            return;
        }
        String token = mToken.toString();
        mToken.setLength(0);
        switch (mSection) {
            case CLASSES:
                mConsumer.addClass(token);
                break;
            case EXCEPTIONS:
                mConsumer.addException(token.replace(String.valueOf(mHyphenChar), ""), token.replace(mHyphenChar, '-'));
                break;
            case PATTERNS:
                mConsumer.addPattern(getPattern(token), getInterletterValues(token));
                break;
            default:
                break;
        }
    }

    /** The letters of a pattern: the pattern without its digits. */
    static String getPattern(String pattern) {
        StringBuilder letters = new StringBuilder(pattern.length());
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (!Character.isDigit(c)) {
                letters.append(c);
            }
        }
        return letters.toString();
    }

    /** The inter-letter values of a pattern: the digit at each position before, between and after its letters, or 0. */
    static String getInterletterValues(String pattern) {
        StringBuilder values = new StringBuilder(pattern.length() + 1);
        boolean digitPending = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (Character.isDigit(c)) {
                values.append(c);
                digitPending = true;
            } else {
                if (!digitPending) {
                    values.append('0');
                }
                digitPending = false;
            }
        }
        if (!digitPending) {
            values.append('0');
        }
        return values.toString();
    }

    private static Integer toInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
