/*
 * Folds a sequence of string values into one result by running a configured script once per value,
 * feeding each run's result into the next. The constructor fixes the type the script must yield
 * and a starting value, both chosen by the kind of input format. append parses each value, builds
 * a context of index, count, value and prior result, and executes the expression. getResult
 * renders the last stored result through the output format or as plain text, so it reflects only
 * the appends made before it.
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
    private Expression mExpression;
    /**
     * Result of the latest script run, handed to the next run as 'result'; it starts as a typed
     * seed and may become null or an Untyped when the script returns one.
     */
    private Object mResult;

    public ScriptConcatStrategy(AbstractValueFormat inputFormat, AbstractValueFormat outputFormat, Language language,
            String scriptExpression) throws FormatterException {
        if (scriptExpression != null && !scriptExpression.isEmpty()) {
            mFactory = ServiceRegistry.getInstance().getService(ExpressionExecutorFactory.class);
            mLanguage = language;
            mInputFormat = inputFormat;
            mOutputFormat = outputFormat;
            // The input format's class picks both the seed and the expected type: a number format
            // starts at 0.0 as Double, a date format at the epoch Date, a boolean format at false,
            // and anything else, including a null format, at the empty string as String.
            if (inputFormat instanceof NumberValueFormat) {
                mResult = Double.valueOf(0);
                mExpression = new Expression(scriptExpression, Double.class);
            } else if (inputFormat instanceof DateValueFormat) {
                mResult = new Date(0);
                mExpression = new Expression(scriptExpression, Date.class);
            } else if (inputFormat instanceof BooleanValueFormat) {
                mResult = Boolean.FALSE;
                mExpression = new Expression(scriptExpression, Boolean.class);
            } else {
                mResult = "";
                mExpression = new Expression(scriptExpression, String.class);
            }
        } else {
            throw new FormatterException("Missing script content for a retrieve marker with the operation type SCRIPT configured.");
        }
    }


    @Override
    public void append(String value, int index, int count) throws FormatterException {
        // A new executor is taken from the factory on every call, so no executor state carries
        // over between values.
        ExpressionExecutor executor = mFactory.newExpressionExecutor();
        Object scriptValue = value;
        // Without an input format the script sees the raw string; with one it sees the parsed
        // value, and a parse error throws FormatterException.
        if (mInputFormat != null) {
            AbstractValueFormat.ParseResult parse = mInputFormat.parse(value);
            if (parse.isError()) {
                throw new FormatterException("Value '" + value + "' is not in the expected format.");
            }
            scriptValue = parse.getValue();
        }
        ExpressionContext context = createContext(index, count, scriptValue, mResult);
        try {
            Object result = executor.execute(context, mExpression);
            // A null from a typed expression triggers one retry of the same script expecting a
            // String, so a text-building script still works under a number, date or boolean input
            // format.
            if (result == null && mExpression.getResultClass() != String.class) {
                Expression<String> expression = new Expression<String>(mExpression.getScript(), String.class);
                // On the first value the retry sees an empty string as prior result instead of the
                // typed seed, e.g. with a number format index 0 gets '' rather than 0.0.
                context = createContext(index, count, scriptValue, index == 0 ? "" : mResult);
                result = executor.execute(context, expression);
                // Only a successful retry switches mExpression to the String form, so later values
                // skip the typed attempt.
                if (result != null) {
                    mExpression = expression;
                }
            }
            // Stored even when null; without an output format getResult then returns the empty
            // string.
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
        // A result that is already Untyped is reused rather than wrapped a second time.
        context.addScriptable("result",
                resultValue instanceof Untyped ? (Untyped) resultValue : new Untyped(resultValue, true));
        return context;
    }

    @Override
    public String getResult() {
        if (mOutputFormat != null) {
            Object value = mResult;
            if (value instanceof Untyped) {
                value = ((Untyped)value).valueOf();
            }
            return mOutputFormat.format(value, mLanguage);
        } else {
            return mResult == null ? "" : mResult.toString();
        }
    }

}
