package de.dorrevia.mspell.impl;

/**
 * An implementation of the Levenshtein distance Algorithm. Using the Levenshtein distance the
 * similarity of two words can be calculated.
 */
public final class LevenshteinDistance {

    private static final float DEFAULT_SIMILARITY_SHORT = 0.5f;
    private static final float DEFAULT_SIMILARITY_LONG = 0.75f;

    private final char[] word;
    /**
     * Reused by every similarity call, so one instance must not be used by several threads at
     * once.
     */
    private int[][] d;
    private final float similarity;

    /** The maximum edit distances given the source string from the first, second, ... char. */
    private final int[] maxDistances;

    /**
     * Creates a new instance with the given parameters.
     * @param word The word to compare to. Must not be null.
     * @param maxWordLength The maximum word length. Limits the size of word instances that can
     *        be compared.
     * @param similarity Two words will be considered as similar, if their Levenshtein similarity
     *        value is greater or equal than this value.
     */
    public LevenshteinDistance(final String word, final int maxWordLength,
            final float similarity) {
        this.similarity = similarity;
        int wordLength = word.length();
        // The matrix must fit both this word and the longest word compared, so the larger of the
        // two lengths is used.
        int realMaxWordLength = Math.max(wordLength, maxWordLength);
        this.word = word.toCharArray();
        for (int i = 0; i < this.word.length; i++) {
            // Lowercased once here. similarity lowercases the other word char by char, so
            // comparison ignores case.
            this.word[i] = Character.toLowerCase(this.word[i]);
        }
        this.maxDistances = new int[realMaxWordLength + 1];
        this.d = new int[word.length() + 1][realMaxWordLength + 1];

        for (int i = 0; i < this.maxDistances.length; i++) {
            // Allowed edit distance relative to the length of the shorter word.
            this.maxDistances[i] = (int) ((1 - similarity) * (float) Math.min(wordLength, i));
        }
    }

    /**
     * Constructs a new instance with the given word a maximum word length and the default
     * similarity. This is the same as calling {@link #LevenshteinDistance(String, int, float)}
     * with the same parameters and DEFAULT_SIMILARITY_SHORT, if the length of the given word is
     * < 4. Otherwise DEFAULT_SIMILARITY_LONG is used as similarity.
     * @param word The word. Must not be null.
     * @param maxWordLength The maximum word length.
     */
    public LevenshteinDistance(final String word, final int maxWordLength) {
        // Words under 4 chars use 0.5; all others use 0.75.
        this(word, maxWordLength, word.length() < 4
                ? DEFAULT_SIMILARITY_SHORT : DEFAULT_SIMILARITY_LONG);
    }

    /**
     * Returns the minimum similarity that two words must have so that they are considered
     * similar
     * @return The minimum similarity.
     */
    public float getSimilarity() {
        return similarity;
    }

    /**
     * Returns true, if the word is similar to the class' word given the similarity factor
     * provided in the constructor {@link #LevenshteinDistance(String, int, float)}. The
     * maximum allowed edit distance is <code>length_of_shorter_word * (1 -
     * similarity_factor)</code>.
     * @param word The second word. Must not be null. Must be less than maxWordLength.
     * @return True, if another word is similar enough.
     */
    public boolean isSimilar(final String word) {
        return similarity(word) >= similarity;
    }

    /**
     * Returns the similarity of the LevenshteinDistance word of this class to the given word.
     * @param word The word to compare to. This word must be shorter than maxWordLength (given
     *        in the contructor). Must not be null.
     * @return The similarity: 0 if none similar, 1 is identical.
     */
    public float similarity(final String word) {
        int n = word.length();
        // n may be at most max(maxWordLength, length of this word).
        if (n >= this.maxDistances.length) {
            throw new IllegalArgumentException("Word longer than max word length: " + word);
        }
        final int m = this.word.length;
        final int maxDistance = this.maxDistances[n];
        // If the length difference alone needs more edits than allowed, the threshold cannot be
        // reached, so 0 is returned without filling the matrix. An empty word also gives 0.
        if (m == 0 || n == 0 || maxDistance < Math.abs(n - m)) {
            return 0.0f;
        }

        int i, j;
        final int[][] d = this.d;
        final char[] word1 = this.word;

        // Initialize first column and first row.
        for (i = 0; i <= m; i++) {
            d[i][0] = i;
        }
        for (j = 0; j <= n; j++) {
            d[0][j] = j;
        }

        // For each cell of the matrix.
        for (i = 1; i <= m; i++) {
            // Compute the minimum possible edit distance. If it is larger than
            // the current maximum distance there will be no match possible.
            int colMin = n;
            final char ch1 = word1[i - 1];
            // 0 marks that this word has no next char.
            final char nextCh1 = i < m ? word1[i] : 0;
            for (j = 1; j <= n; j++) {
                // Distance is either 0 if the characters match or 1 if they
                // don't.
                final char ch2 = Character.toLowerCase(word.charAt(j - 1));
                boolean differ = ch1 != ch2;
                // If ch2 equals the next char of this word, the other word's following char is
                // compared instead. This lets an adjacent swap, such as "ab" and "ba", match at
                // this cell.
                if (differ && ch2 == nextCh1 && j < n) {
                    // Useless character was inserted. Remove it.
                    differ = ch1 != Character.toLowerCase(word.charAt(j));
                }
                if (differ) {
                    // Take the smallest value of insertion, deletion or
                    // conversion and add 1.
                    d[i][j] = min(d[i - 1][j], d[i][j - 1], d[i - 1][j - 1]) + 1;
                } else {
                    // Take the smallest value of insertion, deletion or
                    // conversion.
                    d[i][j] = min(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1]);
                }
                colMin = Math.min(colMin, d[i][j]);
            }

            // Remove prefixes with too many changes.
            if (i > maxDistance && colMin > maxDistance) {
                return 0;
            }
        }

        // The value at the lower right corner contains the minimum cost to
        // transform the given word to this.word. It is related to the length
        // of the shorter of the two words.
        return 1.0f - (float) d[m][n] / (float) Math.min(m, n);
    }

    /**
     * Returns the minimum value of the given integer values.
     * @param a the first value.
     * @param b the second value.
     * @param c the third value.
     * @return The minimum value.
     */
    private static int min(final int a, final int b, final int c) {
        return Math.min(Math.min(a, b), c);
    }
}
