/*
 * Runs JavaScript for data model nodes and script data provider functions on Rhino, mostly through
 * the shared instance from getInstance. A global scope is built once on first use and holds the
 * standard objects, mtext.js, the data node classes, dataUriEncode and print. It is the prototype
 * of pooled per-resource scopes, which each thread borrows by cache key. Each evaluation puts a
 * fresh object on top of these, adds $root, $current, $CurrentUser, $document, load and related
 * names, runs a cached compiled script, and returns the borrowed scopes in a finally block.
 * Thread-local maps pass the DataProviderManager, EmbeddedObjects and VariableValues for each
 * provider or root instance, and setCurrentResourceProvider must run on the same thread before any
 * scope is built. Static caches of compiled scripts are keyed by timestamped names, and a resource
 * change listener evicts the entries that depend on a changed resource.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import com.google.common.cache.CacheBuilder;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.provider.AbstractResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.TimestampResourceProvider;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.datamapping.IScriptableResource;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmptyDataProvider;
import de.dorrevia.mtext.format.dataprovider.ScriptCache;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProvider;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProviderFunction;
import de.dorrevia.mtext.format.dataprovider.UserDataProvider;
import de.dorrevia.mtext.format.util.ScriptPathUtil;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceLocation;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.Pool;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOURIResolver;
import org.apache.xmlgraphics.util.io.Base64EncodeStream;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Kit;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Manages JavaScript script execution for data model nodes.
 */
public class DataModelScriptManager
{
    /**
     * Key into the Properties passed to eval; getScope reads it only for INPUT_FORMAT scripts and
     * exposes the value to the script as $inputvalue.
     */
    public static final String PROPERTY_INPUT_VALUE = "PROPERTY_INPUT_VALUE";

    /**
     * Factory used to enter contexts in eval, evalFunction and getJavaScriptIds, so that those
     * contexts get the features this factory turns on.
     */
    private final ScriptContextFactory mScriptContextFactory;
    /**
     * Built eagerly when the class loads. The public constructor can still create other instances;
     * each has its own scope cache, but all share the static compiled-script caches below.
     */
    private final static DataModelScriptManager mInstance = new DataModelScriptManager();

    /**
     * Null until getGlobalScope first builds it, and again after clearGlobalScope. Every pooled
     * data model scope has this object as its prototype.
     */
    private Scriptable mGlobalScope;

    /**
     * Defaults to LoggingErrorHandler and can be replaced with setErrorHandlerClass.
     */
    private Class mErrorHandlerClass;
    /**
     * Looked up once in the constructor, so that each scope only wraps it in a new FunctionObject;
     * null if the lookup failed, and then addIsRegressionTestFunction defines no function.
     */
    private final Method mRegressionTestMethod;

    /**
     * Per-thread map from a DataProvider or root node instance to its manager. Because it is
     * thread-local, setDataProviderManager and the evaluation that reads the entry must run on the
     * same thread.
     */
    private ThreadLocal<HashMap<Object,DataProviderManager>> mProviderManagers = new ThreadLocal<>();
    /**
     * Per-thread map from a root instance or provider to the EmbeddedObjects that
     * addDocumentAttachment writes into.
     */
    private ThreadLocal<HashMap<Object,EmbeddedObjects>> mEmbeddedObjectsMap = new ThreadLocal<>();
    /**
     * Per-thread map from a ScriptDataProvider to the variable values used by getScriptable and
     * escapeScriptVariables.
     */
    private ThreadLocal<HashMap<Object, VariableValues>> mVariableValuesMap = new ThreadLocal<>();

    /**
     * Compiled script data provider functions, keyed by the escaped script text that evalFunction
     * produces.
     */
    private static final Cache<String, Script> mFunctionScriptCache = new Cache<String, Script>( 1024 );

    /**
     * Compiled script files loaded by ScriptLoader, keyed by the timestamped "sc:" plus resolved
     * resource name that resolve builds, or by the resolved-names key for scripts from the
     * fallback resolver.
     */
    private static final Cache<String, Script> mScriptCache = new Cache<String, Script>( 4096 );
    /**
     * Maps a timestamped base/href key to the script cache key it resolved to, so a repeated load
     * with the same href skips resource resolution.
     */
    private static final Cache<String, String> mResolvedScriptNames = new Cache<String, String>( 8192 );
    /**
     * Maps a resolved resource name to every key in the two caches above that leads to it, so the
     * change listener can evict exactly those entries.
     */
    private static final Cache<String,ScriptCacheKeys> mScriptCacheKeys =
        new Cache<String,ScriptCacheKeys>( 4096 );
    
    /**
     * Object name that escapeScriptVariables puts in place of the leading '*' of a variable;
     * getScriptable defines it on the function scope. For a resolved name "*my-var", the script
     * text becomes "$mtextVariable.my__minusSign__var".
     */
    public static final String MTEXT_VARIABLE_NODE = "$mtextVariable";
    /**
     * Inserted after "$mtextVariable." when VariableName reports a numeric name, because a
     * property access such as ".12" would not be a valid identifier in the script.
     */
    public static final String MTEXT_NUMERIC_VARIABLE_PREFIX = "__numericVariablePrefix__";
    /**
     * Separator between the escaped name and the resolved index value for indexed variables.
     */
    public static final String MTEXT_VARIABLE_INDEX_ID = "__variableIndex__";
    /**
     * Put in place of each '-' in a variable name so that the script does not read the name as a
     * subtraction.
     */
    public static final String MTEXT_MINUS_SIGN = "__minusSign__";
    
    /**
     * Global names that initializeLazyObjects reads once on the new global scope. Each read forces
     * Rhino to resolve the lazily defined value now, before the scope is shared as a prototype.
     */
    private static final String[] LAZILY_NAMES =
    {
        "RegExp",
        "Packages",
        "getClass",
        "JavaAdapter",
        "JavaImporter",
        "Continuation",
        "XML"
    };

    /**
     * Registered on every resource provider passed to setCurrentResourceProvider; it evicts scopes
     * and compiled scripts when resources change.
     */
    private final IResourceChangeListener mResourceChangeListener;
    /**
     * Pools of prepared data model scopes, keyed by the timestamped real resource name that
     * findScriptable computes.
     */
    private final Cache<String, Scope> mScopeCache;
    /**
     * Maps a loaded script's resolved name to the scope cache keys of the data models that loaded
     * it. An entry is added only when the first pooled instance of a scope is built.
     */
    private final Cache<String, Set<String>> mScriptReferences;
    /**
     * One cache shared by all MetadataNode nodes in eval, used in place of each node's own script
     * cache.
     */
    private final ScriptCache mMetadataScriptCache;
    
    // number of detailed classloader failure reports logged so far
    private volatile static int CNT;

    public ScriptContextFactory getScriptContextFactory()
    {
        return mScriptContextFactory;
    }

    /**
     * Set from the UserDataProvider's language while a scope is built, and reset to null at the
     * end of eval, evalFunction and getJavaScriptIds; getCurrentUserLocale falls back to the
     * default locale when it is null.
     */
    private final ThreadLocal<Locale> mCurrentUserLocale;
    /**
     * The resource provider used to load scripts and build the resource classloader on this
     * thread; needCurrentResourceProvider throws when it is unset.
     */
    private final ThreadLocal<IResourceProvider> mResourceProvider;
    
    public DataModelScriptManager()
    {
        mScriptContextFactory = new ScriptContextFactory();
        mErrorHandlerClass = LoggingErrorHandler.class;
        mResourceChangeListener = new ResourceChangeListener();
        mScopeCache = new Cache<String, Scope>( 128 );
        mScriptReferences = new Cache<String, Set<String>>( 128 );
        mCurrentUserLocale = new ThreadLocal<Locale>();
        mResourceProvider = new ThreadLocal<IResourceProvider>();
        mMetadataScriptCache = new ScriptCache();

        Method regressionTestMethod;
        try
        {
            // The method must be a declared method of RegressionTestChecker. If it cannot be
            // found, the failure is logged and the field stays null instead of failing
            // construction.
            regressionTestMethod = RegressionTestChecker.class.getDeclaredMethod( "isRegressionTest" );
        }
        catch ( NoSuchMethodException | SecurityException e )
        {
            regressionTestMethod = null;
            Debug.reportException( "Failed to find the method isRegressionTest on RegressionTestChecker", e );
        }

        mRegressionTestMethod = regressionTestMethod;
    }

    public Class getErrorHandlerClass()
    {
        return mErrorHandlerClass;
    }

    /**
     * Sets a error handler class.
     * @param errorHandlerClass the error handler class.
     */
    public void setErrorHandlerClass(Class errorHandlerClass)
    {
        mErrorHandlerClass = errorHandlerClass;
    }

    /**
     * Returns the data model folder corresponding to the specified data model resource name.
     * @param resourceName the data model resource name.
     * @return the data model folder.
     */
    public static FolderName getFolder(String resourceName)
    {
        // Parses the resource name into a DocumentName and returns its folder; ScriptLoader uses
        // the folder to decide the base that relative script names resolve against.
        return DocumentName.fromResourceName(resourceName).getFolderName();
    }

    /**
     * Returns the data model manager instance.
     * 
     * @return the data model manager instance.
     */
    public static DataModelScriptManager getInstance()
    {
        return mInstance;
    }

    /**
     * Removes the global scope.
     */
    public void clearGlobalScope()
    {
        // Checks without the lock first so that the common call costs nothing. The scope cache is
        // cleared together with the global scope, because every pooled scope keeps the old global
        // scope as its prototype.
        if ( mGlobalScope != null )
        {
            synchronized (this)
            {
                mGlobalScope = null;
                mScopeCache.clear();
            }
        }
    }

    /**
     * Removes all scripts in the global cache.
     */
    public void clearScriptCache()
    {
        synchronized (this)
        {
            // These caches are static, so clearing them affects every instance. Clearing the
            // script references as well keeps them from pointing at scopes that no longer exist.
            ScriptLoader.clearCache();
            // when new script is loaded from cache then we also need to clear the scope cache
            mScopeCache.clear();
            mScriptReferences.clear();
        }
    }

