/*
 * Holds a parameter path together with an alias, and can give the alias without its leading dollar
 * sign.
 */
package de.dorrevia.mtext.tonic.dom.expression;

public class CandidateParamAttributes {
    private String mPath;

    private String mAlias;

    public CandidateParamAttributes(String path, String alias) {
        super();
        mPath = path;
        mAlias = alias;
    }

    public String getPath() {
        return mPath;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getAliasName() {
        // An alias of "$total" yields "total"; any other alias, including an empty one, comes back
        // unchanged.
        if (!mAlias.isEmpty() && mAlias.startsWith("$")) {
            return mAlias.substring(1);
        } else {
            return mAlias;
        }
    }
}
