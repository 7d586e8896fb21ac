package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.dom.oms.ReplaceScope;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceType;

/**
 * A resolved replacement of a target: the text {@code from} is replaced by {@code to}. Two
 * replacements are equal when all their values are equal, so targets with the same replacements
 * are merged.
 */
public class Replace {
    private final String mFrom;
    private final String mTo;
    private final ReplaceType mType;
    private final ReplaceScope mScope;
    private final boolean mReplaceToParameter;

    public Replace(String from, String to, ReplaceType type, ReplaceScope scope, boolean replaceToParameter) {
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

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mFrom, mTo, mType, mScope, mReplaceToParameter);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Replace)) {
            return false;
        }
        Replace other = (Replace) obj;
        return java.util.Objects.equals(mFrom, other.mFrom) && java.util.Objects.equals(mTo, other.mTo)
                && mType == other.mType && mScope == other.mScope && mReplaceToParameter == other.mReplaceToParameter;
    }
}