    /**
     * Returns the global scope.
     * 
     * @return the global scope.
     */
    public Scriptable getGlobalScope()
    {
        // Double-checked lazy build under the instance lock. A build runs in a temporary context
        // from a local factory: it installs the resource classloader, forces lazy globals, defines
        // data node classes, runs mtext.js and adds the global functions. It then restores
        // whatever context the calling thread had before.
        Context ctx;
        if ( mGlobalScope == null )
            synchronized (this)
            {
                if ( mGlobalScope == null )
                {
                    // Local factory used only for this build; it reports feature 17 as enabled and
                    // leaves all other features to the default factory.
                    ContextFactory factory = new ContextFactory()
                    {
                        @Override
                        protected boolean hasFeature( Context cx,
                            int featureIndex )
                        {
                            if ( featureIndex == 17 )
                                return true;
                            return super.hasFeature( cx, featureIndex );
                        }
                    };

                    // avoid error during debugging
                    Context oldCtx = Context.getCurrentContext();
                    // The old context is left so that the new context comes from the local
                    // factory; the finally block re-enters it.
                    if ( oldCtx != null )
                        Context.exit();

                    ctx = factory.enterContext();

                    try
                    {
                        Scriptable globalScope = ctx.initStandardObjects();
                        // Installed on the build context before any script code runs. If it throws
                        // IllegalArgumentException, mGlobalScope stays null and the next call
                        // tries the build again.
                        initializeResourceClassloder( ctx );
                        initializeLazyObjects( globalScope );

                        // A failure while defining classes, running mtext.js or adding functions
                        // is only logged. The scope is still published with whatever was defined
                        // before the failure.
                        try
                        {
                            // register the data node classes used for node based property variables
                            ScriptableObject.defineClass( globalScope, DataNode.class );
                            ScriptableObject.defineClass( globalScope, MutableDataNode.class );
                            ScriptableObject.defineClass( globalScope, DataNodeList.class );
                            // just load own code
                            try ( Reader mtextReader = new InputStreamReader( getClass().getResourceAsStream( "mtext.js" ), "UTF-8" ) )
                            {
                                ctx
                                    .evaluateReader(
                                        globalScope,
                                        mtextReader,
                                        "mtext.js", 1,
                                        null );
                            }

                            defineGlobalFunction( globalScope, DataUriEncoder.class, "dataUriEncode",
                                new Class[] { String.class, Object.class } );
                            defineGlobalFunction( globalScope, PrintHandler.class, "print",
                                new Class[] { Object.class } );
                        } catch ( Exception e )
                        {
                            Debug.reportException(
                                "Error defining internal computed nodes JavaScript support classes.", e );
                        }

                        // Assigned only after the build finished, inside the lock, so an exception
                        // that escapes earlier leaves the field null.
                        mGlobalScope = globalScope;
                    } finally
                    {
                        // Leaves the build context first, then re-enters the old context with its
                        // own factory. When that factory is a ScriptContextFactory, it is also
                        // told about the context through onContextCreated.
                        Context.exit();
                        if ( oldCtx != null )
                        {
                            ContextFactory oldFactory = oldCtx.getFactory();
                            oldFactory.enterContext( oldCtx );
                            if ( oldFactory instanceof ScriptContextFactory )
                                ((ScriptContextFactory)oldFactory).onContextCreated( oldCtx );
                        }
                    }
                    
                }
            }

        return mGlobalScope;
    }
    
    /**
     * Reads each name in LAZILY_NAMES once on the global scope and throws the values away; only
     * the side effect of the read matters.
     */
    private void initializeLazyObjects(Scriptable globalScope)
    {
        for(int i = 0; i < LAZILY_NAMES.length; i++)
        {
            globalScope.get(LAZILY_NAMES[i], globalScope);
        }
    }
    
    /**
     * Clears the application classloader to get Rhino's default parent, then wraps it in a
     * resource classloader over the current resource provider. An IOException is logged and the
     * default loader kept; an IllegalArgumentException is logged with diagnostics and rethrown.
     */
    private void initializeResourceClassloder(Context ctx)
    {
        ClassLoader classLoader = null;
        ClassLoader parentClassloader = null;

        try
        {
            ctx.setApplicationClassLoader( null );
            parentClassloader = ctx.getApplicationClassLoader();
            classLoader = ResourceClassLoaderFactory.getInstance( needCurrentResourceProvider(), null,
                parentClassloader );

            ctx.setApplicationClassLoader( classLoader );
        } catch (IOException e)
        {
            Debug.reportException( "Error initializing resource classloader.", e );
        } catch (IllegalArgumentException e)
        {
            logIllegalArgumentException(ctx, classLoader, parentClassloader, e);
            throw e;
        }
    }

    /**
     * Logs every classloader involved and which ContextFactory class each one resolves, so a
     * mismatch between Rhino copies can be seen in the log. After the count passes 10, only a
     * short message is logged.
     */
    private void logIllegalArgumentException(Context ctx, ClassLoader classLoader, ClassLoader parentClassloader,
            IllegalArgumentException e)
    {
        if (CNT > 10)
        {
            Debug
                .message("Resource classloader initialization failed due to incompatible or unavailable Rhino classes",
                    2);
        } else
        {
            ++CNT;
            Debug
                .reportException(
                    "Resource classloader initialization failed due to incompatible or unavailable Rhino classes. Details follow.",
                    e);
            Debug.message("Parent classloader " + parentClassloader, 2);
            Debug.message("Resource classloader " + classLoader, 2);
            Debug.message("Thread context classloader " + Thread.currentThread().getContextClassLoader(),
                2);
            Debug.message("Rhino context factory classloader "
                + ctx.getFactory().getClass().getClassLoader(), 2);
            Debug.message("Rhino context classloader " + ctx.getClass().getClassLoader(), 2);

            // Resolves the factory class through the new loader so it can be compared with the
            // class the Rhino runtime expects; this is null when no loader was created.
            Class cls = classLoader == null
                ? null
                : Kit.classOrNull(classLoader, "org.mozilla.javascript.ContextFactory");

            Debug.message("Resolved factory class " + cls, 2);
            Debug.message("Expected factory class " + ScriptRuntime.ContextFactoryClass, 2);
        }
    }

    /**
     * Finds the static handler method with the exact parameter types by reflection and creates a
     * handler through its no-argument constructor. That instance becomes the function's scope. The
     * function is bound as a read-only property of the scope; reflection failures reach
     * getGlobalScope, which logs them.
     */
    private FunctionObject defineGlobalFunction( Scriptable scope,
        Class<? extends ScriptableObject> handlerClass, String methodName, Class<?>[] paramTypes )
        throws NoSuchMethodException, InstantiationException, IllegalAccessException
    {
        FunctionObject result = new FunctionObject( methodName,
            handlerClass.getDeclaredMethod( methodName, paramTypes ),
            handlerClass.newInstance() );

        ScriptableObject.defineProperty( scope, methodName, result, ScriptableObject.READONLY );
        return result;
    }

    /**
     * The checker keeps the scope and reads $regressionTest from it each time the function is
     * called, so the function answers whatever value that scope defines. The checker is returned
     * even when no function could be defined.
     */
    private RegressionTestChecker addIsRegressionTestFunction( Scriptable scope ) {
        // Add an isRegressionTest method in case this is a regression test run

        RegressionTestChecker regressionChecker = new RegressionTestChecker( scope );
        if (mRegressionTestMethod != null)
        {
            try
            {
                FunctionObject func = new FunctionObject( "isRegressionTest", mRegressionTestMethod,
                                                                       regressionChecker );
                ScriptableObject.defineProperty( scope, "isRegressionTest", func, ScriptableObject.READONLY );
            } catch ( SecurityException e )
            {
                Debug.reportException( "Failed to create data model script loader.", e );
            }
        }

        return regressionChecker;
    }
    
    
    /**
     * Builds the scope for one node script. A new object sits on the data model scope; that
     * scope's prototype is set to the root data model's scope, or to the global scope when the
     * node belongs to the root model. Setting the prototype changes a pooled instance, so
     * ScopeScriptableEntry records the original prototype when the instance is borrowed and
     * restores it on return. Every borrowed scope is added to usedScriptables for the caller to
     * return.
     */
    private ScriptableObject getScope(DataModelNodeInstance nodeInstance, 
                    DataModelNode.ScriptType scriptType,
                    Properties props,
                    List<ScopeScriptableEntry> usedScriptables )
    {               
        IScriptableResource dataModel = nodeInstance.getNode().getDataModel();
        DataModelNodeInstance rootInstance = nodeInstance.getRootInstance();
        // the data model of the root instance
        IScriptableResource resultDataModel = (IScriptableResource) rootInstance.getNode();

        Scriptable dataModelScope = getScriptableScope(dataModel, usedScriptables);
        
        // The parent scope is cleared so that name lookups go only through the prototype chain,
        // which holds the data model and global functions.
        ScriptableObject resultScriptable = (ScriptableObject) Context.getCurrentContext().newObject(
            dataModelScope );
        resultScriptable.setParentScope( null );
        // hook in between the global scope and the data model scope to make
        // the global functions available on the result scope
        
        // If this data model node *is* the root node we make the data model root
        // node's prototype the same as the global scope to allow global functions
        // and variables to declare their own functions and variables, but not
        // get any data model specific things

        if (dataModel != resultDataModel)
            dataModelScope.setPrototype(getScriptableScope(resultDataModel, usedScriptables));
        else
            dataModelScope.setPrototype(getGlobalScope());
        
        // Set the prototype to be the data model scope
        resultScriptable.setPrototype(dataModelScope);

        // An input format script gets only $inputvalue, with no load function, data nodes or user;
        // calling without props fails here.
        if ( scriptType == DataModelNode.ScriptType.INPUT_FORMAT )
        {
            if ( props == null )
                throw new IllegalStateException( "Properties are not set for input format javascript evaluation." );

            // Reads the raw input string; if the entry is missing, the value is null and
            // $inputvalue becomes null.
            Object wrappedOut = Context.javaToJS( (String) props.get( PROPERTY_INPUT_VALUE ), resultScriptable );
            ScriptableObject.putProperty( resultScriptable, "$inputvalue", wrappedOut );
        }
        else
        {
            // Output format and other scripts get the full set of names: load,
            // addDocumentAttachment, data nodes, user, document and the regression flag.
            addLoadFunction( resultDataModel, resultScriptable );
            // Looked up by the same getRootInstance(false) key as the manager below. If nothing
            // was set, the value is null and addDocumentAttachment does nothing.
            EmbeddedObjects embeddedObject = (EmbeddedObjects) getEmbeddedObjectsMap().get( nodeInstance.getRootInstance( false ) );
            addAddDocumentAttachmentFunction( resultDataModel, resultScriptable, embeddedObject );

            // add node based property variables like $root
            DataNode root = DataNode.create( rootInstance );
            // $root and $<rootName> are two separate DataNode wrappers of the same root instance.
            resultScriptable.defineProperty( "$root", root, ScriptableObject.READONLY );
            resultScriptable.defineProperty( "$" + rootInstance.getNodeName(), DataNode.create( rootInstance ), ScriptableObject.READONLY );
            
            // $current and $<nodeName> share one mutable wrapper, so a change made through one
            // name is seen through the other.
            MutableDataNode current = MutableDataNode.create( nodeInstance );
            resultScriptable.defineProperty( "$current", current, ScriptableObject.READONLY );
            resultScriptable.defineProperty( "$" + nodeInstance.getNodeName(), current, ScriptableObject.READONLY );
                        
            DataModelNodeInstance topRoot = nodeInstance.getRootInstance( false );                        
            // Null when setDataProviderManager was not called for this root instance on this
            // thread; the branch below then falls back to an empty user and no metadata.
            DataProviderManager manager = (DataProviderManager)getDataProviderManagerMap().get( topRoot );

            Scriptable documentScriptable = new DocumentScriptable( manager );
           
            Scriptable currentUserScriptable;
            // Stays false when there is no manager; otherwise the manager decides.
            Boolean regressionTest = Boolean.FALSE;            
            if (manager != null)
            {                
                regressionTest = manager.isRegressionTest();
                
                // add a node for the current user
                DataProvider currentUserProvider = manager.getDataProvider( -1, "$currentUser", null, null );
                currentUserScriptable = DataNode.create( currentUserProvider );
                if ( currentUserProvider != null && currentUserProvider instanceof UserDataProvider )
                {
                    ExtendedDocumentUserInformation userInformation =
                                                        ((UserDataProvider)currentUserProvider).getUserInformation();
                    // A missing user information object or language is passed on as null, and the
                    // locale is resolved from that.
                    mCurrentUserLocale.set( UserLanguage.getLanguageLocale(
                        userInformation == null ? null : userInformation.getLanguage() ) );
                }
                // $Metadata is not defined when either the root or the node itself is named
                // Metadata.
                if ( !"Metadata".equals( rootInstance.getNodeName() ) 
                && !"Metadata".equals( nodeInstance.getNodeName() ) )
                {
                    DataProvider metadata = manager.getDataProvider( -1, "$Metadata", null, null );
                    if ( metadata != null )
                    	resultScriptable.defineProperty( "$Metadata", DataNode.create( metadata ), ScriptableObject.READONLY );
                }
            }
            else
            {
                // Without a manager, $CurrentUser is still defined, backed by an empty provider
                // named currentUser.
                currentUserScriptable = DataNode.create( new EmptyDataProvider( "currentUser" ) );
            }

            // Defined before addIsRegressionTestFunction, because the function reads this property
            // back from the same scope.
            resultScriptable.defineProperty( "$regressionTest", regressionTest, ScriptableObject.READONLY );
            resultScriptable.defineProperty( "$CurrentUser", currentUserScriptable, ScriptableObject.READONLY );
            resultScriptable.defineProperty( "$document", documentScriptable, ScriptableObject.READONLY );
            
            addIsRegressionTestFunction( resultScriptable );

            current.createSiblings( resultScriptable );
        }

        return resultScriptable;
    }
    
