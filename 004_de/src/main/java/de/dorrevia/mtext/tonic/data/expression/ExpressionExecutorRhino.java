/*
 * Evaluates expressions with the Rhino JavaScript engine. execute hands this executor to a script
 * runner taken from ContextRegistry or a default factory, and runScript does the evaluation.
 * runScript enters a Rhino context and pushes a validation-error collector into ContextRegistry.
 * It builds a fresh scope whose prototype chain runs through auto-loaded script scopes to the
 * factory's global scope, with the context entries added as properties. It then pushes a script
 * resource loader, runs the compiled script and converts the result to the expression's result
 * class. Pooled scope entries are returned, registry pushes are popped and the context is exited
 * on every path.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.api.ResourceNotFoundException;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.data.script.PrimitiveTypeScriptable;
import de.dorrevia.mtext.tonic.data.script.ScriptResourceLoader;
import de.dorrevia.mtext.tonic.data.script.ScriptResourceLoaderJVM;
import de.dorrevia.mtext.tonic.data.script.ScriptScopeManager;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableFixedDateContext;
import de.dorrevia.mtext.tonic.data.script.wrapper.ScriptableWrapper;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceChangeListenerRegister;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

/**
 * {@link ExpressionExecutor} implementation using "Mozilla Rhino" JavaScript engine
 */
public class ExpressionExecutorRhino implements ExpressionExecutor
{
  // Reference on expression executor factory
  private ExpressionExecutorFactoryRhino mFactory;
  
  /**
   * Chosen once in the constructor, so a runner factory registered in ContextRegistry after
   * construction is not used by this executor.
   */
  private ScriptRunnerFactory mScriptRunnerFactory;

  /**
   * Creates the expression executor
   * @param factory factory creating the expression executor
   */
  ExpressionExecutorRhino(ExpressionExecutorFactoryRhino factory)
  {
    mFactory = factory;
    ScriptRunnerFactory 
    scriptRunnerFactory = ContextRegistry.getInstance().get(ScriptRunnerFactory.class);
    if (scriptRunnerFactory != null)
      mScriptRunnerFactory = scriptRunnerFactory;
    else
      mScriptRunnerFactory = new DefaultScriptRunnerFactory();
  }
  
  /**
   * Rhino exception that keeps a reference to the ErrorReporter that created it, so a catcher can
   * reach the warnings and errors collected before the failure.
   */
  protected static class ErrorReporterException extends EvaluatorException
  {
    private ErrorReporter mErrorReporter;
    
    public ErrorReporterException(String detail, String sourceName, int lineNumber, String lineSource, int columnNumber,
        ErrorReporter errorReporter)
    {
      super(detail, sourceName, lineNumber, lineSource, columnNumber);
      this.mErrorReporter = errorReporter;
    }

    public ErrorReporter getErrorReporter()
    {
      return mErrorReporter;
    }
    
  }
 
  /**
   * Gathers Rhino warnings and errors as ExpressionExecutorExceptions without throwing; runtime
   * errors are turned into ErrorReporterException instead.
   */
  protected final static class ErrorReporter implements org.mozilla.javascript.ErrorReporter
  {
    /**
     * Only grows; one reporter is created per runScript call, so entries from different
     * evaluations never mix.
     */
    private List<ExpressionExecutorException> mExceptionsList = new ArrayList<ExpressionExecutorException>();
    private ExpressionContext mExpressionContext;

    public ErrorReporter(ExpressionContext context)
    {
      mExpressionContext = context; 
    }

    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset)
    {
      handleError(ScriptEvalException.ErrorType.WARNING, message, sourceName, line, lineSource, lineOffset);
    }

