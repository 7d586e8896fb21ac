/*
 * Fixed set of three spellcheck outcomes, each a shared constant with an integer ident and a name.
 * Equality and hashing look only at the ident, so instances with the same ident count as equal
 * whatever their names. The private constructor means these three constants are the only
 * instances.
 */
package de.dorrevia.mtext.editor.model;

public class SpellcheckerResult {
    static final int CORRECT_ID = 0;
    static final int NOT_FOUND_ID = 1;
    static final int WRONG_CASE_ID = 2;

    /**
     * The idents match CORRECT_ID, NOT_FOUND_ID and WRONG_CASE_ID but are written as literals, so
     * changing one value means changing it in both places.
     */
    public static final SpellcheckerResult CORRECT = new SpellcheckerResult(0, "CORRECT");
    public static final SpellcheckerResult NOT_FOUND = new SpellcheckerResult(1, "NOT_FOUND");
    public static final SpellcheckerResult WRONG_CASE = new SpellcheckerResult(2, "WRONG_CASE");

    public static final String CORRECT_NAME = "CORRECT";
    public static final String NOT_FOUND_NAME = "NOT_FOUND";
    public static final String WRONG_CASE_NAME = "WRONG_CASE";

    private int mIdent;
    private String mName;

    private SpellcheckerResult(int ident, String name) {
        mIdent = ident;
        mName = name;
    }

    @Override
    public String toString() {
        return "SpellcheckerResult(" + mName + ")";
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // The initial 1 is overwritten, so the hash is just 31 times the ident: 0, 31 or 62 for
        // the three constants.
        result = PRIME * mIdent;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final SpellcheckerResult other = (SpellcheckerResult) obj;
        if (mIdent != other.mIdent)
            return false;
        return true;
    }

    int getIdent() {
        return mIdent;
    }

    public String getName() {
        return mName;
    }

}