    /**
     * Returns a scope for template functions.
     * 
     * @param provider the script data provider.
     * @return the script scope.
     */
    public Scriptable getScriptable( ScriptDataProvider provider, int documentPosition, AbstractDocumentPart parent,
                                                               List<ScopeScriptableEntry> usedScriptables )
    {
        // Builds the scope for a script data provider function: a fresh root object on the
        // provider's resource scope, wrapped in a DynamicDataProviderScriptable that also gets the
        // manager, variable values, position and parent. It adds load, addDocumentAttachment,
        // $CurrentUser, $document, $regressionTest, $mtextVariable and isRegressionTest. Borrowed
        // scopes are added to usedScriptables.
        Scriptable scriptableScope = getScriptableScope( provider, usedScriptables );
                 
        ScriptableObject resultRoot = (ScriptableObject) Context.getCurrentContext().newObject( scriptableScope );
        // The parent scope is cleared so that lookups go only through the prototype chain, as in
        // getScope.
        resultRoot.setParentScope( null );
        // hook in between the global scope and the data model scope to make 
        // the global functions available on the result scope        
        resultRoot.setPrototype( scriptableScope );
        
        DataProviderManager manager = (DataProviderManager) getDataProviderManagerMap().get( provider );
        // Must have been set with setVariableValues for this provider on this thread, because
        // values is read below without a null check.
        VariableValues values = (VariableValues) getVariableValuesMap().get( provider );

        
        ScriptableObject resultScriptable = new DynamicDataProviderScriptable( resultRoot, this, manager, values,
                                                                   documentPosition, parent, usedScriptables );

        addLoadFunction( provider, resultScriptable );
        EmbeddedObjects embeddedObject = (EmbeddedObjects) getEmbeddedObjectsMap().get( provider );
        addAddDocumentAttachmentFunction( provider, resultScriptable, embeddedObject );

        Scriptable documentScriptable = new DocumentScriptable( manager );
        // Target object for names rewritten by escapeScriptVariables; it reads values at the given
        // document position and parent.
        Scriptable variableScriptable = new MTextVariableScriptable( values, documentPosition, parent );
        
        // add a node for the current user
        Scriptable currentUserScriptable;
        if ( manager != null )
        {
            DataProvider currentUserProvider = manager.getDataProvider( -1, "$currentUser", null, null );
            currentUserScriptable = DataNode.create( currentUserProvider );
            if ( currentUserProvider != null && currentUserProvider instanceof UserDataProvider )
            {
                ExtendedDocumentUserInformation userInformation = ((UserDataProvider)currentUserProvider).getUserInformation();
                mCurrentUserLocale.set( UserLanguage.getLanguageLocale(
                    userInformation == null ? null : userInformation.getLanguage() ) );
            }
        }
        else
        {
            currentUserScriptable = DataNode.create( new EmptyDataProvider( "currentUser" ) );
        }

        resultScriptable.defineProperty( "$CurrentUser", currentUserScriptable, ScriptableObject.READONLY );
        resultScriptable.defineProperty( "$document", documentScriptable, ScriptableObject.READONLY );
        // The flag comes from the document variables. Boolean.valueOf gives true only for "true"
        // in any case, and false for null or any other text.
        String regressionTest = values.valueOf( CommandList.VAR_REGRESSION_TEST, 0, null );
        resultScriptable.defineProperty( "$regressionTest", Boolean.valueOf( regressionTest ), ScriptableObject.READONLY );
        resultScriptable.defineProperty( "$mtextVariable", variableScriptable, ScriptableObject.READONLY );
        
        addIsRegressionTestFunction( resultScriptable );
        
        return resultScriptable;
    }

    /**
     * Creates a ScriptLoader for the resource that loads into the given scope, and binds its
     * load(String, Boolean) as a read-only "load" function. Reflection failures are logged, and
     * the loader is still returned without the function being defined.
     */
    private ScriptLoader addLoadFunction( IScriptableResource scriptableResource,
        Scriptable scope )
    {
        ScriptLoader scriptLoader = new ScriptLoader( this, scriptableResource, scope );
        try
        {
            FunctionObject loadFunc = new FunctionObject( "load",
                ScriptLoader.class.getDeclaredMethod( "load",
                    new Class[] { String.class, Boolean.class } ), scriptLoader );
            ScriptableObject.defineProperty( scope, "load", loadFunc, ScriptableObject.READONLY );
        } catch ( SecurityException e )
        {
            Debug.reportException( "Failed to create data model script loader.", e );
        } catch ( NoSuchMethodException e )
        {
            Debug.reportException( "Failed to create data model script loader.", e );
        }

        return scriptLoader;
    }

    /**
     * Binds addDocumentAttachment(String, String) as a read-only function that writes into the
     * given EmbeddedObjects, which may be null. Reflection failures are logged and the handler is
     * still returned.
     */
    private AddDocumentAttachment addAddDocumentAttachmentFunction( IScriptableResource scriptableResource,
                                    Scriptable scope, EmbeddedObjects embeddedObject ) {
        AddDocumentAttachment addDocumentAttachment = new AddDocumentAttachment( embeddedObject );
        try
        {
            FunctionObject loadFunc = new FunctionObject( "addDocumentAttachment",
                AddDocumentAttachment.class.getDeclaredMethod( "addDocumentAttachment",
                    new Class[] { String.class, String.class } ), addDocumentAttachment );
            ScriptableObject.defineProperty( scope, "addDocumentAttachment", loadFunc, ScriptableObject.READONLY );
        } catch ( SecurityException e )
        {
            Debug.reportException( "Failed to create data model script loader.", e );
        } catch ( NoSuchMethodException e )
        {
            Debug.reportException( "Failed to create data model script loader.", e );
        }

        return addDocumentAttachment;
    }

    /**
     * Returns a scriptable scope containing the global or data model scope.
     * @param scriptableResource scriptable resource
     * @return scope
     */
    private Scriptable getScriptableScope(IScriptableResource scriptableResource, List<ScopeScriptableEntry> usedScriptables)
    {
        // do not call findScriptable for resources whose scriptable is not cached
        if (!scriptableResource.cacheScriptable())
        {
            // we reuse the global top scope as parent scope and create a empty-child-scope here instead
            Scriptable globalScope = getGlobalScope();
            // For a resource whose scriptable is not cached, this builds a fresh empty child of
            // the global scope on every call. It is not pooled and not added to usedScriptables,
            // so there is nothing to return later.
            Scriptable resultScriptable = Context.getCurrentContext().newObject( globalScope );
            resultScriptable.setParentScope( null );
            resultScriptable.setPrototype( globalScope );
            return resultScriptable;
        }
        // For cached resources, findScriptable borrows a pooled instance and records it in
        // usedScriptables.
        return findScriptable(scriptableResource, usedScriptables);
    }

    /**
     * Returns a unique identifiers for a resource using the last modification timestamp if possible.
     * @param rp resource provider
     * @param resourceName resourceName
     * @return timestamped resource name
     */
    private static String getTimedStampedCacheKey(IResourceProvider rp, String resourceName)
    {
        // Walks the decorator chain to the first TimestampResourceProvider and prefixes the name
        // with its timestamp in milliseconds. For example, timestamp 1000 and name "a/b" give
        // "1000a/b"; with no timestamp provider the key is just "a/b". A new timestamp therefore
        // produces new keys, and old cache entries are no longer hit.
        String prefix = "";
        for (; rp != null; rp = ((ResourceProviderDecorator)rp).getDecorated())
        {
            if (rp instanceof TimestampResourceProvider) 
            {
                Date timestamp = ((TimestampResourceProvider)rp).getTimestamp();
                if (timestamp != null)
                {
                    prefix = Long.toString(timestamp.getTime());
                }
                // Stops at the first timestamp provider even when its timestamp is null; deeper
                // decorators are not checked.
                break;
            }
            // The chain ends at the first provider that is not a decorator.
            if (!(rp instanceof ResourceProviderDecorator)) 
                break;
        }
        return prefix + resourceName;
    }

