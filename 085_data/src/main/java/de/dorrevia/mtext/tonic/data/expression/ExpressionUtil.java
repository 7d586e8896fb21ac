/*
 * Static entry points for running an Expression. A STRING script is answered directly by trimming
 * its quotes. Otherwise the ExpressionExecutorFactory is taken from the ServiceRegistry, and
 * unless it is a FrozenExpressionExecutorFactory, the current user is added to the context as
 * $CurrentUser and DATANODEREF scripts are resolved by DataNodeRefExecutor. Everything else goes
 * to a new executor from the factory. The overloads that take a default value send failures to
 * global handlers instead of throwing, and executeStringExpresion turns any result into text.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.CurrentUserAccessListenerProvider;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public class ExpressionUtil {

    public static <T> T execute(Expression<T> expression, ExpressionContext expressionContext, T defaultValue) {
        return execute(ScriptType.DEFAULT, expression, expressionContext, defaultValue);
    }

    /**
     * Only these two exception types are caught: each goes to its global handler and defaultValue
     * is returned, while other runtime exceptions still propagate.
     */
    public static <T> T execute(ScriptType scriptType,
            Expression<T> expression,
            ExpressionContext expressionContext,
            T defaultValue) {
        try {
            return execute(scriptType, expression, expressionContext);
        } catch (AbstractExpressionExecutorException e) {
            DataException.globalHandler(e);
        } catch (UserLoadPendingException e) {
            UserLoadPendingException.globalHandler(e);
        }
        return defaultValue;
    }

    public static <T> T execute(Expression<T> expression, ExpressionContext expressionContext)
            throws AbstractExpressionExecutorException, UserLoadPendingException {
        return execute(ScriptType.DEFAULT, expression, expressionContext);
    }

    public static <T> T execute(ScriptType scriptType,
            Expression<T> expression,
            ExpressionContext expressionContext)
            throws AbstractExpressionExecutorException, UserLoadPendingException {
        // This check comes first, so a STRING script needs neither a factory nor UserInformation,
        // but its result class must be String or Object.
        if (scriptType == ScriptType.STRING) {
            checkExpressionResultType(expression, String.class);
            return (T) Utils.trimScriptQuotes(expression.getScript());
        }
        ExpressionExecutorFactory factory = ServiceRegistry.getInstance()
                .getService(ExpressionExecutorFactory.class);
        // A frozen factory skips both the user lookup and the DataNodeRef path, so its own
        // executor gets every non-STRING script.
        boolean frozen = factory instanceof FrozenExpressionExecutorFactory;
        if (!frozen) {
            UserInformation userInformation = ContextRegistry.getInstance()
                    .get(UserInformation.class);
            if (userInformation == null) {
                throw new ExpressionExecutorException("No UserInformation context provided.", expression);
            }
            // This may throw UserLoadPendingException to the caller. A null result means no
            // $CurrentUser is added.
            DataWithDefinition currentUserDataWithDefinition = userInformation.getCurrentUserDataWithDefinition();
            if (currentUserDataWithDefinition != null) {
                // Stays null when no CurrentUserAccessListenerProvider service is registered.
                CurrentUserScriptableDecorator.CurrentUserAccessListener currentUserAccessListener = null;
                CurrentUserAccessListenerProvider listenerProvider =
                        ServiceRegistry.getInstance().getService(
                                CurrentUserAccessListenerProvider.class);
                if (listenerProvider != null) {
                    currentUserAccessListener = listenerProvider.getCurrentUserAcessListener();
                }
                // Because the context keeps the first entry for a name, running the same context
                // twice leaves the first $CurrentUser decorator in place.
                expressionContext.addScriptable("$CurrentUser", new CurrentUserScriptableDecorator(
                        currentUserDataWithDefinition.getData().getScriptable(),
                        currentUserAccessListener));
            }
        }

        if (scriptType == ScriptType.DATANODEREF && !frozen) {
            checkExpressionResultType(expression, DataNode.class);
            try {
                return (T) new DataNodeRefExecutor().executeDataNodeExpression(expressionContext,
                        expression.getScript()).getScriptable();
            } catch (DataNodeRefExecutor.DataNodeRefExecutorException e) {
                // Wraps the failure with the context's script id, which getId on the new exception
                // then returns.
                throw new ExpressionExecutorException(e, expression, expressionContext.getScriptID());
            }
        }
        ExpressionExecutor executor = factory.newExpressionExecutor();
        return executor.execute(expressionContext, expression);
    }

    /**
     * Compares Class objects by identity and accepts Object as a wildcard: for an expected
     * String.class, a result class of Object.class passes and Integer.class throws.
     */
    private static void checkExpressionResultType(Expression<?> expression, Class<?> resultClass)
            throws ExpressionExecutorException {
        if (expression.getResultClass() != resultClass && expression.getResultClass() != Object.class) {
            throw new ExpressionExecutorException(
                    "Unexpected expression result type, expected "
                            + resultClass
                            + " but was "
                            + expression.getResultClass(),
                    expression);
        }

    }

    public static String executeStringExpresion(String expression, ExpressionContext expressionContext) {
        return executeStringExpresion(ScriptType.DEFAULT, expression, expressionContext);
    }

    /**
     * Uses the Script's own type and text, while the String overload uses ScriptType.DEFAULT.
     */
    public static String executeStringExpresion(Script expression, ExpressionContext expressionContext) {
        return executeStringExpresion(expression.getType(), expression.getScript(), expressionContext);
    }

    public static String executeStringExpresion(ScriptType scriptType,
            String expression,
            ExpressionContext expressionContext) {
        // An Object result class passes the STRING and DATANODEREF type checks, and the null
        // default means any failure ends as "".
        Object value = execute(
                scriptType,
                new Expression(expression, Object.class),
                expressionContext,
                null);
        // A DataNode is unwrapped through valueOf before formatting, so a node that holds 3.0 also
        // prints "3".
        if (value instanceof DataNode) {
            value = ((DataNode) value).valueOf();
        }
        // Whole doubles print without a fraction: 3.0 gives "3" and 2.5 stays "2.5". NaN and
        // Infinity are left as they are, and so are values outside the long range, such as 1e20.
        if (value instanceof Double) {
            double v = ((Double) value).doubleValue();
            // The upper bound is strict because Long.MAX_VALUE as a double rounds up to 2^63,
            // which does not fit in a long.
            if (v % 1 == 0 && v >= Long.MIN_VALUE && v < Long.MAX_VALUE) {
                value = (long) v;
            }
        }
        String result = value == null ? "" : value.toString();
        return result;
    }

}
