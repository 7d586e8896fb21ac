package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArrayString;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.data.script.MutableDataNode;
import de.dorrevia.mtext.tonic.data.script.PrimitiveTypeScriptable;
import de.dorrevia.mtext.tonic.data.script.ScriptResourceLoader;
import de.dorrevia.mtext.tonic.data.script.ScriptResourceLoaderException;
import de.dorrevia.mtext.tonic.data.script.ScriptRuntimeException;
import de.dorrevia.mtext.tonic.resource.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.resource.loader.ScriptResource;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Runs expression scripts in a JS scope chain: the global object, then one layer per autoload
 * script, then the context entries. During execution it is also pushed as the ScriptResourceLoader
 * so that script load calls reach it.
 */
public class ExpressionExecutorGWT implements ExpressionExecutor, ScriptResourceLoader {
    private final ExpressionExecutorFactoryGWT mFactory;

    /** Flag to indicate if current script execution had pending resource load that was not yet successfully loaded. */
    private boolean mPendingResources;

    /** Current resource loader - is stored in field to make it available for script load callbacks. This
     * could be an issue because it may be persisted beyond current use and thus hinder garbage collection.
     */
    private ResourceLoader mResourceLoader;

    ExpressionExecutorGWT(
            ExpressionExecutorFactoryGWT factory) {
        mFactory = factory;
    }

    public <R> R execute(ExpressionContext context, Expression<R> expression) throws ExpressionExecutorException {
        String script = expression.getScript();
        Class<R> resultClass = expression.getResultClass();

        // Reset on every run. Set by loadAutoloadScript or load when a resource load is still
        // pending. A pending load turns script failures into a null result, and the caller is
        // expected to execute again.
        mPendingResources = false;
        ExpressionExecutorException expressionExecutorException = null;
        R result;

        // collect validation errors raised during execution
        ValidationErrorCollectorContext validationErrors = new ValidationErrorCollectorContext();
        // Pushed outside the try and popped in the outer finally, so the registry stays balanced
        // even when the method throws or returns early.
        ContextRegistry.getInstance().push(ValidationErrorCollectorContext.class, validationErrors);
        try {
            Iterator<ExpressionContext.AutoLoadScriptEntry> autoLoadScriptIterator = context.getAutoLoadScriptIterator();
            JavaScriptObject parent;

            ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
            if (resourceLoaderContext == null) {
                throw new ExpressionExecutorException("ResourceLoaderContext not set.", expression);
            }
            de.dorrevia.mtext.tonic.resource.loader.ResourceLoader resourceLoader = resourceLoaderContext.getResourceLoader();
            // Two unrelated ResourceLoader types share this name, hence the casts through Object.
            // If the context's loader is not the tonic.resource type, the field keeps whatever
            // loader an earlier run stored.
            if ((Object) resourceLoader instanceof ResourceLoader) {
                mResourceLoader = (ResourceLoader) (Object) resourceLoader;
            }

            // Lets script load calls reach this instance. The inner finally pops it even if
            // execution throws.
            ContextRegistry.getInstance().push(ScriptResourceLoader.class, this);
            try {
                if (!autoLoadScriptIterator.hasNext()) {
                    parent = getWindow();
                } else {
                    // Each script's scope wraps the previous one, so later scripts shadow names of
                    // earlier ones and of the global object. A missing or failed script leaves the
                    // chain unchanged.
                    JavaScriptObject autoloadScriptScope = getWindow();
                    while (autoLoadScriptIterator.hasNext()) {
                        ExpressionContext.AutoLoadScriptEntry scriptResource = autoLoadScriptIterator.next();
                        autoloadScriptScope = loadAutoloadScript(scriptResource, autoloadScriptScope);
                    }
                    parent = autoloadScriptScope;
                }

                // Context entries form the innermost layer and shadow every autoload and global
                // name.
                parent = createProxy(getContextEntries(context), parent);

                JsValueWrapper value = execScript(parent, script);

                if (resultClass == Void.TYPE) {
                    result = null;
                } else {
                    //noinspection unchecked
                    result = (R) value.getValueAs(resultClass);
                }
            } finally {
                ContextRegistry.getInstance().pop(ScriptResourceLoader.class);
            }
        } catch (JavaScriptException e) {
            // This return still runs the finally block, which throws if validation errors were
            // collected.
            if (mPendingResources) {
                // no problem - we had resource loading pending - just stop execution and on completion of load execute again (from scratch)
                return null;
            }

            expressionExecutorException = new ExpressionExecutorException(e, expression, context.getScriptID());
            result = null;
        } catch (ScriptRuntimeException e) {
            if (mPendingResources) {
                // no problem - we had resource loading pending - just stop execution and on completion of load execute again (from scratch)
                return null;
            }

            expressionExecutorException = new ExpressionExecutorException(e, expression, context.getScriptID());
            result = null;
        } catch (MutableDataNode.NodeIsNotChild e) {
            // Unlike the two handlers above, a pending load here falls through to return null
            // instead of returning at once.
            if (mPendingResources) {
                // no problem - we had resource loading pending that was not yet completed - handle during next run.
                result = null;
            } else {
                expressionExecutorException = new ExpressionExecutorException(e, expression, context.getScriptID());
                result = null;
            }
        } catch (ValidationProblemException e) {
            // Thrown regardless of mPendingResources.
            expressionExecutorException = new ExpressionExecutorException(e, expression, context.getScriptID());
            result = null;
        } finally {
            ContextRegistry.getInstance().pop(ValidationErrorCollectorContext.class);
            if (mPendingResources) {
                // inform context about pending resource - because when this is set user may no longer rely on this executor
                // instance to return final result of executor.execute().
                context.setHadPendingResourceLoad(true);
            }

            /*
             * if we have errors then add them as suppressed errors to (first existing) thrown exception
             */
            List<ValidationProblemException> validationErrorList = validationErrors.get();
            // Example: three collected errors and no earlier exception give a new exception caused
            // by error 0, with errors 1 and 2 suppressed. If an exception already exists, all
            // three are added as suppressed.
            if (!validationErrorList.isEmpty()) {
                int startIndex = 0;
                if (expressionExecutorException == null) {
                    // no exception yet thrown - so add first error as throwable and rest as suppressed errors
                    expressionExecutorException = new ExpressionExecutorException("There were validation errors", validationErrorList.get(0), expression, context.getScriptID());
                    startIndex = 1;
                }
                for (int i=startIndex;i<validationErrorList.size();i++) {
                    ValidationProblemException e = validationErrorList.get(i);
                    expressionExecutorException.addSuppressed(e);
                }
            }

            if (expressionExecutorException != null) {
                throw expressionExecutorException;
            }
        }

        return result;
    }

