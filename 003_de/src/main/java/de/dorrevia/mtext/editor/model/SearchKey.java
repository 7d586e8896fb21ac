package de.dorrevia.mtext.editor.model;

/**
 * A keyword/value pair.
 */
public class SearchKey {
    /**
     * Both values are stored as given and may be null. The accessors are package-private, so only
     * this package reads the pair.
     */
    private final String mKeyWord;
    private final String mValue;
    
    public SearchKey(String keyWord, String value) {
        mKeyWord = keyWord;
        mValue = value;
    }
    /**
     * Returns the keyword.
     * @return a String.
     */
    String getKeyWord() {
        return mKeyWord;
    }
    /**
     * Returns the value.
     * @return a String.
     */
    String getValue() {
        return mValue;
    }
}