    /**
     * Gets or creates the scope pool for the resource under a timestamped key, using a
     * double-checked lookup, then borrows an instance for this thread and records it in
     * usedScriptables. The factory passes true only for the first instance it builds, so script
     * references are recorded once per pool. The cache key, not the bare name, is what gets
     * recorded.
     */
    private Scriptable findScriptable(final IScriptableResource scriptableResource, 
                                      List<ScopeScriptableEntry> usedScriptables)
    {        
        String cacheKey = getTimedStampedCacheKey(getCurrentResourceProvider(), scriptableResource.getRealResourceName());

        Scope scope = mScopeCache.find(cacheKey);
        if (scope == null)
        {
            // Each unique scope name has a separate lock instance, avoid parsing the same scope multiple times
            synchronized(cacheKey.intern())
            {
                scope = mScopeCache.find(cacheKey);
                if (scope == null)
                {
                    Pool.PooledInstanceFactory<Scriptable> factory = new Pool.PooledInstanceFactory<Scriptable>()
                    {
                        boolean mFirstTime = true;
    
                        @Override
                        public Scriptable create()
                        {
                            Scriptable createScriptable = createScriptable(scriptableResource, cacheKey, mFirstTime);
                            mFirstTime = false;
                            return createScriptable;
                        }
                    };
                    scope = new Scope(factory);
                    mScopeCache.add( cacheKey, scope );
                }
            }
        }
        // The same thread borrowing the same scope again gets the same instance back; Scope counts
        // the borrows.
        Scriptable resultScriptable = scope.borrowInstance();
        usedScriptables.add(new ScopeScriptableEntry(scope, resultScriptable));
        return resultScriptable;
    }
    
    /**
     * Creates a child of the global scope with a load function, then runs the resource's own
     * script into it; tryLoadScript logs load failures instead of throwing. For the first instance
     * of a pool, the finally block records every script loaded under this key, so the change
     * listener can evict this scope when one of those scripts changes.
     */
    private Scriptable createScriptable(IScriptableResource scriptableResource, String realResourceName, boolean newScope)
    {
        ScriptLoader scriptLoader;
        // the global explicitly scope contains all global functions and variables
        Scriptable globalScope = getGlobalScope();

        Scriptable resultScriptable = Context.getCurrentContext().newObject( globalScope );
        // Make the global scope the prototype, not the parent scope
        resultScriptable.setParentScope( null );            
        resultScriptable.setPrototype( globalScope );            

        // add the load function for the resource scripts
        scriptLoader = addLoadFunction( scriptableResource, resultScriptable );

        try
        {
            scriptLoader.tryLoadScript();
        } finally
        {
            if (newScope)
            {
                Set<String> loadedScriptNames = scriptLoader.getLoadedScriptNames();
                for (String referencedScript : loadedScriptNames)
                {
                    // The lock makes the find-then-add of the reference set one step, so two
                    // threads cannot each create a separate set for the same script.
                    synchronized (mScriptReferences)
                    {
                        Set<String> dataModels = mScriptReferences.find( referencedScript );
                        if (dataModels == null)
                        {
                            dataModels = ConcurrentHashMap.newKeySet();
                            mScriptReferences.add( referencedScript, dataModels );
                        }
                        dataModels.add( realResourceName );
                    }
                }
            }
        }
        return resultScriptable;
    }

    /**
     * Sets the resource provider used by the current thread.
     * @param resourceProvider the resource provider to be used.
     */
    public void setCurrentResourceProvider(IResourceProvider resourceProvider)
    {
        // Also registers the change listener on this provider, so that changes to its resources
        // evict the caches.
        mResourceProvider.set(resourceProvider);
        ResourceChangeListenerUtil.addResourceChangeListener(resourceProvider, mResourceChangeListener);
    }

    /**
     * Removes the resource provider assigned to the current thread.
     */
    public void clearCurrentResourceProvider()
    {
        // Only unsets this thread's provider; the listener stays registered until
        // removeResourceChangedListener is called.
        mResourceProvider.remove();
    }

    public void removeResourceChangedListener(IResourceProvider resourceProvider) {
        ResourceChangeListenerUtil.removeResourceChangeListener(resourceProvider, mResourceChangeListener);        
    }

    private IResourceProvider needCurrentResourceProvider()
    {
        // No provider on this thread is reported as an MTextFormatException of type
        // DATA_MODEL_NODE_DEF_CHANGED.
        IResourceProvider result = getCurrentResourceProvider();
        if (result == null)
            throw new MTextFormatException(MTextFormattingErrorType.DATA_MODEL_NODE_DEF_CHANGED,
                                            "Definition of used data model node has changed.",
                                            Localizator.formatMessage("DATA_MODEL_NODE_DEF_CHANGED", new String[0]));
        return result;
    }

    public IResourceProvider getCurrentResourceProvider()
    {
        return mResourceProvider.get();
    }

    /**
     * Evaluate the data model node script for the specified input format.
     * 
     * @param nodeInstance the data model node instance.
     * @param errorHandler the error handler.
     * @return the evaluated input format value or an empty string if no script
     *         exists.
     */
    public String eval( DataModelNodeInstance nodeInstance,
        ErrorHandler errorHandler, DataModelNode.ScriptType scriptType )
    {
        // Passes null properties, so an INPUT_FORMAT script called through this overload fails in
        // getScope.
        return eval( nodeInstance, errorHandler, scriptType, null );
    }

    /**
     * Evaluate the data model node script for the specified input format.
     * 
     * @param nodeInstance the data model node instance.
     * @param errorHandler the error handler.
     * @param scriptType The type of script for which evaluation should be done (input or output format?)
     * @param props non-empty properties or null, if there are no properties
     * @return the evaluated input format value or an empty string if no script
     *         exists.
     */
    public String eval( DataModelNodeInstance nodeInstance,
        ErrorHandler errorHandler, DataModelNode.ScriptType scriptType, Properties props )
    {
        // Returns "" for an empty script. Otherwise it picks or enters a context, compiles the
        // script or takes it from the node's cache, builds the scope, runs the script and converts
        // the result. In the finally block it puts the caller's context or top call scope back as
        // it was. A RhinoException is rethrown without a handler; with a handler it is reported
        // and the method returns "".
        DataModelNode node = nodeInstance.getNode();
        boolean restoreTopCallScope = false;
        Scriptable oldTopCallScope = null;
        {
            String script = node.getScript( scriptType );

            // The empty check comes before any context handling, so nothing has to be undone on
            // this path.
            if ( StringUtilities.isEmpty( script ) )
                return "";

            Context ctx = Context.getCurrentContext();
            Context oldContext = null;

            String result = null;
            if ( ctx != null )
            {
                // In debug mode do not enter context since the debugger will
                // get added if not already running.
                if ( ctx.getDebugger() != null )
                {
                    try
                    {
                        oldTopCallScope = getTopCallScope( ctx );

                        if ( oldTopCallScope != null )
                            // have to reset top call scope, otherwise it will be re-used
                            setTopCallScope( ctx, null );
                        restoreTopCallScope = true;
                    } catch ( NoSuchFieldException | SecurityException | IllegalArgumentException
                        | IllegalAccessException e )
                    {
                        Debug.reportException(
                            "Error reading topCallScope - using alternative ContextFactory.enterContext()", e );
                        // Backup - always enter a new context since Rhino does not allow attaching other than the 
                        // main MTEXT context factory to the current context.
                        oldContext = ctx;
                        Context.exit();
                        ctx = mScriptContextFactory.enterContext();
                    }
                } else
                {
                    // enter context using our own context factory to avoid context factory for debugger being used
                    // on new ctx instance.
                    oldContext = ctx;
                    Context.exit();
                    ctx = mScriptContextFactory.enterContext();
                }
            } else
            {
                // No context on this thread: this class enters one, and the finally block exits
                // it.
                ctx = mScriptContextFactory.enterContext();
            }
            ctx.setLanguageVersion( Context.VERSION_ES6 );

            
            // Always created, because the catch block uses it, but it is installed on the context
            // only when a handler was given.
            ErrorReporter errorReporter = new ErrorReporter(nodeInstance, errorHandler, scriptType);            
            if ( errorHandler != null )
                ctx.setErrorReporter( errorReporter );

            try
            {
                // MetadataNode nodes share one cache across all such nodes; other nodes use their
                // own.
                ScriptCache scriptCache = ( node instanceof MetadataNode ) ? mMetadataScriptCache : node.getScriptCache();
                Script compiledScript = null;
                // The lock text joins the cache's toString with the script text. After interning,
                // the same script in the same cache compiles under one lock, while different
                // caches do not block each other.
                String lock = scriptCache.toString() + script;
                
                synchronized(lock.intern())
                {
                    // In debug mode we want to see the real script in the debugger with its original line numbers
                    // so we do not use the cached compiled script here
                    
                    compiledScript = scriptCache.get( script );                    
                    // With a debugger attached, the script is always compiled again and never
                    // stored, so the debugger sees the source with its real line numbers.
                    if (ctx.getDebugger() != null || compiledScript == null )
                    {
                        String resourceName = ScriptPathUtil.getScriptPathName( node, scriptType );
                        
                        Debug.message(
                            "Compiling data node script, script resource name: " + resourceName,
                            5 );
        
                        // The resource name from ScriptPathUtil becomes the source name; error
                        // reports later turn it back into a node path.
                        compiledScript = ctx.compileString( script, resourceName, 1, null );
        
                        if ( ctx.getDebugger() == null )
                            scriptCache.put( script, compiledScript );
                        else
                            Debug.message( "Rhino context debugger set to " + ctx.getDebugger().toString()
                                + ", skiping script cache!", 5 );
                    }
                }
                
                if ( compiledScript != null )
                {
                    IScriptableResource topnode = (IScriptableResource)nodeInstance.getRootInstance().getNode();

                    // A root node without a real resource name gives "" and its script is not run.
                    if ( topnode.getRealResourceName() != null )
                    {
                        Object out;
                        List<ScopeScriptableEntry> usedScriptables = new ArrayList<>();
                        try
                        {
                            ScriptableObject scope = getScope(nodeInstance, scriptType, props, usedScriptables);
                            out = compiledScript.exec( ctx, scope );
                            // Null or undefined gives "". An OUTPUT_FORMAT result is converted
                            // straight to String; other script types go through
                            // serializeDataNodeValue according to the node's data type.
                            if ( out != null && out != Undefined.instance)
                            {
                                if ( scriptType == DataModelNode.ScriptType.OUTPUT_FORMAT )
                                    result = (String)Context.jsToJava( out, String.class );
                                else
                                    result = serializeDataNodeValue( node, out );
                            }
                            else
                            {
                                result = "";
                            }
                        }
                        finally
                        {
                            // Runs even when the script throws, so every borrowed pooled scope is
                            // returned with its original prototype.
                            for (ScopeScriptableEntry scopeScriptableEntry : usedScriptables)
                            {
                                scopeScriptableEntry.returnInstance();
                            }
                        }
                    } else
                    {
                        result = "";
                    }

                } else
                {
                    result = "";
                }
                return result;
            } catch ( RhinoException e )
            {
                // Without a handler, the Rhino exception goes to the caller. With one, an
                // ErrorReporterException, which the installed reporter creates, is skipped here;
                // any other exception is reported to the handler and logged, and the method
                // returns "".
                if ( errorHandler == null )
                    throw e;

                if ( !( e instanceof ErrorReporterException ) )
                {
                    errorReporter.handleError(ScriptEvalException.ErrorType.ERROR, e.details(), e.sourceName(), e.lineNumber(),
                        e.lineSource(), e.columnNumber() );
                    Debug.reportException( "Error executing script for " + e.sourceName(), e,
                        2 );
                }
            } finally
            {
                // Undoes the context choice in reverse: it re-enters a replaced context through
                // the global factory, puts a saved top call scope back, or exits a context this
                // call entered. A debugger context whose top call scope was already null is left
                // as it is. The user locale is cleared in every case.
                if ( oldContext != null )
                {
                    Context.exit();
                    ContextFactory.getGlobal().enterContext( oldContext );
                }
                else if ( oldTopCallScope != null )
                {
                    try
                    {
                        // restore original top call scope
                        setTopCallScope( ctx, oldTopCallScope );
                    } catch ( NoSuchFieldException | SecurityException | IllegalArgumentException
                        | IllegalAccessException e )
                    {
                        Debug.reportException( "Error restoring topCallScope", e );
                    }
                }
                else if ( restoreTopCallScope != true )
                    Context.exit();
                mCurrentUserLocale.set( null );
            }
        }

        // Reached only after a handled RhinoException, so a failed script yields "".
        return "";
    }

