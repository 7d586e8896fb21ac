/*
 * Turns a data binding definition file into test document content; any other kind of file yields
 * null. The code loads the file's properties, builds a loader from them, creates the binding for
 * the project and the file's MText path, fills the embedded objects, and runs the binding with the
 * current user's GUID and the global settings. The resulting reader and embedded objects are
 * wrapped into a SourceContent that is tagged with the template name and the definition's path.
 * The properties are released whatever happens. Failures are rethrown as CoreException, and a
 * JavaScript error anywhere in an IOException's cause chain is reported with its own message.
 */
package de.dorrevia.mtext.workbench.databinding.editors;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentFactory;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.databinding.PropertiesDocumentDataBindingLoader;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.mozilla.javascript.RhinoException;

/**
 * Factory for test document contents that are generated using a MText data binding definition (MDD).
 * 
 */
public class DataBindingTestDocumentContentFactory implements TestDocumentContentFactory {
    /**
     * The parameter goes to both binding creation and fillEmbeddedObjects; a Scenario also
     * supplies the serial initial index. A ScriptEvalException drops out to the final return null.
     */
    public SourceContent createSourceContent(IResourceProvider resProvider, IFile file, Object parameter) throws CoreException {
        if (WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(WorkbenchResourceType.getResourceType(file))) {
            try {
                DataBindingProperties resProperties = DataBindingProperties.getDataBindingProperties(file);
                try {
                    // The properties are loaded before the loader is built from them, and the
                    // finally below releases them on success, on failure and on the null path.
                    resProperties.load(null);
                    final PropertiesDocumentDataBindingLoader dbLoader = new PropertiesDocumentDataBindingLoader(resProvider, resProperties);
                    final String projectname = file.getProject().getName();
                    final IPath filepath = file.getFullPath();
                    // The loader is given the file's full workspace path in MText path form,
                    // together with the project name.
                    final String pathmtext = PathUtil.toMTextPath(filepath);
                    final DocumentDataBinding dataBinding = dbLoader.createDocumentDataBinding(projectname, pathmtext, parameter);
                    final EmbeddedObjects embeddedObjects = new EmbeddedObjects();
                    try {
                        final DocumentUserInformationProvider documentUserInformation = CommonPlugin.getInstance().getDocumentUserInformationProvider();
                        final String guid = documentUserInformation.getCurrent().getGuid();
                        final GlobalSettings globalSettings = UI.getInstance().getGlobalSettings(null);
                        // The embedded objects are filled before execution, and the same instance
                        // is passed to both the executing call and the SourceContent.
                        dbLoader.fillEmbeddedObjects(embeddedObjects, parameter);
                        final Reader documentDataBinding = dbLoader.executeDocumentDataBinding(dataBinding, embeddedObjects, guid, documentUserInformation, globalSettings, false);
                        final SourceContent sourceContent = new SourceContent(documentDataBinding, embeddedObjects);
                        if (parameter instanceof Scenario) {
                            sourceContent.setSerialInitialIndex(((Scenario) parameter).getSerialInitialIndex());
                        }
                        sourceContent.getProperties().put("template_name", dataBinding.getTemplateName());
                        // template_properties holds the portable full path of this definition
                        // file.
                        sourceContent.getProperties().put("template_properties", file.getFullPath().toPortableString());
                        return sourceContent;
                    }
                    catch (ScriptEvalException e) {
                        // a failing script yields no content
                    }
                }
                finally {
                    resProperties.release();
                }
            }
            catch (IOException e) {
                // Looks down the whole cause chain, because a script failure can reach this point
                // wrapped inside an IOException.
                RhinoException javaScriptError = getJavaScriptError(e);
                if (javaScriptError != null) {
                    // Only the script error's message is logged, but the thrown CoreException
                    // keeps the Rhino exception as its cause.
                    CommonPlugin.logError(this.getClass(), javaScriptError.getMessage());
                    throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.databinding",
                            javaScriptError.getLocalizedMessage(), javaScriptError));
                }
                // Any other IOException is logged with its stack trace and then wrapped.
                CommonPlugin.logError(this.getClass(), e.getMessage(), e);
                throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.databinding",
                        e.getLocalizedMessage(), e));
            }
            catch (CoreException e) {
                // A CoreException is logged and rethrown unchanged.
                CommonPlugin.logError(this.getClass(), e.getMessage(), e);
                throw e;
            }
            catch (DataBindingNotFoundException e) {
                // DataBindingNotFoundException and MTextException are wrapped without being logged
                // here.
                throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.databinding",
                        e.getLocalizedMessage(), e));
            }
            catch (MTextException e) {
                throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.databinding",
                        e.getLocalizedMessage(), e));
            }
        }
        return null;
    }
    
    /**
     * Walks getCause recursively and returns the first RhinoException it finds, or null once the
     * chain ends. For example, an IOException caused by a RhinoException returns that
     * RhinoException after one step.
     */
    private RhinoException getJavaScriptError(Throwable e) {
        if (e instanceof RhinoException) {
            return (RhinoException) e;
        }
        if (e == null) {
            return null;
        }
        return getJavaScriptError(e.getCause());
    }
}
