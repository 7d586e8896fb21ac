/*
 * Folds a sequence of text values into one result by running a user-supplied script once per
 * value, giving each run the previous result. The constructor picks the script's result type and
 * start value from the kind of input format. append parses each value, runs the script with index,
 * count, value and result bound, and stores the outcome. getResult formats the last stored value.
 * Calls to append come before getResult and share the mutable expression and result, which are
 * never reset.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutor;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.script.Untyped;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.Date;

public class ScriptConcatStrategy implements ConcatStrategy {
    private final ExpressionExecutorFactory mFactory;
    private final Language mLanguage;
    private final AbstractValueFormat mInputFormat;
    private final AbstractValueFormat mOutputFormat;
    /**
     * Not final: append may swap it for a String-typed copy of the same script, and later calls
     * keep that type.
     */
    private Expression mExpression;
    /**
     * Running value of the fold; it starts at the typed seed and becomes null when a script
     * returns nothing.
     */
    private Object mResult;

    /**
     * A null or empty script is rejected before any field is set. The seed matches the expression
     * type, so the first run sees result as 0.0, the epoch Date, false or an empty string.
     */
    public ScriptConcatStrategy(AbstractValueFormat inputFormat, AbstractValueFormat outputFormat, Language language, String scriptExpression) throws FormatterException {
        if (scriptExpression != null && !scriptExpression.isEmpty()) {
            mFactory = ServiceRegistry.getInstance().getService(ExpressionExecutorFactory.class);
            mLanguage = language;
            mInputFormat = inputFormat;
            mOutputFormat = outputFormat;
            if (inputFormat instanceof NumberValueFormat) {
                mResult = 0.0d;
                mExpression = new Expression<>(scriptExpression, Double.class);
            } else if (inputFormat instanceof DateValueFormat) {
                mResult = new Date(0L);
                mExpression = new Expression<>(scriptExpression, Date.class);
            } else if (inputFormat instanceof BooleanValueFormat) {
                mResult = Boolean.FALSE;
                mExpression = new Expression<>(scriptExpression, Boolean.class);
            } else {
                mResult = "";
                mExpression = new Expression<>(scriptExpression, String.class);
            }
        } else {
            throw new FormatterException("Missing script content for a retrieve marker with the operation type SCRIPT configured.");
        }
    }

    @Override
    public void append(String value, int index, int count) throws FormatterException {
        ExpressionExecutor executor = mFactory.newExpressionExecutor();
        Object scriptValue = value;
        // Without an input format the raw string reaches the script; with one, a parse failure
        // aborts the whole fold.
        if (mInputFormat != null) {
            AbstractValueFormat.ParseResult parse = mInputFormat.parse(value);
            if (parse.isError()) {
                throw new FormatterException("Value '"+value+"' is not in the expected format.");
            }
            scriptValue = parse.getValue();
        }
        ExpressionContext context = createContext(index, count, scriptValue, mResult);
        try {
            Object result = executor.execute(context, mExpression);
            // A null from a non-String expression triggers one retry that reads the script as
            // returning a String. If that retry yields text, mExpression stays String-typed for
            // later values. On the first value the retry seeds result with an empty string rather
            // than the typed seed.
            if (result == null && mExpression.getResultClass() != String.class) {
                Expression<String> expression = new Expression<>(mExpression.getScript(), String.class);
                context = createContext(index, count, scriptValue, index == 0 ? "" : mResult);
                result = executor.execute(context, expression);
                if (result != null) {
                    mExpression = expression;
                }
            }
            // If both runs return null, mResult becomes null and the next run receives null as
            // result.
            mResult = result;
        } catch (AbstractExpressionExecutorException e) {
            throw new FormatterException(e);
        }
    }

    protected ExpressionContext createContext(int index, int count, Object scriptValue, Object resultValue) {
        ExpressionContext context = new ExpressionContext();
        context.setAllowHashing(true);
        context.addScriptable("index", new Untyped(index, true));
        context.addScriptable("count", new Untyped(count, true));
        context.addScriptable("value", new Untyped(scriptValue, true));
        // A result that is already Untyped is passed through as is, so it is not wrapped twice.
        context.addScriptable("result", resultValue instanceof Untyped ? (Untyped) resultValue : new Untyped(resultValue, true));
        return context;
    }

    @Override
    public String getResult() {
        // The raw value is unwrapped from Untyped before formatting; without an output format, a
        // null result gives an empty string.
        if (mOutputFormat != null) {
            Object value = mResult;
            if (value instanceof Untyped) {
                value = ((Untyped) value).valueOf();
            }
            return mOutputFormat.format(value, mLanguage);
        }
        return mResult == null ? "" : mResult.toString();
    }
}
