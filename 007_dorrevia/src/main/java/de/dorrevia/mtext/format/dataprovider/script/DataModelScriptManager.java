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
 * Encapsulates the Java script execution.
 */
public class DataModelScriptManager {

	/**
	 * Denotes the Java script type record field representing the input value.
	 */
	public static final String PROPERTY_INPUT_VALUE = "PROPERTY_INPUT_VALUE";

	/**
	 * Wrapper class containing information about a JavaScript property.
	 * @see DataModelScriptManager#getJavaScriptIds(IScriptableResource)
	 */
	public static class PropertyInfo {

		private String mName;
		private Object mPropertyObject;

		public PropertyInfo (String name, Object property) {
			mName = name;
			mPropertyObject = property;
		}

		public String getName() {
			return mName;
		}

		public Object getPropertyObject() {
			return mPropertyObject;
		}

	}

	/**
	 * Gets the ScriptContextFactory.
	 */
	public ScriptContextFactory getScriptContextFactory () {
		return mScriptContextFactory;
	}

	/**
	 * Context factory enabling dynamic scopes.
	 */
	@SuppressWarnings("serial")
	public static class ScriptContextFactory extends ContextFactory {

		/**
		 * (non-Javadoc)
		 * @see org.mozilla.javascript.ContextFactory#hasFeature(org.mozilla.javascript.Context, int)
		 */
		@Override
		protected boolean hasFeature (Context cx, int featureIndex) {

			// Dynamic scope makes functions defined in the shared, prototype-linked scopes resolve
			// free variables against the per-call scope they run in, not the scope that defined
			// them.
			switch (featureIndex) {
				case Context.FEATURE_DYNAMIC_SCOPE: {
					return true;
				}
			}

			return super.hasFeature(cx, featureIndex);
		}

		/**
		 * (non-Javadoc)
		 * @see org.mozilla.javascript.ContextFactory#onContextCreated(org.mozilla.javascript.Context)
		 */
		@Override
		public void onContextCreated (Context cx) {
			// This is overridden only to make the method public, so getGlobalScope can call it
			// again when it re-enters an existing context.
			super.onContextCreated(cx);
		}

	}

	private final ScriptContextFactory mScriptContextFactory = new ScriptContextFactory();
	private static final DataModelScriptManager mInstance = new DataModelScriptManager();
	private Scriptable mGlobalScope;
	private Class mErrorHandlerClass = LoggingErrorHandler.class;
	private final Method mRegressionTestMethod;
	/**
	 * These maps are per thread, so set and remove calls must run on the thread that evaluates.
	 */
	private ThreadLocal<HashMap<Object, DataProviderManager>> mProviderManagers = new ThreadLocal<HashMap<Object, DataProviderManager>>();
	private ThreadLocal<HashMap<Object, EmbeddedObjects>> mEmbeddedObjectsMap = new ThreadLocal<HashMap<Object, EmbeddedObjects>>();
	private ThreadLocal<HashMap<Object, VariableValues>> mVariableValuesMap = new ThreadLocal<HashMap<Object, VariableValues>>();

	/**
	 * Constructor
	 */
	public DataModelScriptManager () {
		// If the method cannot be found, the field stays null and isRegressionTest is never added
		// to scopes, while $regressionTest is still defined.
		Method regressionTestMethod;

		try {
			regressionTestMethod = RegressionTestChecker.class.getDeclaredMethod("isRegressionTest");
		} catch (NoSuchMethodException | SecurityException e) {
			regressionTestMethod = null;
			Debug.reportException("Failed to find the method isRegressionTest on RegressionTestChecker", e);
		}

		mRegressionTestMethod = regressionTestMethod;
	}

	public Class getErrorHandlerClass () {
		return mErrorHandlerClass;
	}

	public void setErrorHandlerClass (Class errorHandlerClass) {
		mErrorHandlerClass = errorHandlerClass;
	}

	private static class ErrorReporterException extends EvaluatorException
	{

		public ErrorReporterException (String detail, String sourceName, int lineNumber, String lineSource, int columnNumber) {
			super(detail, sourceName, lineNumber, lineSource, columnNumber);
		}

	}

	/**
	 * Javascript error handler.
	 */
	private final static class ErrorReporter implements org.mozilla.javascript.ErrorReporter {

		private final IScriptErrorSource mSource;
		private final ErrorHandler mErrorHandler;
		private DataModelNode.ScriptType mScriptType;

		private ErrorReporter(IScriptErrorSource source, ErrorHandler errorHandler, DataModelNode.ScriptType scriptType) {

			mSource = source;
			mErrorHandler = errorHandler;
			mScriptType = scriptType;
		}

		/**
		 * (non-Javadoc)
		 * @see org.mozilla.javascript.ErrorReporter#warning(java.lang.String, java.lang.String, int, java.lang.String, int)
		 */
		public void warning (String message, String sourceName, int line, String lineSource, int lineOffset) {
			handleError(ScriptEvalException.ErrorType.WARNING, message, sourceName, line, lineSource, lineOffset);
		}

		/**
		 * (non-Javadoc)
		 * @see org.mozilla.javascript.ErrorReporter#runtimeError(java.lang.String, java.lang.String, int, java.lang.String, int)
		 */
		public EvaluatorException runtimeError (String message, String sourceName, int line, String lineSource, int lineOffset) {
			// Rhino throws the returned exception itself. It carries no error state and is not
			// passed to the handler.
			return new ErrorReporterException(message, sourceName, line, lineSource, lineOffset);
		}

		/**
		 * (non-Javadoc)
		 * @see org.mozilla.javascript.ErrorReporter#error(java.lang.String, java.lang.String, int, java.lang.String, int)
		 */
		public void error (String message, String sourceName, int line, String lineSource, int lineOffset) {
			handleError(ScriptEvalException.ErrorType.ERROR, message, sourceName, line, lineSource, lineOffset);
		}

		/**
		 * Script source names are mapped back to node paths before reporting, and every warning or
		 * error marks the source as failed.
		 */
		public void handleError (ScriptEvalException.ErrorType errorType, String message, String sourceName, int line, String lineSource, int lineOffset) {
			mErrorHandler.error(mSource, errorType, message, ScriptPathUtil.getNodePathFromScriptPath(sourceName), line, lineSource, lineOffset, mScriptType);
			mSource.setErrorState(true);
		}

	}

	/**
	 * ErrorHandler delegates the handling of script evaluation errors.
	 */
	public static interface ErrorHandler {

		/**
		 * Handles a single error (triggered by script reporter).
		 * @param source The script error source.
		 * @param errorType The error type.
		 * @param message The error message.
		 * @param sourceName The name of the script source.
		 * @param line Line number of the error
		 * @param lineSource Content of the line with the error.
		 * @param lineOffset The error position in the line.
		 * @param scriptType Script type.
		 */
		void error (IScriptErrorSource source, ScriptEvalException.ErrorType errorType, String message, String sourceName, int line, String lineSource, int lineOffset, DataModelNode.ScriptType scriptType);

		/**
		 * Resets all errors.
		 * @param source The script error source.
		 */
		void resetErrors (IScriptErrorSource source);

		/**
		 * Reports all errors.
		 * @param source The set source.
		 * @param title Optional title text.
		 * @throws ScriptEvalException The exception holding the reported error information.
		 */
		void reportAllErrors (IScriptErrorSource source, String title) throws ScriptEvalException;

		boolean containsErrors (IScriptErrorSource source);
	}

	/**
	 * These caches are static, so compiled and resolved scripts are shared by every manager
	 * instance.
	 */
	private static final Cache<String, Script> mFunctionScriptCache = new Cache<String, Script>(1024);
	private static final Cache<String, Script> mScriptCache = new Cache<String, Script>(1024 * 4);
	private static final Cache<String, String> mResolvedScriptNames = new Cache<String, String>(1024 * 8);

	/**
	 * Script cache keys related to a document/script.
	 * As scripts can load other scripts we need to be able to reference
	 * them during cleanup.
	 * <p>
	 * Hint: Scripts call other scripts by using relative names like "folder/script".
	 * This is not unique as we might call the same script name from different 
	 * scripts located in different folder paths. As we do not want to implement
	 * the name resolution algorithm in the resource change listener we need to 
	 * store all scripts names that were already resolved and get the data model
	 * file name out of it to be able to remove the entry on resource changed.  
	 */
	private static class ScriptCacheKeys {

		private final Set<String> mResolvedScriptNamesCacheKeys = ConcurrentHashMap.newKeySet();
		private final Set<String> mScriptCacheKeys = ConcurrentHashMap.newKeySet();

		public void add (String resolvedScriptNamesCacheKey, String scriptCacheKey) {
			mResolvedScriptNamesCacheKeys.add(resolvedScriptNamesCacheKey);
			mScriptCacheKeys.add(scriptCacheKey);
		}

		public void removeFromCaches () {

			for (String resolvedScriptNamesCacheKey : mResolvedScriptNamesCacheKeys) {
				mResolvedScriptNames.remove(resolvedScriptNamesCacheKey);
			}

			for (String scriptCacheKey : mScriptCacheKeys) {
				mScriptCache.remove(scriptCacheKey);
			}

		}

	}

	private static final Cache<String, ScriptCacheKeys>
			mScriptCacheKeys = new Cache<String, ScriptCacheKeys>(
				1024 * 4);

