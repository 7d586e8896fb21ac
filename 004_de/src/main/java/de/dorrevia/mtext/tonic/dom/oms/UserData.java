/*
 * Holds a named user data entry whose value is an optional expression script, filled either by the
 * Builder obtained from builder() or by the public constructor. Only the name carries the
 * Attribute annotation. The expression is exposed as the raw Script or, through getExpression, as
 * its text, which is null when unset.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public class UserData {
    private String mName;
    private Script mExpression;

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<UserData> {
        @Override
        protected UserData createInstance() {
            return new UserData();
        }

        public Builder setName(String name) {
            getBuiltInstance().mName = name;
            return this;
        }

        public Builder setExpression(String expression) {
            // Unlike the builder of TargetParamDef, every call here replaces the expression.
            getBuiltInstance().mExpression = Script.fromString(expression);
            return this;
        }

        public Builder setExpressionScript(Script expression) {
            getBuiltInstance().mExpression = expression;
            return this;
        }
    }

    private UserData() {
    }

    public UserData(String name, Script expressionScript) {
        mName = name;
        mExpression = expressionScript;
    }

    @Attribute
    public String getName() {
        return mName;
    }

    public String getExpression() {
        return mExpression == null ? null : mExpression.getScript();
    }

    public Script getExpressionScript() {
        return mExpression;
    }

    public static Builder builder() {
        return new Builder();
    }
}
