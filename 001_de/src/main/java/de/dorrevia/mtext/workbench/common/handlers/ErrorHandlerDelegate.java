// Written from its callers (the metadata compiler and editor).
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.format.dataprovider.script.IScriptErrorSource;

/**
 * Script error handler that the script manager creates for each data model. While metadata
 * reporting is on for the current thread (between startMetadataReporting and
 * stopMetadataReporting, i.e. while metadata is loaded), script errors go to a
 * {@link ScriptErrorHandler}, which writes them as markers onto the metadata file. Otherwise they
 * go to the handler class the script manager had before this one was installed.
 */
public class ErrorHandlerDelegate implements DataModelScriptManager.ErrorHandler {

    private static final ThreadLocal<Boolean> METADATA_REPORTING = new ThreadLocal<Boolean>();

    /** The script manager's handler class before this one; set once, when it is installed. */
    private static volatile Class<?> sDefaultHandlerClass;

    private DataModelScriptManager.ErrorHandler mDefaultHandler;

    private ScriptErrorHandler mMetadataHandler;

    /**
     * Reports script errors of metadata loaded on this thread as markers, until
     * stopMetadataReporting. The first call makes this class the script manager's error handler.
     */
    public static void startMetadataReporting() {
        synchronized (ErrorHandlerDelegate.class) {
            DataModelScriptManager mgr = DataModelScriptManager.getInstance();
            if (mgr.getErrorHandlerClass() != ErrorHandlerDelegate.class) {
                sDefaultHandlerClass = mgr.getErrorHandlerClass();
                mgr.setErrorHandlerClass(ErrorHandlerDelegate.class);
            }
        }
        METADATA_REPORTING.set(Boolean.TRUE);
    }

    /** Ends metadata reporting on this thread; harmless if it was not started. */
    public static void stopMetadataReporting() {
        METADATA_REPORTING.remove();
    }

    private DataModelScriptManager.ErrorHandler getDelegate() {
        if (METADATA_REPORTING.get() != null) {
            if (mMetadataHandler == null)
                mMetadataHandler = new ScriptErrorHandler();
            return mMetadataHandler;
        }
        if (mDefaultHandler == null) {
            try {
                mDefaultHandler = (DataModelScriptManager.ErrorHandler) sDefaultHandlerClass.getDeclaredConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return mDefaultHandler;
    }

    @Override
    public void error(IScriptErrorSource source, ScriptEvalException.ErrorType errorType, String message,
            String nodePath, int line, String lineSource, int lineOffset, DataModelNode.ScriptType scriptType) {
        getDelegate().error(source, errorType, message, nodePath, line, lineSource, lineOffset, scriptType);
    }

    @Override
    public void resetErrors(IScriptErrorSource source) {
        getDelegate().resetErrors(source);
    }

    @Override
    public void reportAllErrors(IScriptErrorSource source, String fullNodePath) throws ScriptEvalException {
        getDelegate().reportAllErrors(source, fullNodePath);
    }

    @Override
    public boolean containsErrors(IScriptErrorSource source) {
        return getDelegate().containsErrors(source);
    }
}