	public static final String MTEXT_VARIABLE_NODE = "$mtextVariable";
	public static final String MTEXT_NUMERIC_VARIABLE_PREFIX = "__numericVariablePrefix__";
	public static final String MTEXT_VARIABLE_INDEX_ID = "__variableIndex__";
	public static final String MTEXT_MINUS_SIGN = "__minusSign__";

	/**
	 * Simple internal helper used for simple regression test checks.
	 */
	public static class RegressionTestChecker extends ScriptableObject {

		private final Scriptable mTarget;

		RegressionTestChecker (Scriptable target) {
			mTarget = target;
		}

		@Override
		public String getClassName () {
			return this.getClass().getSimpleName();
		}

		public Boolean isRegressionTest () {
			Object val = mTarget.get("$regressionTest", mTarget);

			return Boolean.TRUE.equals(val);
		}

	}

	/**
	 * Used for the load(name) function.
	 */
	public static class ScriptLoader extends ScriptableObject {

		private final DataModelScriptManager mManager;
		private final String mBase;
		private final Scriptable mTargetScope;
		private static URIResolver mFallbackResolver;
		private final Set<String> mLoadedScriptNames = new HashSet<String>();
		private final String mScriptName;

		ScriptLoader (DataModelScriptManager manager, IScriptableResource scriptableResource, Scriptable targetScope) {
			mManager = manager;

			FolderName dataModelFolder = getFolder(scriptableResource.getRealResourceName());
			// Relative load() names resolve against the project folder only when the data model
			// lives in a project subfolder. Otherwise the base is null.
			mBase = dataModelFolder.isProjectSubfolder() ? dataModelFolder.getProjectFolder().getName() : null;
			mScriptName = scriptableResource.getScriptName();
			mTargetScope = targetScope;
		}

		public static void clearCache () {
			mScriptCache.clear();
			mResolvedScriptNames.clear();
			mScriptCacheKeys.clear();
		}

		private static final class ResolveResult {

			private final Source mSource;
			private final String mResolvedScriptCacheKey;

			ResolveResult (Source source, String resolvedScriptCacheKey) {
				mSource = source;
				mResolvedScriptCacheKey = resolvedScriptCacheKey;
			}

			Source getSource () {
				return mSource;
			}

			String getResolvedScriptCacheKey () {
				return mResolvedScriptCacheKey;
			}

		}

		/**
		 * Resolves a script name.
		 * Tries to resolve the script by
		 * <ul>
		 * <li>using the current MText resource provider</li>
		 * <li>using the fallback resolver</li>
		 * </ul>
		 * @param href Script name.
		 * @param base Base name.
		 * @param resolvedNamesCacheKey Cache key the result can be added to.
		 * @return ResolveResult instance holding the resolved source.
		 * @throws TransformerException If loading the resource failed. 
		 */
		private ResolveResult resolve (String href, String base, String resolvedNamesCacheKey) throws TransformerException
		{

			try {

				if (!ResourceLocation.isForeignResource(href, null)) {
					ResourceLocation location = ResourceLocation.resolveResourceLocation(href, base);

					if (location != null) {
						// A ".js" name is always loaded as JAVASCRIPT, whatever type the
						// location's parser reports.
						ResourceType rt = location.getName().getFullName().toLowerCase().endsWith(".js") ? ResourceType.JAVASCRIPT : location.getParser().getResourceType();

						IResource resource =
							mManager.needCurrentResourceProvider().loadResource(
								location.getBase(),
								location.getName(),
								rt,
								null,
								location.getParser().getValidAt(),
								null);

						String resolvedResourceName = resource.getName().getFullName();
						String scriptCacheKey = getTimedStampedCacheKey(mManager.getCurrentResourceProvider(), "sc:"
								+ resolvedResourceName);
						// The keys are recorded under the resolved resource name, so a change to
						// that resource can evict every alias that resolved to it.
						addScriptCacheKeys(resolvedResourceName, resolvedNamesCacheKey, scriptCacheKey);
						mLoadedScriptNames.add(resolvedResourceName);
						Source source = resource.getSource();
						// make sure the systemId is the same as with non resource classloader
						// code as exception reporting relies on that!
						source.setSystemId(ScriptPathUtil.getScriptSystemId(resource.getName()));
						return new ResolveResult(source, scriptCacheKey);
					}

				}

			} catch (Exception e) {
				throw new TransformerException(e);
			}

			// Foreign or unresolvable names go to the fallback resolver. The name cache key then
			// also serves as the script cache key, and nothing is recorded for change tracking.
			return new ResolveResult(getFallbackResolver().resolve(href, null), resolvedNamesCacheKey);
		}

		private void addScriptCacheKeys (String resolvedResourceName, String resolvedNamesCacheKey, String scriptCacheKey) {
			ScriptCacheKeys keys = mScriptCacheKeys.find(resolvedResourceName);

			if (keys == null) {
				keys = new ScriptCacheKeys();
				mScriptCacheKeys.add(resolvedResourceName, keys);
			}

			keys.add(resolvedNamesCacheKey, scriptCacheKey);
		}

		private URIResolver getFallbackResolver () {

			if (mFallbackResolver == null) {

				synchronized (this.getClass()) {

					if (mFallbackResolver == null) {
						mFallbackResolver = new FOURIResolver(true);
					}

				}

			}

			return mFallbackResolver;
		}

		/**
		 * This uses two caches. The first maps the requested name and base to a script cache key;
		 * the second maps that key to the compiled script. Both use double-checked lookups under
		 * an interned-string lock.
		 */
		public Script loadScript (String href, String base, boolean interpret) throws IOException, TransformerException {
			String resolvedNamesCacheKey = getCacheKey(href, base);
			String scriptCacheKey = mResolvedScriptNames.find(resolvedNamesCacheKey);
			Source source = null;

			if (scriptCacheKey == null) {

				synchronized (resolvedNamesCacheKey.intern()) {
					scriptCacheKey = mResolvedScriptNames.find(resolvedNamesCacheKey);

					if (scriptCacheKey == null) {
						ResolveResult resolved = resolve(href, base, resolvedNamesCacheKey);
						scriptCacheKey = resolved.getResolvedScriptCacheKey();
						// The resolved source is passed on, so the compile step below does not
						// resolve the same name a second time.
						source = resolved.getSource();
						mResolvedScriptNames.add(resolvedNamesCacheKey, scriptCacheKey);
					}

				}

			}

			return loadScript(href, base, interpret, resolvedNamesCacheKey, scriptCacheKey, source);
		}

		private Script loadScript (String href, String base, boolean interpret, String resolvedNamesCacheKey,
				String scriptCacheKey, Source source) throws TransformerException, IOException {
			Script result = mScriptCache.find(scriptCacheKey);

			if (result == null) {

				synchronized (scriptCacheKey.intern()) {
					result = mScriptCache.find(scriptCacheKey);

					if (result == null) {

						// The source is null when the name mapping was already cached but the
						// compiled script was evicted or never stored. In that case the script is
						// resolved again.
						if (source == null) {
							source = resolve(href, base, resolvedNamesCacheKey).getSource();
						}

						Reader reader = getReader(source);

						if (reader != null) {
							Context ctx = Context.getCurrentContext();
							int optLevel = ctx.getOptimizationLevel();

							// An optimization level of -1 makes Rhino compile in interpreted mode.
							// The previous level is restored in the finally block, even if
							// compiling throws.
							if (interpret) {
								ctx.setOptimizationLevel(-1);
							}

							try {
								long start = System.currentTimeMillis();
								// Compiled scripts are cached only on success, and a null reader
								// caches nothing. In both cases the next call tries again.
								result = ctx.compileReader(reader, source.getSystemId(), 1, null);

								if (Debug.isTraceEnabled()) {
									Debug.message("Compiling loaded script took "
											+ (System.currentTimeMillis() - start) + "ms , script resource name: "
											+ source.getSystemId(), 5);
								}

								mScriptCache.add(scriptCacheKey, result);
							} finally {

								if (interpret) {
									ctx.setOptimizationLevel(optLevel);
								}
								reader.close();
							}

						}

					}

				}

			}

			return result;
		}

