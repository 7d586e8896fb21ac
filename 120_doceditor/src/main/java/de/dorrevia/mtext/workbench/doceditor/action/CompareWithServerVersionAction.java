/*
 * Compares the document open in the editor with the same template as the active server renders it,
 * in one of two modes chosen in a dialog. The appearance mode renders both sides for one
 * destination into byte streams that share a fixed date, passes them to a comparison service and
 * opens the difference bitmap as a PDF. The content mode loads local and server source content
 * into document models, adds diff information to the local model, serializes it and shows a print
 * preview of the result. export() is the entry point: it makes sure a connected active server
 * exists, opens the dialog, refreshes server resources and then runs the chosen mode. Server-side
 * rendering fills the server's data binding from the local properties file's active test scenario,
 * and a listener on the server descriptor registry keeps the action's enablement current until
 * dispose() removes it.
 */
package de.dorrevia.mtext.workbench.doceditor.action;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.DocumentLineIterator;
import de.dorrevia.mtext.api.ExportResult;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.TemporaryTextDocument;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.compare.api.ByteArrayComparisonSource;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonRequest;
import de.dorrevia.mtext.compare.api.ComparisonResult;
import de.dorrevia.mtext.compare.api.ComparisonResultDetails;
import de.dorrevia.mtext.compare.api.ComparisonService;
import de.dorrevia.mtext.compare.impl.ComparisonServiceImpl;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.domdiff.DOMDiffUtil;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.EditorProgress;
import de.dorrevia.mtext.editor.ui.ExportFileInformation;
import de.dorrevia.mtext.editor.ui.IProgress;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.PreviewWindow;
import de.dorrevia.mtext.editor.ui.ProgressOptions;
import de.dorrevia.mtext.editor.ui.RetrievePrintLstResult;
import de.dorrevia.mtext.editor.ui.ShowWindowConfiguration;
import de.dorrevia.mtext.editor.ui.SwingEditor;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IServerConnectDialog;
import de.dorrevia.mtext.workbench.common.editor.LoadingSourceContentEditorInput;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.dialog.LoginDialog;
import de.dorrevia.mtext.workbench.databinding.PropertiesDocumentDataBindingLoader;
import de.dorrevia.mtext.workbench.doceditor.DocEditor;
import de.dorrevia.mtext.workbench.doceditor.Messages;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;
import de.dorrevia.mtext.workbench.doceditor.dialogs.CompareWithServerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.albireo.core.AwtEnvironment;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IDisposable;

/**
 * This action compares the local version of the edited document with the version on the active server.
 */