    /**
     * Writes Rhino's private field "topCallScope" by reflection; it throws NoSuchFieldException if
     * the Rhino version in use has no such field.
     */
    private static void setTopCallScope( Context ctx, Scriptable scope )
        throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException
    {
        Field topCallScope;
        topCallScope = Context.class.getDeclaredField( "topCallScope" );
        topCallScope.setAccessible( true );
        topCallScope.set( ctx, scope );
    }

    /**
     * Reads the same private field; eval uses the value to restore it after running inside a
     * debugger context.
     */
    private static Scriptable getTopCallScope( Context ctx )
        throws NoSuchFieldException,
        SecurityException, IllegalArgumentException, IllegalAccessException
    {
        Field topCallScope;
        topCallScope = Context.class.getDeclaredField( "topCallScope" );
        topCallScope.setAccessible( true );
        return (Scriptable)topCallScope.get( ctx );
    }

    /**
     * Evaluate the data model node script for the specified input format.
     * 
     * @param providerFunction the function executed using script.
     * @param errorHandler the error handler.
     * @return the evaluated input format value or <code>null</code> if no script
     *         exists.
     */
    public Object evalFunction( ScriptDataProviderFunction providerFunction,
        ErrorHandler errorHandler, int documentPosition, AbstractDocumentPart parent )
    {
        // Returns null for an empty script. Otherwise it rewrites '*' variables into
        // $mtextVariable accesses, enters a context from this class's factory, compiles the result
        // or takes it from mFunctionScriptCache, and runs it on the scope from getScriptable. It
        // returns the raw script value. A RhinoException is rethrown without a handler; with a
        // handler it is reported and the method returns null.
        String script = providerFunction.getScript();
        ScriptDataProvider provider = providerFunction.getScriptDataProvider();

        if ( StringUtilities.isEmpty( script ) )
            return null;       
        
        // Escaping happens before the cache lookup, so the cache key is the escaped text. Indexed
        // variables include their resolved index, so the same source at different positions can
        // become separate cache entries.
        script = escapeScriptVariables(script, provider, documentPosition, parent);

        Context ctx;
        // A new context is always entered from this class's factory and exited in the finally
        // block; unlike eval, an existing debugger context is not kept.
        ctx = mScriptContextFactory.enterContext();
        ErrorReporter errorReporter = new ErrorReporter(providerFunction, errorHandler,
                                                        DataModelNode.ScriptType.NODE);
        ctx.setLanguageVersion( Context.VERSION_ES6 );                

        if ( errorHandler != null )
            ctx.setErrorReporter( errorReporter );
        
        try
        {
            Script compiledScript = (Script)mFunctionScriptCache.find( script );
            // The cache is checked again under the interned script lock, so concurrent calls with
            // the same text compile it only once. A compilation done while a debugger is attached
            // is not stored.
            if ( ctx.getDebugger() != null || compiledScript == null ) // We must not cache scripts for Rhino debugger
            {
                synchronized(script.intern())
                {
                    compiledScript = (Script)mFunctionScriptCache.find( script );
                    if (compiledScript == null)
                    {
                        String resourceName = provider.getResourceName();           
                        Debug
                            .message( "Compiling .JS script, script resource name: " + resourceName,
                                5 );

                        compiledScript = ctx.compileString( script, resourceName, 1, null );
                        if ( ctx.getDebugger() == null )
                            mFunctionScriptCache.add( script, compiledScript );
                        else
                            Debug.message( "Rhino context debugger set to " + ctx.getDebugger().toString()
                                + ", skiping script cache!", 5 );
                    }
                }
            }

            if ( compiledScript != null )
            {
                Object out;
                List<ScopeScriptableEntry> usedScriptables = new ArrayList<>();
                try
                {
                    Scriptable scriptable = getScriptable( provider, documentPosition, parent, usedScriptables );
                    out = compiledScript.exec( ctx, scriptable );
                }
                finally
                {
                    // Borrowed scopes are returned even when the script throws.
                    for (ScopeScriptableEntry scopeScriptableEntry : usedScriptables)
                    {
                        scopeScriptableEntry.returnInstance();
                    }
                }
                return out;
            }

        } catch ( RhinoException e )
        {
            if ( errorHandler == null )
                throw e;

            // Reports to the handler with the exception's details, source, line and column, then
            // logs it; the method then returns null.
            errorReporter
                .handleError(ScriptEvalException.ErrorType.ERROR, e.details(), e.sourceName(), e.lineNumber(),
                    e.lineSource(), e.columnNumber() );
            Debug.reportException( "Error executing script for " + e.sourceName(), e, 2 );
        } finally
        {
            Context.exit();
            // Clears the locale set while building the scope, so it does not stay on this thread
            // after the call.
            mCurrentUserLocale.set(null);
        }

        return null;
    }

    /**
     * This method escapes the variables in script. The goal is that some characters in variable names ( like $ or -)
     * could be interpreted as operators in script and would render the code no longer valid.
     * 
     * @param script the script to be escaped.
     * @param provider the script provider.
     * @param position the position in document
     * @param parent the parent document part
     * @return the escaped script.  
     */
    private String escapeScriptVariables( String script, ScriptDataProvider provider, 
                                          int position, AbstractDocumentPart parent)
    {
        // Walks the text and lets EditSet.resolveVariableName read a name and an optional index at
        // each '*'. It collects a map from each original variable text to its escaped form, then
        // replaces every occurrence of each key in the whole script. For example, "*a(i)" with i
        // resolving to 3 becomes "$mtextVariable.a__variableIndex__3".
        String result = script;
        if (StringUtilities.isEmpty( script ))
            return result;

        // Manager and values are looked up by provider on this thread; EditSet.resolveValue
        // receives them to resolve index expressions.
        DataProviderManager manager = (DataProviderManager) getDataProviderManagerMap().get( provider );
        VariableValues values = (VariableValues)getVariableValuesMap().get(provider);

        
        Map<String, String> variables = new HashMap<>();

        StringBuilder varName = new StringBuilder();
        StringBuilder varIndex = new StringBuilder();

        // The last character is never the start of a scan, so a '*' at the very end is left as it
        // is.
        for ( int index = 0; index < script.length() - 1; )
        {
            varName.setLength( 0 );
            varIndex.setLength( 0 );
            int nextIndex = index;

            char ch = script.charAt( index );            
            switch ( ch )
            {
                case '*' :
                    try
                    {
                        // resolveVariableName returns the index after the variable. If it did not
                        // move, the loop steps one character so it cannot stop making progress; an
                        // invalid name also just moves one character on.
                        nextIndex = EditSet.resolveVariableName( script, index, varName, varIndex );
                        if (nextIndex == index)
                            nextIndex++;
                    } catch ( InvalidVariableNameException e )
                    {
                        ++nextIndex;
                    }
                    break;
                default :
                    ++nextIndex;
                    break;
            }

            String variable = null;  // original variable name without prefix or postfix
            String escapedVariable = null; // replacement variable name
            // A name of length one, only the '*', is not treated as a variable.
            if ( varName.length() > 1 )
            {
                variable = varName.toString();

                VariableName variableName = VariableName.newVariableName( variable, null );
                String numVarPrefix = "";
                // Numeric names get the prefix after the dot, for example "*12" becomes
                // "$mtextVariable.__numericVariablePrefix__12".
                if ( variableName.isNumericName() )
                    numVarPrefix = MTEXT_NUMERIC_VARIABLE_PREFIX;
                escapedVariable = variable.replace( "-", MTEXT_MINUS_SIGN );

                escapedVariable = escapedVariable.replace("*",
                    MTEXT_VARIABLE_NODE + "." + numVarPrefix);
            }

            // The key gets "(index)" appended so that only the indexed spelling is replaced. The
            // index text is resolved now, against the values, manager, position and parent, and
            // its value is appended after MTEXT_VARIABLE_INDEX_ID.
            if ( varIndex.length() > 1 && variable != null)
            {
                variable = variable + "(" + varIndex.toString() + ")";

                String resolvedIndex = EditSet.resolveValue( values, manager, position, varIndex.toString(), parent );
                escapedVariable += MTEXT_VARIABLE_INDEX_ID + resolvedIndex;
            }

            if ( variable != null )
                variables.put( variable, escapedVariable );

            index = nextIndex;
        }

        

        // Each distinct variable text is replaced everywhere in the script with String.replace;
        // the order of keys follows the HashMap's iteration.
        for (Map.Entry<String,String> e : variables.entrySet())
        {
            result = result.replace( e.getKey(), e.getValue() );
        }

        return result;
    }

