/*
 * Turns any throwable raised by a script run into an AbstractExpressionExecutorException.
 * convertToExpressionException picks a factory by the exact runtime class of the throwable. When
 * only the default factory applies, it walks the cause chain and lets the first cause that has a
 * specific factory build the result. The specific factories handle Rhino's WrappedException and
 * JavaScriptException, ErrorReporterException and ExpressionExecutorException. They unwrap Java
 * objects thrown by scripts or report resource loading failures. The script id comes from the
 * context, or from the Rhino source name when the context has none.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.ScriptResourceLoaderException;
import de.dorrevia.mtext.util.StringUtilities;

import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.WrappedException;

public class ExpressionExecutorExceptionHelper {

    /**
     * Walks the whole cause chain: the first ScriptResourceLoaderException yields a new exception
     * whose expression is the failed resource as a String expression, and the original script id
     * is kept; otherwise the input is returned unchanged.
     */
    private static class ExpressionExecutorExceptionFactory extends AbstractExpressionExceptionFactory<ExpressionExecutorException> {

        @Override
        protected <R> AbstractExpressionExecutorException create(ExpressionExecutorException e, ExpressionContext context, Expression<R> expression) {

            // A resource loading failure in the cause chain is reported for the failed resource.

            Throwable cause = e.getCause();

            while (cause != null) {
                if (cause instanceof ScriptResourceLoaderException) {
                    return new ExpressionExecutorException(cause, new Expression(((ScriptResourceLoaderException) cause).getResource(), String.class), e.getScriptID());
                }

                cause = cause.getCause();
            }

            return e;
        }
    }

    private static class ErrorReporterExceptionExpressionExceptionFactory extends AbstractExpressionExceptionFactory<ExpressionExecutorRhino.ErrorReporterException> {

        @Override
        protected <R> AbstractExpressionExecutorException create(ExpressionExecutorRhino.ErrorReporterException e, ExpressionContext context, Expression<R> expression) {
            // Returns null when the reporter holds no error, and convertToExpressionException
            // passes that null on to its caller.
            ExpressionExecutorRhino.ErrorReporter errorReporter = e.getErrorReporter();
            if (errorReporter.hasError()) {
                return new ExpressionExecutorCompoundException(e.getMessage(), errorReporter.getExceptionsList());
            }
            return null;
        }
    }

    private static class JavaScriptExceptionExpressionExceptionFactory extends AbstractExpressionExceptionFactory<JavaScriptException> {

        @Override
        protected <R> AbstractExpressionExecutorException create(JavaScriptException e, ExpressionContext context, Expression<R> expression) {
            // The thrown script value decides the cause: a wrapped Java Throwable is unwrapped, a
            // plain Throwable is used directly, and any other value, such as a string thrown by
            // the script, keeps the JavaScriptException itself as the cause.
            Object err = e.getValue();
            if (err instanceof NativeJavaObject) {
                Object nativeErr = ((NativeJavaObject)err).unwrap();
                if (nativeErr instanceof Throwable) {
                    return new ExpressionExecutorException((Throwable)nativeErr, expression, getScriptId(e, context));
                }
            }
            else if (err instanceof Throwable) {
                return new ExpressionExecutorException((Throwable)err, expression, getScriptId(e, context));
            }
            return new ExpressionExecutorException(e, expression, getScriptId(e, context));
        }
    }

    private static class WrappedExceptionExpressionExceptionFactory extends AbstractExpressionExceptionFactory<WrappedException> {

        @Override
        protected <R> AbstractExpressionExecutorException create(WrappedException e, ExpressionContext context, Expression<R> expression) {

            // Only the direct cause is checked here; the fallback carries no expression and takes
            // the script id from the context alone.
            Throwable cause = e.getCause();

            if (cause instanceof ScriptResourceLoaderException) {
                return new ExpressionExecutorException(cause, new Expression(((ScriptResourceLoaderException) cause).getResource(), String.class), context.getScriptID());
            }

            return new ExpressionExecutorException(e, null, context.getScriptID());
        }

    }

    private static class DefaultExpressionExceptionFactory extends AbstractExpressionExceptionFactory<Throwable> {

        @Override
        protected <R> AbstractExpressionExecutorException create(Throwable e, ExpressionContext context, Expression<R> expression) {
            // Rhino exceptions get their details plus the script id in brackets: details "x is not
            // defined" with id "calc" give "x is not defined (calc)". Errors and runtime
            // exceptions get the class name prefixed to their message, and other throwables keep
            // the cause's message.
            if (e instanceof RhinoException) {
                return new ExpressionExecutorException(
                        String.format("%s (%s)", ((RhinoException) e).details(), getScriptId(e, context)), e, expression, getScriptId(e, context));
            } else if (e instanceof java.lang.Error || e instanceof java.lang.RuntimeException) {
                return new ExpressionExecutorException(e.getClass().getName() + ": " + e.getMessage(), e, expression, getScriptId(e, context));
            } else {
                return new ExpressionExecutorException(e, expression, getScriptId(e, context));
            }
        }
    }

    /**
     * Example: a RuntimeException whose cause is a WrappedException is converted by the
     * WrappedException factory, applied to that cause. If no cause has a specific factory, the
     * default factory handles the outer throwable itself.
     */
    public static <R> AbstractExpressionExecutorException convertToExpressionException(Throwable e, ExpressionContext context, Expression<R> expression) {
        @SuppressWarnings("rawtypes")
        AbstractExpressionExceptionFactory factory = FactoryProvider.getFactory(e.getClass());
        if (factory instanceof DefaultExpressionExceptionFactory) {
            Throwable cause = e.getCause();
            while (cause != null) {
                AbstractExpressionExceptionFactory causeFactory = FactoryProvider.getFactory(cause.getClass());
                if (!(causeFactory instanceof DefaultExpressionExceptionFactory)) {
                    return causeFactory.create(cause, context, expression);
                }
                cause = cause.getCause();
            }
        }
        return factory.create(e, context, expression);
    }

    private static abstract class AbstractExpressionExceptionFactory<E extends Throwable> {

        protected abstract <R> AbstractExpressionExecutorException create(E e, ExpressionContext context, Expression<R> expression);

        /**
         * The context id takes priority; a Rhino exception's source name is used only when that id
         * is empty.
         */
        protected String getScriptId(E e, ExpressionContext context) {

            String scriptId = context.getScriptID();

            if (StringUtilities.isEmpty(scriptId) && e instanceof RhinoException) {
                RhinoException ex = (RhinoException) e;
                scriptId = ex.sourceName();
            }

            return scriptId;
        }

    }

    private static class FactoryProvider {

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static AbstractExpressionExceptionFactory getFactory(Class type) {
            if (type.equals(WrappedException.class)) {
                return new WrappedExceptionExpressionExceptionFactory();
            }

            if (type.equals(JavaScriptException.class)) {
                return new JavaScriptExceptionExpressionExceptionFactory();
            }

            if (type.equals(ExpressionExecutorRhino.ErrorReporterException.class)) {
                return new ErrorReporterExceptionExpressionExceptionFactory();
            }

            if (type.equals(ExpressionExecutorException.class)) {
                return new ExpressionExecutorExceptionFactory();
            }

            return new DefaultExpressionExceptionFactory();
        }

    }
}
