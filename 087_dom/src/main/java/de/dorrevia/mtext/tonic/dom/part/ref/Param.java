/*
 * Pairs a parameter name with a value expression held as a Script; a mutable placeholder flag
 * makes the Nullable check report the param as null.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class Param implements Nullable {

    private final String mName;
    private final Script mValueExpression;
    // marks a placeholder param; placeholder params count as null
    private boolean mPlaceholder;

    public Param(String name, Script value) {
        mName = name;
        mValueExpression = value;
    }

    public String getName() {
        return mName;
    }

    public String getValueExpression() {
        return mValueExpression == null ? null : mValueExpression.getScript();
    }

    public Script getValueExpressionScript() {
        return mValueExpression;
    }

    @Override
    public String toString() {
        return "Param(" + mName + "; " + mValueExpression + ")";
    }

    /**
     * A null name is rejected with a localized message from DOMMessagesService; the value
     * expression is not checked and goes through Script.fromString.
     */
    public static Param newParam(String name, String valueExpression) throws SerializationException {
        if (name == null) {
            throw new SerializationException(DOMMessagesService.Instance.get().elementParameterHasNoAttributeName());
        }
        return new Param(name, Script.fromString(valueExpression));
    }

    public boolean isPlaceholder() {
        return mPlaceholder;
    }

    public void setPlaceholder(boolean placeholder) {
        mPlaceholder = placeholder;
    }

    @Override
    public boolean isNull() {
        return isPlaceholder();
    }

    /**
     * The copy shares the name and the Script but starts with the placeholder flag false, so a
     * cloned placeholder no longer counts as null.
     */
    public Param cloneParam() {
        return new Param(mName, mValueExpression);
    }

}