    /**
     * Returns all properties of the scriptable resource.
     * 
     * @param scriptableResource the scriptable resource.
     * @return the properties of the scriptable resource.
     * @throws IOException in case of a resource loading problem.
     */
    public List<PropertyInfo> getJavaScriptIds( IScriptableResource scriptableResource )
        throws IOException
    {
        // Enters a context from this class's factory for the lookup and always exits it in the
        // finally block.
        mScriptContextFactory.enterContext();
        try
        {
            List<PropertyInfo> result = new ArrayList<>();
            List<ScopeScriptableEntry> usedScriptables = new ArrayList<>();
            try
            {
                // For a cached resource this borrows the pooled scope, which its scripts have
                // already filled. getIds lists only that object's own enumerable names, so names
                // that come only from the global prototype are not included.
                Scriptable scriptable = getScriptableScope(scriptableResource, usedScriptables);
                for ( Object id : scriptable.getIds() )
                {
                    String name = id.toString();
                    Object property = scriptable.get( name, scriptable );
                    result.add( new PropertyInfo( name, property ) );
                }
            }
            finally
            {
                for (ScopeScriptableEntry scopeScriptableEntry : usedScriptables)
                {
                    scopeScriptableEntry.returnInstance();
                }
            }
            return result;
        } finally
        {
            Context.exit();
            mCurrentUserLocale.set( null );
        }
    }

    /**
     * Turns a script result into a Java value of the node's data type and hands it to
     * DataModelNodeValueSerializer.
     */
    public static String serializeDataNodeValue( DataModelNode node, Object result )
    {
        return DataModelNodeValueSerializer.serialize( toValueObject( node, result ) );
    }

    /**
     * True when the object has a property of that name holding a callable function, own or
     * inherited.
     */
    private static boolean hasMethod( Scriptable dateObject, String method )
    {
        Object func = ScriptableObject.getProperty( dateObject, method );
        return ( func instanceof Function );
    }

    /**
     * Calls a zero-argument method on the object and converts the result to an int through Number.
     * It throws IllegalArgumentException when the property is not a function.
     */
    private static int getDateValue( Scriptable dateObject, String method )
    {
        Object func = ScriptableObject.getProperty( dateObject, method );
        if ( ( func instanceof Function ) )
        {
            Object result = ( (Function)func ).call( Context.getCurrentContext(), dateObject, dateObject,
                new Object[0] );
            return ( (Number)Context.jsToJava( result, Number.class ) ).intValue();
        }
        throw new IllegalArgumentException( method + " not found." );
    }

    /**
     * Unwraps a script Boolean object by calling its valueOf; it throws IllegalArgumentException
     * when valueOf is missing.
     */
    private static boolean getBooleanValue( Scriptable boolObject )
    {
        Object func = ScriptableObject.getProperty( boolObject, "valueOf" );
        if ( ( func instanceof Function ) )
        {
            Object value = ( (Function)func ).call( Context.getCurrentContext(), boolObject, boolObject,
                new Object[0] );
            return (Boolean)Context.jsToJava( value, Boolean.class );
        }
        throw new IllegalArgumentException( "Cannot retrieve vaue from native Boolean - valueOf()  not found." );
    }

    /**
     * Converts the value according to the node's data type: NUMBER to Number, DATETIME to Date,
     * BOOLEAN to Boolean, and any other type to String. If Rhino cannot convert the value, an
     * EvaluatorException is caught and value.toString() is returned instead.
     */
    private static Object toValueObject( DataModelNode node, Object value )
    {
        try
        {
            switch ( node.getDataType() )
            {
                case NUMBER :
                    return Context.jsToJava( value, Number.class );
                case DATETIME :
                    // Any object with a getFullYear function is read through its local-time
                    // getters. getMonth counts from 0, like Calendar months, so month 0 maps to
                    // Calendar.JANUARY without adjustment.
                    if ( value instanceof Scriptable && hasMethod( (Scriptable)value, "getFullYear" ) )
                    {
                        // script date object - read the date fields via its methods
                        int year = getDateValue( (Scriptable)value, "getFullYear" );
                        int month = getDateValue( (Scriptable)value, "getMonth" );
                        int day = getDateValue( (Scriptable)value, "getDate" );
                        int hour = getDateValue( (Scriptable)value, "getHours" );
                        int min = getDateValue( (Scriptable)value, "getMinutes" );
                        int sec = getDateValue( (Scriptable)value, "getSeconds" );
                        Calendar cal = Calendar.getInstance();
                        // Calendar.getInstance keeps the current milliseconds, which set(year,
                        // month, day, hour, minute, second) does not reset, so milliseconds are
                        // set on their own below.
                        cal.set( year, month, day, hour, min, sec );

                        int millis = getDateValue( (Scriptable)value, "getMilliseconds" );
                        cal.set( Calendar.MILLISECOND, millis );

                        return cal.getTime();
                    }
                    return Context.jsToJava( value, Date.class );
                case BOOLEAN :
                    // The script Boolean wrapper is recognised by class name and unwrapped through
                    // valueOf; other values go through the normal Rhino conversion.
                    if ( value.getClass().getName().equals( "org.mozilla.javascript.NativeBoolean" ) )
                    {
                        // native script boolean - read its value via valueOf()
                        return getBooleanValue( (Scriptable)value );
                    }
                    return Context.jsToJava( value, Boolean.class );
                default :
                    break;
            }
            return Context.jsToJava( value, String.class );
        } catch ( EvaluatorException e )
        {
            // fall back to the plain string value if the conversion fails
            return value.toString();
        }
    }

    public void setDataProviderManager( DataProvider instance, DataProviderManager providerManager )
    {
        // Stored only for the current thread; the entry stays until removeDataProviderManager is
        // called on the same thread.
        getDataProviderManagerMap().put( instance, providerManager );
    }

    public DataProviderManager getDataProviderManager( DataProvider instance )
    {
        return (DataProviderManager) getDataProviderManagerMap().get( instance );
    }
    
    /**
     * Creates this thread's map on first use, so callers never see null.
     */
    private HashMap<Object,DataProviderManager> getDataProviderManagerMap()
    {
        HashMap<Object,DataProviderManager> hashMap = mProviderManagers.get();
        if ( hashMap == null )
        {
            hashMap = new HashMap<>(); 
            mProviderManagers.set( hashMap );
        }
        
        return hashMap;
    }
    
    private HashMap<Object, VariableValues> getVariableValuesMap()
    {
        HashMap<Object, VariableValues> hashMap = mVariableValuesMap.get();
        if ( hashMap == null )
        {
            hashMap = new HashMap<Object, VariableValues>();
            mVariableValuesMap.set( hashMap );
        }

        return hashMap;
    }
    
    private HashMap<Object,EmbeddedObjects> getEmbeddedObjectsMap()
    {
        HashMap<Object,EmbeddedObjects> hashMap = mEmbeddedObjectsMap.get();
        if ( hashMap == null )
        {
            hashMap = new HashMap<>();
            mEmbeddedObjectsMap.set( hashMap );
        }

        return hashMap;
    }

    public void removeDataProviderManager( Object instance )
    {
        getDataProviderManagerMap().remove( instance );
    }

    public void removeEmbeddedObjects( Object instance )
    {
        getEmbeddedObjectsMap().remove( instance );
    }

    public void setEmbeddedObjects( Object instance, EmbeddedObjects embeddedObjects )
    {
        if ( embeddedObjects != null )
            getEmbeddedObjectsMap().put( instance, embeddedObjects );
    }

    /**
     * Returns this thread's live map, not a copy; changes to it change what scopes on this thread
     * see.
     */
    public Map<Object, EmbeddedObjects> getEmbeddedObjects()
    {
        return getEmbeddedObjectsMap();
    }

    public Locale getCurrentUserLocale()
    {
        Locale locale = mCurrentUserLocale.get();
        // Falls back to the JVM default locale when no user locale was set on this thread.
        return ( locale != null ? locale : Locale.getDefault() );
    }

    public void setVariableValues(ScriptDataProvider scriptDataProvider, VariableValues variableValues)
    {
        getVariableValuesMap().put( scriptDataProvider, variableValues );
    }

    public void removeVariableValues( ScriptDataProvider scriptDataProvider )
    {
        getVariableValuesMap().remove( scriptDataProvider );
    }

    /**
     * Backs the script function load. It resolves script names against the project folder of the
     * resource, compiles them through two static caches, and runs them in the target scope. It
     * records the resolved names so createScriptable can link data models to the scripts they
     * loaded.
     */
    public static class ScriptLoader extends ScriptableObject {
    
        private final DataModelScriptManager mManager;
        private final String mBase;
        private final Scriptable mTargetScope;
        /**
         * One FOP URI resolver shared by all loaders, created on first need for names that are not
         * project resources.
         */
        private static URIResolver mFallbackResolver;
        /**
         * Names are added only inside resolve. A load served from mResolvedScriptNames without
         * resolving again adds nothing to this set.
         */
        private final Set<String> mLoadedScriptNames = new HashSet<String>();
        private final String mScriptName;
    
        ScriptLoader( DataModelScriptManager manager, IScriptableResource scriptableResource,
            Scriptable targetScope )
        {
            mManager = manager;
            FolderName dataModelFolder = DataModelScriptManager.getFolder( scriptableResource.getRealResourceName() );
            // The base is the project folder name when the data model lives in a project
            // subfolder; otherwise it is null and names resolve without a base.
            mBase = ( dataModelFolder.isProjectSubfolder() ? dataModelFolder.getProjectFolder().getName() : null );
            // The resource's own script, run by tryLoadScript; it may be null, and then nothing is
            // loaded.
            mScriptName = scriptableResource.getScriptName();
            mTargetScope = targetScope;
        }
    
        public static void clearCache()
        {
            // The three caches are static, so this affects all loaders and all manager instances.
            mScriptCache.clear();
            mResolvedScriptNames.clear();
            mScriptCacheKeys.clear();
        }
    
        /**
         * Pairs the resolved source with the key under which its compiled form is cached.
         */
        private static final class ResolveResult
        {
            private final Source mSource;
            private final String mResolvedScriptCacheKey;
            
            ResolveResult(Source source, String resolvedScriptCacheKey)
            {
                mSource = source;
                mResolvedScriptCacheKey = resolvedScriptCacheKey;
            }
            
            Source getSource()
            {
                return mSource;
            }
            
            String getResolvedScriptCacheKey()
            {
                return mResolvedScriptCacheKey;
            }
            
        }
        
