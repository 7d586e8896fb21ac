package de.dorrevia.mtext.editor.ui;

/**
 * A condition for a search of keywords, with a description and a flag telling
 * whether the condition is combined by conjunction (AND) or disjunction (OR).
 * 
 */
public class SearchCondition {
    private final boolean mConditionAnd;
    private final String[] mKeywords;
    private final String mDescription;

    /**
     * A single keyword with an empty description, combined by OR.
     */
    public SearchCondition(final String keyword) {
        this(new String[] {keyword}, "", false);
    }
    
    public SearchCondition(final String[] keywords, final String description, final boolean conditionAnd) {
        mConditionAnd = conditionAnd;
        // Null description and keywords are replaced here, so the getters never return null.
        mDescription = description == null ? "" : description;
        mKeywords = keywords == null ? new String[] {} : keywords;
    }
    
    public boolean isConditionAnd() {
        return mConditionAnd;
    }
    
    public String[] getKeywords() {
        // This is the array passed to the constructor, not a copy, so changes to it are visible
        // through this condition.
        return mKeywords;
    }
    
    public String getDescription() {
        return mDescription;
    }
}
