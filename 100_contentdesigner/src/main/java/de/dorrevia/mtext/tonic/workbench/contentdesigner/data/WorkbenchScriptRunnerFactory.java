/*
 * Chooses how expression scripts are run. Outside a debugging session, and with the plugin's
 * timeout setting enabled, each script runs on a shared work-stealing pool while the caller waits
 * at most the configured number of seconds. Otherwise the default runner from
 * DefaultScriptRunnerFactory is used. The timing-out runner gives the worker thread the caller's
 * context registry contents and context class loader for the run, then restores the worker's own.
 * On timeout the task is cancelled with interruption and the failure is reported as an expression
 * exception.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.DefaultScriptRunnerFactory;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorExceptionHelper;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorRhino;
import de.dorrevia.mtext.tonic.data.expression.ScriptRunnerFactory;
import de.dorrevia.mtext.tonic.i18n.DataMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.MapContextRegistryStore;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.TonicScriptDebugProcess;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WorkbenchScriptRunnerFactory implements ScriptRunnerFactory
{
    public static final int DEFAULT_TIMEOUT = 10;

    private final ExecutorService mWorkerThreadPool;

    public WorkbenchScriptRunnerFactory()
    {
        // One pool per factory instance, shared by every TimingOutScriptRunner this factory
        // creates; newWorkStealingPool sizes it to the available processors.
        mWorkerThreadPool = Executors.newWorkStealingPool();
    }

    @Override
    public ScriptRunner createNewScriptRunner()
    {
        // When a debugging context is registered, or the plugin setting is off, scripts run
        // without a timeout.
        if (ContextRegistry.getInstance().get(TonicScriptDebugProcess.DebuggingContext.class) == null
            && ContentDesignerPlugin.getDefault().isScriptExecutionTimeoutEnabled())
            return new TimingOutScriptRunner(this);
        return new DefaultScriptRunnerFactory.DefaultScriptRunner();
    }

    public ExecutorService getExecutorService()
    {
        return mWorkerThreadPool;
    }

    /**
     * Read from the plugin on every call, so a changed setting applies to the next run; on timeout
     * it is read again for the message.
     */
    public int getTimeoutSeconds()
    {
        return ContentDesignerPlugin.getDefault().getScriptExecutionTimeout();
    }

    public static class TimingOutScriptRunner implements ScriptRunner
    {
        private WorkbenchScriptRunnerFactory mFactory;

        public TimingOutScriptRunner(WorkbenchScriptRunnerFactory factory)
        {
            mFactory = factory;
        }

        @Override
        public <R> R exec(ExpressionContext context, Expression<R> expression,
            ExpressionExecutorRhino executor) throws AbstractExpressionExecutorException
        {
            // Captured on the calling thread before submitting, because the worker runs on a
            // different thread.
            final MapContextRegistryStore contexts = ContextRegistry.getInstance().getAllContexts();
            ExecutorService service = mFactory.getExecutorService();
            final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            Future<Object> future = service.submit(new Callable<Object>()
            {
                @Override
                public Object call() throws Exception
                {
                    // The worker's own contexts are saved first and put back in the outer finally,
                    // even when installing the caller's contexts or running the script fails.
                    MapContextRegistryStore originalContexts = ContextRegistry.getInstance()
                        .getAllContexts();
                    try
                    {
                        ClassLoader prevClassLoader = Thread.currentThread()
                            .getContextClassLoader();
                        Thread.currentThread().setContextClassLoader(contextClassLoader);
                        try
                        {
                            ContextRegistry.getInstance().setAllContexts(contexts);
                            return executor.runScript(context, expression);
                        }
                        finally
                        {
                            Thread.currentThread().setContextClassLoader(prevClassLoader);
                        }
                    }
                    finally
                    {
                        ContextRegistry.getInstance().setAllContexts(originalContexts);
                    }
                }
            });
            Object resultObj = null;
            try
            {
                // Blocks the calling thread for at most the timeout; for example, a setting of 10
                // gives a 10-second wait.
                resultObj = future.get(mFactory.getTimeoutSeconds(), TimeUnit.SECONDS);
            }
            catch (TimeoutException e)
            {
                // Interrupts the worker. The message carries the timeout in seconds; if the helper
                // returns no exception, execution falls through and exec returns null.
                future.cancel(true);
                Exception ex = new Exception(DataMessagesService.Instance.get()
                    .scriptExecutionTooLong(String.valueOf(mFactory.getTimeoutSeconds())));
                AbstractExpressionExecutorException exException = ExpressionExecutorExceptionHelper
                    .convertToExpressionException(ex, context, expression);
                if (exException != null)
                    throw exException;
            }
            catch (ExecutionException e)
            {
                // Walks the cause chain and rethrows the first AbstractExpressionExecutorException
                // found; any other failure is wrapped in a RuntimeException.
                for (Throwable ex = e.getCause(); ex != null; ex = ex.getCause())
                    if (ex instanceof AbstractExpressionExecutorException)
                        throw (AbstractExpressionExecutorException)ex;
                throw new RuntimeException(e);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            // Unchecked cast of the worker's result to the expression's result type.
            return (R)resultObj;
        }
    }
}