        /**
         * Resolves a project resource against the base and loads it through the current provider,
         * as JAVASCRIPT when the name ends in ".js" in any case, or else as the parser's type. It
         * builds a timestamped "sc:" key from the resolved name and registers both keys for
         * eviction. Names that are foreign or do not resolve go to the FOP resolver. Any exception
         * is wrapped in TransformerException.
         */
        private ResolveResult resolve( String href, String base, String resolvedNamesCacheKey)
            throws TransformerException
        {
            Source result;
            try
            {
                if ( !ResourceLocation.isForeignResource( href, null ) )
                {
                    ResourceLocation location = ResourceLocation.resolveResourceLocation( href, base );
                    if ( location != null )
                    {
                        ResourceType resourceType;
                        if (location.getName().getFullName().toLowerCase().endsWith( ".js" ) )
                            resourceType = ResourceType.JAVASCRIPT;
                        else
                            resourceType = location.getParser().getResourceType();
                        IResource resource = mManager.needCurrentResourceProvider().loadResource( location.getBase(),
                            location.getName(), resourceType, null, location.getParser().getValidAt(), null );
                        String resolvedResourceName = resource.getName().getFullName();
                        String scriptCacheKey = getTimedStampedCacheKey( mManager.getCurrentResourceProvider(), "sc:" + resolvedResourceName );
                        addScriptCacheKeys(resolvedResourceName, resolvedNamesCacheKey, scriptCacheKey);
                        mLoadedScriptNames.add( resolvedResourceName );
                        Source source = resource.getSource();
                        // The system id becomes the source name during compilation, so error
                        // positions point to the script's path.
                        source.setSystemId( ScriptPathUtil.getScriptSystemId( resource.getName() ));
                        return new ResolveResult(source, scriptCacheKey);
                    }
                }
            } catch ( Exception e )
            {
                throw new TransformerException( e );
            }

            // Scripts found by the fallback resolver are cached under the resolved-names key
            // itself, and no eviction entry is recorded for them.
            result = getFallbackResolver().resolve( href, null );
            return new ResolveResult(result, resolvedNamesCacheKey);
        }
        
        /**
         * Groups every cache key under the resolved resource name, so one change to that resource
         * removes all of them.
         */
        private void addScriptCacheKeys(String resolvedResourceName, 
                                        String resolvedNamesCacheKey, 
                                        String scriptCacheKey) {
            ScriptCacheKeys keys = mScriptCacheKeys.find(resolvedResourceName);
            if (keys == null)
            {
                keys = new ScriptCacheKeys();
                mScriptCacheKeys.add( resolvedResourceName, keys );
            }
            keys.add( resolvedNamesCacheKey, scriptCacheKey );
        }

        /**
         * Lazy creation under the class lock, with a check outside the lock for the common case.
         */
        private URIResolver getFallbackResolver()
        {
            if (mFallbackResolver != null)
                return mFallbackResolver;
            synchronized (getClass())
            {
                if (mFallbackResolver == null)
                    mFallbackResolver = new FOURIResolver( true );
            }
            return mFallbackResolver;
        }
    
        /**
         * Two-level cached load: the base/href key maps to a script key, and the script key maps
         * to the compiled script. With base "proj", href "lib.js" and timestamp 1000, the first
         * key is "1000proj/lib.js"; for a resolved name R the script key is "1000sc:" followed by
         * R.
         */
        public Script loadScript( String href, String base, boolean interpret )
            throws IOException, TransformerException
        {
            // Load the script and cache it if possible
            Script result = null;
            String resolvedNamesCacheKey = getCacheKey( href, base );
            String scriptCacheKey = mResolvedScriptNames.find( resolvedNamesCacheKey );
            // Non-null only when this call resolved the name itself; it is passed on so the source
            // is not resolved twice.
            Source source = null;
            if (scriptCacheKey == null)
            {
                // Each unique script has a separate lock instance, avoid parsing the same script multiple times
                synchronized(resolvedNamesCacheKey.intern())
                {
                    scriptCacheKey = mResolvedScriptNames.find( resolvedNamesCacheKey );
                    if (scriptCacheKey == null)
                    {
                        ResolveResult resolved = resolve( href, base, resolvedNamesCacheKey);
                        scriptCacheKey = resolved.getResolvedScriptCacheKey();
                        source = resolved.getSource();
                        mResolvedScriptNames.add( resolvedNamesCacheKey, scriptCacheKey );
                    }
                }
            }
            result = loadScript(href, base, interpret, resolvedNamesCacheKey, scriptCacheKey, source);
            
            return result;
        }
        
        /**
         * Compiles the script once per script key under an interned lock, resolving again when no
         * source came from the caller. If getReader gives no reader, null is returned and nothing
         * is cached; the caller then has nothing to run.
         */
        private Script loadScript(String href, 
                                  String base, 
                                  boolean interpret, 
                                  String resolvedNamesCacheKey, 
                                  String scriptCacheKey, 
                                  Source source)
            throws TransformerException, IOException
        {
            Script result = mScriptCache.find( scriptCacheKey );
            if (result == null)
            {
                // Each unique script has a separate lock instance, avoid compiling the same script multiple times
                synchronized(scriptCacheKey.intern())
                {
                    result = mScriptCache.find( scriptCacheKey );
                    if (result == null)
                    {
                        if (source == null)
                            source = resolve( href, base, resolvedNamesCacheKey).getSource();
                        Reader reader = getReader( source );
                        if ( reader != null )
                        {
                            Context ctx = Context.getCurrentContext();
                            int optLevel = ctx.getOptimizationLevel();
                            // Optimization level -1 makes Rhino interpret instead of generating
                            // classes; the previous level is put back in the finally block.
                            if ( interpret )
                                ctx.setOptimizationLevel( -1 );
    
                            try
                            {
                                long start = System.currentTimeMillis();
                                result = ctx.compileReader( reader, source.getSystemId(), 1, null );
                                if (Debug.isTraceEnabled())
                                {
                                    Debug.message("Compiling loaded script took " + (System.currentTimeMillis() - start) 
                                                                                  + "ms , script resource name: " + source.getSystemId(),
                                        5 );
                                }
    
                                mScriptCache.add( scriptCacheKey, result );
                            } finally
                            {
                                if ( interpret )
                                    ctx.setOptimizationLevel( optLevel );
                                // Closed in the finally block so the resource stream is released
                                // even when compilation fails.
                                reader.close();
                            }
                        }
                    }
                }
            }

            return result;
        }
    
        /**
         * Uses the StreamSource's reader when it has one, otherwise wraps its input stream as
         * UTF-8; any other Source type gives null.
         */
        private Reader getReader( Source source )
        {
            if ( source instanceof StreamSource )
            {
                StreamSource streamSource = (StreamSource)source;
                if ( streamSource.getReader() != null )
                    return streamSource.getReader();
                if ( streamSource.getInputStream() != null )
                    try
                    {
                        return new InputStreamReader( streamSource.getInputStream(), "UTF-8" );
                    } catch ( UnsupportedEncodingException e )
                    {
                        return null;
                    }
            }
            return null;
        }
    
        private String getCacheKey( String href, String base )
        {
            // A null base becomes empty, so href "lib.js" with no base gives the key "/lib.js"
            // after the timestamp prefix.
            return getTimedStampedCacheKey( mManager.getCurrentResourceProvider(), ( base == null ? "" : base ) + "/" + href );
        }
    
        public String getClassName()
        {
            return getClass().getSimpleName();
        }
    
        /**
         * Returns the resolve or compile failure instead of throwing it, so each caller chooses
         * whether to throw or log. The compiled script is cached, but it runs in the target scope
         * on every call; exceptions thrown while it runs propagate to the caller.
         */
        private Throwable tryLoad( String scriptName, boolean interpret )
        {
            if ( scriptName == null )
                return null;
    
            Script script;
            try
            {
                script = loadScript( scriptName, mBase, interpret );
            } catch ( IOException e )
            {
                return e;
            } catch ( TransformerException e )
            {
                return e;
            }
    
            if ( script != null )
            {
                long start = System.currentTimeMillis();
                script.exec( Context.getCurrentContext(), mTargetScope );
                if (Debug.isTraceEnabled())
                {
                    long took = System.currentTimeMillis() - start;
                    // Slow runs are logged only when tracing is on and the run took more than 10
                    // ms.
                    if (took > 10)
                    {
                        Debug.message("Execution of loaded script longer then 10ms, took " 
                                      + (System.currentTimeMillis() - start) + "ms , script: " + scriptName,
                            5 );
                    }
                }
            }
            return null;
        }
    
        public void load( String scriptName, Boolean interpret )
        {
            // A null interpret flag from a script means compile normally. A load failure becomes
            // an IllegalArgumentException that keeps the cause, which the calling script sees as
            // an error.
            Throwable error = tryLoad( scriptName, interpret == null ? false : interpret );
            if ( error != null )
            {
                throw new IllegalArgumentException( "Failed to load script " + scriptName + ".", error );
            }
        }
    
        public Set<String> getLoadedScriptNames()
        {
            // The live set, read by createScriptable after the resource script has run.
            return mLoadedScriptNames;
        }
    
        /**
         * Loads the resource's own script. A load error is reported, and a null script name
         * loads nothing.
         */
        public void tryLoadScript()
        {
            Throwable error = tryLoad( this.mScriptName, false );

            if (error != null)
            {
                Debug.reportException( "Failed to load script " + this.mScriptName + ".", error );
            }
        }
    
    }

    /**
     * Factory for all contexts this class enters outside the global scope build; it reports
     * feature 7 as enabled and leaves all other features to the default factory.
     */
    public static class ScriptContextFactory extends ContextFactory
    {
        @Override
        protected boolean hasFeature( Context cx, int featureIndex )
        {
            switch ( featureIndex )
            {
                case 7 :
                    return true;
                default :
                    return super.hasFeature( cx, featureIndex );
            }
        }
    
        @Override
        public void onContextCreated( Context cx )
        {
            // Only delegates; getGlobalScope calls this when it re-enters an old context that came
            // from this factory.
            super.onContextCreated( cx );
        }
    }

    
    /**
     * Cache keys that lead to one resolved script resource; removeFromCaches deletes each of them
     * from the static resolved-names and compiled-script caches.
     */
    private static class ScriptCacheKeys
    {        
        private final Set<String> mResolvedScriptNamesCacheKeys = ConcurrentHashMap.newKeySet( );
        private final Set<String> mScriptCacheKeys = ConcurrentHashMap.newKeySet( );
        
        public void add(String resolvedScriptNamesCacheKey, String scriptCacheKey)
        {
            mResolvedScriptNamesCacheKeys.add(resolvedScriptNamesCacheKey);
            mScriptCacheKeys.add(scriptCacheKey);
        }
        
        public void removeFromCaches()
        {
            for (String resolvedScriptNamesCacheKey : mResolvedScriptNamesCacheKeys)
            {
                mResolvedScriptNames.remove( resolvedScriptNamesCacheKey );
            }
            for (String scriptCacheKey : mScriptCacheKeys)
            {
                mScriptCache.remove( scriptCacheKey );
            }
        }
        
    }
    
