package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * Key/value pair of a logic element.
 *
 * name = script that when executed gets a name (string) value or if no script is just a simple name
 */
public class Key extends AbstractOmsLogicElement
{
    /**
     * Name of key/value pair- i.e. "'broker'" (this is a script)
     */
    private Script mName;

    /**
     * the scope (i.e. document or page)
     */
    private KeyScope mScope;

    /**
     * Expression that when calculated returns the value for the key/value pair
     */
    private Script mExpression;

    /**
     * ignores key/value pair when this one is empty or null.
     */
    private Boolean mIgnoreWhenEmpty;

    /**
     * Builder instances start with FALSE; the public constructor keeps whatever value is passed,
     * including null.
     */
    private Key() {
        mIgnoreWhenEmpty = Boolean.FALSE;
    }

    public Key(Script nameScript, KeyScope scope, Script expressionScript, ForEach forEach, Boolean ignoreWhenEmpty) {
        super(forEach);
        mName = nameScript;
        mScope = scope;
        mExpression = expressionScript;
        mIgnoreWhenEmpty = ignoreWhenEmpty;
    }

    /**
     * Returns the raw script text, which may be a quoted literal rather than a plain name, or null
     * without a name script.
     */
    public String getName() {
        return mName == null ? null : mName.getScript();
    }

    @Attribute(name = "name")
    public Script getNameScript() {
        return mName;
    }

    @Attribute
    public KeyScope getScope() {
        return mScope;
    }

    public String getExpression() {
        return mExpression == null ? null : mExpression.getScript();
    }

    public Script getExpressionScript() {
        return mExpression;
    }

    @Attribute
    public Boolean getIgnoreWhenEmpty() {
        return mIgnoreWhenEmpty;
    }

    /**
     * Builder for key elements.
     */
    public static class Builder extends AbstractOmsLogicElement.Builder<Key>
    {
        @Override
        protected Key createInstance() {
            return new Key();
        }

        /**
         * Wraps the name in single quotes to make a string literal script, e.g. broker becomes
         * 'broker'.
         */
        public Builder setNameScript(String name) {
            return setNameScript(new Script("'" + name + "'", null, ScriptType.STRING));
        }

        public Builder setNameScript(Script name) {
            ((Key) getBuiltInstance()).mName = name;
            return this;
        }

        public Builder setScope(KeyScope scope) {
            ((Key) getBuiltInstance()).mScope = scope;
            return this;
        }

        /**
         * Sets the expression only while none is present or the present one is empty; a later call
         * never replaces a non-empty expression.
         */
        public Builder setExpression(String expression) {
            if (((Key) getBuiltInstance()).mExpression == null || ((Key) getBuiltInstance()).mExpression.isEmpty()) {
                ((Key) getBuiltInstance()).mExpression = Script.fromString(expression);
            }
            return this;
        }

        /**
         * Unlike the String variants, this always replaces the expression, including with null.
         */
        public Builder setExpressionScript(Script expression) {
            ((Key) getBuiltInstance()).mExpression = expression;
            return this;
        }

        /**
         * Delegates to setExpression, so the same only-when-empty rule applies.
         */
        public Builder setExpressionScript(String elementText) {
            return setExpression(elementText);
        }

        public Builder setIgnoreWhenEmpty(Boolean ignoreWhenEmpty) {
            ((Key) getBuiltInstance()).mIgnoreWhenEmpty = ignoreWhenEmpty;
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