		/**
		 * Only a StreamSource with a reader or an input stream is readable, and streams are
		 * decoded as UTF-8. Any other source gives null, and loadScript then returns null, so
		 * tryLoad runs nothing.
		 */
		private Reader getReader (Source source) {

			if (source instanceof StreamSource) {
				StreamSource streamSource = (StreamSource) source;

				if (streamSource.getReader() != null) {
					return streamSource.getReader();
				}

				if (streamSource.getInputStream() != null) {

					try {
						return new InputStreamReader(streamSource.getInputStream(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// ignore
						return null;
					}

				}

			}

			return null;
		}

		/**
		 * A null base becomes an empty string. For example, base "proj" with href "lib/a.js" gives
		 * "proj/lib/a.js", and a null base gives "/lib/a.js", each possibly with a timestamp
		 * prefix.
		 */
		private String getCacheKey (String href, String base) {
			return getTimedStampedCacheKey(
				mManager.getCurrentResourceProvider(),
				(base == null ? "" : base)
						+ "/" + href);
		}

		public String getClassName () {
			return this.getClass().getSimpleName();
		}

		/**
		 * Tries to load a script.
		 * @param scriptName Script name
		 * @param interpret Whether to compile the script in interpreted mode.
		 * @return Error if script was not found or loaded.
		 */
		private Throwable tryLoad (String scriptName, boolean interpret) {

			// The data model may have no script name. That case is not an error, and nothing is
			// loaded.
			if (scriptName == null) {
				return null;
			}

			Script script;

			try {
				script = loadScript(scriptName, mBase, interpret);
			} catch (IOException e) {
				return e;
			} catch (TransformerException e) {
				return e;
			}

			// The loaded script runs in the scope the loader was built for, so its top-level
			// declarations become properties of that scope.
			if (script != null) {
				long start = System.currentTimeMillis();
				script.exec(Context.getCurrentContext(), mTargetScope);

				if (Debug.isTraceEnabled()) {
					long took = System.currentTimeMillis() - start;
					// Only runs longer than 10 ms are logged, and only when tracing is enabled.
					if (took > 10) {
						Debug.message("Execution of loaded script longer then 10ms, took "
								+ (System.currentTimeMillis() - start) + "ms , script: " + scriptName, 5);
					}
				}

			}

			return null;
		}

		public void load (String scriptName, Boolean interpret) {
			// A missing second argument from JavaScript arrives as null and means compiled, not
			// interpreted, mode. Load failures reach the script as IllegalArgumentException, with
			// the cause attached.
			Throwable error = tryLoad(scriptName, interpret == null ? false : interpret);

			if (error != null) {
				throw new IllegalArgumentException("Failed to load script " + scriptName + ".", error);
			}

		}

		public Set<String> getLoadedScriptNames () {
			return mLoadedScriptNames;
		}

		public void tryLoadScript () {
			Throwable error = tryLoad(mScriptName, false);

			if (error != null) {
				Debug.reportException("Failed to load script " + mScriptName + ".", error);
			}
		}

	}

	/**
	 * Can be called from JavaScript.
	 */
	public static class DataUriEncoder extends ScriptableObject {

		/**
		 * Encodes a data URI.
		 * @param source Source content
		 * @param mimeType Mime type if an object use toString() - default is SVG otherwise.
		 * @return data URI string 
		 */
		public static String dataUriEncode (String source, Object mimeType) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			try {
				Base64EncodeStream base64 = new Base64EncodeStream(stream);
				base64.setForURI(true);

				try {
					base64.write(source.getBytes(StandardCharsets.UTF_8));
				} finally {
					base64.close();
				}

			} catch (IOException e) {
				// should never happen
			}

			// A missing or undefined mime type defaults to SVG. Other objects contribute their
			// toString() value.
			if (mimeType == null || mimeType == Undefined.instance) {
				mimeType = "image/svg+xml";
			}

			// Base64 output is ASCII only, so decoding it as ISO-8859-1 is lossless.
			return "data:" + mimeType.toString() + ";base64," + stream.toString(StandardCharsets.ISO_8859_1);
		}

		public String getClassName () {
			return this.getClass().getSimpleName();
		}

	}

	/**
	 * Can be called from JavaScript.
	 */
	public static class PrintHandler extends ScriptableObject {

		public static void print (Object arg) {
			System.out.println(arg);
			Debug.message(String.valueOf(arg), 4);
		}

		public String getClassName () {
			return this.getClass().getSimpleName();
		}

	}

	public static class AddDocumentAttachment extends ScriptableObject {

		private final EmbeddedObjects mEmbeddedObjects;

		public AddDocumentAttachment (EmbeddedObjects embeddedObjects) {
			mEmbeddedObjects = embeddedObjects;
		}

		public void addDocumentAttachment (String path, String fileContent) {

			// Without embedded objects the call does nothing. Write failures are only logged.
			if (mEmbeddedObjects != null) {

				try {
					mEmbeddedObjects.setEntry(path, new ByteArrayInputStream(fileContent.getBytes(Charset.forName("UTF-8"))));
				} catch (IOException ex) {
					Debug.message(ex.getMessage(), 2);
				}

			}

		}

		public String getClassName () {
			return this.getClass().getSimpleName();
		}

	}

	/**
	 * Gets the folder of the given resource.
	 * @param resourceName Resource name.
	 * @return Folder name.
	 */
	public static FolderName getFolder (String resourceName) {
		return DocumentName.fromResourceName(resourceName).getFolderName();
	}

	public static DataModelScriptManager getInstance () {
		return mInstance;
	}

	/**
	 * Clears the global scope.
	 */
	public void clearGlobalScope () {

		if (mGlobalScope != null) {

			// The null check outside the lock is only a shortcut. Clearing happens under the same
			// lock used for creation.
			synchronized (this) {
				mGlobalScope = null;
				mScopeCache.clear();
			}

		}

	}

	/**
	 * Clears the script caches.
	 */
	public void clearScriptCache () {

		synchronized (this) {
			// This leaves the global scope in place. Use clearGlobalScope to rebuild it.
			ScriptLoader.clearCache();
			mScopeCache.clear();
			mScriptReferences.clear();
		}

	}

