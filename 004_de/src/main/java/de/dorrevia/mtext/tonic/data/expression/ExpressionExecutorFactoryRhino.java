/*
 * Creates Rhino expression executors and owns the state they share: one global scope, a cache of
 * compiled scripts and a lazily created ScriptScopeManager. The global scope is built once, on
 * demand, in a separate Rhino context. That context gets the standard objects, a resource class
 * loader, the wrappers and the mtext.js script, and the thread's previous context is restored
 * afterwards. Compiled scripts are cached by source text unless a debugger is attached. A resource
 * change listener clears the scope manager caches when scripts change, and drops the global scope
 * on jar or .project changes so that the next use rebuilds it.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.provider.AbstractResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.script.ScriptScopeManager;
import de.dorrevia.mtext.tonic.data.script.wrapper.WrapperRegistrar;
import de.dorrevia.mtext.tonic.resource.loader.ResourceChangeListenerUnregister;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.Supplier;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Kit;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;

@Service(platform = Service.Platform.JVM)
public class ExpressionExecutorFactoryRhino implements ExpressionExecutorFactory, ResourceChangeListenerUnregister {

    /**
     * Only forwards onContextCreated to the base class; getGlobalScope calls the hook again when
     * it re-enters a previous context that came from this factory type.
     */
    public static class ScriptContextFactory extends ContextFactory {

        @Override
        public void onContextCreated(Context cx) {
            super.onContextCreated(cx);
        }
        
    }
    private final ContextFactory mScriptContextFactory = new ScriptContextFactory();

    /**
     * Keyed by the full source text, so equal source under different script ids shares one Script
     * compiled with the first id.
     */
    private final Cache<String, Script> mScriptCache = new Cache<>(5120L);

    // Volatile because only operation 'write' to the member is synchronized and not the entire method.
    private volatile org.mozilla.javascript.Scriptable mGlobalScope;

    // Volatile because only operation 'write' to the member is synchronized and not the entire method.
    private volatile ScriptScopeManager mScriptScopeManager;

    /**
     * A null scope makes the next getGlobalScope call build a new one; the scope manager caches
     * are cleared under the same lock.
     */
    public void clearGlobalScope() {
        synchronized (this) {
            mGlobalScope = null;

            if (mScriptScopeManager != null) {
                mScriptScopeManager.clearCaches();
            }
        }
    }

    private final class ResourceChangeListener extends AbstractResourceChangeListener {

        /**
         * .js files and the script configuration reset only the scope manager caches, while .jar
         * files and a resource named .project also discard the global scope.
         */
        public void resourceChanged(DocumentName resourceName) {
            String name = resourceName.getName();

            if (name.endsWith(".js") || resourceName.equals(ScriptScopeManager.TONIC_SCRIPT_CONF)) {
                if (mScriptScopeManager != null) {
                    mScriptScopeManager.clearCaches();
                }
            }

            if (name.endsWith(".jar") || name.equals(".project")) {
                clearGlobalScope();
            }
        }

        /**
         * A full invalidation is treated like a .jar change: caches are cleared and the global
         * scope is discarded.
         */
        public void resourceCacheInvalidated() {
            if (mScriptScopeManager != null) {
                mScriptScopeManager.clearCaches();
            }
            clearGlobalScope();
        }
    }

    public IResourceChangeListener getResourceChangeListener() {
        return mResourceChangeListener;
    }

    /**
     * The same instance is passed to the ScriptScopeManager and removed again by
     * unregisterResourceListener.
     */
    private final IResourceChangeListener mResourceChangeListener = new ResourceChangeListener();

    /**
     * Double-checked locking on this; the manager receives a supplier instead of the scope, so the
     * global scope is only built when the manager first asks for it.
     */
    public ScriptScopeManager getScriptScopeManager() throws IOException {
        if (mScriptScopeManager == null) {
            synchronized (this) {
                if (mScriptScopeManager == null) {
                    mScriptScopeManager = new ScriptScopeManager(
                            getGlobalScopeSupplier(),
                            mResourceChangeListener);
                }
            }
        }
        return mScriptScopeManager;
    }

    /**
     * An IOException from building the scope reaches the supplier's caller as an
     * IllegalStateException.
     */
    private Supplier<org.mozilla.javascript.Scriptable> getGlobalScopeSupplier() {
        return () -> {
            try {
                return getGlobalScope();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    @Override
    public ExpressionExecutor newExpressionExecutor() {
        return new ExpressionExecutorRhino(this);
    }

    public ContextFactory getScriptContextFactory() {
        return mScriptContextFactory;
    }

    /**
     * A first lookup without the lock serves the common case; the second lookup under the lock
     * stops two threads from compiling the same source twice. Locking on the interned string makes
     * only callers with equal source text wait for each other.
     */
    Script getScript(String expression, Context ctx, String scriptId) {
        // Always fetch the script from the cache without sync. 
        Script compiledScript = mScriptCache.find(expression);

        /* 
         * In case there is no debugger and the script has been found in the cache it
         * can be used without further checks.
         */
        if ((ctx.getDebugger() == null) && (compiledScript != null)) {
            return compiledScript;
        }

        /*
         * Look up the cache again under the lock and compile the script in case of a miss
         * or a set debugger.
         */
        synchronized (expression.intern()) {

            compiledScript = mScriptCache.find(expression);

            if ((ctx.getDebugger() == null) && (compiledScript != null)) {
                return compiledScript;
            }

            // Compile the script within the cache lock to have cached Scripts setup for future use
            compiledScript = ctx.compileString(expression, scriptId, 1, null);

            // With a debugger set the script is compiled on every run and not cached.
            if (ctx.getDebugger() == null) {
                mScriptCache.add(expression, compiledScript);
            } else {
                Debug.message("Rhino context debugger set to " + ctx.getDebugger().toString() + ", skiping script cache!", 5);
            }
        }

        return compiledScript;
    }

    /**
     * Double-checked creation; every executor of this factory receives the same scope object.
     */
    public org.mozilla.javascript.Scriptable getGlobalScope() throws IOException {
        if (mGlobalScope == null) {
            synchronized (this) {
                if (mGlobalScope == null) {
                    // A separate factory that reports feature index 17 as enabled and leaves every
                    // other feature to Rhino's defaults; it is used only while this scope is
                    // built.
                    ContextFactory factory = new ContextFactory() {

                        @Override
                        protected boolean hasFeature(Context cx, int featureIndex) {
                            if (featureIndex == 17) {
                                return true;
                            }
                            return super.hasFeature(cx, featureIndex);
                        }

                    };

                    // Rhino binds one context per thread, so a context the caller already entered
                    // is exited here and re-entered through its own factory in the finally block.
                    Context oldCtx = Context.getCurrentContext();
                    if (oldCtx != null) {
                        Context.exit();
                    }

                    Context ctx = factory.enterContext();

                    try {
                        org.mozilla.javascript.Scriptable globalScope = ctx.initStandardObjects();

                        // Changes the application class loader only when the registered
                        // ResourceLoaderContext is an IResourceProviderFactory.
                        initializeResourceClassloder(ctx);

                        initializeLazyObjects(globalScope);

                        WrapperRegistrar.defineWrapppers(globalScope);

                        // mtext.js is loaded from the class path beside this class, decoded as
                        // UTF-8 and evaluated last, after the wrappers are defined.
                        try (InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("mtext.js"), "UTF-8")) {
                            ctx.evaluateReader(globalScope, reader, "mtext.js", 1,
                                    null);
                        }

                        // Set only after every step has succeeded; after an exception the field
                        // stays null and the next call tries again.
                        mGlobalScope = globalScope;
                    } finally {
                        // Restore the previous context even after an exception.
                        Context.exit();

                        // Restores the caller's context and, for ScriptContextFactory, runs the
                        // creation hook on it again.
                        if (oldCtx != null) {
                            ContextFactory oldFactory = oldCtx.getFactory();
                            oldFactory.enterContext(oldCtx);

                            if (oldFactory instanceof ScriptContextFactory) {
                                ((ScriptContextFactory) oldFactory).onContextCreated(oldCtx);
                            }
                        }
                    }
                }
            }
        }

        return mGlobalScope;
    }

    /**
     * An IllegalArgumentException from the class loader factory is logged with the loaders
     * involved and rethrown as an IOException, which aborts building the global scope.
     */
    private void initializeResourceClassloder(Context ctx) throws IOException {
        ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);

        if (resourceLoaderContext instanceof IResourceProviderFactory) {
            ClassLoader classLoader = null;
            IResourceProvider resourceProvider = ((IResourceProviderFactory) resourceLoaderContext).newResourceProvider();

            ClassLoader parentClassloader = null;

            try {
                // Reset the application classloader so that the default one is returned below
                ctx.setApplicationClassLoader(null);

                // The default application classloader becomes the parent
                parentClassloader = ctx.getApplicationClassLoader();

                classLoader = ResourceClassLoaderFactory.getInstance(resourceProvider, null, parentClassloader);

                // Set resource classloder as application classloader
                ctx.setApplicationClassLoader(classLoader);

            } catch (IOException e) {
                Debug.reportException("Error initializing resource classloader.", e);

                throw e;
            } catch (IllegalArgumentException e) {
                logIllegalArgumentException(ctx, classLoader, parentClassloader, e);
                throw new IOException(e);
            }
        }
    }

    /**
     * Shared by all instances: calls that find it at 0 to 10 log full details, so 11 failures are
     * reported in detail and later ones get the short message.
     */
    private static volatile int LOG_COUNTER = 0;

    /**
     * Logs classloader details of a failed resource classloader initialization,
     * only a short message once the counter limit is exceeded.
     */
    private void logIllegalArgumentException(Context ctx, ClassLoader classLoader, ClassLoader parentClassloader, IllegalArgumentException e) {
        if (LOG_COUNTER > 10) {
            Debug.message("Resource classloader initialization failed due to incompatible or unavailable Rhino classes", 2);
            return;
        } else {
            LOG_COUNTER++;
        }

        Debug.reportException(
                "Resource classloader initialization failed due to incompatible or unavailable Rhino classes. Details follow.", e);

        Debug.message("Parent classloader " + parentClassloader, 2);
        Debug.message("Resource classloader " + classLoader, 2);
        Debug.message("Thread context classloader " + Thread.currentThread().getContextClassLoader(), 2);
        Debug.message("Rhino context factory classloader " + ctx.getFactory().getClass().getClassLoader(), 2);
        Debug.message("Rhino context classloader " + ctx.getClass().getClassLoader(), 2);

        // Resolves Rhino's ContextFactory through the resource class loader, so the log shows
        // whether it matches the class the running Rhino uses.
        Class<?> cls = (classLoader == null) ? null : Kit.classOrNull(classLoader, "org.mozilla.javascript.ContextFactory");
        Debug.message("Resolved factory class " + cls, 2);
        Debug.message("Expected factory class " + ScriptRuntime.ContextFactoryClass, 2);
    }

    private static final String[] LAZILY_NAMES = new String[] { "RegExp", "Packages", "getClass", "JavaAdapter", "JavaImporter", "Continuation",
            "XML" };

    /**
     * The values read are discarded; each get only makes the global scope resolve that name while
     * the scope is being built.
     */
    private void initializeLazyObjects(org.mozilla.javascript.Scriptable globalScope) {
        for (int i = 0; i < LAZILY_NAMES.length; i++) {
            globalScope.get(LAZILY_NAMES[i], globalScope);
        }
    }

    @Override
    public void unregisterResourceListener(Object resourceProvider) {
        ResourceChangeListenerUtil.removeResourceChangeListener(
                (IResourceProvider) resourceProvider,
                getResourceChangeListener());
    }
}
