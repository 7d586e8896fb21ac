/*
 * Loads a named script through ScriptScopeManager and runs it into one fixed target scope, so that
 * a script being executed can pull further scripts into the scope it is building.
 * ScriptScopeManager.createScriptable pushes one of these loaders into the ContextRegistry for the
 * length of a script run. Scripts whose in-browser handling is INJECT are also reported to the
 * given InBrowserScriptsToInject collector.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.script.conf.InBrowserHandling;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.io.IOException;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class ScriptResourceLoaderJVM implements ScriptResourceLoader {

    /**
     * Receives the full names of loaded scripts whose in-browser handling is INJECT;
     * ScriptScopeManager's Scope implements it to gather these names per scope.
     */
    public interface InBrowserScriptsToInject {

        void addScriptToInject(String script);
    }

    private final ScriptScopeManager mScopeManager;

    private final Scriptable mTargetScope;

    /**
     * Passed to ScriptScopeManager.loadScript, where it becomes part of the cache keys because no
     * hash is supplied.
     */
    private Date mValidAt;

    private final FolderName mBase;

    private final InBrowserScriptsToInject mScriptsToInject;

    /**
     * When true, a loaded script that has any in-browser handling is not executed here.
     */
    private boolean mInBrowser;

    public ScriptResourceLoaderJVM(FolderName base, ScriptScopeManager scopeManager,
            Scriptable targetScope, Date validAt, boolean isInBrowser,
            InBrowserScriptsToInject scriptsToInject) {
        super();
        this.mScopeManager = scopeManager;
        this.mTargetScope = targetScope;
        this.mValidAt = validAt;
        this.mBase = base;
        this.mInBrowser = isInBrowser;
        this.mScriptsToInject = scriptsToInject;
    }

    @Override
    public void load(String scriptResource, boolean interpret)
            throws ScriptResourceLoaderException {
        try {
            // Passes no hash and mandatory false, so a name that resolves to no resource comes
            // back as null and is turned into the exception below.
            ScriptScopeManager.LoadedScript script = mScopeManager.loadScript(
                    DocumentName.fromPath(scriptResource), mBase, interpret, null, mValidAt,
                    false);
            if (script == null) {
                throw new ScriptResourceLoaderException(
                        "Failed to load script " + scriptResource, scriptResource);
            }
            try {
                InBrowserHandling inBrowserHandling = script.getInBrowserHandling();
                // A script runs into the target scope outside the browser, or inside it only when
                // the configuration gives it no in-browser handling.
                if (!mInBrowser || inBrowserHandling == null) {
                    script.getScript().exec(Context.getCurrentContext(), mTargetScope);
                }
                // This check does not depend on mInBrowser, so INJECT scripts are recorded whether
                // or not they were executed.
                if (mScriptsToInject != null && inBrowserHandling == InBrowserHandling.INJECT) {
                    mScriptsToInject.addScriptToInject(script.getScriptResourceName().getFullName());
                }
            } catch (RhinoException e) {
                // Rhino script errors are wrapped together with the requested resource name.
                throw new ScriptResourceLoaderException(e, scriptResource);
            }
        } catch (IOException | SerializationException e) {
            throw new ScriptResourceLoaderException(e, scriptResource);
        }
    }

}