    /**
     * mResourceLoader survives between runs, so a loader from an earlier execute may be returned.
     */
    private ResourceLoader checkResourceLoader() {
        if (mResourceLoader==null) {
            throw new IllegalStateException("Resource loader not available.");
        }
        return mResourceLoader;
    }

    /**
     * Returns parent wrapped with the script's scope. Parent comes back unchanged if the script is
     * known missing, fails to load, or has no content.
     */
    private JavaScriptObject loadAutoloadScript(ExpressionContext.AutoLoadScriptEntry scriptResource, JavaScriptObject parent) {
        DocumentName scriptPath = DocumentName.fromPath(scriptResource.getResource());
        // The scope cache key is the path only. The same path reached from different bases
        // therefore shares one cached scope.
        String scopeCacheKey = scriptPath.getFullName(true);
        JavaScriptObject scope = mFactory.getJsScopeCache().find(scopeCacheKey);
        if (scope==null) {
            FolderName baseFromContext = BaseContext.checkBase(null);
            // A path inside a project folder uses that project folder. Any other path uses the
            // base from the context.
            FolderName base = scriptPath.getFolderName().isProjectFolder() ? scriptPath.getFolderName().getProjectFolder() : baseFromContext;

            try {
                // if script path contains its own project fragments then add current base fragments (since we probably need
                // this base also to be able to load
                if (base != baseFromContext && baseFromContext != null) {
                    base = base.getWithFragments(baseFromContext.getProjectFragments());
                }

                // Known-missing scripts skip the loader. A mandatory one is still reported on
                // every run.
                if (!mFactory.scriptNotExists(scriptPath, base)) {
                    ResourceLoader resourceLoader = checkResourceLoader();
                    ScriptResource scriptContent = resourceLoader.loadScriptResource(scriptPath, base, true);

                    // Null content is neither cached nor recorded as missing, so it is loaded
                    // again on the next run.
                    if (scriptContent!=null) {
                        mFactory.injectScripts(mResourceLoader, scriptContent.getScriptsToInject());

                        scope = getScriptScope(scriptContent.getFunction());
                        // Cached only after its dependency scripts were injected.
                        mFactory.getJsScopeCache().add(scopeCacheKey, scope);

                        parent = createProxy(scope, parent);
                    }
                } else {
                    if (scriptResource.isMandatory()) {
                        ResourceLoaderException.globalHandler(new ResourceNotFoundException(base, scriptPath, null),false);
                    }
                }
            } catch (ResourceLoaderException e) {
                if ((Object) e instanceof ResourceLoadPendingException) {
                    mPendingResources = true;
                }
                if (e instanceof ResourceNotFoundException) {
                    mFactory.cacheScriptNotExists(scriptPath, base);
                }
                /*
                 * during script load everything beside a pending load is a problem unless we are loading an autoloadScript - then everything non pending
                 * is a non existing script
                 */
                ResourceLoaderException.globalHandler(e,!scriptResource.isMandatory());
            }
        } else {
            parent = createProxy(scope, parent);
        }
        return parent;
    }

    /**
     * Returns the first defined one of window, global and self. If none exists, it returns a fresh
     * empty object.
     */
    private native JavaScriptObject getWindow() /*-{
        if (typeof window !== 'undefined') {
            return window;
        }
        if (typeof global !== 'undefined') {
            return global;
        }
        if (typeof self !== 'undefined') {
            return self;
        }
        return {};
    }-*/;

