/*
 * Hosts the Swing-based document editor inside an Eclipse editor part. createDocumentSource turns
 * the current editor input into a DocumentSource: it either uses content already loaded by a
 * LoadingSourceContentEditorInput or reads the storage stream. showEditorInput swaps the input,
 * first offering to save a dirty editor, and then reloads; the scenario provider adapter reloads
 * the same way after switching the active data-binding scenario. A perspective listener,
 * registered in init and removed in dispose, adds or removes the editor's toolbar and menu
 * contributions when the editor area is shown or hidden. The last chosen destination is stored as
 * a persistent property of the input file, and the initial auto-update state is stored in the
 * plug-in's dialog settings.
 */
package de.dorrevia.mtext.workbench.doceditor.editors;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.ui.DocumentSource;
import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.SwingEditor;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.EditorOpeningContext;
import de.dorrevia.mtext.workbench.common.editor.ILoadingSourceContentEditorInputConfiguration;
import de.dorrevia.mtext.workbench.common.editor.LoadingSourceContentEditorInput;
import de.dorrevia.mtext.workbench.common.editor.ScenarioLoadingSourceContentEditorInputConfiguration;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.views.IDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.databinding.views.AbstractDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.doceditor.DocEditor;
import de.dorrevia.mtext.workbench.doceditor.Messages;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditorActionBarContributor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageService;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IShowEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.EditorSite;
import org.eclipse.ui.internal.PartSite;

/**
 * Eclipse editor class. A Swing editor will be integrated.
 */
public class DocumentEditor extends AbstractDocumentEditor implements IShowEditorInput
{
    /** Das Ziel-Element, das zuletzt ausgewählt wurde */
    private static QualifiedName LAST_SELECTED_DESTINATION =
        new QualifiedName("de.dorrevia.mtext.workbench", "documenteditor.LastSelectedDestination");

    /**
     * Key in the CONFIG_SECTION dialog-settings section that holds the initial auto-update flag as
     * a string; getAutoUpdateInitialState reads it and setAutoUpdateInitialState writes it.
     */
    private static String AUTO_UPDATE_STATE = "AutoUpdateInitialState";

    /**
     * Dialog-settings section name; the getter copes with the section being absent, and the setter
     * creates it on demand.
     */
    private static String CONFIG_SECTION = "DocumentEditor";

    /**
     * Created lazily by getAdapter on the first request for IDataBindingScenarioProvider and
     * reused after that.
     */
    private DocumentEditorDataBindingScenarioProvider mDocumentEditorDataBindingScenarioProvider;

    private IPerspectiveListener mPerspectiveListener;
    /**
     * Last editor-area visibility seen; it starts as true, so the action bars are only reworked
     * once the page reports a different visibility.
     */
    private boolean mEditorAreaVisible = true;

