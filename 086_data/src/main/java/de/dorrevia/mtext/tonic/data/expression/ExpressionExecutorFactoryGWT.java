/*
 * Creates the executors that run scripts in the browser and holds the state they all share. The
 * first call to newExpressionExecutor defines the scriptable classes and injects three global
 * scripts into the page. Each executor keeps a reference to this factory and uses three shared
 * stores: a cache of script scopes keyed by the script's full name, the set of extra scripts
 * already injected, and a cache of path and base pairs that failed with ResourceNotFoundException.
 * The executor checks scriptNotExists before it loads an autoload script, and it calls
 * cacheScriptNotExists when a load reports the script as missing.
 */
package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.ScriptInjector;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.resource.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

import java.util.HashSet;
import java.util.Set;

@Service(platform={Service.Platform.GWT})
public class ExpressionExecutorFactoryGWT implements ExpressionExecutorFactory {
    private boolean mGlobalScriptsInjected;

    public ExpressionExecutor newExpressionExecutor() {
        if (!mGlobalScriptsInjected) {    // ensure global scripts get only injected once
            ScriptableDescriptorRegistry.getInstance().defineClasses();
            ScriptInjector.fromString(JsResources.INSTANCE.mtextScript().getText()).inject();
            ScriptInjector.fromString(JsResources.INSTANCE.rhinoJSCompatibilityScript().getText()).inject();
            ScriptInjector.fromString(JsResources.INSTANCE.executorScript().getText()).inject();
            // The flag is set only after all four steps have succeeded. If one of them throws, the
            // next call runs the whole sequence again, including steps that had already run.
            mGlobalScriptsInjected = true;
        }

        // Every call returns a new executor, but all executors share this factory's caches and
        // injection state.
        ExpressionExecutorGWT globalScope = new ExpressionExecutorGWT(this);
        return globalScope;
    }

    /** Contains over time a limited cache of all found script resources and their resulting script scope. */
    private final Cache<String, JavaScriptObject> mJsScopeCache = new Cache<String, JavaScriptObject>(2000L);

    // Package-private so the executor can read and fill the cache. It uses
    // scriptPath.getFullName(true) as the key.
    Cache<String,JavaScriptObject> getJsScopeCache() {
        return mJsScopeCache;
    }

    // Holds script names exactly as they were passed in. The set is created lazily on the first
    // loop pass, so it stays null until some non-empty set has been processed.
    private Set<String> mInjectedScripts;

    /**
     * Injects provided scripts into current js scope. Only scripts not already being injected before (based on the script path)
     * will get injected. This should avoid injecting the same scripts multiple times.
     *
     * @param resourceLoader instance to use to load scripts
     * @param scriptsToInject script paths to load and inject
     * @throws InvalidFolderNameException
     * @throws ResourceLoaderException
     */
    public void injectScripts(ResourceLoader resourceLoader, Set<String> scriptsToInject) throws InvalidFolderNameException, ResourceLoaderException {
        // A null set is ignored, and an empty set passes through the loop without doing anything.
        if (scriptsToInject==null) {
            return;
        }

        for (String scriptName:scriptsToInject) {
            // When the set has just been created it is empty, so skipping the contains check
            // changes nothing.
            if (mInjectedScripts == null) {
                mInjectedScripts = new HashSet<String>();
            } else if (mInjectedScripts.contains(scriptName)) {
                continue;
            }

            // Any loader exception propagates and ends the loop. Scripts already injected during
            // this call stay recorded, and the failing script and the ones after it are tried
            // again on a later call.
            Resource resource = resourceLoader.loadResource(null, DocumentName.fromResourceName(scriptName), null);
            String scriptSource = resource.getRepresentation(Resource.CONTENT);
            ScriptInjector.fromString(scriptSource).inject();
            // The name is recorded only after a successful inject, so a script whose load or
            // injection failed is not marked as done.
            mInjectedScripts.add(scriptName);
        }
    }

    // Cache key for missing scripts. Two entries are equal only when both the base and the path
    // are equal, with null matching null, so the same path under two different bases gets two
    // separate entries.
    private static class ScriptEntry {
        private final DocumentName mScriptPath;

        private final FolderName mBase;

        public ScriptEntry(DocumentName scriptPath, FolderName base) {
            mScriptPath = scriptPath;
            mBase = base;
        }

        @Override
        public int hashCode() {
            // Combines base and then path with multiplier 31, and a null part counts as 0. For
            // example, a null base and a path hash h give 31*(31*1+0)+h = 961+h.
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((mBase == null) ? 0 : mBase.hashCode());
            result = prime * result
                    + ((mScriptPath == null) ? 0 : mScriptPath.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof ScriptEntry))
                return false;
            ScriptEntry other = (ScriptEntry) obj;
            if (mBase == null) {
                if (other.mBase != null)
                    return false;
            } else if (!mBase.equals(other.mBase))
                return false;
            if (mScriptPath == null) {
                if (other.mScriptPath != null)
                    return false;
            } else if (!mScriptPath.equals(other.mScriptPath))
                return false;
            return true;
        }
    }
    // Only the presence of a key matters here; the stored value is always TRUE.
    private final Cache<ScriptEntry,Boolean> mNonExistentScripts = new Cache<ScriptEntry,Boolean>(500L);

    public void cacheScriptNotExists(DocumentName scriptPath, FolderName base) {
        mNonExistentScripts.add(new ScriptEntry(scriptPath, base),Boolean.TRUE);
    }

    public boolean scriptNotExists(DocumentName scriptPath, FolderName base) {
        // Builds a fresh key, so the lookup depends on ScriptEntry's equals and hashCode matching
        // on both path and base.
        if (mNonExistentScripts.find(new ScriptEntry(scriptPath, base)) != null) {
            return true;
        }
        return false;
    }
}
