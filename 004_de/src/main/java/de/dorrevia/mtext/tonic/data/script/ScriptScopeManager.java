/*
 * Compiles JavaScript resources with Rhino and hands out scope objects built by running them,
 * using three static caches shared by every instance: resolved names, compiled scripts and Scope
 * objects. getScope resolves and compiles through loadScript, which uses the ResourceLoaderContext
 * from the ContextRegistry. It then wraps the result in a Scope whose pool factory runs the script
 * into a fresh object while a ScriptResourceLoaderJVM is pushed, so nested loads land in that
 * object. Callers borrow an instance per thread, receive a ScopeScriptableEntry in their
 * usedScriptables list, and must call returnInstance on the same thread. Each script or scope
 * served is reported to a ScriptAccessListener if one is registered.
 */
package de.dorrevia.mtext.tonic.data.script;

import com.google.common.cache.CacheBuilder;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.script.conf.InBrowserHandling;
import de.dorrevia.mtext.tonic.data.script.conf.ScriptConf;
import de.dorrevia.mtext.tonic.resource.loader.ContentHashResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceChangeListenerRegister;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ScriptResource;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.util.Pool;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptScopeManager {

    /**
     * Looked up in the ContextRegistry on every fireScriptAccessed call; it is told about each
     * script returned by loadScript and each scope returned by getScope.
     */
    public static interface ScriptAccessListener extends de.dorrevia.mtext.tonic.serialize.context.Context {

        void scriptAccessed(DocumentName resourceName, InBrowserHandling inBrowserHandling);
    }

    /**
     * A compiled script together with the in-browser handling that the script configuration
     * assigns to its resolved name.
     */
    public static class LoadedScript {

        private final Script mScript;

        private final InBrowserHandling mInBrowserHandling;

        private final DocumentName mScriptResourceName;

        protected LoadedScript(Script script, InBrowserHandling inBrowserHandling,
                DocumentName scriptResourceName) {
            super();
            mScript = script;
            mInBrowserHandling = inBrowserHandling;
            mScriptResourceName = scriptResourceName;
        }

        public Script getScript() {
            return mScript;
        }

        public InBrowserHandling getInBrowserHandling() {
            return mInBrowserHandling;
        }

        public DocumentName getScriptResourceName() {
            return mScriptResourceName;
        }

    }

    /**
     * Pairs a borrowed scriptable with the Scope it came from, and remembers the scriptable's
     * prototype at borrow time.
     */
    public static class ScopeScriptableEntry {

        private Scope mScope;

        private Scriptable mScriptable;

        private Scriptable mOriginalPrototype;

        public Scope getScope() {
            return mScope;
        }

        public Scriptable getScriptable() {
            return mScriptable;
        }

        ScopeScriptableEntry(Scope scope, Scriptable scriptable) {
            super();
            this.mScope = Objects.requireNonNull(scope);
            this.mScriptable = Objects.requireNonNull(scriptable);
            mOriginalPrototype = scriptable.getPrototype();
        }

        /**
         * Restores the remembered prototype before handing the instance back, so later borrowers
         * see it unchanged. This must run on the borrowing thread, because Scope.returnInstance
         * looks up that thread's record.
         */
        public void returnInstance() {
            mScriptable.setPrototype(mOriginalPrototype);
            mScope.returnInstance(mScriptable);
        }

    }

    /**
     * The script configuration is loaded from this resource by getScriptConf, with a null base.
     */
    public static final DocumentName TONIC_SCRIPT_CONF =
            DocumentName.fromResourceName("\\\\Configuration\\tonic-script.conf.xml");

    /**
     * Keyed by "sc:" plus resolved name, hash and date; static, so shared by all
     * ScriptScopeManager instances.
     */
    private static final Cache<String, LoadedScript> mScriptCache =
            new Cache<String, LoadedScript>(4096L);

    /**
     * Maps a name, base, hash or date key to the resolved name, or to the RESOURCE_NOT_FOUND
     * marker. clearCaches does not clear it.
     */
    private static final Cache<String, ResolvedScriptName> mResolvedScriptNames =
            new Cache<String, ScriptScopeManager.ResolvedScriptName>(8192L);

    /**
     * Keyed by getCacheKey with base, hash and date. A Scope stays here even when its script was
     * not found.
     */
    private static final Cache<String, Scope> mScopeCache = new Cache<String, Scope>(128L);

    /**
     * Static and lazily filled by getScriptConf; clearCaches resets it to null.
     */
    private static volatile ScriptConf mScriptConf;

    private final Supplier<Scriptable> mGlobalScopeSupplier;

    /**
     * Called with the script system id just before each compile.
     */
    private Consumer<String> mCompileObserver;

    /**
     * Registered with the resource loader on every resolve call that finds a
     * ResourceChangeListenerRegister.
     */
    private IResourceChangeListener mResourceChangeListener;

    public ScriptScopeManager(Supplier<Scriptable> globalScopeSupplier,
            IResourceChangeListener resourceChangeListener) {
        super();
        mGlobalScopeSupplier = globalScopeSupplier;
        mResourceChangeListener = resourceChangeListener;
    }

    /**
     * Loads the configuration on first use through the given loader. If it is missing or invalid,
     * a default ScriptConf is stored instead, and that default is kept until clearCaches resets
     * the field.
     */
    private ScriptConf getScriptConf(ResourceLoaderContext loader) {
        if (mScriptConf == null) {
            synchronized (this) {
                if (mScriptConf == null) {
                    try {
                        mScriptConf = loader
                                .loadResource(null, TONIC_SCRIPT_CONF)
                                .getRepresentation(ScriptConf.SCRIPT_CONF);
                    } catch (InvalidFolderNameException | ResourceLoaderException e) {
                        mScriptConf = new ScriptConf();
                    }
                }
            }
        }
        return mScriptConf;
    }

    /**
     * Sentinel returned by Scope.borrowInstance when the script was not found; getScope compares
     * it by identity and returns null.
     */
    private static final Scriptable RESOURCE_NOT_FOUND_SCRIPTABLE = new ScriptableObject() {
        public String getClassName() {
            return "RESOURCE_NOT_FOUND_SCRIPTABLE";
        }
    };

    /**
     * One Scope per scope-cache key, holding the loaded script (null if it was not found) and a
     * pool of scriptables each built by running that script. It keeps a per-thread,
     * reference-counted record so that nested borrows on one thread share one instance. It also
     * collects the names of INJECT scripts loaded by nested load calls.
     */
    private static class Scope implements ScriptResourceLoaderJVM.InBrowserScriptsToInject {

        private static class ScriptableRecord {

            private int mCnt;

            private Scriptable mScriptable;

            public ScriptableRecord(Scriptable instance) {
                mScriptable = instance;
                mCnt = 1;
            }

            public int incRefCnt() {
                return ++mCnt;
            }

            public int decRefCnt() {
                return --mCnt;
            }

        }

        private Set<String> mScriptsToInject;

        private static final int SCOPE_POOL_SIZE = 16;

        /**
         * Weak keys let records of threads that are no longer referenced be dropped.
         */
        private com.google.common.cache.Cache<Thread, ScriptableRecord> mThreadScriptables =
                CacheBuilder.newBuilder().weakKeys().build();

        private Pool<Scriptable> mScriptablePool;

        private LoadedScript mLoadedScript;

        public Scope(LoadedScript loadedScript) {
            mLoadedScript = loadedScript;
        }

        /**
         * The first borrow on a thread takes an instance from the pool and stores a record with
         * count 1. Later borrows on that thread only raise the count. For example, two borrows and
         * then two returns give counts 2, 1 and 0, and only at 0 does the instance go back to the
         * pool.
         */
        public Scriptable borrowInstance() {
            if (mLoadedScript == null) {
                return RESOURCE_NOT_FOUND_SCRIPTABLE;
            }
            ScriptableRecord scriptableRecord =
                    mThreadScriptables.getIfPresent(Thread.currentThread());
            if (scriptableRecord == null) {
                Scriptable instance = mScriptablePool.borrowInstance();
                mThreadScriptables.put(Thread.currentThread(), new ScriptableRecord(instance));
                return instance;
            } else {
                scriptableRecord.incRefCnt();
                return scriptableRecord.mScriptable;
            }
        }

        /**
         * Throws NullPointerException if the current thread holds no record. When the count
         * reaches 0, the instance passed in is returned to the pool and the record is removed.
         */
        public void returnInstance(Scriptable instance) {
            if (null != mLoadedScript) {
                ScriptableRecord scriptableRecord =
                        mThreadScriptables.getIfPresent(Thread.currentThread());
                Objects.requireNonNull(scriptableRecord);
                if (scriptableRecord.decRefCnt() == 0) {
                    mScriptablePool.returnInstance(instance);
                    mThreadScriptables.invalidate(Thread.currentThread());
                }
            }
        }

        public Set<String> getScriptsToInject() {
            return mScriptsToInject;
        }

        @Override
        public void addScriptToInject(String script) {
            // Created lazily as a synchronized set; getScopeFunction and getScope read it while
            // holding its lock.
            if (mScriptsToInject == null) {
                mScriptsToInject = Collections.synchronizedSet(new HashSet<String>());
            }
            mScriptsToInject.add(script);
        }

        /**
         * Must be called before borrowInstance on a Scope with a loaded script, since the pool is
         * otherwise null; getScope does this right after construction.
         */
        public void createPool(Pool.PooledInstanceFactory<Scriptable> pooledInstanceFactory) {
            mScriptablePool = new Pool<Scriptable>(pooledInstanceFactory, SCOPE_POOL_SIZE);
        }

    }

    /**
     * Either a found resource with the loader and full name it was resolved with, or a not-found
     * marker whose other fields are null.
     */
    private static class ResolveResult {

        private final ResourceLoaderContext mLoader;

        private final String mResolvedScriptName;

        private final Resource mResource;

        private final boolean mResourceNotFound;

        private ResolveResult(ResourceLoaderContext loader, String resolvedScriptName,
                Resource resource, boolean resourceNotFound) {
            super();
            mLoader = loader;
            mResolvedScriptName = resolvedScriptName;
            mResource = resource;
            mResourceNotFound = resourceNotFound;
        }

        static ResolveResult forResource(ResourceLoaderContext loader, String resolvedScriptName,
                Resource resource) {
            return new ResolveResult(loader, resolvedScriptName, resource, false);
        }

        static ResolveResult forResourceNotFound() {
            return new ResolveResult(null, null, null, true);
        }

        String getResolvedScriptName() {
            return mResolvedScriptName;
        }

        Resource getResource() {
            return mResource;
        }

        boolean isResourceNotFound() {
            return mResourceNotFound;
        }

        public ResourceLoaderContext getLoader() {
            return mLoader;
        }

    }

    private static class ResolvedScriptName {

        private final String mName;

        ResolvedScriptName(String name) {
            super();
            mName = name;
        }

        String getName() {
            return mName;
        }

    }

    /**
     * Cached for names whose resource does not exist, so later lookups skip resolve; it is
     * recognised by identity, not by its null name.
     */
    private static final ResolvedScriptName RESOURCE_NOT_FOUND = new ResolvedScriptName(null);

    /**
     * Throws RuntimeException when no ResourceLoaderContext is registered. A
     * ContentHashResourceLoader also receives validAt and hash. On a loader error, a not-found
     * error yields a not-found result and any other error leaves null; either way the error goes
     * to globalHandler with !mandatory.
     */
    private ResolveResult resolve(DocumentName resourceName, FolderName base, String hash,
            Date validAt, boolean mandatory) {
        ResourceLoaderContext loader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
        ResolveResult result = null;
        if (loader != null) {
            if (loader instanceof ResourceChangeListenerRegister) {
                ((ResourceChangeListenerRegister) loader)
                        .registerResourceListener(mResourceChangeListener);
            }
            try {
                Resource resource = loader instanceof ContentHashResourceLoader ?
                        ((ContentHashResourceLoader) loader).loadResource(base, resourceName,
                                validAt, hash) :
                        loader.loadResource(base, resourceName);
                String resolvedScriptName = resource.getName().getFullName(true);
                result = ResolveResult.forResource(loader, resolvedScriptName, resource);
            } catch (ResourceLoaderException e) {
                if (e.isResourceNotFound()) {
                    result = ResolveResult.forResourceNotFound();
                }
                ResourceLoaderException.globalHandler(e, !mandatory);
            }
        } else {
            throw new RuntimeException(
                    "Error by executing " + resourceName + ". Resource loader not set");
        }
        return result;
    }

    /**
     * Resolves the name at most once per cache key by double-checked locking on the interned key
     * string. A null resolve result is not cached, so it is retried on the next call. When the
     * resolved name came from the cache, resolveResult stays null and the private overload
     * resolves again only if it must compile. The result is null when the resource was not found.
     */
    public LoadedScript loadScript(DocumentName resourceName, FolderName base, boolean interpret,
            String hash, Date validAt, boolean mandatory)
            throws IOException, SerializationException {

        // base must be set to null if document is loaded as absolute and there for doesn't need the base
        // in this case the caching of compile result can be shared over the whole system
        base = resourceName.isAbsolute() ? null : base;
        // The date takes part in the key only when no hash is given. For example, with a hash "h1"
        // and a date, the key ends in "h1" alone.
        String resolvedScriptNamesCacheKey = getCacheKey(resourceName, hash, hash == null ? validAt : null, base);
        ResolvedScriptName resolvedScriptName = mResolvedScriptNames.find(resolvedScriptNamesCacheKey);
        ResolveResult resolveResult = null;
        if (resolvedScriptName == null) {
            synchronized (resolvedScriptNamesCacheKey.intern()) {
                resolvedScriptName = mResolvedScriptNames.find(resolvedScriptNamesCacheKey);
                if (resolvedScriptName == null) {
                    resolveResult = resolve(resourceName, base, hash, validAt, mandatory);
                    if (resolveResult != null) {
                        resolvedScriptName = resolveResult.isResourceNotFound() ?
                                RESOURCE_NOT_FOUND :
                                new ResolvedScriptName(resolveResult.getResolvedScriptName());
                        mResolvedScriptNames.add(resolvedScriptNamesCacheKey, resolvedScriptName);
                    }
                }
            }
        }

        if (resolvedScriptName != null && resolvedScriptName != RESOURCE_NOT_FOUND) {
            return loadScript(resourceName, base, interpret, hash, validAt, mandatory,
                    resolvedScriptName, resolveResult);
        } else {
            return null;
        }
    }

    /**
     * Unlike the name key, the script key appends the date even when a hash is present. While a
     * Rhino debugger is attached, the cache is bypassed and the script is recompiled on every
     * call.
     */
    private LoadedScript loadScript(DocumentName resourceName, FolderName base, boolean interpret,
            String hash, Date validAt, boolean mandatory, ResolvedScriptName resolvedScriptName,
            ResolveResult resolveResult) {
        String scriptCacheKey = "sc:" + resolvedScriptName.getName() +
                (hash == null ? "" : hash) +
                (validAt == null ? "" : validAt.toString());
        LoadedScript result = mScriptCache.find(scriptCacheKey);
        Context ctx = Context.getCurrentContext();
        if (ctx.getDebugger() != null || result == null) {
            synchronized (scriptCacheKey.intern()) {
                result = mScriptCache.find(scriptCacheKey);
                if (ctx.getDebugger() != null || result == null) {
                    // Only set here when the resolved name came from mResolvedScriptNames.
                    if (resolveResult == null) {
                        resolveResult = resolve(resourceName, base, hash, validAt, mandatory);
                    }
                    if (resolveResult == null || resolveResult.isResourceNotFound()) {
                        return null;
                    }
                    Resource resource = resolveResult.getResource();
                    try {
                        result = compileScript(interpret, resolveResult, scriptCacheKey, ctx,
                                resource);
                    } catch (ResourceLoaderException e) {
                        ResourceLoaderException.globalHandler(e, !mandatory);
                    }
                }
            }
        }
        // Fired for cached and freshly compiled scripts alike.
        if (result != null) {
            fireScriptAccessed(result.mScriptResourceName, result.mInBrowserHandling);
        }
        return result;
    }

    /**
     * Returns null without caching when the resource has no content. With interpret set, the
     * optimization level is forced to -1 (Rhino's interpreter mode) and restored in finally. Rhino
     * compile errors propagate unchecked. Results are cached only when no debugger is attached.
     */
    private LoadedScript compileScript(boolean interpret, ResolveResult resolveResult,
            String scriptCacheKey, Context ctx, Resource resource) throws ResourceLoaderException {
        LoadedScript result = null;
        String source = resource.getRepresentation(Resource.CONTENT);
        if (source != null) {
            int optLevel = ctx.getOptimizationLevel();
            if (interpret) {
                ctx.setOptimizationLevel(-1);
            }
            try {
                DocumentName scriptName = resource.getName();
                String scriptSystemId = de.dorrevia.mtext.format.util.ScriptPathUtil.getScriptSystemId(scriptName);
                Debug.message("Compiling loaded script, script resource name: " +
                        scriptSystemId, 5);
                if (mCompileObserver != null) {
                    mCompileObserver.accept(scriptSystemId);
                }
                // The system id names the script in Rhino error positions; line numbering starts
                // at 1 and no security domain is given.
                Script resultScript = ctx.compileString(source, scriptSystemId, 1, null);
                result = new LoadedScript(resultScript,
                        getScriptConf(resolveResult.getLoader()).getInBrowserHandling(scriptName),
                        scriptName);
                if (ctx.getDebugger() == null) {
                    mScriptCache.add(scriptCacheKey, result);
                }
            } finally {
                if (interpret) {
                    ctx.setOptimizationLevel(optLevel);
                }
            }
        }
        return result;
    }

    private String getCacheKey(DocumentName resourceName, String hash, Date validAt,
            FolderName checkBase) {
        // Layout: base name, bracketed project fragments and a backslash, then the full resource
        // name, hash and date string; an absent part adds nothing.
        return (checkBase == null ? "" :
                checkBase.getName() + getBaseFragments(checkBase) + "\\") +
                resourceName.getFullName() + (hash == null ? "" : hash) +
                (validAt == null ? "" : validAt.toString());
    }

    /**
     * Each fragment is followed by a comma, so fragments x and y give "x,y," inside the brackets.
     * Null fragments give an empty string, while an empty list still gives the two brackets.
     */
    private String getBaseFragments(FolderName checkBase) {
        List<String> projectFragments = checkBase.getProjectFragments();
        StringBuilder result = new StringBuilder();
        if (projectFragments != null) {
            result.append(FolderName.LEFT_FRAGMENT_BRACKET);
            for (String fragment : projectFragments) {
                result.append(fragment);
                result.append(",");
            }
            result.append(FolderName.RIGHT_FRAGMENT_BRACKET);
        }
        return result.toString();
    }

    /**
     * Uses the in-browser, non-mandatory scope. The injected-name set is copied under its lock
     * before being read. A script with in-browser handling yields no code, only the names to
     * inject. Otherwise the borrowed scriptable is serialised by JSGenerator. The entry is left in
     * usedScriptables for the caller to return.
     */
    public ScriptResource getScopeFunction(DocumentName resourceName, FolderName base,
            boolean interpret, String hash, Date validAt,
            List<ScopeScriptableEntry> usedScriptables)
            throws ExpressionExecutorException, IOException, SerializationException {
        ScopeScriptableEntry scope = getScope(resourceName, base, interpret, hash, validAt, true,
                usedScriptables, false);
        if (scope == null) {
            return null;
        }
        LoadedScript loadedScript = scope.getScope().mLoadedScript;
        Set<String> injectedScripts = scope.getScope().getScriptsToInject();
        if (injectedScripts != null) {
            synchronized (injectedScripts) {
                injectedScripts = new HashSet<>(injectedScripts);
            }
        }
        InBrowserHandling inBrowserHandling = loadedScript.getInBrowserHandling();
        if (inBrowserHandling != null) {
            Set<String> scriptsToInject = new HashSet<>();
            if (inBrowserHandling == InBrowserHandling.INJECT) {
                scriptsToInject.add(loadedScript.getScriptResourceName().getFullName());
            }
            if (injectedScripts != null) {
                scriptsToInject.addAll(injectedScripts);
            }
            return new ScriptResource("", scriptsToInject);
        } else {
            StringWriter writer = new StringWriter();
            JSGenerator.convert(Context.getCurrentContext(), scope.getScriptable(), writer);
            return new ScriptResource(writer.toString(), injectedScripts);
        }
    }

    /**
     * The same as getScopeFunction's lookup but with inBrowser false, returning only the borrowed
     * scriptable.
     */
    public Scriptable getScope(DocumentName resourceName, FolderName base, boolean interpret,
            String hash, Date validAt, List<ScopeScriptableEntry> usedScriptables,
            boolean mandatory)
            throws IOException, SerializationException, ExpressionExecutorException {
        ScopeScriptableEntry scope = getScope(resourceName, base, interpret, hash, validAt, false,
                usedScriptables, mandatory);
        return scope == null ? null : scope.getScriptable();
    }

    /**
     * Carries the checked ExpressionExecutorException out of the pool factory's create method,
     * which cannot declare it; getScope unwraps it with throwCause.
     */
    private static final class PooledInstanceFactoryException extends RuntimeException {

        public PooledInstanceFactoryException(ExpressionExecutorException e) {
            super(e);
        }

        public void throwCause() throws ExpressionExecutorException {
            throw (ExpressionExecutorException) getCause();
        }

    }

    public void fireScriptAccessed(DocumentName resolvedScriptName,
            InBrowserHandling inBrowserHandling) {
        ScriptAccessListener scriptAccessListener =
                ContextRegistry.getInstance().get(ScriptAccessListener.class);
        if (scriptAccessListener != null) {
            scriptAccessListener.scriptAccessed(resolvedScriptName, inBrowserHandling);
        }
    }

    /**
     * An absolute name without a base falls back to its project folder. The date is always part of
     * this key, even with a hash. inBrowser is not part of the key, so every instance of a Scope
     * is built with the value from the call that created it. A Scope is cached even for a missing
     * script, so later calls return null until the caches are cleared.
     */
    private ScopeScriptableEntry getScope(DocumentName resourceName, FolderName base,
            boolean interpret, String hash, Date validAt, boolean inBrowser,
            List<ScopeScriptableEntry> usedScriptables, boolean mandatory)
            throws IOException, SerializationException, ExpressionExecutorException {
        if (resourceName.isAbsolute() && base == null) {
            base = resourceName.getFolderName().getProjectFolder();
        }
        assert base != null;
        String cacheKey = getCacheKey(resourceName, hash, validAt, base);
        Scope result = mScopeCache.find(cacheKey);
        if (result == null) {
            synchronized (cacheKey.intern()) {
                result = mScopeCache.find(cacheKey);
                if (result == null) {
                    LoadedScript loadedScript =
                            loadScript(resourceName, base, interpret, hash, validAt, mandatory);
                    final Scope resultObj = result = new Scope(loadedScript);
                    final FolderName baseObj = base;
                    result.createPool(new Pool.PooledInstanceFactory<Scriptable>() {

                        @Override
                        public Scriptable create() {
                            Scriptable resultScriptable;
                            try {
                                resultScriptable = createScriptable(resourceName, baseObj, validAt,
                                        inBrowser, resultObj);
                            } catch (ExpressionExecutorException e) {
                                throw new PooledInstanceFactoryException(e);
                            }
                            return resultScriptable;
                        }
                    });
                    mScopeCache.add(cacheKey, result);
                }
            }
        }
        try {
            // May run the factory, which executes the script; a failure there surfaces as
            // PooledInstanceFactoryException.
            Scriptable scriptableInstance = result.borrowInstance();
            if (scriptableInstance == RESOURCE_NOT_FOUND_SCRIPTABLE) {
                return null;
            } else {
                ScopeScriptableEntry resultEntry =
                        new ScopeScriptableEntry(result, scriptableInstance);
                usedScriptables.add(resultEntry);
                fireScriptAccessed(result.mLoadedScript.mScriptResourceName,
                        result.mLoadedScript.mInBrowserHandling);
                // Also reports every INJECT script collected from nested loads while this scope's
                // instances were built.
                Set<String> scriptsToInject = result.mScriptsToInject;
                if (scriptsToInject != null) {
                    synchronized (scriptsToInject) {
                        for (String scriptToInject : scriptsToInject) {
                            fireScriptAccessed(DocumentName.fromPath(scriptToInject),
                                    InBrowserHandling.INJECT);
                        }
                    }
                }
                return resultEntry;
            }
        } catch (PooledInstanceFactoryException e) {
            // throwCause always throws; the return exists only to satisfy the compiler.
            e.throwCause();
            return null;
        }
    }

    /**
     * Builds a fresh object whose prototype is the global scope and whose parent is null. For the
     * script run, it pushes a ScriptResourceLoaderJVM that targets this object and uses the Scope
     * as collector. Nested load calls therefore execute into this object and record INJECT names
     * on the Scope. The loader is popped in finally.
     */
    private Scriptable createScriptable(final DocumentName resourceName, final FolderName base,
            Date validAt, boolean inBrowser, Scope scope) throws ExpressionExecutorException {
        Context ctx = Context.getCurrentContext();
        Scriptable globalScope = mGlobalScopeSupplier.get();
        Scriptable scriptable = ctx.newObject(globalScope);
        scriptable.setPrototype(globalScope);
        // Ensure that when the toplevel scope object will be transformed to a string, a meaningful function will be generated by the JSGenerator
        // see getScopeFunction
        scriptable.setParentScope(null);
        ContextRegistry.getInstance().push(ScriptResourceLoader.class,
                new ScriptResourceLoaderJVM(base, this, scriptable, validAt,
                        inBrowser, scope));
        try {
            scope.mLoadedScript.getScript().exec(Context.getCurrentContext(), scriptable);
        } catch (RhinoException e) {
            throw new ExpressionExecutorException(e, null, resourceName.getFullName());
        } finally {
            ContextRegistry.getInstance().pop(ScriptResourceLoader.class);
        }
        return scriptable;
    }

    /**
     * Clears the scope and compiled-script caches and the configuration, but not the resolved-name
     * cache.
     */
    public void clearCaches() {
        mScopeCache.clear();
        mScriptCache.clear();
        synchronized (this) {
            mScriptConf = null;
        }
    }

    /**
     * Replaces any earlier observer; null disables notification.
     */
    public void setCompileScriptObserver(Consumer<String> observer) {
        mCompileObserver = observer;
    }

}