    /**
     * Own properties of scope are copied once, so later changes to scope are not seen. Writes to
     * the new object stay on it and do not reach parent.
     */
    private native JavaScriptObject createProxy(JavaScriptObject scope, JavaScriptObject parent) /*-{
        // Create a new scope object that inherits from parent (or Object.prototype if no parent is given)
        var newScope = Object.create(parent || Object.prototype);

        // Copy all own enumerable properties
        for (var key in scope) {
            if (scope.hasOwnProperty(key)) {
                newScope[key] = scope[key];
            }
        }

        return newScope;
    }-*/;


    /**
     * These return object wrappers such as new Boolean, unlike the primitive values returned by
     * JsProperties.asBoolean and asLong.
     */
    private native JavaScriptObject createBoolean(boolean value) /*-{
        return new Boolean(value);
    }-*/;

    private native JavaScriptObject createNumber(double value) /*-{
        return new Number(value);
    }-*/;

    private native JavaScriptObject createDate(double time) /*-{
        return new Date(time);
    }-*/;

    private native JavaScriptObject createArray(Object[] array) /*-{
        return [].concat(array);
    }-*/;

    /**
     * Boolean, Number, Date, String and Object[] values of primitive scriptables become JS values.
     * All other entries are wrapped by JsScriptable.
     */
    private Object convertEntry(Scriptable entry) {
        if (entry instanceof PrimitiveTypeScriptable && ((PrimitiveTypeScriptable)entry).isPrimitive()) {
            Object value = ((PrimitiveTypeScriptable)entry).valueOf();
            if (value instanceof Boolean) {
                return createBoolean((boolean)value);
            } else if (value instanceof Number) {
                return createNumber(((Number)value).doubleValue());
            } else if (value instanceof Date) {
                return createDate(((Date)value).getTime());
            } else if (value instanceof String) {
                return value;
            } else if (value instanceof Object[]) {
                return createArray((Object[])value);
            }
        }
        return (new JsScriptable(entry)).create();
    }

    private JavaScriptObject getContextEntries(ExpressionContext context) {
        JavaScriptObject result = JavaScriptObject.createObject();
        for (ExpressionContext.Entry entry:context.getEntries()) {
            addEntry(result, entry.getName(), convertEntry(entry.getScriptable()));
        }
        return result;
    }

    private native void addEntry(JavaScriptObject object, String name, Object value) /*-{
        object[name] = value;
    }-*/;

    private JsArrayString getContextEntryNames(ExpressionContext context) {
        return JsArrayStringUtil.toJsArray(context.getEntryNames());
    }

    /**
     * functionBody is the content of an object literal. Own global properties are copied onto the
     * result only where the provider lacks that name, so provider members win. Example: if both
     * define print, the provider's print stays.
     */
    private native JavaScriptObject getScriptScope(String functionBody) /*-{
        var providerWrapper = new Function(
            "return { "+functionBody+" }"
        );
        var provider = providerWrapper();

        var name;
        for (name in $wnd) {
          if (!(name in provider) && $wnd.hasOwnProperty(name)) {
            provider[name]=$wnd[name];
          }
        }

        return provider;
    }-*/;

    /**
     * Blank or whitespace-only scripts are not evaluated and return undefined. The script runs as
     * a function body, so it yields a value only through return. The newline keeps a trailing line
     * comment from swallowing the closing brace.
     */
    private native JsValueWrapper execScript(JavaScriptObject scope, String script) throws ValidationProblemException /*-{
        with(scope) {
            if (!/^\s*$/.test(script)) {
                return eval("(function(){"+script+"\n"+"})()");
            }
        }
    }-*/;

    /**
     * Same wrapping as execScript, but evaluated inside with(this) and the result is discarded.
     */
    private native void setScriptResult(String functionBody) /*-{
        with(this) {
            eval("(function(){" + functionBody + "\n" + "})()");
        }
    }-*/;

    /**
     * Called by scripts through ScriptResourceLoader. A missing resource becomes
     * ScriptResourceLoaderException. Other failures, pending loads included, go to the global
     * handler.
     */
    public void load(String scriptResource, boolean interpret) throws ScriptResourceLoaderException {
        try {
            ResourceLoader resourceLoader = checkResourceLoader();

            ScriptResource scriptContent = resourceLoader.loadScriptResource(
                    DocumentName.fromResourceName(scriptResource),
                    BaseContext.checkBase(null),
                    true);

            mFactory.injectScripts(mResourceLoader, scriptContent.getScriptsToInject());

            if (scriptContent.getFunction()!="") {
                setScriptResult(scriptContent.getFunction());
            }
        } catch (ResourceLoaderException e) {
            if ((Object) e instanceof ResourceLoadPendingException) {
                mPendingResources = true;
            }
            if (e instanceof ResourceNotFoundException) {
                throw new ScriptResourceLoaderException("Failed to load script " + scriptResource, scriptResource);
            } else {
                ResourceLoaderException.globalHandler(e,true);
            }
        }
    }
}
