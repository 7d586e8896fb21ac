package de.dorrevia.mtext.tonic.utils.shared.hyphenation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hyphenation rules of one language: Liang's hyphenation patterns, a list of exception words
 * with their fixed hyphenation, the character classes that tell which characters are letters and
 * how they are normalized, and the minimum number of characters before and after a hyphen.
 * <p>
 * A pattern is given as its letters (a leading or trailing '.' stands for the start or end of the
 * word) and its inter-letter values, one digit for each position before, between and after the
 * letters; an odd value permits a hyphen there, the highest value of all matching patterns wins.
 * An exception is given as the word and the word with '-' at the permitted hyphen positions.
 */
public class HyphenationTree {

    private static final char WORD_BOUNDARY = '.';
    private static final char EXCEPTION_HYPHEN = '-';

    /** the letters of the patterns, each mapped to the index of its values */
    private final TernaryTree mPatterns = new TernaryTree();
    private final List<String> mPatternValues = new ArrayList<String>();

    /** each letter mapped to its normalized form; empty if no classes are defined */
    private Map<Character, Character> mClasses = new HashMap<Character, Character>();

    /** the exception words mapped to their hyphenated forms */
    private Map<String, String> mExceptions = new HashMap<String, String>();

    private Integer mHyphenMinBefore;
    private Integer mHyphenMinAfter;

    public HyphenationTree() {
    }

    /**
     * Creates the tree of a loaded pattern list.
     *
     * @param patternList the classes, exceptions, patterns and minimums
     */
    public HyphenationTree(HyphenationPatternList patternList) {
        for (String chargroup : patternList.getClasses()) {
            addClass(chargroup);
        }
        for (Map.Entry<String, String> exception : patternList.getExceptions().entrySet()) {
            addException(exception.getKey(), exception.getValue());
        }
        for (Map.Entry<String, String> pattern : patternList.getPatterns().entrySet()) {
            addPattern(pattern.getKey(), pattern.getValue());
        }
        setHyphenMin(patternList.getMinBefore(), patternList.getMinAfter());
        trimToSize();
    }

    /**
     * Adds a character class: all characters of the group are letters and are normalized to the
     * first character of the group.
     */
    public void addClass(String chargroup) {
        if (chargroup.length() > 0) {
            Character normalized = Character.valueOf(chargroup.charAt(0));
            for (int i = 0; i < chargroup.length(); i++) {
                mClasses.put(Character.valueOf(chargroup.charAt(i)), normalized);
            }
        }
    }

    /**
     * Adds an exception word.
     *
     * @param word the word
     * @param hyphenatedword the word with '-' at each permitted hyphen position
     */
    public void addException(String word, String hyphenatedword) {
        mExceptions.put(word, hyphenatedword);
    }

    /**
     * Adds a pattern.
     *
     * @param pattern the letters of the pattern
     * @param values the inter-letter values, one more than the letters
     */
    public void addPattern(String pattern, String values) {
        mPatterns.insert(pattern, mPatternValues.size());
        mPatternValues.add(values);
    }

    public void setHyphenMin(Integer before, Integer after) {
        mHyphenMinBefore = before;
        mHyphenMinAfter = after;
    }

    public Integer getHyphenMinBefore() {
        return mHyphenMinBefore;
    }

    public Integer getHyphenMinAfter() {
        return mHyphenMinAfter;
    }

    /**
     * Releases the spare capacity left from loading, once all rules are added.
     */
    public void trimToSize() {
        mClasses = new HashMap<Character, Character>(mClasses);
        mExceptions = new HashMap<String, String>(mExceptions);
        if (mPatternValues instanceof ArrayList) {
            ((ArrayList<String>) mPatternValues).trimToSize();
        }
    }

    /**
     * Tells whether the given word is an exception word.
     */
    public boolean isOnExceptionList(char[] word, int offset, int len) {
        NormalizedWord normalized = normalize(word, offset, len);
        return normalized != null && mExceptions.containsKey(normalized.mLetters);
    }