	/**
	 * Gets the global scope.
	 * @return Global scope.
	 */
	public Scriptable getGlobalScope () {

		if (mGlobalScope == null) {

			synchronized (this) {

				if (mGlobalScope == null) {
					/*
					 * Avoid use of Context.enter() and Context.exit() as
					 * they use the global context by default!
					 */
					ContextFactory factory = new ContextFactory() {

						@Override
						protected boolean hasFeature (Context cx, int featureIndex) {

							if (featureIndex == Context.FEATURE_THREAD_SAFE_OBJECTS) {
								return true;
							}

							return super.hasFeature(cx, featureIndex);
						}

					};

					// Building the global scope needs a context from the thread-safe factory. Any
					// context already on this thread is exited first and re-entered in the finally
					// block, so the caller's context survives.
					Context oldCtx = Context.getCurrentContext();

					if (oldCtx != null) {
						Context.exit();
					}

					Context ctx = factory.enterContext();

					try {
						// The order matters. Standard objects come first, then the resource
						// classloader, then the lazy objects, and only then the host classes and
						// mtext.js, which may rely on the earlier steps.
						Scriptable globalScope = ctx.initStandardObjects();

						// must be called after initStandardObjects.
						initializeResourceClassloder(ctx);

						// initialize lazy objects to be thread safe
						// -> avoid lazy class replacement code called on property access
						initializeLazyObjects(globalScope);

						try {
							ScriptableObject.defineClass(globalScope, DataNode.class);
							ScriptableObject.defineClass(globalScope, MutableDataNode.class);
							ScriptableObject.defineClass(globalScope, DataNodeList.class);

							try (Reader mtextReader = new InputStreamReader(getClass().getResourceAsStream("mtext.js"), "UTF-8")) {
								ctx.evaluateReader(
									globalScope,
									mtextReader,
									"mtext.js",
									1,
									null);
							}

							defineGlobalFunction(globalScope, DataUriEncoder.class, "dataUriEncode", new Class[] { String.class, Object.class });

							defineGlobalFunction(globalScope, PrintHandler.class, "print", new Class[] { Object.class });
						} catch (Exception e) {
							Debug.reportException("Error defining internal computed nodes JavaScript support classes.", e);
						}

						// The global scope is published only after it is fully set up. If defining
						// the support classes fails, the error is logged and the partly set-up
						// scope is still published.
						mGlobalScope = globalScope;
					} finally {
						Context.exit();

						if (oldCtx != null) {
							ContextFactory oldFactory = oldCtx.getFactory();
							oldFactory.enterContext(oldCtx);

							// Re-entering a context does not call onContextCreated. For
							// ScriptContextFactory contexts it is called again by hand.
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

	private static final String[] LAZILY_NAMES = {
		"RegExp",
		"Packages",
		"getClass",
		"JavaAdapter",
		"JavaImporter",
		"Continuation",
		"XML" };

	/**
	 * Initializes the global lazy object details.
	 */
	private void initializeLazyObjects(Scriptable globalScope) {
		// force loading of lazy objects so they are not initialized
		// concurrently on first property access

		for (int i = 0; i < LAZILY_NAMES.length; i++) {
			// Reading each lazily created global once forces its initialization now, while the
			// lock is held. This way shared threads never trigger the lazy replacement code at the
			// same time.
			globalScope.get(LAZILY_NAMES[i], globalScope);
		}

	}

	private static volatile int LOG_COUNTER = 0;

	/**
	 * Initializes this classloader - must be called in the classloader context.
	 * @param ctx Javascript context.
	 */
	private void initializeResourceClassloder (Context ctx) {
		// IllegalArgumentException is logged and rethrown to the caller
		ClassLoader classLoader = null;
		ClassLoader parentClassloader = null;

		try {
			// Clearing the loader first makes the getter return the default application loader.
			// That default becomes the parent, so a resource loader installed earlier is never
			// stacked under a new one.
			ctx.setApplicationClassLoader(null);
			parentClassloader = ctx.getApplicationClassLoader();
			classLoader = ResourceClassLoaderFactory.getInstance(needCurrentResourceProvider(), null, parentClassloader);
			ctx.setApplicationClassLoader(classLoader);
		} catch (IOException e) {
			Debug.reportException("Error initializing resource classloader.", e);
		} catch (IllegalArgumentException e) {
			logIllegalArgumentException(ctx, classLoader, parentClassloader, e);
			throw e;
		}
	}

	private void logIllegalArgumentException (Context ctx, ClassLoader classLoader, ClassLoader parentClassloader,
			IllegalArgumentException e) {

		// The first eleven failures log full classloader details. After that only a one-line
		// message is written.
		if (LOG_COUNTER > 10) {
			Debug.message("Resource classloader initialization failed due to incompatible or unavailable Rhino classes", 2);
		} else {
			LOG_COUNTER++;

			Debug.reportException("Resource classloader initialization failed due to incompatible or unavailable Rhino classes. Details follow.", e);
			Debug.message("Parent classloader " + parentClassloader, 2);
			Debug.message("Resource classloader " + classLoader, 2);
			Debug.message("Thread context classloader " + Thread.currentThread().getContextClassLoader(), 2);
			Debug.message("Rhino context factory classloader " + ctx.getFactory().getClass().getClassLoader(), 2);
			Debug.message("Rhino context classloader " + ctx.getClass().getClassLoader(), 2);
			Class<?> cls = classLoader == null ? null :
				Kit.classOrNull(classLoader, "org.mozilla.javascript.ContextFactory");
			Debug.message("Resolved factory class " + cls, 2);
			Debug.message("Expected factory class " + ScriptRuntime.ContextFactoryClass, 2);
		}

	}

	/**
	 * Created and registers a function.
	 * @param scope The scope the function is added to.
	 * @param handlerClass Function handler class.
	 * @param methodName Handler function name.
	 * @param paramTypes Method parameter types.
	 * @return Function instance created.
	 */
	private FunctionObject defineGlobalFunction (Scriptable scope, Class<? extends ScriptableObject> handlerClass, String methodName,
			Class<?>[] paramTypes) throws NoSuchMethodException, InstantiationException, IllegalAccessException
	{
		// Static methods are bound to a fresh handler instance. The function is read-only in the
		// scope.
		FunctionObject result = new FunctionObject(
			methodName,
			handlerClass.getDeclaredMethod(methodName, paramTypes),
			handlerClass.newInstance());
		ScriptableObject.defineProperty(scope, methodName, result, ScriptableObject.READONLY);
		return result;
	}

	/**
	 * Called to add the "isRegressionTest" function to the scope.
	 * @param scope Scope.
	 * @return Instance target object.
	 */
	private RegressionTestChecker addIsRegressionTestFunction (Scriptable scope) {
		// The checker reads $regressionTest from this scope on each call, so it sees the value
		// defined on the same scope.
		RegressionTestChecker regressionChecker = new RegressionTestChecker(scope);

		if (mRegressionTestMethod != null) {

			try {
				FunctionObject func = new FunctionObject("isRegressionTest", mRegressionTestMethod, regressionChecker);
				ScriptableObject.defineProperty(scope, "isRegressionTest", func, ScriptableObject.READONLY);
			} catch (SecurityException e) {
				Debug.reportException("Failed to create data model script loader.", e);
			}

		}

		return regressionChecker;
	}

	private final class ResourceChangeListener extends AbstractResourceChangeListener {

		@Override
		public void resourceChanged (DocumentName resourceName) {

			// A changed resource drops its own cached scopes. It also drops the scopes of every
			// data model that loaded it through load(), and every compiled-script and
			// name-resolution entry recorded for it.
			mScopeCache.remove(resourceName.getFullName());

			String name = resourceName.getName();
			// Jar files and .project can change the resource classloader built into the global
			// scope, so the global scope is rebuilt.
			if (name.endsWith(".jar") || name.equals(".project")) {
				clearGlobalScope();
			}

			Set<String> scriptDataModels = mScriptReferences.find(resourceName.getFullName());

			if (scriptDataModels != null) {

				for (String referencingDataModel : scriptDataModels) {
					mScopeCache.remove(referencingDataModel);
				}

			}

			// This removes the key set and clears the entries it lists. Later loads record a fresh
			// set.
			ScriptCacheKeys scriptCacheKeys = mScriptCacheKeys.remove(resourceName.getFullName());
			
			if (scriptCacheKeys != null) {
				scriptCacheKeys.removeFromCaches();
			}

		}

		@Override
		public void resourceCacheInvalidated () {
			// When the whole resource cache is invalidated, every script-related cache and the
			// global scope are discarded.
			mScopeCache.clear();
			mScriptReferences.clear();
			mScriptCache.clear();
			mScriptCacheKeys.clear();
			mResolvedScriptNames.clear();
			clearGlobalScope();
		}

	}

	private final IResourceChangeListener mResourceChangeListener = new ResourceChangeListener();

	/**
	 * Gets a scope to be used during evaluation. The used scriptables are added to
	 * usedScriptables and must be returned after usage.
	 * <p>
	 * Input format scripts get $inputvalue, all other scripts get:
	 * <ul>
	 * <li>$document, $CurrentUser and $regressionTest</li>
	 * <li>$Metadata if not in a Metadata context</li>
	 * <li>$current and $root</li>
	 * <li>Functions load, addDocumentAttachment and isRegressionTest</li>
	 * </ul>
	 * The prototype chain holds the data model and global scopes.
	 *
	 * @param nodeInstance Target node instance
	 * @param scriptType Script type to be evaluated.
	 * @param props Holds the input value for input format scripts.
	 * @param usedScriptables List where used Scriptables are added to be returned once the 
	 * evaluation is done. 
	 * @return Created scope.
	 */
	private ScriptableObject getScope (
			DataModelNodeInstance nodeInstance,
			DataModelNode.ScriptType scriptType,
			Properties props,
			List<ScopeScriptableEntry> usedScriptables)
	{
		IScriptableResource dataModel = nodeInstance.getNode().getDataModel();
		DataModelNodeInstance rootInstance = nodeInstance.getRootInstance();
		IScriptableResource resultDataModel = (IScriptableResource) rootInstance.getNode();

		Scriptable dataModelScope = getScriptableScope(dataModel, usedScriptables);
		// The per-call object has no parent scope. Names therefore resolve through the prototype
		// chain: call object, then data model scope, then either the root data model's scope or
		// the global scope.
		ScriptableObject resultScriptable = (ScriptableObject) Context.getCurrentContext().newObject(dataModelScope);
		resultScriptable.setParentScope(null);

		// A node from an included data model chains its own scope to the root data model's scope.
		// The root data model's scope links to the global scope only through its own evaluation or
		// creation, not here.
		if (dataModel != resultDataModel) {
			dataModelScope.setPrototype(getScriptableScope(resultDataModel, usedScriptables));
		} else {
			dataModelScope.setPrototype(getGlobalScope());
		}

		resultScriptable.setPrototype(dataModelScope);

		// Input format scripts receive only $inputvalue. They get none of the document, user, node
		// or load bindings.
		if (scriptType == DataModelNode.ScriptType.INPUT_FORMAT) {

			if (props == null) {
				throw new IllegalStateException("Properties are not set for input format javascript evaluation.");
			}

			Object wrappedOut = Context.javaToJS((String) props.get(PROPERTY_INPUT_VALUE), resultScriptable);
			ScriptableObject.putProperty(resultScriptable, "$inputvalue", wrappedOut);
		} else {
			addLoadFunction(resultDataModel, resultScriptable);
			// Embedded objects and the data provider manager are looked up by the top root
			// instance, not the nearest root.
			EmbeddedObjects embeddedObject = getEmbeddedObjectsMap().get(nodeInstance.getRootInstance(false));
			addAddDocumentAttachmentFunction(resultDataModel, resultScriptable, embeddedObject);
			DataNode root;
			root = DataNode.create(rootInstance);
			resultScriptable.defineProperty("$root", root, ScriptableObject.READONLY);
			resultScriptable.defineProperty(
				"$" + rootInstance.getNodeName(),
				DataNode.create(rootInstance),
				ScriptableObject.READONLY);

			MutableDataNode current = MutableDataNode.create(nodeInstance);
			resultScriptable.defineProperty("$current", current, ScriptableObject.READONLY);
			resultScriptable.defineProperty("$" + nodeInstance.getNodeName(), current, ScriptableObject.READONLY);

			Scriptable documentScriptable;
			Scriptable currentUserScriptable;
			DataModelNodeInstance topRoot = nodeInstance.getRootInstance(false);
			DataProviderManager manager = getDataProviderManagerMap().get(topRoot);
			documentScriptable = new DocumentScriptable(manager);
			Boolean regressionTest = Boolean.FALSE;

			if (manager != null) {
				regressionTest = manager.isRegressionTest();
				// Position -1 is passed when looking up the fixed providers $currentUser and
				// $Metadata.
				DataProvider currentUserProvider = manager.getDataProvider(-1, "$currentUser", null, null);
				currentUserScriptable = DataNode.create(currentUserProvider);

				// The user's language is stored per thread for getCurrentUserLocale. Each eval
				// entry point resets it to null in its finally block.
				if (currentUserProvider != null && currentUserProvider instanceof UserDataProvider) {
					ExtendedDocumentUserInformation userInformation = ((UserDataProvider) currentUserProvider).getUserInformation();
					mCurrentUserLocale.set(UserLanguage.getLanguageLocale(userInformation == null ? null : userInformation.getLanguage()));
				}

				// $Metadata is not defined while evaluating Metadata itself, whether as the root
				// or as the current node.
				if (!"Metadata".equals(rootInstance.getNodeName()) && !"Metadata".equals(nodeInstance.getNodeName())) {
					// ensure that Metadata root is always provided
					// if we are not in Metadata context.
					DataProvider metadata = manager.getDataProvider(-1, "$Metadata", null, null);

					if (metadata != null) {
						resultScriptable.defineProperty("$Metadata", DataNode.create(metadata), ScriptableObject.READONLY);
					}

				}

			} else {
				currentUserScriptable = DataNode.create(new EmptyDataProvider("currentUser"));
			}

			resultScriptable.defineProperty("$regressionTest", regressionTest, ScriptableObject.READONLY);
			resultScriptable.defineProperty("$CurrentUser", currentUserScriptable, ScriptableObject.READONLY);
			resultScriptable.defineProperty("$document", documentScriptable, ScriptableObject.READONLY);
			addIsRegressionTestFunction(resultScriptable);
			// Siblings are added last, after every fixed property is defined on the scope.
			current.createSiblings(resultScriptable);
		}

		return resultScriptable;
	}

	/**
	 * Gets a Scriptable for dynamic data provider script evaluation.
	 *<p>
	 * Provides access to part variables through the "$mtextVariable" property.
	 * @param provider Data provider.
	 * @param documentPosition Document position.
	 * @param parent Current document part.
	 * @param usedScriptables List where used Scriptables are added to be returned once the 
	 * evaluation is done. 
	 * @return Created DynamicDataProviderScriptable.
	 */
	public Scriptable getScriptable (ScriptDataProvider provider,
			int documentPosition, AbstractDocumentPart parent, List<ScopeScriptableEntry> usedScriptables)
	{
		Scriptable scriptableScope = getScriptableScope(provider, usedScriptables);
		ScriptableObject resultRoot = (ScriptableObject) Context.getCurrentContext().newObject(scriptableScope);
		resultRoot.setParentScope(null);
		resultRoot.setPrototype(scriptableScope);

		DataProviderManager manager = getDataProviderManagerMap().get(provider);
		VariableValues values = getVariableValuesMap().get(provider);
		ScriptableObject resultScriptable =
			new DynamicDataProviderScriptable(resultRoot, this, manager, values, documentPosition, parent, usedScriptables);

		addLoadFunction(provider, resultScriptable);
		EmbeddedObjects embeddedObject = getEmbeddedObjectsMap().get(provider);
		addAddDocumentAttachmentFunction(provider, resultScriptable, embeddedObject);

		Scriptable documentScriptable = new DocumentScriptable(manager);

		Scriptable variableScriptable = new MTextVariableScriptable(values, documentPosition, parent);
		Scriptable currentUserScriptable;

		if (manager != null) {
			DataProvider currentUserProvider = manager.getDataProvider(-1, "$currentUser", null, null);
			currentUserScriptable = DataNode.create(currentUserProvider);

			if (currentUserProvider != null && currentUserProvider instanceof UserDataProvider) {
				ExtendedDocumentUserInformation userInformation = ((UserDataProvider) currentUserProvider).getUserInformation();
				mCurrentUserLocale.set(UserLanguage.getLanguageLocale(userInformation == null ? null : userInformation.getLanguage()));
			}

		} else {
			currentUserScriptable = DataNode.create(new EmptyDataProvider("currentUser"));
		}

		resultScriptable.defineProperty("$CurrentUser", currentUserScriptable, ScriptableObject.READONLY);
		resultScriptable.defineProperty("$document", documentScriptable, ScriptableObject.READONLY);

		// Boolean.valueOf gives false for a null or non-"true" value, so a missing regression flag
		// reads as false.
		String regressionTest = values.valueOf(CommandList.VAR_REGRESSION_TEST, 0, null);
		resultScriptable.defineProperty("$regressionTest", Boolean.valueOf(regressionTest), ScriptableObject.READONLY);
		resultScriptable.defineProperty(MTEXT_VARIABLE_NODE, variableScriptable, ScriptableObject.READONLY);
		addIsRegressionTestFunction(resultScriptable);

		return resultScriptable;
	}

	/**
	 * Adds the load(name) function to the scope allowing inclusion of general scripts.
	 * @param scope Scope to add the function to.
	 */
	private ScriptLoader addLoadFunction (IScriptableResource scriptableResource, Scriptable scope) {
		// Each scope gets its own loader, and scripts it loads run in that scope.
		ScriptLoader scriptLoader = new ScriptLoader(this, scriptableResource, scope);

		try {
			FunctionObject loadFunc = new FunctionObject("load", ScriptLoader.class.getDeclaredMethod(
				"load",
				new Class[] { String.class, Boolean.class }), scriptLoader);
			ScriptableObject.defineProperty(scope, "load", loadFunc, ScriptableObject.READONLY);
		} catch (SecurityException e) {
			Debug.reportException("Failed to create data model script loader.", e);
		} catch (NoSuchMethodException e) {
			Debug.reportException("Failed to create data model script loader.", e);
		}

		return scriptLoader;
	}

	/**
	 * Adds the addDocumentAttachment function to the scope allowing creation of files.
	 * @param scope Scope to add the function to.
	 */
	private AddDocumentAttachment addAddDocumentAttachmentFunction (IScriptableResource scriptableResource, Scriptable scope,
			EmbeddedObjects embeddedObject) {
		AddDocumentAttachment addDocumentAttachment = new AddDocumentAttachment(embeddedObject);

		try {
			FunctionObject loadFunc = new FunctionObject(
				"addDocumentAttachment",
				AddDocumentAttachment.class.getDeclaredMethod("addDocumentAttachment", new Class[] { String.class, String.class }),
				addDocumentAttachment);
			ScriptableObject.defineProperty(scope, "addDocumentAttachment", loadFunc, ScriptableObject.READONLY);
		} catch (SecurityException e) {
			Debug.reportException("Failed to create data model script loader.", e);
		} catch (NoSuchMethodException e) {
			Debug.reportException("Failed to create data model script loader.", e);
		}

		return addDocumentAttachment;
	}

	public static class Scope {

		private static final int DEFAULT_SCOPE_POOL_SIZE = 16;
		private Pool<Scriptable> mScriptablePool;

		private static class ScriptableRecord {

			private int mCnt;
			private Scriptable mScriptable;

			public ScriptableRecord (Scriptable instance) {
				mScriptable = instance;
				mCnt = 1;
			}

			public int incRefCnt () {
				return ++mCnt;
			}

			public int decRefCnt () {
				return --mCnt;
			}

		}

		/**
		 * Each thread has at most one borrowed scriptable per Scope. Weak keys let records of dead
		 * threads be collected.
		 */
		private com.google.common.cache.Cache<Thread, ScriptableRecord> mThreadScriptables = CacheBuilder.newBuilder().weakKeys().build();

		/**
		 * Constructor
		 * @param factory Scriptable scope factory.
		 */
		public Scope (Pool.PooledInstanceFactory<Scriptable> factory) {
			mScriptablePool = new Pool<Scriptable>(factory, DEFAULT_SCOPE_POOL_SIZE);
		}

		/**
		 * Borrows an instance allowing parallel script execution.
		 * @return Reserved instance.
		 */
		public Scriptable borrowInstance () {
			// A nested borrow on the same thread returns the instance already held and raises its
			// count. Recursive evaluation therefore shares one scriptable and does not drain the
			// pool.
			ScriptableRecord scriptableRecord = mThreadScriptables.getIfPresent(Thread.currentThread());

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
		 * Must be called on the same thread that borrowed. Otherwise no record exists and
		 * requireNonNull throws.
		 */
		public void returnInstance (Scriptable instance) {
			ScriptableRecord scriptableRecord = mThreadScriptables.getIfPresent(Thread.currentThread());
			Objects.requireNonNull(scriptableRecord);

			// The instance goes back to the pool only when the outermost borrow on this thread
			// returns it. For example, two borrows followed by two returns release it once.
			if (scriptableRecord.decRefCnt() == 0) {
				mScriptablePool.returnInstance(instance);
				mThreadScriptables.invalidate(Thread.currentThread());
			}

		}

	}

	private final Cache<String, DataModelScriptManager.Scope> mScopeCache = new Cache<String, DataModelScriptManager.Scope>(128);

	/**
	 * Dependencies from loaded script resources to their referencing data models.
	 */
	private final Cache<String, Set<String>> mScriptReferences = new Cache<String, Set<String>>(128);
	private final ThreadLocal<Locale> mCurrentUserLocale = new ThreadLocal<Locale>();

	/**
	 * Allows for tracing used scriptables, so they can be reused in caller context.
	 */
	public static class ScopeScriptableEntry {

		private Scope mScope;
		private Scriptable mScriptable;
		private Scriptable mOriginalPrototype;

		/**
		 * The prototype is captured at borrow time because getScope later re-links it to the root
		 * data model scope or to the global scope.
		 */
		ScopeScriptableEntry (Scope scope, Scriptable scriptable) {
			mScope = Objects.requireNonNull(scope);
			mScriptable = Objects.requireNonNull(scriptable);
			mOriginalPrototype = scriptable.getPrototype();
		}

		public void returnInstance () {
			// The original prototype is restored before the instance goes back to the pool, so the
			// next borrower does not inherit another evaluation's chain.
			mScriptable.setPrototype(mOriginalPrototype);
			mScope.returnInstance(mScriptable);
		}

	}

	/**
	 * Gets a scriptable for the given resource.
	 * <p>
	 * If the resource allows caching, a pooled scope per resource is borrowed and added to
	 * usedScriptables; otherwise a new scope based on the global scope is created.
	 *
	 * @param scriptableResource Scriptable resource.
	 * @param usedScriptables List where used Scriptables are added.
	 * @return Scriptable created.
	 */
	private Scriptable getScriptableScope (IScriptableResource scriptableResource, List<ScopeScriptableEntry> usedScriptables) {

		// Resources that do not allow caching get a new scope over the global scope. It is not
		// pooled and not added to usedScriptables, and unlike the pooled path, no load function is
		// added and no resource script is run here.
		if (!scriptableResource.cacheScriptable()) {
			Scriptable globalScope = getGlobalScope();
			Scriptable resultScriptable = Context.getCurrentContext().newObject(globalScope);
			resultScriptable.setParentScope(null);
			resultScriptable.setPrototype(globalScope);
			return resultScriptable;
		} else {
			return findScriptable(scriptableResource, usedScriptables);
		}

	}

	/**
	 * Gets a cache key that can be used to identify a specific script version.
	 * 
	 * @param rp Resource provider.
	 * @param resourceName Resource name.
	 * @return Cache key with prefix representing the timestamp if it is an resource loaded by timestamp. 
	 */
	private static String getTimedStampedCacheKey (IResourceProvider rp, String resourceName) {
		// The key is prefixed with the timestamp of the first TimestampResourceProvider found by
		// unwrapping decorators. With a timestamp of 1000 ms, "sc:lib/a.js" becomes
		// "1000sc:lib/a.js". Without such a provider, or with a null timestamp, the name is
		// returned unchanged.
		String prefix = "";

		while (rp != null) {

			if (rp instanceof TimestampResourceProvider) {
				Date timestamp = ((TimestampResourceProvider) rp).getTimestamp();

				if (timestamp != null) {
					prefix = Long.toString(timestamp.getTime());
				}

				break;
			} else if (rp instanceof ResourceProviderDecorator) {
				rp = ((ResourceProviderDecorator) rp).getDecorated();
			} else {
				break;
			}

		}

		return prefix + resourceName;
	}

	/**
	 * Finds Scriptable instance for the given resource.
	 * <p>
	 * @param scriptableResource Scriptable resource.
	 * @return Usable Scriptable instance.
	 */
	private Scriptable findScriptable (final IScriptableResource scriptableResource,
			List<ScopeScriptableEntry> usedScriptables) {
		// Scopes are cached per resource version. Each timestamp gets its own Scope under its own
		// key.
		String cacheKey = getTimedStampedCacheKey(getCurrentResourceProvider(), scriptableResource.getRealResourceName());
		Scope scope = mScopeCache.find(cacheKey);

		if (scope == null) {

			synchronized (cacheKey.intern()) {
				scope = mScopeCache.find(cacheKey);

				if (scope == null) {

					// Each pooled scriptable is created by running the resource's script in a
					// fresh scope. Up to 16 instances exist for each resource version.
					Pool.PooledInstanceFactory<Scriptable> factory = new Pool.PooledInstanceFactory<Scriptable>() {

						boolean mFirstTime = true;

						@Override
						public Scriptable create () {
							// Only the first instance records which scripts it loaded. Later
							// instances load the same scripts, so recording them again would add
							// nothing.
							Scriptable s = createScriptable(scriptableResource, cacheKey, mFirstTime);
							mFirstTime = false;
							return s;
						}

					};

					scope = new Scope(factory);
					mScopeCache.add(cacheKey, scope);
				}

			}

		}

		Scriptable resultScriptable = scope.borrowInstance();
		usedScriptables.add(new ScopeScriptableEntry(scope, resultScriptable));
		return resultScriptable;
	}

	private Scriptable createScriptable (IScriptableResource scriptableResource, String realResourceName, boolean newScope) {
		Scriptable globalScope = getGlobalScope();
		Scriptable resultScriptable = Context.getCurrentContext().newObject(globalScope);
		resultScriptable.setParentScope(null);
		resultScriptable.setPrototype(globalScope);

		ScriptLoader scriptLoader = addLoadFunction(scriptableResource, resultScriptable);

		try {
			scriptLoader.tryLoadScript();
		} finally {

			if (newScope) {
				// remember which data models reference the scripts loaded through load(),
				// so their cached scopes can be removed when a script changes.

				// These references are the reverse index the change listener uses to find the data
				// models that depend on a loaded script.
				for (String referencedScript : scriptLoader.getLoadedScriptNames()) {
					synchronized (mScriptReferences) {
						Set<String> dataModels = mScriptReferences.find(referencedScript);

						if (dataModels == null) {
							dataModels = ConcurrentHashMap.newKeySet();
							mScriptReferences.add(referencedScript, dataModels);
						}

						dataModels.add(realResourceName);
					}
				}

			}

		}

		return resultScriptable;
	}

	private final ThreadLocal<IResourceProvider> mResourceProvider = new ThreadLocal<IResourceProvider>();

	/**
	 * Sets the current resource provider.
	 * <p>
	 * Must be called before eval(...) or getJavaScriptIds(...) to set resource classloader
	 * context.
	 * @param resourceProvider Resource provider to get stored resources / XSL file for $data and $property references.
	 */
	public void setCurrentResourceProvider (IResourceProvider resourceProvider) {
		mResourceProvider.set(resourceProvider);
		ResourceChangeListenerUtil.addResourceChangeListener(resourceProvider, mResourceChangeListener);
	}

	/**
	 * Clears an instance earlier set by setCurrentResourceProvider(IResourceProvider).
	 */
	public void clearCurrentResourceProvider () {
		mResourceProvider.remove();
	}

	/**
	 * Allows a resource consumer to remove the listener added on setCurrentResourceProvider(...).
	 */
	public void removeResourceChangedListener (IResourceProvider resourceProvider) {
		ResourceChangeListenerUtil.removeResourceChangeListener(resourceProvider, mResourceChangeListener);
	}

	/**
	 * Gets current resource provider or throws an exception if not set.
	 * @return Current resource provider.
	 */
	private IResourceProvider needCurrentResourceProvider () {
		IResourceProvider result = getCurrentResourceProvider();

		// A missing provider on this thread is reported as a changed data model node definition.
		if (result == null) {
			throw new MTextFormatException(
				MTextFormattingErrorType.DATA_MODEL_NODE_DEF_CHANGED,
				"Definition of used data model node has changed.",
				Localizator.formatMessage("DATA_MODEL_NODE_DEF_CHANGED"));
		}

		return result;
	}

	/**
	 * Gets the current resource provider of this thread.
	 * @return resourceProvider Resource provider to get stored resources / XSL file for $data and $property references.
	 */
	public IResourceProvider getCurrentResourceProvider () {
		return mResourceProvider.get();
	}

	/**
	 * Evaluates a formula for the given data model node.
	 * @param nodeInstance Data model node instance.
	 * @param errorHandler Error handler.
	 * @param scriptType ScriptType to be executed.
	 * @return Evaluated content suitable as value of the node.
	 */
	public String eval (DataModelNodeInstance nodeInstance, ErrorHandler errorHandler, DataModelNode.ScriptType scriptType) {
		return eval(nodeInstance, errorHandler, scriptType, null);
	}

	private final ScriptCache mMetadataScriptCache = new ScriptCache();

	/**
	 * Evaluates a formula for the given data model node.
	 * @param nodeInstance Data model node instance.
	 * @param errorHandler Error handler.
	 * @param scriptType ScriptType to be executed.
	 * @param props Java properties holding the input value for input format scripts.
	 * @return Evaluated content suitable as value of the node.
	 */
	public String eval (DataModelNodeInstance nodeInstance, ErrorHandler errorHandler, DataModelNode.ScriptType scriptType, Properties props) {
		DataModelNode node = nodeInstance.getNode();
		boolean oldTopCallScopeRetrieved = false;

		String script = node.getScript(scriptType);

		if (!StringUtilities.isEmpty(script)) {
			Scriptable oldTopCallScope = null;
			Context ctx = Context.getCurrentContext();
			Context oldContext = null;

			if (ctx != null) {

				// A debugger-owned context is kept as it is, and only its topCallScope is cleared
				// for this run. Any other existing context is swapped for one from
				// ScriptContextFactory so that dynamic scope is in effect.
				if (ctx.getDebugger() != null) {
					// keep the debugger's context, only reset its top call scope

					try {
						oldTopCallScope = getTopCallScope(ctx);

						if (oldTopCallScope != null) {
							setTopCallScope(ctx, null);
						}

						oldTopCallScopeRetrieved = true;
					} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
						// If reading topCallScope by reflection fails, fall back to the swap used
						// when there is no debugger. The original context is remembered so the
						// finally block can re-enter it.
						Debug.reportException("Error reading topCallScope - using alternative ContextFactory.enterContext()", e);
						oldContext = ctx;
						Context.exit();
						ctx = mScriptContextFactory.enterContext();
					}

				} else {
					// replace the current context by one of the ScriptContextFactory
					oldContext = ctx;
					Context.exit();
					ctx = mScriptContextFactory.enterContext();
				}

			} else {
				ctx = mScriptContextFactory.enterContext();
			}

			ctx.setLanguageVersion(Context.VERSION_ES6);

			ErrorReporter errorReporter = new ErrorReporter(nodeInstance, errorHandler, scriptType);

			if (errorHandler != null) {
				ctx.setErrorReporter(errorReporter);
			}

			try {
				Script compiledScript = null;

				ScriptCache scriptCache = node instanceof MetadataNode ? mMetadataScriptCache : node.getScriptCache();

				// The lock string joins the cache's identity with the source text and is interned,
				// so threads compiling the same script for the same cache wait on one monitor. The
				// same source in another ScriptCache compiles independently.
				String lock = scriptCache.toString() + script;
				synchronized (lock.intern()) {
					compiledScript = scriptCache.get(script);

					// With a debugger attached the cache is skipped and the script is recompiled
					// every time. Cached scripts share a source name, so reusing them would merge
					// different scripts into one entry in the debugger view.
					if (ctx.getDebugger() != null || compiledScript == null) {
						// do not use cache when evaluating using debugger,
						// as the source name would be the same thus we mix up multiple scripts to a single one..
						String resourceName = ScriptPathUtil.getScriptPathName(node, scriptType);
						Debug.message("Compiling data node script, script resource name: " + resourceName, 5);
						compiledScript = ctx.compileString(script, resourceName, 1, null);

						if (ctx.getDebugger() == null) {
							scriptCache.put(script, compiledScript);
						} else {
							Debug.message("Rhino context debugger set to " + ctx.getDebugger().toString()
									+ ", skiping script cache!", 5);
						}

					}

				}

				if (compiledScript != null) {
					IScriptableResource topnode = (IScriptableResource) nodeInstance.getRootInstance().getNode();

					// A root without a real resource name cannot provide a scope, so an empty
					// string is returned without running the script.
					if (topnode.getRealResourceName() == null) {
						return "";
					}

					List<ScopeScriptableEntry> usedScriptables = new ArrayList<ScopeScriptableEntry>();
					try {
						ScriptableObject scope = getScope(nodeInstance, scriptType, props, usedScriptables);
						Object result = compiledScript.exec(ctx, scope);

						// A script that returns null or undefined gives an empty string, not the
						// text "undefined".
						if (result == null || result == Undefined.instance) {

							return "";
						}

						// Output format scripts are converted straight to a string. Every other
						// type is converted according to the node's data type and then serialized.
						return scriptType == DataModelNode.ScriptType.OUTPUT_FORMAT
								? (String) Context.jsToJava(result, String.class)
								: serializeDataNodeValue(node, result);

					} finally {
						// return scopes back to cache for reuse
						for (ScopeScriptableEntry scopeScriptableEntry : usedScriptables) {
							scopeScriptableEntry.returnInstance();
						}

					}
					
				}

				return "";
			} catch (RhinoException e) {

				// Without an error handler, the Rhino exception goes to the caller, and no error
				// reporter was installed on the context.
				if (errorHandler == null) {
					throw e;
				}

				// Exceptions built by ErrorReporter.runtimeError are not passed to handleError
				// here. All other Rhino exceptions are reported and mark the source as failed, and
				// eval then returns an empty string.
				if (!(e instanceof ErrorReporterException)) {
					errorReporter.handleError(
						ScriptEvalException.ErrorType.ERROR, e.details(), e.sourceName(), e.lineNumber(), e.lineSource(),
						e.columnNumber());
					Debug.reportException("Error executing script for " + e.sourceName(), e, 2);
				}

			} finally {

				// Undo exactly what the setup did. Re-enter a swapped-out context, or put back the
				// debugger's topCallScope, or exit a context entered here. When the debugger's
				// scope was read as null, nothing needs restoring and the context stays entered.
				if (oldContext != null) {
					Context.exit();
					ContextFactory.getGlobal().enterContext(oldContext);
				} else if (oldTopCallScope != null) {

					try {
						setTopCallScope(ctx, oldTopCallScope);
					} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
						Debug.reportException("Error restoring topCallScope", e);
					}

				} else if (!oldTopCallScopeRetrieved) {
					Context.exit();
				}

				// The user locale is cleared so a later call on this pooled thread does not see
				// this evaluation's user.
				mCurrentUserLocale.set(null);
			}
		}

		return "";
	}

	private static void setTopCallScope (Context ctx, Scriptable scope) throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException {
		// Context exposes no setter for topCallScope, so the private field is written by
		// reflection. This depends on the field keeping that exact name.
		Field topCallScope = Context.class.getDeclaredField("topCallScope");
		topCallScope.setAccessible(true);
		topCallScope.set(ctx, scope);
	}

	private static Scriptable getTopCallScope (Context ctx) throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException {
		Field topCallScope = Context.class.getDeclaredField("topCallScope");
		topCallScope.setAccessible(true);
		return (Scriptable) topCallScope.get(ctx);
	}

	/**
	 * Evaluates a javascript function using a ScriptDataProviderFunction.
	 * @param providerFunction ScriptDataProviderFunction instance used for evaluation.
	 * @param errorHandler Error handler.
	 * @param documentPosition Current document position.
	 * @param parent Current document part.
	 * @return Evaluated object value.
	 */
	public Object evalFunction (ScriptDataProviderFunction providerFunction, ErrorHandler errorHandler, int documentPosition,
			AbstractDocumentPart parent) {
		String script = providerFunction.getScript();
		ScriptDataProvider provider = providerFunction.getScriptDataProvider();

		if (!StringUtilities.isEmpty(script)) {
			// Variable references are rewritten before the cache lookup. The cache key is the
			// rewritten text, so different resolved indexes produce separate cache entries.
			script = escapeScriptVariables(script, provider, documentPosition, parent);
			// Unlike eval, this always enters its own ScriptContextFactory context and always
			// exits it in the finally block.
			Context ctx = mScriptContextFactory.enterContext();
			ErrorReporter errorReporter = new ErrorReporter(providerFunction, errorHandler, DataModelNode.ScriptType.NODE);

			ctx.setLanguageVersion(Context.VERSION_ES6);

			if (errorHandler != null) {
				ctx.setErrorReporter(errorReporter);
			}

			try {
				Script compiledScript = mFunctionScriptCache.find(script);

				// The lock is taken on a cache miss or when a debugger is attached, and the cache
				// is checked again inside it.
				if (ctx.getDebugger() != null || compiledScript == null) {

					synchronized (script.intern()) {
						compiledScript = mFunctionScriptCache.find(script);

						if (compiledScript == null) {
							String resourceName = provider.getResourceName();
							Debug.message("Compiling .JS script, script resource name: " + resourceName, 5);
							compiledScript = ctx.compileString(script, resourceName, 1, null);

							// do not cache when evaluating using debugger
							if (ctx.getDebugger() == null) {
								mFunctionScriptCache.add(script, compiledScript);
							} else {
								Debug.message("Rhino context debugger set to " + ctx.getDebugger().toString()
										+ ", skiping script cache!", 5);
							}

						}

					}

				}

				if (compiledScript == null) {
					return null;
				}

				List<ScopeScriptableEntry> usedScriptables = new ArrayList<ScopeScriptableEntry>();
				try {
					Scriptable scriptable = getScriptable(provider, documentPosition, parent, usedScriptables);

					return compiledScript.exec(ctx, scriptable);
				} finally {
					// return scopes back to cache for reuse
					for (ScopeScriptableEntry scopeScriptableEntry : usedScriptables) {
						scopeScriptableEntry.returnInstance();
					}

				}

				
			} catch (RhinoException e) {

				if (errorHandler == null) {
					throw e;
				}

				errorReporter.handleError(
					ScriptEvalException.ErrorType.ERROR, e.details(), e.sourceName(), e.lineNumber(), e.lineSource(), e.columnNumber());
				Debug.reportException("Error executing script for " + e.sourceName(), e, 2);
			} finally {
				Context.exit();
				mCurrentUserLocale.set(null);
			}

		}

		return null;
	}

	/**
	 * Replaces the *variable references in the script by accesses to the $mtextVariable object.
	 * @param script Script source.
	 * @param provider Script data provider.
	 * @param position Variable position.
	 * @param parent Current document part.
	 * @return Script with escaped variable references.
	 */
	private String escapeScriptVariables (String script, ScriptDataProvider provider, int position, AbstractDocumentPart parent) {
		String result = script;

		if (!StringUtilities.isEmpty(script)) {
			DataProviderManager manager = getDataProviderManagerMap().get(provider);
			VariableValues values = getVariableValuesMap().get(provider);
			Map<String, String> variables = new HashMap<String, String>();
			StringBuilder varName = new StringBuilder();
			StringBuilder varIndex = new StringBuilder();
			int index = 0;

			// The last character is never examined as a start, so a trailing "*" is left as it is.
			while (index < script.length() - 1) {
				varName.setLength(0);
				varIndex.setLength(0);
				int nextIndex;

				switch (script.charAt(index)) {

					case '*':

						try {
							nextIndex = EditSet.resolveVariableName(script, index, varName, varIndex);

							// If the resolver makes no progress, the scanner steps one character
							// forward to avoid looping. An invalid name is skipped the same way.
							if (nextIndex == index) {
								++index;
							} else {
								index = nextIndex;
							}

						} catch (InvalidVariableNameException e) {
							++index;
						}

						break;

					default:

						++index;
				}

				String variable = null;
				String escapedVariable = null;

				// A name of just "*" is ignored. Longer names have "*" replaced by the
				// $mtextVariable accessor, plus a prefix when the name is numeric. For example,
				// "*my-var" becomes "$mtextVariable.my__minusSign__var".
				if (varName.length() > 1) {
					variable = varName.toString();
					VariableName var = VariableName.newVariableName(variable, null);
					String numVarPrefix = "";

					if (var.isNumericName()) {
						numVarPrefix = DataModelScriptManager.MTEXT_NUMERIC_VARIABLE_PREFIX;
					}

					// We need to ensure that the varName does not contain a minus in the script as it would be interpreted as operator
					escapedVariable = variable.replace("-", DataModelScriptManager.MTEXT_MINUS_SIGN);
					escapedVariable = escapedVariable.replace("*", MTEXT_VARIABLE_NODE + "." + numVarPrefix);
				}

				// An index is used only when varIndex holds more than one character. Its resolved
				// value is appended after __variableIndex__, and the original text gains the index
				// in parentheses as its lookup key.
				if (varIndex.length() > 1 && variable != null) {
					variable = variable + "(" + varIndex.toString() + ")";

					String resolvedIndex = EditSet.resolveValue(values, manager, position, varIndex.toString(), parent);

					escapedVariable += (MTEXT_VARIABLE_INDEX_ID + resolvedIndex);
				}

				if (variable != null) {
					variables.put(variable, escapedVariable);
				}

			}

			// Every collected name is replaced throughout the whole script text, string literals
			// and comments included.
			for (Map.Entry<String, String> e : variables.entrySet()) {
				result = result.replace(e.getKey(), e.getValue());
			}

		}

		return result;
	}

	/**
	 * Performs "compile"/parsing and returns all global ids.
	 * @param scriptableResource Scriptable resource.
	 * @return List of used script ids.
	 */
	public List<PropertyInfo> getJavaScriptIds (IScriptableResource scriptableResource)
			throws IOException
	{
		// A fresh ScriptContextFactory context is needed because a pooled scope may be created
		// here, which runs the resource's script.
		mScriptContextFactory.enterContext();

		try {

			List<PropertyInfo> result = new ArrayList<PropertyInfo>();
			List<ScopeScriptableEntry> usedScriptables = new ArrayList<ScopeScriptableEntry>();
			try {
				Scriptable scriptable = getScriptableScope(scriptableResource, usedScriptables);
				Object[] ids = scriptable.getIds();

				for (Object id : ids) {
					String name = id.toString();
					Object property = scriptable.get(name, scriptable);
					result.add(new PropertyInfo(name, property));
				}

				return result;
			} finally {
				// return scopes back to cache for reuse
				for (ScopeScriptableEntry scopeScriptableEntry : usedScriptables) {
					scopeScriptableEntry.returnInstance();
				}

			}

		} finally {
			Context.exit();
			mCurrentUserLocale.set(null);
		}

	}

	/**
	 * Gets the string representation of the given object - used to retrieve and process the result of a calculated node JS script.
	 * @param node Base node used for conversion.
	 * @param result Source object
	 * @return String representation of the given object.
	 */
	public static String serializeDataNodeValue (DataModelNode node, Object result) {
		return DataModelNodeValueSerializer.serialize(toValueObject(node, result));
	}

	/**
	 * Gets whether the javascript object offers a given zero parameter method.
	 * @param date Date object
	 * @param method Method name.
	 * @return True if the method exists, false otherwise.
	 */
	private static boolean hasMethod (Scriptable date, String method) {
		Object func = ScriptableObject.getProperty(date, method);
		return (func instanceof Function);
	}

	/**
	 * Gets a date value from a JavaScript Date object.
	 * @param date Date object
	 * @param method Method name.
	 * @return Date value.
	 */
	private static int getDateValue (Scriptable date, String method) {
		Object func = ScriptableObject.getProperty(date, method);

		if (func instanceof Function) {
			// Only zero-argument getters are called. Their result is converted to a JS number and
			// truncated to an int.
			Object year = ((Function) func).call(Context.getCurrentContext(), date, date, new Object[] {});
			return ((Number) Context.jsToJava(year, Number.class)).intValue();
		} else {
			throw new IllegalArgumentException(method + " not found.");
		}

	}

	/**
	 * Gets a boolean value from a JavaScript Boolean object, not  javascript boolean primitive.
	 * @param bool Boolean object
	 * @return Boolean value.
	 */
	private static boolean getBooleanValue (Scriptable bool) {
		Object func = ScriptableObject.getProperty(bool, "valueOf");

		if (func instanceof Function) {
			Object value = ((Function) func).call(Context.getCurrentContext(), bool, bool, new Object[] {});
			return (Boolean) Context.jsToJava(value, Boolean.class);
		} else {
			throw new IllegalArgumentException("Cannot retrieve vaue from native Boolean - valueOf()  not found.");
		}

	}

	/**
	 * Creates a value object of the given script result - used to retrieve and process the result of a calculated node script.
	 * @param node Base node used for conversion.
	 * @param value Source object
	 * @return Value object matching the data type of the node.
	 */
	private static Object toValueObject(DataModelNode node, Object value) {

		try {

			switch (node.getDataType()) {
			case NUMBER: {
				return Context.jsToJava(value, Number.class);
			}

			case DATETIME: {

				// sometimes we get non Rhino data
				if (value instanceof Scriptable && hasMethod((Scriptable) value, "getFullYear")) {
					int year = getDateValue((Scriptable) value, "getFullYear");
					int month = getDateValue((Scriptable) value, "getMonth");
					int day = getDateValue((Scriptable) value, "getDate");
					int hour = getDateValue((Scriptable) value, "getHours");
					int min = getDateValue((Scriptable) value, "getMinutes");
					int sec = getDateValue((Scriptable) value, "getSeconds");

					// JavaScript months are 0-based like Calendar months, so getMonth() passes
					// through unchanged. The getters read local time, which fits the default-zone
					// Calendar used here.
					Calendar cal = Calendar.getInstance();
					cal.set(year, month, day, hour, min, sec);
					cal.set(Calendar.MILLISECOND, 0);

					// Milliseconds are added after the field set. For example, 10:00:00 plus 250
					// ms gives 10:00:00.250.
					int millis = getDateValue((Scriptable) value, "getMilliseconds");

					if (millis != 0) {
						cal.setTimeInMillis(cal.getTimeInMillis() + millis);
					}

					return cal.getTime();
				} else {
					return Context.jsToJava(value, Date.class);
				}

			}

			case BOOLEAN: {

				// The class name is compared, not the type. Primitive booleans and other values go
				// through jsToJava.
				if (value.getClass().getName().equals("org.mozilla.javascript.NativeBoolean")) {
					return getBooleanValue((Scriptable) value);
				} else {
					return Context.jsToJava(value, Boolean.class);
				}
			}

			default: {
				return Context.jsToJava(value, String.class);
			}

			}

		} catch (EvaluatorException e) {
			// If a value cannot be converted to the node's type, its plain string form is used.
			return value.toString();
		}

	}

	/**
	 * Sets a DataProviderManager.
	 * @param instance Instance used as key.
	 * @param manager DataProviderManager.
	 */
	public void setDataProviderManager (DataProvider instance, DataProviderManager manager) {
		getDataProviderManagerMap().put(instance, manager);
	}

	public DataProviderManager getDataProviderManager (DataProvider instance) {
		return getDataProviderManagerMap().get(instance);
	}

	private HashMap<Object, DataProviderManager> getDataProviderManagerMap () {
		HashMap<Object, DataProviderManager> hashMap = mProviderManagers.get();

		if (hashMap == null) {
			hashMap = new HashMap<Object, DataProviderManager>();
			mProviderManagers.set(hashMap);
		}

		return hashMap;
	}

	private HashMap<Object, VariableValues> getVariableValuesMap () {
		HashMap<Object, VariableValues> hashMap = mVariableValuesMap.get();

		if (hashMap == null) {
			hashMap = new HashMap<Object, VariableValues>();
			mVariableValuesMap.set(hashMap);
		}

		return hashMap;
	}

	private HashMap<Object, EmbeddedObjects> getEmbeddedObjectsMap () {
		HashMap<Object, EmbeddedObjects> hashMap = mEmbeddedObjectsMap.get();

		if (hashMap == null) {
			hashMap = new HashMap<Object, EmbeddedObjects>();
			mEmbeddedObjectsMap.set(hashMap);
		}

		return hashMap;
	}

	/**
	 * Removes a previously set DataProviderManager.
	 * @param instance Instance used as key.
	 */
	public void removeDataProviderManager (Object instance) {
		getDataProviderManagerMap().remove(instance);
	}

	/**
	 * Removes previously set EmbeddedObjects.
	 * @param instance Instance used as key.
	 */
	public void removeEmbeddedObjects (Object instance) {
		getEmbeddedObjectsMap().remove(instance);
	}

	/**
	 * Sets a EmbeddedObjects.
	 * @param instance Instance used as key.
	 * @param embeddedObjects Embedded objects.
	 */
	public void setEmbeddedObjects (Object instance, EmbeddedObjects embeddedObjects) {

		// A null value leaves any earlier entry for the key unchanged.
		if (embeddedObjects != null) {
			getEmbeddedObjectsMap().put(instance, embeddedObjects);
		}

	}

	/**
	 * Gets all EmbeddedObjects.
	 * @return Embedded objects by key instance.
	 */
	public Map<Object, EmbeddedObjects> getEmbeddedObjects () {
		return getEmbeddedObjectsMap();
	}

	public Locale getCurrentUserLocale () {
		Locale locale = mCurrentUserLocale.get();
		// Outside a script evaluation, or without a user language, the JVM default locale is used.
		return locale != null ? locale : Locale.getDefault();
	}

	/**
	 * Sets VariableValues instance used for script evaluation.
	 * @param scriptDataProvider Script data provider instance used as key.
	 * @param variableValues Variablevalues instance.
	 */
	public void setVariableValues (ScriptDataProvider scriptDataProvider, VariableValues variableValues) {
		getVariableValuesMap().put(scriptDataProvider, variableValues);
	}

	/**
	 * Removes a previously set VariableValues instance.
	 * @param scriptDataProvider Script data provider instance used as key.
	 */
	public void removeVariableValues (ScriptDataProvider scriptDataProvider) {
		getVariableValuesMap().remove(scriptDataProvider);
	}

}