    /**
     * One borrowed pooled scope. It records the prototype at borrow time, because getScope
     * replaces the prototype of the borrowed data model scope; returnInstance puts the prototype
     * back before the instance goes back to its Scope.
     */
    public static class ScopeScriptableEntry 
    {
        private Scope mScope;
        private Scriptable mScriptable;
        private Scriptable mOriginalPrototype;
        
        ScopeScriptableEntry(Scope scope, Scriptable scriptable)
        {
            mScope = Objects.requireNonNull( scope );
            mScriptable = Objects.requireNonNull( scriptable );
            mOriginalPrototype = scriptable.getPrototype();
        }
        public void returnInstance()
        {
            mScriptable.setPrototype( mOriginalPrototype );
            mScope.returnInstance( mScriptable );
        }
    }

    /**
     * A pool of prepared scopes with per-thread reference counting. A thread that borrows again
     * gets the same instance, and it goes back to the pool only when that thread's count reaches
     * zero. For example, borrow and borrow give a count of 2; one return leaves 1 and the instance
     * stays; the second return puts it back. Weak thread keys let records of finished threads be
     * collected.
     */
    public static class Scope
    {
        private static final int DEFAULT_SCOPE_POOL_SIZE = 16;
        private Pool<Scriptable> mScriptablePool;
        
        private static class ScriptableRecord 
        {
            private int mCnt;
            private Scriptable mScriptable;
            
            public ScriptableRecord(Scriptable instance)
            {
                mScriptable = instance;
                mCnt = 1;
            }
            
            public int incRefCnt()
            {
                return ++mCnt;
            }
            
            public int decRefCnt()
            {
                return --mCnt;
            }
        
        }
        private com.google.common.cache.Cache<Thread, ScriptableRecord> mThreadScriptables;
        
        public Scope(Pool.PooledInstanceFactory<Scriptable> factory)
        {
            // Weak keys make the cache compare threads by identity, which suits a per-thread
            // record.
            mThreadScriptables = CacheBuilder.newBuilder().weakKeys().build();
            mScriptablePool = new Pool<Scriptable>(factory, DEFAULT_SCOPE_POOL_SIZE);
        }

        public Scriptable borrowInstance()
        {
            ScriptableRecord scriptableRecord = mThreadScriptables.getIfPresent( Thread.currentThread() );
            if (scriptableRecord == null)
            {
                Scriptable instance = mScriptablePool.borrowInstance();
                mThreadScriptables.put( Thread.currentThread(), new ScriptableRecord( instance ) );
                return instance;
            }
            else
            {
                scriptableRecord.incRefCnt();
                return scriptableRecord.mScriptable;
            }
        }
        
        public void returnInstance(Scriptable instance)
        {
            ScriptableRecord scriptableRecord = mThreadScriptables.getIfPresent( Thread.currentThread() );
            // A thread that returns an instance without having borrowed one fails here with a
            // NullPointerException.
            Objects.requireNonNull( scriptableRecord );
            if (scriptableRecord.decRefCnt() == 0)
            {
                mScriptablePool.returnInstance( instance );
                mThreadScriptables.invalidate( Thread.currentThread() );
            }
        }
    }

    /**
     * Handles change events from registered providers. It evicts the changed resource's scope,
     * resets the global scope for a ".jar" or ".project" file, drops the scopes of data models
     * that loaded the changed script, and removes that script's compiled and resolved cache
     * entries.
     */
    private final class ResourceChangeListener extends AbstractResourceChangeListener
    {
        @Override
        public void resourceChanged(DocumentName resourceName)
        {
            mScopeCache.remove( resourceName.getFullName() );
            // Special case: if jar file or .project file have changed, clear global scope
            String name = resourceName.getName();
            if (name.endsWith( ".jar" ) || name.equals( ".project" ))
            {                
                clearGlobalScope();
            }
            Set<String> scriptDataModels = mScriptReferences.find( resourceName.getFullName() );
            if (scriptDataModels != null)
            {
                for (String referencingDataModel : scriptDataModels)
                {
                    mScopeCache.remove( referencingDataModel );
                }
            }
            ScriptCacheKeys scriptCacheKeys = mScriptCacheKeys.remove(resourceName.getFullName());
            if (scriptCacheKeys != null)
            {
                scriptCacheKeys.removeFromCaches();
            }
        }
        
        @Override
        public void resourceCacheInvalidated()
        {
            mScopeCache.clear();
            mScriptReferences.clear();
            mScriptCache.clear();
            mScriptCacheKeys.clear();
            mResolvedScriptNames.clear();
            clearGlobalScope();
        }
    }

    /**
     * Bound as the script function isRegressionTest. It returns true only when the target scope's
     * $regressionTest is exactly Boolean.TRUE.
     */
    public static class RegressionTestChecker extends ScriptableObject
    {       
        private final Scriptable mTarget;

        RegressionTestChecker( Scriptable target ) {
            super();
            mTarget = target; 
        }

        public String getClassName()
        {
            return getClass().getSimpleName();
        }

        public Boolean isRegressionTest() {
            Object val = mTarget.get("$regressionTest", mTarget);
            return Boolean.TRUE.equals(val);
        }
    }

    /**
     * A name and current value from a resource scope, as listed by getJavaScriptIds.
     */
    public static class PropertyInfo
    {
        private String mName;
        private Object mPropertyObject;

        public PropertyInfo( String name, Object property )
        {
            mName = name;
            mPropertyObject = property;
        }

        public String getName()
        {
            return mName;
        }

        public Object getPropertyObject()
        {
            return mPropertyObject;
        }
    }

    public static class PrintHandler extends ScriptableObject
    {

        /**
         * Bound as the global script function print; it writes the argument to standard output and
         * to the debug log, with null written as "null".
         */
        public static void print( Object arg )
        {
            System.out.println( arg );
            Debug.message( String.valueOf( arg ), 4 );
        }

        public String getClassName()
        {
            return getClass().getSimpleName();
        }

    }

    /**
     * Its own type lets eval's catch block recognise exceptions created by the installed
     * reporter's runtimeError.
     */
    private static class ErrorReporterException extends EvaluatorException
    {
        public ErrorReporterException( String detail, String sourceName,
            int lineNumber, String lineSource, int columnNumber )
        {
            super( detail, sourceName, lineNumber, lineSource, columnNumber );
        }
    }

    /**
     * Sends Rhino warnings and errors to the ErrorHandler with a node path taken from the script
     * source name, and marks the source as having errors. It is installed on a context only when a
     * handler exists, and eval and evalFunction call handleError only after checking the handler.
     */
    private final static class ErrorReporter implements org.mozilla.javascript.ErrorReporter
    {
        private final IScriptErrorSource mSource;
        private final ErrorHandler mErrorHandler;
        private DataModelNode.ScriptType mScriptType;

        private ErrorReporter(IScriptErrorSource source, ErrorHandler errorHandler, DataModelNode.ScriptType scriptType)
        {
            mSource = source;
            mErrorHandler = errorHandler;
            mScriptType = scriptType;
        }
        
        public void warning( String message, String sourceName, int line, String lineSource, int lineOffset )
        {   
            handleError(ScriptEvalException.ErrorType.WARNING, message, sourceName, line, lineSource, lineOffset);
        }

        public EvaluatorException runtimeError( String message, String sourceName, int line, String lineSource,
            int lineOffset )
        {
            // Builds the exception without calling handleError; eval's catch block does not report
            // exceptions of this type.
            return new ErrorReporterException( message, sourceName, line, lineSource, lineOffset );
        }

        public void error( String message, String sourceName, int line, String lineSource, int lineOffset )
        {
            handleError(ScriptEvalException.ErrorType.ERROR, message, sourceName, line, lineSource, lineOffset);
        }

        public void handleError(ScriptEvalException.ErrorType errorType, String message, String sourceName, int line, String lineSource, int lineOffset)
        {
            mErrorHandler.error(mSource, errorType, message, ScriptPathUtil.getNodePathFromScriptPath( sourceName ),
                           line, lineSource, lineOffset, mScriptType);
            mSource.setErrorState( true );
        }
    }

    /**
     * Collects script errors for each error source; the ErrorReporter calls error, and callers use
     * the other methods to reset, report or test the collected errors.
     */
    public interface ErrorHandler
    {
        void error(IScriptErrorSource source, ScriptEvalException.ErrorType errorType, String message, String nodePath, int line,
            String lineSource, int lineOffset, DataModelNode.ScriptType scriptType );

        void resetErrors(IScriptErrorSource source);

        void reportAllErrors(IScriptErrorSource source, String fullNodePath) throws ScriptEvalException;
        boolean containsErrors(IScriptErrorSource source);
    }

    
    public static class DataUriEncoder extends ScriptableObject
    {

        /**
         * Encodes the UTF-8 bytes of the text as URI-mode Base64 and returns a data URI. A missing
         * or undefined MIME type becomes "image/svg+xml", and mimeType "text/plain" gives a result
         * that starts with "data:text/plain;base64,".
         */
        public static String dataUriEncode( String source, Object mimeType )
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try
            {
                Base64EncodeStream base64 = new Base64EncodeStream( stream );
                base64.setForURI( true );
                try
                {
                    base64.write( source.getBytes( StandardCharsets.UTF_8 ) );
                } finally
                {
                    // Closing the stream flushes the last Base64 group, so the output is complete
                    // only after close.
                    base64.close();
                }
            } catch ( IOException e )
            {
                ;
            }
            if ( mimeType == null || mimeType == Undefined.instance )
            {
                mimeType = "image/svg+xml";
            }
            // Base64 output is ASCII, so ISO-8859-1 turns each byte into the same character.
            return "data:" + mimeType + ";base64," + stream.toString( StandardCharsets.ISO_8859_1 );
        }

        public String getClassName()
        {
            return getClass().getSimpleName();
        }

    }
    
    /**
     * Bound as the script function addDocumentAttachment. It stores the content as UTF-8 bytes
     * under the given path in EmbeddedObjects; it does nothing when none were set, and an
     * IOException is only logged.
     */
    public static class AddDocumentAttachment extends ScriptableObject
    {
    
    private final EmbeddedObjects mEmbeddedObjects;
    
    public AddDocumentAttachment( EmbeddedObjects embeddedObjects )
    {
       mEmbeddedObjects = embeddedObjects;
    }
    
    public void addDocumentAttachment( String path, String fileContent ) {
       if ( mEmbeddedObjects != null )
    	   try
    	   {
    		   mEmbeddedObjects.setEntry( path, new ByteArrayInputStream(fileContent.getBytes( Charset.forName( "UTF-8" ) )));
    	   }
    	   catch (IOException ex)
    	   {
    		   Debug.message( ex.getMessage(), 2 );
    	   }
       }
    
    public String getClassName()
    {
       return getClass().getSimpleName();
    }
    }
}
