/*
 * Serves the editor's server-side requests when documents are plain files in Eclipse workspace
 * projects. openDocument maps a project-folder DocumentName to a workspace IFile and wraps its
 * bytes in a SourceContent. Project listing wraps each workspace project in a ProjectInformation
 * that reads its configuration file lazily. Requests about document versions go first to the
 * registered RemoteDocumentProvider objects, in registration order, and the first answer wins;
 * version listing and print retrieval fall back to the superclass. formatDocumentContentForOMS
 * runs the configured formatter for "OMS" output and collects each produced document, together
 * with its extension user data, through a PostProcessor.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.SearchTreeRoot;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.OmsState;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationFactoryBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentTemplateRoot;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.common.ISystemFolder;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.ui.DocumentExportException;
import de.dorrevia.mtext.editor.ui.DocumentStorageException;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.KernelNotAvailableException;
import de.dorrevia.mtext.editor.ui.LocalServerSideProvider;
import de.dorrevia.mtext.editor.ui.RetrievePrintLstResult;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.FormatterException;
import de.dorrevia.mtext.format.MTextFormatter;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.ext.FormatterExtensionContext;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Element;

/**
 * A server side provider which operates on an ordinary source file. The source contained
 * in the referenced file is directly opened within the editor.
 * 
 */
public class WorkspaceServerSideProvider extends LocalServerSideProvider
{
    /**
     * Hook for repositories that can supply document versions; each provider declines by returning
     * null, and the caller then asks the next registered provider.
     */
    public static interface RemoteDocumentProvider
    {
        /**
         * Open the specified document from a remote repository. Returns null if the document could
         * not be opened from this remote repository.
         */
        EditorActionOpenData openDocumentVersion(DocumentName documentName, DocumentVersion documentVersion, String userPassword) throws DocumentStorageException;
        
        /**
         * A null or empty array counts as no answer; a thrown exception is logged by the caller,
         * and the next provider is tried.
         */
        DocumentVersion[] getDocumentVersions(DocumentName documentName) throws OperationFailedException;
        
        /**
         * Consulted only when a concrete version is requested; a null result passes the request on
         * to the next provider.
         */
        RetrievePrintLstResult retrievePrintLst(DocumentName documentName, DocumentVersion documentVersion, String printerName,
                String[] additionalPrinterNames, MultiProperties printerOptions, String userPassword, IInternalDebugger debugger)
        throws OperationFailedException;
    }
    
    /**
     * Both messages are resolved once, when the class is initialised, and are reused by every
     * method that rejects an operation.
     */
    private static final String ONLY_DOCUMENTS_FROM_PROJECTS = Messages.getString("WorkspaceServerSideProvider.ERR_ONLY_PROJECT_DOCUMENTS");
    private static final String NOT_SUPPORTED_IN_THE_WORKBENCH = Messages.getString("WorkspaceServerSideProvider.ERR_NOT_SUPPORTED");
    /**
     * Stays null until the first addRemoteDocumentProvider call, which is why every method that
     * reads it checks for null first; list order is the order in which providers are consulted.
     */
    private ArrayList<RemoteDocumentProvider> mRemoteProviders;
    
    protected IResourceProvider getResourceProvider()
    {
        // Taken from the plugin singleton on each call; every SourceContent created by
        // openDocument is bound to this provider.
        return CommonPlugin.getInstance().getResourceProvider();
    }

    public void closeDocument(DocumentName documentName) throws DocumentStorageException
    {
        // Not required in the workbench
    }