    public DocumentEditor()
    {
        // The listener is built here but only takes effect once init registers it with the page
        // service; dispose removes it again.
        mPerspectiveListener = new IPerspectiveListener()
        {
            @Override
            public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId)
            {
                updateActionBars(page);
            }
                    
            @Override
            public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
            {
                updateActionBars(page);
            }

            // Both perspective callbacks lead here, so a perspective change that leaves
            // editor-area visibility unchanged does nothing.
            private void updateActionBars(IWorkbenchPage page)
            {
                if (page.isEditorAreaVisible() != mEditorAreaVisible)
                {
                    mEditorAreaVisible = page.isEditorAreaVisible();
                    
                    IEditorPart activeEditor = page.getActiveEditor();
                    // Only when this editor is the active one does it rework the action bars;
                    // otherwise it just records the new visibility.
                    if (activeEditor.equals(DocumentEditor.this))
                    {
                        EditorSite site = (EditorSite) DocumentEditor.this.getSite();

                        // Falls back to the site's action-bar contributor when the editor has none
                        // of its own; if neither is an AbstractDocumentEditorActionBarContributor
                        // with action bars, nothing changes.
                        AbstractDocumentEditorActionBarContributor contributor = DocumentEditor.this.getActionContributor();
                        if (contributor == null)
                        {
                            IEditorActionBarContributor actionBarContributor = DocumentEditor.this.getEditorSite().getActionBarContributor();
                            if (actionBarContributor instanceof AbstractDocumentEditorActionBarContributor)
                                contributor = (AbstractDocumentEditorActionBarContributor)actionBarContributor;
                        }
                        if (contributor != null && contributor.getActionBars() != null)
                        {
                            IActionBars actionBars = contributor.getActionBars();
                            
                            IToolBarManager tb = actionBars.getToolBarManager();
                            // When the area becomes visible, toolbar and menu items are
                            // contributed, the contributor is activated for this editor, and then
                            // the site's action bars are activated; when it is hidden, the
                            // contributor is deactivated, its contributions are removed, and then
                            // the bars are deactivated.
                            if (mEditorAreaVisible)
                            {
                                contributor.contributeToToolBar(tb);
                                IMenuManager mm = actionBars.getMenuManager();
                                contributor.contributeToMenu(mm);
                                contributor.activate(DocumentEditor.this);
                                
                            	((PartSite)site).activateActionBars(true);
                            }
                            else
                            {
                            	contributor.deactivate(DocumentEditor.this);
                            	contributor.removeToolbarContribution(null, tb);
                                IMenuManager mm = actionBars.getMenuManager();
                            	contributor.removeMenuContribution(null, mm);
                            	
                            	((PartSite)site).deactivateActionBars(true);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the DocumentSource for the current input, which must be an IStorageEditorInput,
     * otherwise an IllegalArgumentException is thrown. A non-null testDocumentContent replaces the
     * stored content and is closed after reading. Failures from an invalid name, an unsupported
     * encoding or I/O are wrapped in a CoreException with an ERROR status and the
     * ERROR_LOADING_DOCUMENT message.
     */
    @Override
    public DocumentSource createDocumentSource(DocumentUserInformationProvider user, InputStream testDocumentContent) throws CoreException
    {
        IEditorInput editorInput = getEditorInput();
        if (!(editorInput instanceof IStorageEditorInput))
        	throw new IllegalArgumentException("Unsupported editor input type: " + editorInput.getClass());
        IStorageEditorInput storageInput = (IStorageEditorInput) editorInput;
        IStorage storage = storageInput.getStorage();

        DocumentName name;
        try
        {
            // The storage's OS path is prefixed with a backslash before it is parsed as a resource
            // name, and WorkbenchResourceType then adjusts the extension.
            name = DocumentName.fromResourceName("\\" + storage.getFullPath().toOSString());
            name = WorkbenchResourceType.fixDocumentNameExtension(name);
        }
        catch (InvalidFolderNameException e)
        {
            IStatus s =
                new Status(IStatus.ERROR,
                           "de.dorrevia.mtext.workbench.doceditor",
                           Messages.getString("DocumentEditor.ERROR_LOADING_DOCUMENT"),
                           e);
            throw new CoreException(s);
        }

        final UI ui = UI.getInstance();

        String encoding;
        // Storage that reports its own charset wins; otherwise the encoding configured for the
        // Swing UI is used.
        if (storage instanceof IEncodedStorage)
            encoding = ((IEncodedStorage) storage).getCharset();
        else
            encoding = ui.getConfiguration().getEncoding();

        // Only a workspace file input yields an IFile; it later supplies the CHANGED_ON timestamp.
        IFile file = null;
        if (storageInput instanceof IFileEditorInput)
        {
            file = ((IFileEditorInput) storageInput).getFile();
        }

        try
        {
        	Document document = null;
        	List<MTextFormatException> errors = null;
            SourceContent content;
            // A loading input supplies already loaded content together with a parsed Document, the
            // positions map and the load errors, each possibly null. This path is skipped when
            // test content is given, so that the test stream is read instead.
            if (editorInput instanceof LoadingSourceContentEditorInput && testDocumentContent == null)
            {
            	LoadingSourceContentEditorInput input = (LoadingSourceContentEditorInput)editorInput;
            	
                // Loads through the Swing editor's resource provider, whereas the stream path uses
                // the UI's resource provider.
                content = input.loadSourceContent(getEditor().getResourceProvider());
                document = input.getDocument();
                setPositionsMap(input.getPositions());
                errors = input.getErrors();
            }
            else
            {
                // The finally block closes the stream whether reading succeeds or fails, and this
                // includes a stream passed in by the caller.
                InputStream stream = testDocumentContent == null ? storage.getContents() : testDocumentContent;
                try
                {
                    content = new SourceContent(storage.getName(), stream, encoding, true, ui.getResourceProvider());
                }
                finally
                {
                    stream.close();
                }
            }

            // Sets the editor's content description from the embedded data providers before the
            // DocumentSource is built.
            reportErrors(content);

            // Errors are null on the stream path and may be null from the loading input; an empty
            // list is substituted so DocumentSource always receives a list.
            if (errors == null)
            	errors = new ArrayList();
            
            DocumentSource docSource;
            EditorActionOpenData data;
            
            // A parsed Document is wrapped directly and its open data taken from it; otherwise
            // open data is built from the name and content. Both paths use full access rights.
            if (document != null)
            {
            	docSource = new DocumentSource(document, AccessRights.FULL_RIGHTS, errors);
            	data = docSource.getDocumentData(); 
            }
            else
            {
            	data = new EditorActionOpenData(name, content, false, AccessRights.FULL_RIGHTS, null, errors);
            	docSource = new DocumentSource(data, user);
	            // Only for newly built open data: a workspace file provides CHANGED_ON from its
	            // local timestamp, otherwise an IDocumentInformation adapter of the input, if
	            // present, fills the document properties.
	            if (file != null)
	            {
	                // take the change date from the local file
	                data.setDocumentProperty(DocumentProperty.CHANGED_ON, new Timestamp(file.getLocalTimeStamp()));
	            }
	            else
	            {
	            	IDocumentInformation documentInfo = (IDocumentInformation)editorInput.getAdapter(IDocumentInformation.class);
	            	if (documentInfo != null)
	            		data.assignDocumentProperties(documentInfo);
	            }
            }

            // Entries stored in the opening context under MOMS_PARAMETERS become user-defined
            // properties named "*MOMS-" plus the key, with underscores in the values escaped. For
            // example, key id with value a_b becomes *MOMS-id = a<A5F>b. Without that context or
            // that entry, no properties are set.
            Map<String, Object> openParams = EditorOpeningContext.get();
            if (openParams != null)
            {
                @SuppressWarnings("unchecked")
                Map<String, String> momsParams = (Map<String, String>)openParams.get("MOMS_PARAMETERS");
                if (momsParams != null)
                {
                    MultiProperties props = new MultiProperties();
                    for (Map.Entry<String, String> e: momsParams.entrySet())
                        props.put("*MOMS-" + e.getKey(), replaceSpecialChars(e.getValue()));
                    data.setUserDefinedProperties(props);
                    return docSource;
                }
            }
            return docSource;
        }
        catch (UnsupportedEncodingException e)
        {
            IStatus s = new Status(IStatus.ERROR,
                                   "de.dorrevia.mtext.workbench.doceditor",
                                   Messages.getString("DocumentEditor.ERROR_LOADING_DOCUMENT"),
                                   e);
            throw new CoreException(s);
        }
        catch (IOException e)
        {
            IStatus s = new Status(IStatus.ERROR,
                                   "de.dorrevia.mtext.workbench.doceditor",
                                   Messages.getString("DocumentEditor.ERROR_LOADING_DOCUMENT"),
                                   e);
            throw new CoreException(s);
        }
    }

    /**
     * Copies the value character by character, replacing each underscore with the literal marker
     * <A5F>; for example, x_y becomes x<A5F>y and an empty value gives an empty string.
     */
    private String replaceSpecialChars(String value)
    {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);
            switch (c)
            {
            	case '_':
            		result.append("<A5F>");
            		break;
            	default:
            		result.append(c);
            		break;
            }
        }
        return result.toString();
    }

    /**
     * Collects the names of embedded data-model node instances whose node's error handler reports
     * errors, joined in iteration order, and shows them after the EVAL_ERROR message as the
     * content description. With no such instance the description is cleared to an empty string.
     */
    private void reportErrors(SourceContent content)
    {
        String msg = "";
        
        for (final DataProvider dataProvider: content.getEmbeddedObjects().getDataProvidersIterable())
        {
            if (dataProvider instanceof DataModelNodeInstance)
            {
                DataModelNodeInstance instance = (DataModelNodeInstance) dataProvider;
                if (instance.getNode().getErrorHandler().containsErrors(instance))
                    msg += (msg.isEmpty() ? "" : " ,") + dataProvider.getName();
            }
        }

        setContentDescription(msg.isEmpty() ? "" : Messages.getString("DocumentEditor.EVAL_ERROR") + msg);
    }

    @Override
    protected String getErrorMarkerId()
    {
        return "de.dorrevia.mtext.workbench.doceditor.MTextFormatError";
    }

    /**
     * Does nothing when the same input is shown again. For a dirty editor the user is asked first:
     * cancel aborts and keeps the old input, yes runs Save As, and no discards the changes.
     */
    @Override
    public void showEditorInput(IEditorInput editorInput)
    {
    	if (editorInput != null && editorInput.equals(getEditorInput()))
    		return;

        if (isDirty())
        {
            Boolean result =
                CommonPlugin.questionYesNoCancelMessage(Messages.getString("DocumentEditor.QUESTION"), Messages.getString("DocumentEditor.SaveDataBindingTestDocument"));
            if (result == null)
                return;
            if (Boolean.TRUE.equals(result))
                doSaveAs();
        }

        setInput(editorInput);

        // With auto-load and auto-update both active, a loading input is reloaded by switching
        // auto-update on; any other input, and every case without auto-update, is reloaded from
        // source directly.
        if (isAutoLoadContent() && mAutoUpdateActive)
        {
            if (getEditorInput() instanceof LoadingSourceContentEditorInput)
            {
                // The toggle action does the reloading
                setAutoUpdate(true, false);
            }
            else
            {
                // The toggle action would do nothing
                reloadFromSource();
            }
        }
        else
        {
            reloadFromSource();
        }
    }

    /**
     * Returns the shared scenario provider for IDataBindingScenarioProvider requests; every other
     * adapter type goes to the superclass.
     */
    @Override
    public Object getAdapter(Class adapter)
    {
        if (IDataBindingScenarioProvider.class.equals(adapter))
        {
            if (mDocumentEditorDataBindingScenarioProvider == null)
                mDocumentEditorDataBindingScenarioProvider = new DocumentEditorDataBindingScenarioProvider();
            return mDocumentEditorDataBindingScenarioProvider;
        }

        return super.getAdapter(adapter);
    }

    /**
     * Exposes the data-binding scenarios of the current input; each operation becomes a no-op or
     * returns an empty result when the input has no scenario configuration.
     */
    private class DocumentEditorDataBindingScenarioProvider extends AbstractDataBindingScenarioProvider
    {
        /**
         * Activates the scenario by name and clears the cached content of a loading input, so that
         * the reload has to load the source again with the new scenario.
         */
        public void executeScenario(Scenario scenario)
        {
        	ScenarioLoadingSourceContentEditorInputConfiguration scenarioConfiguration = getScenarioConfiguration();
            if (scenarioConfiguration == null)
            	return;
            
            scenarioConfiguration.setActiveScenarioName(scenario.getName());

            // reload
            IEditorInput editorInput = getEditorInput();
            if (editorInput instanceof LoadingSourceContentEditorInput)
            {
            	LoadingSourceContentEditorInput input = (LoadingSourceContentEditorInput)editorInput;
                input.clearContent();
            }

            reloadFromSource();
        }

        public Scenario getActiveScenario()
        {
        	ScenarioLoadingSourceContentEditorInputConfiguration scenarioConfiguration = getScenarioConfiguration();
            if (scenarioConfiguration == null)
            	return null;
            
            Scenario activeScenario = scenarioConfiguration.getActiveScenario();
            return activeScenario;
        }

        /**
         * Returns an empty list rather than null when there is no scenario configuration.
         */
        public List<Scenario> getAvailableScenarios()
        {
        	ScenarioLoadingSourceContentEditorInputConfiguration scenarioConfiguration = getScenarioConfiguration();
            if (scenarioConfiguration == null)
            	return Collections.EMPTY_LIST;

            List<Scenario> availableScenarios = scenarioConfiguration.getAvailableScenarios();
            return availableScenarios;
        }
        
        /**
         * Finds a configuration only on a LoadingSourceContentEditorInput whose configuration is
         * the scenario variant; every other case returns null, which each caller checks.
         */
        private ScenarioLoadingSourceContentEditorInputConfiguration getScenarioConfiguration()
        {
            IEditorInput editorInput = getEditorInput();
            if (editorInput instanceof LoadingSourceContentEditorInput)
            {
            	LoadingSourceContentEditorInput loadingSourceContentEditorInput = (LoadingSourceContentEditorInput)editorInput;
            	ILoadingSourceContentEditorInputConfiguration configuration = loadingSourceContentEditorInput.getConfiguration();
                if (configuration instanceof ScenarioLoadingSourceContentEditorInputConfiguration)
                	return (ScenarioLoadingSourceContentEditorInputConfiguration)configuration;
            }
            
            return null;
        }

		/**
		 * True only when the Swing editor exists and its document has a serial definition.
		 */
		public boolean canChangeSerialLetterInstance()
		{
			SwingEditor editor = getEditor();
			if (editor != null && editor.getDocument() != null && editor.getDocument().getSerialDef() != null)
				return true;
			
			return false;
		}
    }

    /**
     * Reads the destination stored as a persistent property on the input file; returns null when
     * there is no file, no stored value, or reading fails.
     */
    @Override
    public String getLastSelectedDestination()
    {
        IFile file = getInputFile();
        if (file != null)
        {
            try
            {
                return file.getPersistentProperty(LAST_SELECTED_DESTINATION);
            }
            catch (CoreException e)
            {
                // there's nothing we can (or should) do, simply return null below
            }
        }
        return null;
    }

    /**
     * Stores the destination on the input file; without a file, or when writing fails, the value
     * is dropped without notice.
     */
    @Override
    public void setLastSelectedDestination(String destination)
    {
        IFile file = getInputFile();
        if (file != null)
        {
            try
            {
                file.setPersistentProperty(LAST_SELECTED_DESTINATION, destination);
            }
            catch (CoreException e)
            {
                // don't propagate the exception
            }
        }
    }

    /**
     * Defaults to true when the section or the key is missing; a stored string other than "true"
     * (ignoring case) gives false.
     */
    @Override
    public boolean getAutoUpdateInitialState()
    {
        boolean result = true;
        IDialogSettings settings = DocEditor.getDefault().getDialogSettings();
        IDialogSettings section = settings.getSection(CONFIG_SECTION);
        if (section != null)
        {
            String stateStr = section.get(AUTO_UPDATE_STATE);
            if (stateStr != null)
                result = Boolean.valueOf(stateStr);
        }
        return result;
    }

    /**
     * Creates the section if needed and stores the flag as a string for getAutoUpdateInitialState
     * to read back.
     */
    @Override
    public void setAutoUpdateInitialState(boolean value)
    {
        IDialogSettings settings = DocEditor.getDefault().getDialogSettings();
        IDialogSettings section = DialogSettings.getOrCreateSection(settings, CONFIG_SECTION);
        section.put(AUTO_UPDATE_STATE, value);
    }
    
	@Override
	protected boolean isSaveBeforeInplaceEditNeeded() 
	{
		return true;
	}	

	/**
	 * Takes the page service from the given site and registers the perspective listener; dispose
	 * unregisters the same listener.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException 
	{
		super.init(site, input);
		IPageService ps = (IPageService) site.getService(IPageService.class);
		ps.addPerspectiveListener(mPerspectiveListener);
	}

	/**
	 * Unregisters the perspective listener before the superclass disposes the editor.
	 */
	@Override
	public void dispose()
	{
        IPageService ps = (IPageService) getSite().getService(IPageService.class);
        ps.removePerspectiveListener(mPerspectiveListener);
        super.dispose();
	}
}
