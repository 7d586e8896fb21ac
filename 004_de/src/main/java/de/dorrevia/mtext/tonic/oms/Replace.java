/*
 * Holds one immutable replacement rule: the from and to strings, a ReplaceType, a ReplaceScope and
 * the replaceToParameter flag. Every field is final and set once in the constructor, and the
 * getters only return the stored values.
 */
package de.dorrevia.mtext.tonic.oms;

public class Replace {

    private final String mFrom;
    private final String mTo;
    private final ReplaceType mType;
    private final ReplaceScope mScope;
    private final boolean mReplaceToParameter;

    /**
     * Stores each argument as given without checks, so null strings or enums reach the getters
     * unchanged.
     */
    public Replace(final String from,
            final String to,
            final ReplaceType type,
            final ReplaceScope scope,
            final boolean replaceToParameter) {
        super();
        mFrom = from;
        mTo = to;
        mType = type;
        mScope = scope;
        mReplaceToParameter = replaceToParameter;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public ReplaceType getType() {
        return mType;
    }

    public ReplaceScope getScope() {
        return mScope;
    }

    public boolean isReplaceToParameter() {
        return mReplaceToParameter;
    }

}