public class CompareWithServerVersionAction extends AbstractTestDestinationAction
        implements TestDestinationActionHelper.ActiveServerAction, AbstractTestDestinationAction.TestDestinationInfo,
        IDisposable
{
    private Shell                mShell;
    /**
     * MIME type of the renderer for the destination picked in the dialog. export() sets it before
     * an appearance comparison and getMimeType() returns it, so it stays null until the first such
     * comparison.
     */
    private String               mSelectedMimeType;
    /**
     * Destination name picked in the dialog. Both the server render and the local render read it,
     * so the two outputs target the same destination.
     */
    private String               mSelectedDestination;
    SourceContent                mLocalVersionSourceContent;
    SourceContent                mServerVersionSourceContent;
    /**
     * Rendered local and server bytes. They are written inside the AWT runnable of
     * runAppearenceComparison and read after that runnable returns. Each one is null when its
     * render failed.
     */
    ByteArrayOutputStream        mLocalVersion;
    ByteArrayOutputStream        mServerVersion;
    /**
     * Handle that detaches the registry listener. It is null when no registry was available at
     * construction, and it is reset to null by dispose().
     */
    private HandlerRegistration  mActiveDescriptorChangeListenerRegistration;

    /**
     * Creates a new <code>CompareWithServerVersionAction</code>.
     * 
     * @param documentEditor the document editor the currently displayed document belongs to
     */
    protected CompareWithServerVersionAction(AbstractDocumentEditor documentEditor)
    {
        super(documentEditor);
               
        // Listen for changes of the active server descriptor
        final ServerDescriptorRegistry registry = getServerDescriptorRegistry();
        // Without the control center plugin there is no registry. In that case no listener is
        // attached and enablement is not computed in this constructor.
        if (registry != null) {
            IActiveServerDescriptorListener listener = new IActiveServerDescriptorListener() {

                @Override
                public boolean allowDescriptorChange(IServerDescriptor activeServerDescriptor,
                    boolean stateChange)
                {
                    // Never vetoes a change of the active server; the action only reacts to such
                    // changes.
                    return true;
                }

                @Override
                public void activeDescriptorChanged(IServerDescriptor activeServerDescriptor)
                {
                    // Switching the active server and updating it both re-evaluate enablement,
                    // because the descriptor list may have changed.
                    checkEnabled();
                }

                @Override
                public void activeDescriptorUpdated(IServerDescriptor activeServerDescriptor)
                {
                    checkEnabled();
                }
            };
            registry.addActiveDescriptorChangeListener(listener);
            // The lambda serves as the registration's removeHandler, so dispose() detaches exactly
            // this listener instance.
            mActiveDescriptorChangeListenerRegistration = 
                () -> registry.removeActiveDescriptorChangeListener(listener);
            // Sets the initial enablement, since the listener fires only on later changes.
            checkEnabled();
        }
    }
    
    /**
     * Checks the enablement status of the action.
     * <p>
     * The action is enabled if at least one server descriptor is defined.
     */
    private void checkEnabled()
    {
        // The action is enabled even when no descriptor is active or connected.
        // checkServerConnection deals with those cases when the action runs.
        setEnabled(!getServerDescriptorRegistry().getDescriptors().isEmpty());
    }

    /**
     * Returns null when the control center plugin has no default instance.
     */
    private static ServerDescriptorRegistry getServerDescriptorRegistry()
    {
        ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
        if (plugin != null) {
            return plugin.getServerDescriptorRegistry();
        }
        return null;
    }

    /**
     * Returns the registry's active descriptor, or null when there is no registry or no server is
     * active.
     */
    private ServerDescriptor getActiveServerDescriptor()
    {
        ServerDescriptorRegistry registry = getServerDescriptorRegistry();
        if (registry != null) {
            ServerDescriptor activeServerDescriptor = registry.getActiveServerDescriptor();
            return activeServerDescriptor;
        }
        return null;
    }

    @Override
    protected String getFileExtension()
    {
        // No file extension is supplied. The appearance comparison names its own output file in
        // openCompareResult.
        return null;
    }

    @Override
    protected ExportFileInformation createExportFileInformation(String exportFileName)
    {
        // Returns null; the only file this action writes is created in openCompareResult.
        return null;
    }

    @Override
    protected String getMimeType()
    {
        // Returns the MIME type chosen for the most recent appearance comparison, or null before
        // the first one.
        return mSelectedMimeType;
    }

    @Override
    public ImageDescriptor getImageDescriptor()
    {
        return DocEditor.getImageDescriptor("icons/serverComp.gif");
    }

    @Override
    protected ImageDescriptor getDefaultIcon()
    {
        return DocEditor.getImageDescriptor("icons/serverComp.gif");
    }
    
    @Override
    public String getText()
    {
        // The menu title includes the active server's name, or an empty string when no server is
        // active.
        return Messages.formatString("CompareWithServerVersionAction.Title", getServerName());
    }

    private String getServerName()
    {
        ServerDescriptor activeServerDescriptor = getActiveServerDescriptor();
        return (activeServerDescriptor == null) ? "" : activeServerDescriptor.getName();
    }

    @Override
    public String getFormatName()
    {
        return "CompSerVer";
    }
    
    public Shell getShell()
    {
        return mShell;
    }
    
    /**
     * Compares the local version of the document with the server version.
     */
    @Override
    protected void export()
    {
        // Stops without a message when no connected active server can be obtained, including when
        // the user cancels the connect or login dialog.
        if (!checkServerConnection()) {
            return;
        }
        CompareWithServerDialog dialog = new CompareWithServerDialog(getShell(), getServerName());
        if (dialog.open() == Window.OK)
        {
            // checkServerConnection has confirmed an active, connected descriptor, so
            // getActiveServer finds one here.
            MTextActivationServer server = getActiveServer();
            // A new resource timestamp and dropped internal caches make the server side read
            // current resources, not cached ones, for this comparison. This runs for both
            // comparison modes.
            server.setResourceTimestamp(new Date());
            IResourceProvider resourceProvider = server.getInternalResourceProvider();
            resourceProvider.dropCaches();

            // The content mode needs no destination. The appearance mode first resolves a
            // destination and its renderer MIME type from the formatter configuration.
            if (dialog.isContentComparisonSelected())
                runContentComparison(server);
            else
            {
                try{
                    FormatterConfiguration config =
                            UI.getInstance().getFormatterConfiguration(null);
    
                    // Without a formatter configuration neither the destination nor the MIME type
                    // can be resolved, so the comparison is skipped without a message.
                    if (config != null)
                    {
                        // Both fields must be set before runAppearenceComparison, because
                        // exportServerContent, exportLocalContent and the type derivation all read
                        // them.
                        mSelectedDestination = dialog.getDestinationSelected();
                        mSelectedMimeType =
                                config.getDestination(dialog.getDestinationSelected()).getRendererMimeType();
                        runAppearenceComparison(server);
                    }
                }
                catch (ConfigurationException e){
                    // Uses the exception's own text when it has one and a generic comparison
                    // message otherwise. The failure is logged and shown in the editor's error
                    // dialog.
                    String message = e.getLocalizedMessage();
                    if (StringUtilities.isEmpty(message))
                        message = Messages.formatString("CompareWithServerVersionAction.ErrorDuringComparison");
                    CommonPlugin.logError(getClass(), "Comparison of server and local version failed.", e);
                    Editor editor = mDocumentEditor.getEditor();
                    editor.errorMessage(message,
                        Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", true);
                }
            }
        }
    }

    private boolean checkServerConnection()
    {
        ServerDescriptor serverDescriptor = getActiveServerDescriptor();
        // The dialogs run only when there is no active descriptor or it is not connected. An
        // already connected active server passes straight through to the final check.
        if (serverDescriptor == null || !serverDescriptor.isConnected()) {
            if (serverDescriptor == null) {
                ServerDescriptorRegistry registry = getServerDescriptorRegistry();

                // Auto-activate server if only one server is defined
                ArrayList<ServerDescriptor> descriptors = registry.getDescriptors();
                // With exactly one defined server, that server becomes active. With zero or
                // several servers none is chosen here, and the connect dialog below lets the user
                // decide.
                if (descriptors.size() == 1) {
                    serverDescriptor = descriptors.get(0);
                    registry.setActiveServerDescriptor(serverDescriptor);
                }
            }
            // Without a descriptor the workbench's server connect dialog service is opened. With
            // one, a login dialog for that server is run instead.
            if(serverDescriptor == null)
            {
                IServerConnectDialog scd = 
                        (IServerConnectDialog)PlatformUI.getWorkbench().
                        getService(IServerConnectDialog.class);

                scd.open();
            }
            else
                new LoginDialog(getShell(), serverDescriptor).execute();
            
            // Reads the active descriptor again, because the dialogs can activate a server or
            // switch to a different one.
            serverDescriptor = getActiveServerDescriptor();
        }
        // Returns true only for an active, connected descriptor. A cancelled or failed dialog ends
        // here with false.
        if (serverDescriptor == null || !serverDescriptor.isConnected())
            return false;
        
        return true;
    }

    /**
     * Returns the active <code>MTextServer</code>.
     */    
    private MTextActivationServer getActiveServer()
    {
    	// Returns null without an active descriptor; otherwise it casts the descriptor's server
    	// object to MTextActivationServer.
    	ServerDescriptor serverDescriptor = getActiveServerDescriptor();
    	return serverDescriptor == null ? 
    			null : (MTextActivationServer) serverDescriptor.getMText();
    }
    
    private SourceContent getEditorSourceContent()
    {
        // The cast requires the editor input to be a LoadingSourceContentEditorInput. Content
        // given at opening time takes precedence over the provider's content.
        LoadingSourceContentEditorInput lei = 
            (LoadingSourceContentEditorInput)mDocumentEditor.getEditorInput();
        SourceContent sourceContent = null;
        if (lei.getInitialContent() != null) {
            sourceContent = lei.getInitialContent();
        } else {
            sourceContent = lei.getSourceContentProvider().getSourceContent();
        }
        return sourceContent;
    }
    
    private String getTemplateName()
    {
        // The template_name property must contain ".mtxt". Everything from its last occurrence
        // onward is cut, so "letters/offer.mtxt" becomes "letters/offer".
        String templateName = (String)getEditorSourceContent().getProperties().get("template_name");
        templateName = templateName.substring(0, templateName.lastIndexOf(".mtxt"));
        return templateName;
    }

    private DocumentDataBinding getServerVersionDocumentDataBinding(MTextActivationServer server)
    {
        // Builds the data binding for a server render. The binding named after the template is
        // created on the server, then its properties are filled from the workspace properties file
        // named by template_properties, using that file's active test scenario. Returns null after
        // an error dialog when the server has no such binding or a server or I/O call fails.
        Editor editor = mDocumentEditor.getEditor();

        String templateName = getTemplateName();
        try {
            // Read local properties
            DocumentDataBinding documentDataBinding =
                    server.createDocumentDataBinding(null, templateName);            
            String dbPropertiesFileName = (String)getEditorSourceContent().getProperties().
                    get("template_properties");
            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();            
            // template_properties holds a path that is resolved against the workspace root.
            IFile dbPropertiesFile = workspaceRoot.getFile(new Path(dbPropertiesFileName));
            DataBindingProperties dbProperties = DataBindingProperties.getDataBindingProperties(
                    dbPropertiesFile);
            try {
                // A CoreException while loading is only logged. The binding is then returned as
                // the server created it, without the local properties.
                dbProperties.load(null);                
                // Uses properties in dbPropertiesFile as document data binding instead of properties on server.
                PropertiesDocumentDataBindingLoader dbLoader = 
                    new PropertiesDocumentDataBindingLoader(null, dbProperties);
                dbLoader.fillProperties(documentDataBinding, dbProperties.getTestActiveScenarioName());
            }
            catch (CoreException e) {
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
            finally {
                // release() runs whether loading succeeded or not.
                dbProperties.release();
            }
            return documentDataBinding;
        }
        catch (DataBindingNotFoundException e) {
            // A missing binding gets its own message naming the template, instead of the exception
            // text.
            String message = Messages.formatString(
                    "CompareWithServerVersionAction.DataBindingNotFound", templateName);
            CommonPlugin.logError(getClass(), "DataBinding with name '" + templateName + "' not found on server.", e);            
            editor.errorMessage(message,
                    Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", true);
        }
        catch (MTextException | IOException e) {
            // Other server or I/O failures use the exception text, or a message naming the
            // template when that text is empty.
            String message = e.getLocalizedMessage();
            if (StringUtilities.isEmpty(message)) {
                message = Messages.formatString(
                        "CompareWithServerVersionAction.ErrorRetrievingServerVersion", templateName);
            }
            CommonPlugin.logError(getClass(), "Rendering result of '" + templateName + 
                    "' on server failed.", e);            
            editor.errorMessage(message,
                    Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", true);
        }
        return null;
    }
	/**
	 * Exports data on server.
	 */
    private ByteArrayOutputStream exportServerContent(MTextActivationServer server, Date fixedDate)
    {
        // Renders the template on the server for the selected destination and MIME type into an
        // in-memory stream. Returns null after an error dialog on any failure, and also when the
        // data binding could not be created.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        
        Editor editor = mDocumentEditor.getEditor();
        Document document = editor.getDocument();

        String templateName = getTemplateName();        
        // Retrieve server job
        ServerJob job = server.createJob();
        try {            
            job.begin();
    		// destinationName and fixedDate configure the export. The same fixedDate goes to the
    		// local render, so date-dependent output is identical on both sides.
    		ConfigurationFactory configurationFactory = server.getConfigurationFactory();
    		Configuration exportConfiguration = configurationFactory.newExportDocumentConfiguration();
    		exportConfiguration.put("destinationName", mSelectedDestination);
    		exportConfiguration.put("fixedDate", fixedDate);
    		ExportResult exportResult = configurationFactory.newExportResult();
                        
            // A temporary text document in the editor document's project receives the data binding
            // before the export.
            TemporaryTextDocument textDocument =
                job.createTemporaryTextDocument("CompareContentTemp",
                document.getBase().getProjectName(), null);
            
            // Uses properties in dbPropertiesFile as document data binding instead of properties on server.
            DocumentDataBinding documentDataBinding = getServerVersionDocumentDataBinding(server);
            // A null binding means an error dialog was already shown, so no further message is
            // added.
            if(documentDataBinding == null)
                return null;
            
            textDocument.executeDocumentDataBinding(documentDataBinding);

    		job.exportDocument(textDocument, 
    			mSelectedMimeType,
    			outStream,
    			exportConfiguration,
    			exportResult);
            // execute() is called only after the temporary document, the binding and the export
            // are all set up on the job. The rendered bytes are in outStream once it returns.
            job.execute();
        }
        catch (MTextException | IOException | ScriptEvalException e) {
            // Falls back to a message naming the template when the exception has no text, then
            // logs the failure and shows it.
            String message = e.getLocalizedMessage();
            if (StringUtilities.isEmpty(message))
                message = Messages.formatString("CompareWithServerVersionAction.ErrorRetrievingServerVersion", templateName);
            CommonPlugin.logError(getClass(), "Rendering result of '" + templateName + "' on server failed.", e);
            editor.errorMessage(message, Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", true);
            return null;
        }

        return outStream;
    }
    
	/**
	 * Exports local data.
	 */
    private ByteArrayOutputStream exportLocalContent(Date fixedDate)
    {
        // Renders the editor's current source content locally for the same destination, passed as
        // "destination:" followed by its name. The fixed date travels in the document metadata.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        
        Editor editor = mDocumentEditor.getEditor();
        UI ui = UI.getInstance();
        try
        {
            DocumentMetadata documentMetadata = new DocumentMetadata(editor.getDocumentName());
            documentMetadata.setFixedDate(fixedDate);
            // The server-side provider is requested with a null argument, and the rendered output
            // is written to outStream.
            ui.exportDocumentContent(ui.getServerSideProvider(null),
    			null, 
    			editor.getDocumentName(), 
    			documentMetadata,
    			null,
    			"destination:"+mSelectedDestination, 
    			null, 
    			outStream,
    			editor.getDocumentSourceContent());
        }
        catch (OperationFailedException e) {
            // getTemplateName is evaluated only on failure, for the fallback message and the log
            // entry.
            String message = e.getLocalizedMessage();
            if (StringUtilities.isEmpty(message))
                message = Messages.formatString("CompareWithServerVersionAction.ErrorRenderingLocalVersion",
                        getTemplateName());
            CommonPlugin.logError(getClass(), "Local rendering result of '" + 
                    getTemplateName() + "' failed.", e);
            editor.errorMessage(message, Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", true);
            return null;
        }
        // Reached only after a successful local render; a failed one has returned null above.
        return outStream;
    }

	/**
	 * Get <code>SourceContent</code> of local content.
	 */
    private SourceContent getLocalVersionSourceContent()
    {
        // Returns the editor's source content, or null after an error dialog when the editor
        // cannot provide it.
        Editor editor = mDocumentEditor.getEditor();
        try{
            SourceContent documentContent = 
                mDocumentEditor.getEditor().getDocumentSourceContent();
            return documentContent;
        }
        catch (OperationFailedException e) {
            String message = e.getLocalizedMessage();
            if (StringUtilities.isEmpty(message))
                message = Messages.formatString("CompareWithServerVersionAction.ErrorRenderingLocalVersion",
                        getTemplateName());
            CommonPlugin.logError(getClass(), "Local rendering result of '" + 
                    getTemplateName() + "' failed.", e);
            editor.errorMessage(message, Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", true);
        }

        return null;
    }

	/**
	 * Get <code>SourceContent</code> of server content.
	 */
    private SourceContent getServerVersionSourceContent(MTextActivationServer server)
    {
        // Produces the server's view of the template as source content. A server job executes the
        // locally filled data binding on a temporary document, and the bound text, embedded
        // objects and data providers are copied back. Returns null after an error dialog on
        // failure.
        Editor editor = mDocumentEditor.getEditor();
        Document document = editor.getDocument();
        
        // Read content and properties of the editor input.
        LoadingSourceContentEditorInput lei = 
            (LoadingSourceContentEditorInput)mDocumentEditor.getEditorInput();
        SourceContent sourceContent = null;
        if (lei.getInitialContent() != null) {
            sourceContent = lei.getInitialContent();
        } else {
            sourceContent = lei.getSourceContentProvider().getSourceContent();
        }
        // Applies the same ".mtxt" stripping as getTemplateName, so template_name must contain
        // that suffix.
        String templateName = (String)sourceContent.getProperties().get("template_name");
        templateName = templateName.substring(0, templateName.lastIndexOf(".mtxt"));
        
        // Retrieve server job
        try {
            // Read local properties
            DocumentDataBinding documentDataBinding = server.createDocumentDataBinding(null, templateName);            
            String dbPropertiesFileName = (String)sourceContent.getProperties().get("template_properties");
            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();            
            IFile dbPropertiesFile = workspaceRoot.getFile(new Path(dbPropertiesFileName));
            DataBindingProperties dbProperties = DataBindingProperties.getDataBindingProperties(dbPropertiesFile);
            try {
                // As in getServerVersionDocumentDataBinding, a load failure is only logged, and
                // the binding keeps the properties the server gave it.
                dbProperties.load(null);                
                // Uses properties in dbPropertiesFile as document data binding instead of properties on server.
                PropertiesDocumentDataBindingLoader dbLoader = 
                    new PropertiesDocumentDataBindingLoader(null, dbProperties);
                dbLoader.fillProperties(documentDataBinding, dbProperties.getTestActiveScenarioName());
            }
            catch (CoreException e) {
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
            finally {
                dbProperties.release();
            }
            
            // Only the data binding is executed on this job. Nothing is exported; the bound
            // document content is read back directly.
            ServerJob job = server.createJob();
            job.begin();
                        
            TemporaryTextDocument textDocument = job.createTemporaryTextDocument(
                    "CompareContentTemp", document.getBase().getProjectName(), null);
            
            textDocument.executeDocumentDataBinding(documentDataBinding);
            
            // Each line is followed by "\n", the last one included, so the lines "a" and "b"
            // become "a\nb\n".
            DocumentLineIterator it = textDocument.getDocumentContent().getDocumentLineIterator();        
            StringBuilder strBuilder = new StringBuilder();
            while (it.hasNext())
            {       
                strBuilder.append(it.next() + "\n"); 
            }
            StringReader documentContent = new StringReader(strBuilder.toString());
            SourceContent result = new SourceContent(documentContent);
            // Embedded objects and data providers of the temporary document are copied into the
            // result, so it carries them alongside the text.
            EmbeddedObjects embeddedObjects = new EmbeddedObjects();
            for (Iterator<String> embeddedObjectsNames = textDocument.getEmbeddedObjectsNames(); embeddedObjectsNames.hasNext();)
            {
                String next = embeddedObjectsNames.next();
                embeddedObjects.setEntry(next, textDocument.getEmbeddedObject(next));
            }
            for (Iterator<String> dataProvidersNames = textDocument.getDataProviderNames(); dataProvidersNames.hasNext();)
            {
                String next = dataProvidersNames.next();
                embeddedObjects.addDataProvider(textDocument.getDataProvider(next));
            }
            result.setEmbeddedObjects(embeddedObjects);
            return result;
        }
        catch (DataBindingNotFoundException e) {
            // A missing binding gets a message naming the template rather than the exception text.
            String message = Messages.formatString(
                    "CompareWithServerVersionAction.DataBindingNotFound", templateName);
            CommonPlugin.logError(getClass(), "DataBinding with name '" + templateName + "' not found on server.", e);            
            editor.errorMessage(message,
                    Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", true);            
        }        
        catch (MTextException | IOException | ScriptEvalException e) {
            // Other failures use the exception text, or a message naming the template when that
            // text is empty.
            String message = e.getLocalizedMessage();
            if (StringUtilities.isEmpty(message)) {
                message = Messages.formatString(
                        "CompareWithServerVersionAction.ErrorRetrievingServerVersion", templateName);
            }
            CommonPlugin.logError(getClass(), "Rendering result of '" + templateName + 
                    "' on server failed.", e);            
            editor.errorMessage(message,
                    Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", true);
        } 
        return null;
    }

    private void runAppearenceComparison(final MTextActivationServer server)
    {
        // invokeAndBlockSwt runs the renders on the AWT side while the SWT thread waits. The two
        // fields are therefore filled before the comparison below reads them.
        AwtEnvironment awtEnviroment =
            AwtEnvironment.getInstance(Display.getCurrent());
        awtEnviroment.invokeAndBlockSwt(new Runnable() {
            public void run()
            {
                IProgress progress =new EditorProgress(mDocumentEditor.getEditor(),
                        ProgressOptions.OPTIONS_WAIT_CURSOR);
                try
                {   
                    // The wait cursor is shown for both renders, and the finally block removes it
                    // even if a render throws.
                    progress.start();
                    // Render content on server
                    Date fixedDate = new Date();
                    // The server renders first, then the local side. A local render is attempted
                    // even when the server render returned null.
                    mServerVersion = exportServerContent(server, fixedDate);
                    // Render local content
                    mLocalVersion = exportLocalContent(fixedDate);
                }
                finally
                {
                    progress.stop();
                }
            }
        });

        // exportServerContent and exportLocalContent return null on any failure, so this check
        // stops the comparison when either side failed.
        if (mLocalVersion != null && mServerVersion != null)
        {
            // The comparison type is the MIME subtype. For example, "application/pdf" has no "-",
            // so the "/" branch cuts at index 12 and yields "pdf".
            String type = mSelectedMimeType;
            if (type.contains("-"))
                type = type.substring(mSelectedMimeType.lastIndexOf("-") + 1);
            if (type.contains("/"))
                type = type.substring(mSelectedMimeType.lastIndexOf("/") + 1);

            // Both sources get the same derived type. Their names only label them, with the
            // suffixes "_server" and "_local".
            ByteArrayComparisonSource serverSource = new ByteArrayComparisonSource();
            serverSource.setData(mServerVersion.toByteArray());
            serverSource.setName(getTemplateName() + "_server");
            serverSource.setType(type);
            ByteArrayComparisonSource localSource = new ByteArrayComparisonSource();
            localSource.setData(mLocalVersion.toByteArray());
            localSource.setName(getTemplateName() + "_local");
            localSource.setType(type);
            
            try
            {
                ComparisonService compService = new ComparisonServiceImpl();
                // The local source is passed first and the server source second.
                ComparisonRequest request = new ComparisonRequest(localSource, serverSource);
                ComparisonResult compResult = compService.compare(request);
                // Only a difference leads to details and a PDF; equal output produces an
                // information message instead.
                if (compResult.isDifferent())
                {
                    ComparisonResultDetails compResultDetails = compService.getDetails(compResult);                
                    openCompareResult(compResultDetails);
                }
                else
                {
                    CommonPlugin.displayMessage(getShell(), "Info",
                            Messages.getString("CompareWithServerVersionAction.NoDifference"));
                }
            }
            catch (CompareException e)
            {
                // Falls back to a generic message when the exception has no text, logs the failure
                // and shows a plugin error message.
                String message = e.getLocalizedMessage();
                if (StringUtilities.isEmpty(message))
                    message = Messages.formatString("CompareWithServerVersionAction.ErrorDuringComparison");
                CommonPlugin.logError(getClass(), "Comparison of server and local version failed.", e);
                CommonPlugin.errorMessage(getClass(), Messages.getString("CompareWithServerVersionAction.ErrorDuringComparison"),
                        message);
            }
        }
    }

    private void openCompareResult(ComparisonResultDetails compResultDetails) throws CompareException
    {
        // Writes the difference bitmap to a PDF in the text work folder and opens it. Throws
        // CompareException when the bitmap cannot be produced, and handles I/O failures itself.
        SwingEditor editor = mDocumentEditor.getEditor();
        File textWork = UI.getInstance().getConfiguration().getTextWork();
        DocumentName docName = editor.getDocument().getName();
        String folder = textWork.getAbsolutePath() + File.separator;
        String name = docName.getName();
        // The loop settles on the first name it can use. For document "offer", an existing
        // offer.pdf is deleted and reused. If that delete fails, offer-1.pdf is tried next, then
        // offer-2.pdf, and so on; each existing candidate is deleted if possible.
        File file = new File(folder + name + ".pdf");
        int index = 1;
        while (file.exists())
        {
            if (file.delete())
                break;
            String freeDocName = name + "-" + String.valueOf(index++) + ".pdf";
            file = new File(folder + freeDocName);
        }
        
        try
        {
            // The stream is closed before the file is opened, so the PDF is complete when the
            // viewer reads it.
            try (FileOutputStream fos = new FileOutputStream(file))
            {
                compResultDetails.getDifferenceBitmap(fos);
            }

            openExportedFile("pdf", file, false, null);
        }
        catch (IOException e)
        {
            // An I/O failure while writing or opening the file is logged and shown with the
            // preview error message as both title and text.
            String message = Messages.getString("CompareWithServerVersionAction.ErrorOpeningPreview"); 
            CommonPlugin.logError(getClass(), message, e);
            CommonPlugin.errorMessage(getClass(), Messages.getString("CompareWithServerVersionAction.ErrorOpeningPreview"), message);
        }
    }

    @SuppressWarnings("resource")
    private void runContentComparison(final MTextActivationServer server)
    {
        // Compares the document models of both versions. The local and server source content are
        // loaded into models, diff information is added to the local model, and that model is
        // serialized and turned into a print list for a preview. Everything runs on the AWT side
        // while SWT waits.
        final SwingEditor editor = mDocumentEditor.getEditor();
        final DocumentName docName = editor.getDocument().getName();        
        // A null client is passed to every UI call below.
        final MTextClient client = null;
        // Both DOM loads add their format exceptions to this shared list.
        final List<MTextFormatException> errors = new ArrayList<>();
        // One fixed date for both loads keeps date-dependent content equal on both sides.
        final Date fixedDate = new Date();
        
        AwtEnvironment awtEnviroment =
            AwtEnvironment.getInstance(Display.getCurrent());
        awtEnviroment.invokeAndBlockSwt(new Runnable() {
            public void run()
            {
                RetrievePrintLstResult lst = null;
                try
                {
                    IProgress progress =new EditorProgress(editor,
                            ProgressOptions.OPTIONS_WAIT_CURSOR);
                    try
                    {   
                        UI ui = UI.getInstance();
                        progress.start();
                                                                        
                        SourceContent localVersionSourceContent = 
                            getLocalVersionSourceContent();
                        // A null result means an error dialog was already shown. Returning leaves
                        // the runnable, and the finally block still stops the progress.
                        if(localVersionSourceContent == null)
                            return;
                        
                        // The local model uses the overload without a resource provider or global
                        // settings. The server model below is loaded with the server's internal
                        // resource provider and the global settings.
                        Document localDOM = ui.loadDOMForDiff(
                                docName,
                                localVersionSourceContent,
                                mDocumentEditor.getDocumentUser(),
                                errors,
                                client,
                                fixedDate);
                        
                        SourceContent serverVersionSourceContent = 
                            getServerVersionSourceContent(server);
                        // Same as the local case: an error was already shown, so the runnable ends
                        // and no preview opens.
                        if(serverVersionSourceContent == null)
                            return;
                            
                        IResourceProvider resourceProvider = server.getInternalResourceProvider();
                        Document serverDOM = ui.loadDOMForDiff(docName,
                                serverVersionSourceContent, 
                                mDocumentEditor.getDocumentUser(),
                                errors,
                                client,
                                resourceProvider, 
                                ui.getGlobalSettings(client),
                                fixedDate);

                        // Either load can yield null. Then nothing is diffed and lst stays null,
                        // so no preview appears.
                        if (serverDOM != null && localDOM != null)
                        {
                            // The local model is serialized after addDiffInfo and is the basis of
                            // the preview.
                            DOMDiffUtil.addDiffInfo(localDOM, serverDOM, ui.getFontManager());
                            CharArrayReaderWriter writer = new CharArrayReaderWriter();
                            String encoding = ui.getConfiguration().getEncoding();

                            // The writer uses the configured encoding, the global settings and
                            // "\r\n" line endings.
                            MTextDocumentWriter6Configuration config = new MTextDocumentWriter6Configuration(
                                encoding, ui.getGlobalSettings(client), "\r\n");
                            MTextRawDocumentWriter mtextRawDocumentWriter = ui.createRawWriter(config);
                            mtextRawDocumentWriter.saveDocument(localDOM, writer);
                            writer.flush();
                            SourceContent content = new SourceContent(writer.toReader());
                            // The embedded objects of the local model are attached, so the
                            // serialized content carries them along with the text.
                            content.setEmbeddedObjects(localDOM.getEmbeddedObjects());

                            IServerSideProvider serverSideProvider = ui.getServerSideProvider(client);
                            // The print list is requested for the serialized local model together
                            // with its user-defined properties.
                            lst = serverSideProvider.retrievePrintLst(docName,
                                null, null, localDOM.getUserDefinedProperties(), content, null, null);
                        }
                    }
                    finally
                    {
                        progress.stop();
                    }
                }
                catch (IOException | OperationFailedException e)
                {
                    // Falls back to a generic comparison message when the exception has no text,
                    // logs the failure and shows it in the editor.
                    String message = e.getLocalizedMessage();
                    if (StringUtilities.isEmpty(message))
                        message = Messages.formatString(
                                "CompareWithServerVersionAction.ErrorDuringComparison");
                    CommonPlugin.logError(getClass(), "Comparison of server and local version failed.", e);
                    editor.errorMessage(message,
                            Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), "", true);
                }

                // This is also reached after a caught error. lst is only assigned as the last step
                // of the try block, so it is still null then and no preview opens.
                if (lst != null)
                {
                    showPreview(docName, lst.getLstStream());
                }
            }
        });
    }

    private void showPreview(DocumentName documentName, InputStream previewStream)
    {
        // Prepares the preview on the calling thread, then shows the window and waits for it on a
        // new thread, so waitForPreview does not hold up the caller. Failures while preparing are
        // logged and shown; failures inside the thread are only logged.
        try
        {
            final UI ui = UI.getInstance();
            IPreview preview = ui.preparePreview(null, previewStream, new ArrayList<MTextFormatException>());
            final ShowWindowConfiguration config = new ShowWindowConfiguration();
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        PreviewWindow previewWindow =
                                ui.showPreviewWindow(config, documentName, preview, false, null);
                        ui.waitForPreview(previewWindow);
                    }
                    catch (OperationFailedException e)
                    {
                        CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                    }
                }
            };
            t.start();
        }
        catch (Exception e1)
        {
            String message = Messages.getString("CompareWithServerVersionAction.ErrorOpeningPreview"); 
            
            CommonPlugin.logError(getClass(), message, e1);
            CommonPlugin.errorMessage(getClass(), Messages.getString("CompareWithServerVersionAction.ErrorOpeningPreview"), message);
        }
    }

    @Override
    public Destination getDestination()
    {
        // Returns a new, empty destination on each call. The destination chosen in the dialog is
        // kept in mSelectedDestination instead.
        return new Destination();
    }

    @Override
    public void dispose()
    {
        // The null check and the reset make a second call to dispose() a no-op.
        if (mActiveDescriptorChangeListenerRegistration != null) {
            mActiveDescriptorChangeListenerRegistration.removeHandler();
            mActiveDescriptorChangeListenerRegistration = null;
        }
    }
}