    /**
     * Hyphenates a word.
     *
     * @param word the characters
     * @param offset the start of the word in the characters
     * @param len the length of the word
     * @param remainCharCount the minimum number of characters before a hyphen
     * @param pushCharCount the minimum number of characters after a hyphen
     * @return the hyphenation points relative to the offset, or {@code null} if the word can't be
     *         hyphenated
     */
    public Hyphenation hyphenate(char[] word, int offset, int len, int remainCharCount, int pushCharCount) {
        NormalizedWord normalized = normalize(word, offset, len);
        if (normalized == null) {
            return null;
        }
        String letters = normalized.mLetters;
        int letterCount = letters.length();
        int[] values;
        String exception = mExceptions.get(letters);
        if (exception != null) {
            values = exceptionValues(exception, letterCount);
        } else {
            values = patternValues(letters);
        }

        // values[i] belongs to the position before letter i
        List<Integer> points = new ArrayList<Integer>();
        for (int i = 1; i < letterCount; i++) {
            int before = i + normalized.mIgnoredAtStart;
            int after = len - before;
            if ((values[i] & 1) == 1 && before >= remainCharCount && after >= pushCharCount) {
                points.add(Integer.valueOf(before));
            }
        }
        if (points.isEmpty()) {
            return null;
        }
        int[] result = new int[points.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = points.get(i).intValue();
        }
        return new Hyphenation(result);
    }

    private static int[] exceptionValues(String hyphenated, int letterCount) {
        int[] values = new int[letterCount + 1];
        int letter = 0;
        for (int i = 0; i < hyphenated.length(); i++) {
            if (hyphenated.charAt(i) == EXCEPTION_HYPHEN) {
                if (letter <= letterCount) {
                    values[letter] = 1;
                }
            } else {
                letter++;
            }
        }
        return values;
    }

    private int[] patternValues(String letters) {
        String work = WORD_BOUNDARY + letters + WORD_BOUNDARY;
        // work position p is the position before work character p, that is before letter p - 1
        int[] workValues = new int[work.length() + 1];
        TernaryTree.Traversal traversal = mPatterns.newTraversal();
        for (int start = 0; start < work.length(); start++) {
            traversal.reset();
            for (int end = start; end < work.length(); end++) {
                TernaryTree.Step step = traversal.next(work.charAt(end));
                if (step == TernaryTree.Step.NOMATCH) {
                    break;
                }
                if (step == TernaryTree.Step.COMPLETE) {
                    String patternValues = mPatternValues.get(traversal.getResult());
                    for (int k = 0; k < patternValues.length() && start + k < workValues.length; k++) {
                        int value = Character.digit(patternValues.charAt(k), 10);
                        if (value > workValues[start + k]) {
                            workValues[start + k] = value;
                        }
                    }
                }
            }
        }
        int[] values = new int[letters.length() + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = workValues[i + 1];
        }
        return values;
    }

    /**
     * Normalizes the letters of a word. Non-letters at the start and at the end are left out; a
     * word with a non-letter between its letters can't be hyphenated.
     */
    private NormalizedWord normalize(char[] word, int offset, int len) {
        StringBuilder letters = new StringBuilder(len);
        int ignoredAtStart = 0;
        boolean endOfLetters = false;
        for (int i = offset; i < offset + len; i++) {
            Character normalized = normalize(word[i]);
            if (normalized == null) {
                if (letters.length() == 0) {
                    ignoredAtStart++;
                } else {
                    endOfLetters = true;
                }
            } else if (endOfLetters) {
                return null;
            } else {
                letters.append(normalized.charValue());
            }
        }
        return letters.length() == 0 ? null : new NormalizedWord(letters.toString(), ignoredAtStart);
    }

    private Character normalize(char c) {
        if (mClasses.isEmpty()) {
            return Character.isLetter(c) ? Character.valueOf(Character.toLowerCase(c)) : null;
        }
        return mClasses.get(Character.valueOf(c));
    }

    private static final class NormalizedWord {
        private final String mLetters;
        private final int mIgnoredAtStart;

        NormalizedWord(String letters, int ignoredAtStart) {
            mLetters = letters;
            mIgnoredAtStart = ignoredAtStart;
        }
    }
}