    /**
     * Returns the exception rather than throwing it; Rhino's ErrorReporter contract leaves the
     * throwing to the engine.
     */
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset)
    {
      return new ErrorReporterException(message, sourceName, line, lineSource, lineOffset,this);
    }

    public void error(String message, String sourceName, int line, String lineSource, int lineOffset)
    {
      handleError(ScriptEvalException.ErrorType.ERROR, message, sourceName, line, lineSource, lineOffset);
    }

    /**
     * When Rhino supplies no source name, the expression context's script ID is used instead, so
     * each collected exception names a script.
     */
    public void handleError(ScriptEvalException.ErrorType errorType, String message, String sourceName, int line, String lineSource, int lineOffset)
    {
      EvaluatorException exception = new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
      if (Utils.isEmpty(sourceName))
        sourceName = mExpressionContext.getScriptID(); 
      mExceptionsList.add(new ExpressionExecutorException(exception, null, sourceName));
    }

    public boolean hasError()
    {
      return !mExceptionsList.isEmpty();
    }
    
    public List<ExpressionExecutorException> getExceptionsList()
    {
      return mExceptionsList;
    }
    
  }

  /**
   * A new runner is created per call, so no runner state is shared between evaluations.
   */
  @Override
  public <R> R execute(ExpressionContext context, Expression<R> expression) throws AbstractExpressionExecutorException
  {  
    ScriptRunnerFactory.ScriptRunner 
    scriptRunner = mScriptRunnerFactory.createNewScriptRunner();
    return scriptRunner.exec(context, expression, this);
  }
  
  public <R> R runScript(ExpressionContext context, Expression<R> expression) throws AbstractExpressionExecutorException
  {
    // Entering attaches a Rhino context to the current thread; the matching Context.exit in the
    // outer finally must run on every path.
    Context ctx = mFactory.getScriptContextFactory().enterContext();
    ctx.setLanguageVersion(Context.VERSION_ES6);
    AbstractExpressionExecutorException expressionExecutorException = null;
    // Pushed before the try and popped in the outer finally, so validation problems raised while
    // the script runs are gathered and can be turned into the thrown exception.
    ValidationErrorCollectorContext validationErrors = new ValidationErrorCollectorContext();
    ContextRegistry.getInstance().push(ValidationErrorCollectorContext.class, validationErrors );
    String scriptID = context.getScriptID();
    try
    {
      // Own error reporter to be able to remember error messages for later analysis
      ErrorReporter errorReporter = new ErrorReporter(context);
      ctx.setErrorReporter(errorReporter);
      String expressionScript = expression.getScript();
      Script script = mFactory.getScript(expressionScript,ctx,scriptID);
      ResourceLoaderContext loader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
      Date lastActivationDate = null;
      // The activation date is known only when the loader is a ResourceChangeListenerRegister;
      // otherwise null is passed to scope building and the resource loader.
      if (loader instanceof ResourceChangeListenerRegister)
        lastActivationDate = ((ResourceChangeListenerRegister)loader).getLastActivationDate();
      // Filled by the scope manager while the scope is built; every entry is handed back in the
      // finally below, even when execution fails.
      List<ScriptScopeManager.ScopeScriptableEntry> usedScriptables = new ArrayList<ScriptScopeManager.ScopeScriptableEntry>();
      org.mozilla.javascript.Scriptable scope = getScope(context,ctx, lastActivationDate,usedScriptables);
      try
      {
        // Marker for resource loading
        ContextRegistry.getInstance().push(ScriptResourceLoader.class, 
            new ScriptResourceLoaderJVM(BaseContext.checkBase(null), mFactory.getScriptScopeManager(),scope,lastActivationDate,false,null));
        try
        {
          Object resultObj = script.exec(ctx, scope);
          JsValueWrapperJVM result = new JsValueWrapperJVM(resultObj, new RhinoInvokeMethodSupport(ctx, scope)); 
          Class<R> resultClass = expression.getResultClass();
          // A void result class skips conversion and yields null.
          Object resultValue =  resultClass == void.class ? null : result.getValueAs(resultClass);
          @SuppressWarnings("unchecked")
          R res = (R) resultValue;
          return res;
        }
        finally
        {
          ContextRegistry.getInstance().pop(ScriptResourceLoader.class);
        }
      }
      finally
      {
        for(ScriptScopeManager.ScopeScriptableEntry scopeScriptableEntry : usedScriptables)
        {
          scopeScriptableEntry.returnInstance();
        }
      }
    }
    catch (Throwable e)
    {
      // Catches any Throwable, including Errors. Executor exceptions pass through unchanged, and
      // other throwables are converted. A JavaScriptException, which is a value thrown by the
      // script, also gives its line number to the converted exception.
      if (e instanceof AbstractExpressionExecutorException)
        expressionExecutorException = (AbstractExpressionExecutorException)e;
      else
      {       
        expressionExecutorException = ExpressionExecutorExceptionHelper.convertToExpressionException(e, context, expression);     
        if (expressionExecutorException instanceof ExpressionExecutorException)
        {
          if (e instanceof JavaScriptException)
          {
            ((ExpressionExecutorException)expressionExecutorException).setScriptLineNumber(((JavaScriptException) e).getLineNumber());
          }
        }
      }
    }
    finally
    {
      Context.exit();
      ContextRegistry.getInstance().pop(ValidationErrorCollectorContext.class);  
      List<ValidationProblemException> validationErrorList = validationErrors.get();
      // A throw here overrides a successful return from the try. With three validation errors and
      // no other failure, error 0 becomes the cause and errors 1 and 2 are suppressed. If an
      // exception already exists, all three are added as suppressed.
      if (!validationErrorList.isEmpty())
      {
        int startIndex = 0;
        if (expressionExecutorException == null)
        {
          expressionExecutorException = 
              new ExpressionExecutorException("There were validation errors", validationErrorList.get(0), expression, scriptID);
          startIndex = 1;
        }
        for(int i = startIndex; i < validationErrorList.size(); i++)
        {
          ValidationProblemException e = validationErrorList.get(i);
          expressionExecutorException.addSuppressed(e);
        }
      }
      if (expressionExecutorException != null)
        throw expressionExecutorException;
    }
    return null;
  }
  
  
  /**
   * newScope supplies the scope first, then each context entry is stored in it, and the fixed-date
   * script runs last so it sees those entries.
   */
  private org.mozilla.javascript.Scriptable getScope(ExpressionContext context,Context ctx, Date lastActivationDate,List<ScriptScopeManager.ScopeScriptableEntry> usedScriptables) throws IOException, SerializationException, ExpressionExecutorException, ResourceNotFoundException
  {
    org.mozilla.javascript.Scriptable result = newScope(ctx,context.getAutoLoadScriptIterator(),lastActivationDate,usedScriptables);
    SystemScriptableFixedDateContext 
    fixedDateContext = ContextRegistry.getInstance().get(SystemScriptableFixedDateContext.class);
    // Fixed-date support applies only when a SystemScriptableFixedDateContext is registered and
    // its date is not null.
    boolean useFixedDateJs = fixedDateContext != null && fixedDateContext.getFixedDate() != null;
    for(ExpressionContext.Entry entry : context.getEntries())
    {  
      // Primitive entries are unwrapped to their Java value, and other entries are wrapped against
      // the new scope before conversion.
      boolean primitive = isPrimitive(entry.getScriptable());
      Object value = null;
      if (primitive)
        value = ((PrimitiveTypeScriptable)entry.getScriptable()).valueOf();
      else
        value = entry.getScriptable();
      if (!primitive)
      {
        value = ScriptableWrapper.wrap(value, result);
      }
      // Primitive dates become real JS Date objects built from epoch milliseconds; for example,
      // getTime() of 0 gives new Date(0) in this scope, so Date methods work in the script.
      if (primitive && value instanceof Date)
      {
        Object[] args = { ((Date)value).getTime() };
        value = ctx.newObject(result, "Date", args );
      }
      else
        value = Context.javaToJS(value, result);
      // Entries with the same name overwrite each other, so the last one wins.
      result.put(entry.getName(), result, value);
    }
    if (useFixedDateJs)
    {
      // Loaded from the class's own package as UTF-8 and evaluated into the same scope after all
      // entries are set.
      try (InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("fixedDate.js"),"UTF-8"))
      {
        ctx.evaluateReader(result, reader, "fixedDate.js", 1, null);
      }
    }
    return result;
  }

  private org.mozilla.javascript.Scriptable newScope(Context ctx, Iterator<ExpressionContext.AutoLoadScriptEntry> autoLoadScriptIterator, 
              Date lastActivationDate,List<ScriptScopeManager.ScopeScriptableEntry> usedScriptables) throws IOException, SerializationException, ExpressionExecutorException, ResourceNotFoundException
  {
    // A parentless top-level object whose prototype is the global scope; it is returned as it is
    // when no auto-load scripts are given.
    org.mozilla.javascript.Scriptable result = ctx.newObject(mFactory.getGlobalScope());
    result.setParentScope(null);
    result.setPrototype(mFactory.getGlobalScope());
    org.mozilla.javascript.Scriptable previous = null;
    List<org.mozilla.javascript.Scriptable> autoLoadList = new ArrayList<org.mozilla.javascript.Scriptable>();
    while(autoLoadScriptIterator.hasNext())
    {
      ExpressionContext.AutoLoadScriptEntry script = autoLoadScriptIterator.next();
      DocumentName scriptPath = DocumentName.fromPath(script.getResource());
      FolderName baseFromContext = BaseContext.checkBase(null);
      // A script in a project folder uses that project folder as its base, and any other script
      // uses the context base. When the two differ and a context base exists, the context's
      // project fragments are carried over.
      FolderName base = scriptPath.getFolderName().isProjectFolder() ? scriptPath.getFolderName().getProjectFolder() : baseFromContext;
      if (base != baseFromContext && baseFromContext != null)
        base = base.getWithFragments(baseFromContext.getProjectFragments());
      org.mozilla.javascript.Scriptable dataModelScope = 
          mFactory.getScriptScopeManager().getScope(scriptPath, base, false, null, lastActivationDate, usedScriptables, script.isMandatory());
      if (dataModelScope != null)
      {
        // A repeated scope is moved to the end, so each scope appears once, in the order of its
        // last request.
        if (autoLoadList.contains(dataModelScope))
          autoLoadList.remove(dataModelScope);
        autoLoadList.add(dataModelScope);
      }
      else
      {
        // A missing non-mandatory script is skipped silently.
        if (script.isMandatory())
          throw new ResourceNotFoundException("Resource " + script.getResource() + "  not found");
      }
    }
    // Chain the loaded script scopes into the prototype chain of the result scope
    for(org.mozilla.javascript.Scriptable dataModelScope : autoLoadList)
    {
      // For loaded scopes A, B, C the chain becomes result, C, B, A, global. Each later scope is
      // put directly under result, so it shadows names from earlier ones. The prototype is set on
      // the shared scope objects themselves.
      if (previous == null)
      {
        dataModelScope.setPrototype(mFactory.getGlobalScope());
        result = (ScriptableObject) ctx.newObject(dataModelScope);
        result.setParentScope(null);
        result.setPrototype(dataModelScope);
      }
      else
      {
        dataModelScope.setPrototype(result.getPrototype());
        result.setPrototype(dataModelScope);     
      }
      previous = result;
    }
    return result;
  }
  
  /**
   * True only for a PrimitiveTypeScriptable that reports itself as primitive; everything else,
   * including null, is treated as an object.
   */
  private boolean isPrimitive(Scriptable scriptable)
  {
    if (scriptable instanceof PrimitiveTypeScriptable && ((PrimitiveTypeScriptable)scriptable).isPrimitive())
      return true;
    return false;
  }

  /**
   * Provides resource change listener for the script scope manager
   * @return resource change listener to use for the script scope
   */
  public IResourceChangeListener getResourceChangeListener()
  {
    // Delegates to the factory, so every executor from the same factory reports the same listener.
    return mFactory.getResourceChangeListener();
  }
  
}