    public DocumentName copyDocument(DocumentName sourceDocument, String password, DocumentName destinationDocument, boolean override)
            throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public EditorActionOpenData createDocument(String temporaryDocumentKey, FolderName base, DocumentName documentName, String description, Content content,
            Properties userDefinedProperties, String password, boolean overwrite, boolean versioning) throws DocumentStorageException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public IDocumentFolder createFolder(IDocumentFolder inFolder, String newFolderName) throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public void deleteDocument(DocumentName documentName, String password) throws DocumentStorageException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public void deleteFolder(IDocumentFolder folder) throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }
    
    /**
     * IProjectInformation view of one workspace project: the name comes straight from the
     * IProject, while description, icon and template root come from the project's configuration
     * file, which is parsed at most once when a read succeeds.
     */
    private static class ProjectInformation implements IProjectInformation
    {
        private final IProject mProject;
        /**
         * Null until a read succeeds; it also stays null when the file is missing or reading
         * fails, and in that case each later getter tries the read again.
         */
        private RuntimeProjectInformationBase mProjectInfo;

        ProjectInformation(IProject project)
        {
            mProject = project;
        }
        
        public String getName()
        {
            return mProject.getName();
        }
        
        public String getDescription()
        {
            RuntimeProjectInformationBase project = getProjectInfo();
            // A project without readable configuration reports an empty description, but a null
            // icon and a null template root.
            return project == null ? "" : project.getDescription();
        }
        
        public String getIcon()
        {
            RuntimeProjectInformationBase project = getProjectInfo();
            return project == null ? null : project.getIcon();
        }
        
        /**
         * Reads .project.configuration at the project root with a new factory, and caches the
         * result only when the file exists and parsing completes.
         */
        private RuntimeProjectInformationBase getProjectInfo()
        {
            if (mProjectInfo == null)
            {
                RuntimeProjectInformationFactoryBase factory = new RuntimeProjectInformationFactoryBase();
                try
                {
                    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                    IFile resource = root.getProject(getName()).getFile(".project.configuration");
                    if (resource.exists())
                    {
                        InputStream contents = resource.getContents();
                        try
                        {
                            mProjectInfo = factory.read(getName(), contents);
                        }
                        finally
                        {
                            // Closed in finally, so the stream is released even when parsing
                            // throws.
                            contents.close();
                        }
                    }
                }
                catch (IOException e)
                {
                }
                catch (CoreException e)
                {
                }
            }
            // IO and Core failures are swallowed above, so callers get null here just as for a
            // missing file.
            return mProjectInfo;
        }
        
        public IDocumentTemplateRoot getDocumentTemplateRoot()
        {
            RuntimeProjectInformationBase project = getProjectInfo();
            return project == null ? null : (IDocumentTemplateRoot) project.getTemplateRoot();
        }
        
        @Override
        public String toString()
        {
            return mProject.getName();
        }
    }

    /**
     * Returns one wrapper per project returned by getProjects, in that order; the folder argument
     * is not used, and no configuration file is read until a getter asks for it.
     */
    public IProjectInformation[] getAvailableProjects(FolderName documentFoldername) throws SeriousStorageException
    {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject[] projects = root.getProjects();
        IProjectInformation[] result = new IProjectInformation[projects.length];
        for (int i = 0; i < projects.length; i++)
        {
            result[i] = new ProjectInformation(projects[i]);
        }
        
        return result;
    }

    public IDocumentFolder getRootDocumentFolder() throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public ISystemFolder getFavouriteRoot() throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public EditorActionOpenData openDocument(DocumentName documentName, String userPassword, boolean readOnly)
            throws DocumentStorageException
    {
        // A name outside a project subfolder raises IllegalArgumentException, not
        // DocumentStorageException, so callers must be ready for both.
        checkIsFromProject(documentName);
        
        // The name becomes a workspace path; findMember returns null for a missing path, and
        // folders or projects are not IFiles.
        IPath path = PathUtil.fromDocumentName(documentName, null);
        
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResource member = root.findMember(path);
        // Handles both a missing member and a non-file member by reporting a FileNotFoundException
        // wrapped with the document name.
        if (!(member instanceof IFile))
        {
            throw new DocumentStorageException(new FileNotFoundException(path.toString()), documentName);
        }
        IFile resource = (IFile) member;
        
        try
        {
            InputStream fileContent = resource.getContents();
            try
            {
                // The file name and the workspace charset go with the stream so SourceContent can
                // decode it; getCharset can throw CoreException, which is handled below.
                SourceContent content = new SourceContent(resource.getName(), fileContent, resource.getCharset(), getResourceProvider());
                // Read-only status follows the workspace file flag, while the access rights are
                // always FULL_RIGHTS.
                return new EditorActionOpenData(documentName, content,
                        resource.isReadOnly(), AccessRights.FULL_RIGHTS, null);
            }
            finally
            {
                // Closed whether or not building the SourceContent succeeded.
                fileContent.close();
            }  
        }
        catch (UnsupportedEncodingException e)
        {
            // Encoding, workspace and IO failures all surface as DocumentStorageException tagged
            // with the document name.
            throw new DocumentStorageException(e, documentName);
        }
        catch (CoreException e)
        {
            throw new DocumentStorageException(e, documentName);
        }
        catch (IOException e)
        {
            throw new DocumentStorageException(e, documentName);
        }
    }
    
    /**
     * A provider's exception propagates at once and ends the loop; if no provider answers, or none
     * is registered, there is no local fallback and the method always throws.
     */
    @Override
    public EditorActionOpenData openDocumentVersion(DocumentName documentName,
    									            DocumentVersion version,
    									            String userPassword) 
    throws DocumentStorageException
    {
    	if (mRemoteProviders != null)
    	{
    		for (RemoteDocumentProvider provider : mRemoteProviders)
    		{
    			EditorActionOpenData result = provider.openDocumentVersion(
    					documentName, version, userPassword);
    			
    			if (result != null)
    			{
    				return result;
    			}
    		}
    	}
    	
    	// Carries a fixed English text plus a localized message built from the same name and
    	// version.
    	throw new DocumentStorageException(MessageFormat.format("Document \"{0}\", version \"{1}\" could not be found.", documentName, version), 
    			Messages.format("WorkspaceServerSideProvider.DocumentVersionNotFound", documentName, version), 
    			documentName);
    }

    private void checkIsFromProject(DocumentName documentName)
    {
        if (!documentName.getFolderName().isProjectSubfolder())
        {
            throw new IllegalArgumentException(ONLY_DOCUMENTS_FROM_PROJECTS);
        }
    }

    public void refreshDocumentList(FolderName name) throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public void refreshFolderList() throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public DocumentName renameDocument(DocumentName sourceDocument, String password, DocumentName destinationDocument, boolean override)
            throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public OmsState cancelOmsDocument(String downloadID) throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public OmsState getOmsDocumentState(String downloadID) throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public void setupEditorExtension(Editor editor, DocumentName documentName)
    {
    }

    public void updateResources(FolderName folderName, boolean recursive)
    {
    }

    public IResourceProvider wrapResourceProvider(IResourceProvider resourceProvider)
    {
        // Returned unchanged; no wrapping happens in the workbench.
        return resourceProvider;
    }

    public SearchTreeRoot getTemplateSearchTreeRoot() throws OperationFailedException
    {
        // TODO: Find a way to unify kernel and workbench
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    /**
     * Each call returns a new, empty instance, so changes made to it are not kept.
     */
    public FavouriteResources getFavouriteTemplates()
    {
        // TODO: Enable templates view for the workbench
        return new FavouriteResources();
    }

    public void storeFavouriteTemplates(FavouriteResources favourites) throws OperationFailedException
    {
        // TODO: Enable templates view for the workbench
        throw new OperationFailedException(new KernelNotAvailableException());
    }

    public void changeUserPassword(String oldPassword, String newPassword) throws OperationFailedException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_IN_THE_WORKBENCH);
    }

    public boolean isChangeUserPasswordSupported()
    {
        // False, matching changeUserPassword, which always throws.
        return false;
    }
    
    /**
     * Unlike openDocumentVersion, a failing provider is logged and skipped, and an empty array is
     * treated like null; if no provider answers, the superclass result is returned.
     */
    @Override
    public DocumentVersion[] getDocumentVersions(DocumentName documentName) throws OperationFailedException
    {
        if (mRemoteProviders != null)
        {
            for (RemoteDocumentProvider provider : mRemoteProviders)
            {
                try 
                {
                    DocumentVersion[] result = provider.getDocumentVersions(documentName);
                    if (result != null && result.length > 0)
                    {
                        return result;
                    }
                }
                catch (OperationFailedException e)
                {
                    CommonPlugin.logError(getClass(), e.getMessage(), e);
                }
            }
        }
        
        return super.getDocumentVersions(documentName);
    }
    
    @Override
    public RetrievePrintLstResult retrievePrintLst(DocumentName documentName, DocumentVersion version, String printerName,
            String[] additionalPrinterNames, MultiProperties printerOptions, String userPassword, IInternalDebugger debugger)
    throws OperationFailedException
    {
        // Remote providers are tried only when a version is given; with a null version the request
        // goes straight to the superclass.
        if (version != null && mRemoteProviders != null)
        {
            for (RemoteDocumentProvider provider : mRemoteProviders)
            {
                try 
                {
                    RetrievePrintLstResult result = provider.retrievePrintLst(documentName, version, printerName, 
                            additionalPrinterNames, printerOptions, userPassword, debugger);
                    
                    if (result != null)
                    {
                        return result;
                    }
                }
                catch (OperationFailedException e)
                {
                    CommonPlugin.logError(getClass(), e.getMessage(), e);
                }
            }
        }
        
        return super.retrievePrintLst(documentName, version, printerName, additionalPrinterNames, printerOptions, userPassword, debugger);
    }
    
    /**
     * The provider is appended, so it is consulted after those already registered; adding the same
     * provider twice makes it be asked twice.
     */
    public void addRemoteDocumentProvider(RemoteDocumentProvider provider)
    {
        if (mRemoteProviders == null)
        {
            mRemoteProviders = new ArrayList<RemoteDocumentProvider>();
        }
        
        mRemoteProviders.add(provider);
    }
    
    /**
     * Removes only the first matching entry; the list stays allocated when empty, which the
     * consulting loops handle.
     */
    public void removeRemoteDocumentProvider(RemoteDocumentProvider provider)
    {
        if (mRemoteProviders != null)
        {
            mRemoteProviders.remove(provider);
        }
    }
    
    /**
     * Two parallel lists: entry i of the user data belongs to output document i, because
     * postProcess appends to both lists together and keeps their sizes equal.
     */
    public static class FormatDocumentContentResult
    {
        /**
         * Both lists are held as passed in; getMFD and getExtensionContextUserData throw for an
         * index outside zero to getMFDCount minus one.
         */
        private final List<byte[]> mMFDs;
        private final List<Map<Object, Object>> mExtensionContextUserData;

        public FormatDocumentContentResult(List<byte[]> mfds, List<Map<Object, Object>> extensionContextUserData)
        {
            mMFDs = mfds;
            mExtensionContextUserData = extensionContextUserData;
        }
        
        public byte[] getMFD(int i)
        {
            return mMFDs.get(i);
        }
        
        public int getMFDCount()
        {
            return mMFDs.size();
        }
        
        public Map<Object, Object> getExtensionContextUserData(int i)
        {
        	return mExtensionContextUserData.get(i);
        }
    }

    public FormatDocumentContentResult formatDocumentContentForOMS(final DocumentName documentName,
    		                                                      final DocumentMetadata documentMetadata, 
    		                                                      final SourceContent documentContent)
    throws OperationFailedException
    {
        try
        {
            MTextFormatterFactory factory = getConfiguredFormatterFactory();
            
            // Asks the configured factory for a formatter targeting "OMS" output, bound to the
            // workbench's user information provider.
            MTextFormatter formatter = factory.newFormatter(getDocumentUserInformation(), "OMS", null);

            // Both lists are filled by the post processor below, one entry per output document,
            // and are wrapped into the result afterwards.
            final List<byte[]> streams = new ArrayList<byte[]>();
            final List<Map<Object, Object>> extContextUserData = new ArrayList<Map<Object, Object>>();
            
            PostProcessor postProcessor = new PostProcessor()
            {
            	// Per-document state: prepareOutputStream creates a fresh buffer and postProcess
            	// takes its bytes, so for each output the formatter has to call them in that
            	// order.
            	ByteArrayOutputStream mStream;
            	FormatterExtensionContext mExtContext;

                public void setContext(ExtensionContext context) throws ExtensionException
                {
                    // Other context types are ignored and leave mExtContext null, which yields an
                    // empty user-data map.
                    if (context instanceof FormatterExtensionContext)
                    {
                        mExtContext = (FormatterExtensionContext)context;
                    }
                }

                public void configure(Element config) throws ExtensionException {}

                public OutputStream prepareOutputStream() throws ExtensionException
                {
                    mStream = new ByteArrayOutputStream();
                    return mStream;
                }

                public void postProcess() throws ExtensionException
                {
                    streams.add(mStream.toByteArray());

                    // A new map receives a shallow copy of the context's user data, so later
                    // changes to the context's own map do not alter the result.
                    Map<Object,Object> userData = new HashMap<Object, Object>();
                    if (mExtContext != null)
                    {
	                    if (mExtContext.getUserData() != null)
	                    {
	                        userData.putAll(mExtContext.getUserData());
	                    }
                    }
                    
                    // A map is added for every document, even an empty one, so the two lists stay
                    // aligned by index.
                    extContextUserData.add(userData);
                }
            };
            
            formatter.setPostProcessor(postProcessor);
            
            List<Exception> errors = new ArrayList<Exception>();
            // Errors are collected into the list instead of being thrown; for example, a single
            // collected error makes the check below abort the call, and any outputs already
            // gathered are discarded.
            formatter.format(documentContent, documentMetadata, errors);
            
            if (errors.size() > 0)
            {
            	// The exception carries the complete error list, plus a localized message naming
            	// the document.
            	throw new DocumentExportException("Formatting errors encountered while trying to export " + documentName, 
            			        			          formatLocalizedMessage("DOCUMENT_FORMATTING_FAILED", documentName), errors);
            }

            return new FormatDocumentContentResult(streams, extContextUserData);
        }
        catch (ConfigurationException e)
        {
            // Configuration, IO and formatter failures are all reported to the caller as
            // OperationFailedException.
            throw new OperationFailedException(e);
        }
        catch (IOException e)
        {
            throw new OperationFailedException(e);
        }
        catch (FormatterException e)
        {
            throw new OperationFailedException(e);
        }
    }

    @Override
    public String getServerDatabaseDescription()
    {
        // Empty because documents here come from the workspace, so no server database is named.
        return "";
    }

    @Override
    public String getServerDatabaseName()
    {
        return "";
    }
    
    @Override
    protected DocumentUserInformationProvider getDocumentUserInformation()
    {
        // Supplied by the plugin singleton; formatDocumentContentForOMS passes it to the formatter
        // factory.
        return CommonPlugin.getInstance().getDocumentUserInformationProvider();
    }

}
