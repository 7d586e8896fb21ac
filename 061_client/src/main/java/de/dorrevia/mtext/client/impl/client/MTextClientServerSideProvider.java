/*
 * Connects the editor's document operations to the server through the client session. Each storage
 * operation runs in a job of its own via inJob, which begins the job, runs the work, and executes
 * the job on success or aborts it on failure. Failures become DocumentStorageException through
 * storageError, or OperationFailedException in the folder calls. Documents opened for writing are
 * kept in mOpenDocuments until the editor closes them; read-only and version opens are closed on
 * the server again once their open data has been taken. Folder, template, favourite and server
 * information queries go straight to the client session.
 */
package de.dorrevia.mtext.client.impl.client;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.ProjectInformation;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.SearchTreeRoot;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.client.impl.server.CreateTextDocumentConfiguration;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.OmsState;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.common.ISystemFolder;
import de.dorrevia.mtext.editor.common.SystemFolder;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.ui.DocumentStorageException;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.IClientServerSideProvider;
import de.dorrevia.mtext.editor.ui.IEditorExtension;
import de.dorrevia.mtext.editor.ui.IEditorListener;
import de.dorrevia.mtext.editor.ui.LocalServerSideProvider;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server side provider of an interactive client session: the editor's document list, its
 * documents, folders, versions, templates and favourites are the server's, reached through the
 * session's server client; formatting runs locally with the session's resource provider, as the
 * local store's provider does.
 */
public class MTextClientServerSideProvider extends LocalServerSideProvider
		implements IClientServerSideProvider, IEditorExtension, IEditorListener
{
	/**
	 * The session used by every server call; set once at construction.
	 */
	private final MTextClientImpl mClient;

	/** The documents opened for writing from the editor, saved and closed through their job. */
	private final Map<DocumentName, DocumentImpl> mOpenDocuments = new ConcurrentHashMap<>();

	public MTextClientServerSideProvider( MTextClientImpl client )
	{
		mClient = client;
	}

	public MTextClient getMTextCLient()
	{
		return mClient;
	}

	@Override
	protected IResourceProvider getResourceProvider()
	{
		// Fetched anew from the UI singleton on each call, so it is whatever provider the session
		// registered there.
		return UI.getInstance().getResourceProvider( mClient );
	}

	@Override
	protected DocumentUserInformationProvider getDocumentUserInformation()
	{
		return mClient.getUserInformationProvider();
	}

	/** One piece of work in a job of its own, executed on the server when it is done. */
	private interface JobWork<T>
	{
		/**
		 * Receives a job that has already begun; any checked or runtime exception thrown here
		 * makes inJob abort the job.
		 */
		T run( ClientJobImpl job ) throws MTextException, IOException;
	}

	/**
	 * Begins a new job and runs the work in it. The job is executed only when the work returns
	 * normally. Any MTextException, IOException or runtime exception aborts the job and is
	 * rethrown unchanged.
	 */
	private <T> T inJob( JobWork<T> work ) throws MTextException, IOException
	{
		ClientJobImpl job = mClient.createJob();
		job.begin();
		T result;
		try
		{
			result = work.run( job );
		}
		catch (MTextException | IOException | RuntimeException e)
		{
			job.abort();
			throw e;
		}
		// Reached only after the work succeeded; the work's result is returned only after
		// execution.
		job.execute();
		return result;
	}

	/**
	 * An MTextException first goes through analyzeMTextException, which reports by throwing a more
	 * specific DocumentStorageException; that exception is returned here, not thrown. When the
	 * analysis returns normally, or the error is of another kind, a generic
	 * DocumentStorageException wraps it.
	 */
	private static DocumentStorageException storageError( Exception e, DocumentName name )
	{
		if (e instanceof MTextException)
		{
			try
			{
				analyzeMTextException( (MTextException) e, name );
			}
			catch (DocumentStorageException analyzed)
			{
				return analyzed;
			}
		}
		return new DocumentStorageException( e, name );
	}

	private static Configuration withPassword( Configuration configuration, String password )
	{
		// A null password leaves the configuration untouched; the same instance is returned so the
		// call can be nested.
		if (password != null)
			configuration.put( ConfigurationFactory.DOCUMENT_PASSWORD, password );
		return configuration;
	}

	private DocumentImpl open( DocumentName name, String password, DocumentAccessMode mode, DocumentVersion version )
			throws MTextException, IOException
	{
		return inJob( job -> {
			Configuration configuration = withPassword( job.getConfigurationFactory().newOpenTextDocumentConfiguration(), password );
			// Only a non-null version is put into the configuration.
			if (version != null)
				configuration.put( ConfigurationFactory.DOCUMENT_VERSION, version );
			// A job result that is not a DocumentImpl throws ClassCastException, which inJob
			// treats as a runtime failure and aborts the job.
			return (DocumentImpl) job.openTextDocument( name.getFullName(), mode, configuration );
		} );
	}

	private void closeServerDocument( DocumentImpl document ) throws MTextException, IOException
	{
		inJob( job -> {
			// The document came from an earlier job, so it is assigned to this new job before
			// being closed.
			job.assignDocument( document );
			document.close();
			return null;
		} );
	}

	@Override
	public EditorActionOpenData openDocument( DocumentName documentName, String password, boolean readOnly )
			throws DocumentStorageException
	{
		try
		{
			DocumentImpl document = open( documentName, password,
					readOnly ? DocumentAccessMode.SHARED_READ_ONLY : DocumentAccessMode.READ_WRITE, null );
			// Read-write documents are kept so that saveDocument and closeDocument find them
			// later.
			if (!readOnly)
				mOpenDocuments.put( documentName, document );
			EditorActionOpenData data = ClientJobImpl.getOpenData( document, readOnly );
			// Read-only documents are closed on the server right after getOpenData has taken what
			// the editor needs.
			if (readOnly)
				closeServerDocument( document );
			return data;
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			// Runtime exceptions of the API's own type are caught as well; other runtime
			// exceptions pass through unwrapped.
			throw storageError( e, documentName );
		}
	}

	public EditorActionOpenData openDocumentVersion( DocumentName documentName, DocumentVersion version, String password )
			throws DocumentStorageException
	{
		try
		{
			// Versions always open read-only and are closed again at once; they never enter
			// mOpenDocuments.
			DocumentImpl document = open( documentName, password, DocumentAccessMode.SHARED_READ_ONLY, version );
			EditorActionOpenData data = ClientJobImpl.getOpenData( document, true );
			closeServerDocument( document );
			return data;
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			throw storageError( e, documentName );
		}
	}

	/** Writes the editor's text as a new version of the document on the server. */
	public boolean saveDocument( Editor editor ) throws OperationFailedException
	{
		DocumentName name = editor.getDocument().getName();
		// A document not yet open for writing is opened first, which puts it into mOpenDocuments;
		// if that open fails, its DocumentStorageException leaves the method before any content is
		// read.
		if (!mOpenDocuments.containsKey( name ))
			openDocument( name, null, false );
		DocumentImpl document = mOpenDocuments.get( name );
		SourceContent content = editor.getDocumentSourceContent();
		try
		{
			inJob( job -> {
				job.assignDocument( document );
				// The second argument is the server's own versioning setting for this document.
				document.copyContentFrom( content, document.getDocumentInformation().isVersioning() );
				((PersistentTextDocument) document).save();
				return null;
			} );
			// Success always returns true; failures throw instead of returning false.
			return true;
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			throw storageError( e, name );
		}
	}

	public void setDeleteInGUI( Editor editor, boolean delete )
	{
		// deleting the document is the document list's task
	}

	public void closeDocument( DocumentName documentName ) throws DocumentStorageException
	{
		// Removing first means a repeated close, or a close for a document opened read-only, finds
		// nothing and returns. A document already closed is only dropped from the map, and a
		// failed server close still leaves the entry removed.
		DocumentImpl document = mOpenDocuments.remove( documentName );
		if (document == null || document.isClosed())
			return;
		try
		{
			closeServerDocument( document );
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			throw storageError( e, documentName );
		}
	}

	public EditorActionOpenData createDocument( String temporaryDocumentKey, FolderName base, DocumentName documentName,
			String description, Content content, Properties userDefinedProperties, String password, boolean overwrite,
			boolean versioning ) throws DocumentStorageException
	{
		try
		{
			// Creates, fills, saves and closes the document in one job. It is then opened for
			// writing in a second job, so the returned data also registers it in mOpenDocuments.
			inJob( job -> {
				CreateTextDocumentConfiguration configuration = (CreateTextDocumentConfiguration) job.getConfigurationFactory()
						.newCreateTextDocumentConfiguration();
				configuration.setOverwriteEnabled( overwrite );
				withPassword( configuration, password );
				DocumentImpl document = (DocumentImpl) job.createPersistentTextDocument( documentName.getFullName(), configuration );
				if (content != null)
					document.copyContentFrom( new SourceContent( content, getResourceProvider() ), versioning );
				if (description != null)
					document.setDocumentDescription( description );
				if (userDefinedProperties != null)
					document.setUserDefinedProperties( userDefinedProperties );
				((PersistentTextDocument) document).save();
				// Closed inside the creating job; the open at the end reopens it.
				document.close();
				return null;
			} );
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			throw storageError( e, documentName );
		}
		return openDocument( documentName, password, false );
	}

	public void deleteDocument( DocumentName documentName, String password ) throws DocumentStorageException
	{
		try
		{
			inJob( job -> {
				job.deletePersistentTextDocument( documentName.getFullName(),
						withPassword( job.getConfigurationFactory().newDeleteTextDocumentConfiguration(), password ) );
				return null;
			} );
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			throw storageError( e, documentName );
		}
	}

	public DocumentName copyDocument( DocumentName source, String password, DocumentName destination, boolean overwrite )
			throws OperationFailedException
	{
		try
		{
			inJob( job -> {
				job.copyPersistentTextDocument( source.getFullName(), destination.getFullName(),
						withPassword( job.getConfigurationFactory().newCopyTextDocumentConfiguration(), password ) );
				return null;
			} );
			// Returns the destination it was given, not a name reported by the server.
			return destination;
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			// Failures are reported under the source name.
			throw storageError( e, source );
		}
	}

	public DocumentName renameDocument( DocumentName source, String password, DocumentName destination, boolean overwrite )
			throws OperationFailedException
	{
		try
		{
			inJob( job -> {
				job.renamePersistentTextDocument( source.getFullName(), destination.getFullName(),
						withPassword( job.getConfigurationFactory().newRenameTextDocumentConfiguration(), password ) );
				return null;
			} );
			// As with copying, the given destination is returned and failures name the source.
			return destination;
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			throw storageError( e, source );
		}
	}

	@Override
	public void unlockDocument( DocumentName documentName ) throws OperationFailedException
	{
		try
		{
			inJob( job -> {
				job.unlockPersistentTextDocument( documentName.getFullName() );
				return null;
			} );
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			throw storageError( e, documentName );
		}
	}

	@Override
	public DocumentVersion[] getDocumentVersions( DocumentName documentName ) throws OperationFailedException
	{
		List<DocumentVersion> result = new ArrayList<>();
		try
		{
			// Opens the document read-only only to copy its version list, then closes it in a
			// second job.
			DocumentImpl document = open( documentName, null, DocumentAccessMode.SHARED_READ_ONLY, null );
			for (ReadOnlyListIterator<DocumentVersion> it = document.getDocumentInformation().getDocumentVersions(); it.hasNext();)
				result.add( it.next() );
			closeServerDocument( document );
		}
		catch (MTextException | MTextRuntimeException | IOException e)
		{
			throw storageError( e, documentName );
		}
		return result.toArray( new DocumentVersion[result.size()] );
	}

	public void setupEditorExtension( Editor editor, DocumentName documentName )
	{
		editor.setEditorExtension( this );
		// the server's document is closed with the editor's
		editor.removeEditorListener( this );
		// Removing first and then adding keeps a single registration when the same editor is set
		// up again, so documentClosed runs once per close.
		editor.addEditorListener( this );
	}

	/**
	 * Nothing to do on open: openDocument has already recorded any document kept for writing.
	 */
	public void documentOpened( Editor editor, Document document )
	{
	}

	public void documentClosed( Editor editor, Document document ) throws OperationFailedException
	{
		// Closes the server document of this name, if one was kept for writing.
		closeDocument( document.getName() );
	}

	public IDocumentFolder getRootDocumentFolder() throws OperationFailedException
	{
		try
		{
			// The cast needs the session's root folder to implement IDocumentFolder; API runtime
			// failures become OperationFailedException.
			return (IDocumentFolder) mClient.getRootFolder();
		}
		catch (MTextRuntimeException e)
		{
			throw new OperationFailedException( e );
		}
	}

	public void refreshFolderList() throws OperationFailedException
	{
		try
		{
			mClient.getRootFolder().refresh();
		}
		catch (MTextRuntimeException e)
		{
			throw new OperationFailedException( e );
		}
	}

	public void refreshDocumentList( FolderName folderName ) throws OperationFailedException
	{
		try
		{
			// The lookup by name can also fail with MTextException, so both kinds are wrapped.
			mClient.getFolderByName( folderName.getName() ).refresh();
		}
		catch (MTextException | MTextRuntimeException e)
		{
			throw new OperationFailedException( e );
		}
	}

	public IDocumentFolder createFolder( IDocumentFolder parentFolder, String name ) throws OperationFailedException
	{
		try
		{
			// A null parent creates the folder under the session's root folder; any other parent
			// is cast to AbstractFolder, so it must be one of the session's folders.
			AbstractFolder parent = parentFolder == null ? mClient.getRootFolder() : (AbstractFolder) parentFolder;
			return (IDocumentFolder) parent.createSubFolder( name );
		}
		catch (MTextException | MTextRuntimeException e)
		{
			throw new OperationFailedException( e );
		}
	}

	public void deleteFolder( IDocumentFolder folder ) throws OperationFailedException
	{
		try
		{
			((AbstractFolderImpl) folder).delete();
		}
		catch (MTextException | MTextRuntimeException e)
		{
			throw new OperationFailedException( e );
		}
	}

	/** The projects that the server offers for documents of the folder. */
	public IProjectInformation[] getAvailableProjects( FolderName folderName ) throws SeriousStorageException
	{
		List<IProjectInformation> result = new ArrayList<>();
		try
		{
			// A null folder name means the user's home folder.
			Folder folder = mClient.getFolderByName( folderName == null ? mClient.getHomeFolder().getName() : folderName.getName() );
			for (ReadOnlyListIterator<ProjectInformation> it = folder.getAvailableProjects(); it.hasNext();)
				result.add( (IProjectInformation) it.next() );
		}
		catch (MTextException | MTextRuntimeException e)
		{
			// a folder that the server can't give has no projects, as in the local store
		}
		return result.toArray( new IProjectInformation[result.size()] );
	}

	/** The server's favourites folder, made where it is missing, as the local store does. */
	public ISystemFolder getFavouriteRoot() throws OperationFailedException
	{
		try
		{
			mClient.getFolderByName( FolderName.FAVOURITES_ROOT_FOLDER.getName(), true );
		}
		catch (MTextException | MTextRuntimeException e)
		{
			throw new OperationFailedException( e );
		}
		// The rights function gives full rights for any folder name; the folder is built from the
		// fixed name, not from the server folder looked up above.
		return new SystemFolder( folderName -> AccessRights.FULL_RIGHTS, FolderName.FAVOURITES_ROOT_FOLDER );
	}

	/**
	 * Executes the data binding of the chosen template on a new temporary document of this session;
	 * its text opens in the editor under the given name.
	 */
	@Override
	public EditorActionOpenData performDatamapping( String projectName, DocumentName documentName,
			Collection<? extends KeyValueInformation> datasources, Collection<? extends KeyValueInformation> parameters,
			DocumentDataBinding binding ) throws MTextRuntimeException, MTextException, IOException, OperationFailedException
	{
		ClientJobImpl job = mClient.createJob();
		job.begin();
		try
		{
			// The temporary document takes the short name of the document name and no
			// configuration.
			DocumentImpl document = (DocumentImpl) job.createTemporaryTextDocument( documentName.getName(), null );
			try
			{
				document.executeDocumentDataBinding( binding );
			}
			catch (ScriptEvalException e)
			{
				// Script errors of the binding become OperationFailedException; other failures
				// pass through after the abort.
				throw new OperationFailedException( e );
			}
			EditorActionOpenData data = new EditorActionOpenData( documentName, ClientJobImpl.getSourceContent( document ),
					false, AccessRights.FULL_RIGHTS, null );
			data.setUserDefinedProperties( document.getPropertiesClone() );
			return data;
		}
		finally
		{
			// The job is aborted on success as well, so execute never runs. The temporary document
			// lives only until the open data has been taken from it.
			job.abort();
		}
	}

	public SearchTreeRoot getTemplateSearchTreeRoot() throws OperationFailedException
	{
		try
		{
			return mClient.getTemplateTree();
		}
		catch (MTextRuntimeException e)
		{
			throw new OperationFailedException( e );
		}
	}

	public FavouriteResources getFavouriteTemplates()
	{
		return mClient.loadFavouriteTemplates();
	}

	public void storeFavouriteTemplates( FavouriteResources favourites ) throws OperationFailedException
	{
		mClient.storeFavouriteTemplates( favourites );
	}

	public IResourceProvider wrapResourceProvider( IResourceProvider resourceProvider )
	{
		// Returns the provider unchanged; the session adds no wrapping.
		return resourceProvider;
	}

	/** The client session changes no password. */
	public void changeUserPassword( String oldPassword, String newPassword ) throws OperationFailedException
	{
		throw new OperationFailedException( new UnsupportedOperationException(
				formatLocalizedMessage( "ERROR_CHANGE_USER_PASSWORD_NOT_SUPPORTED" ) ) );
	}

	public boolean isChangeUserPasswordSupported()
	{
		// Matches changeUserPassword, which always throws.
		return false;
	}

	public String getServerDatabaseDescription()
	{
		return mClient.getServerDatabaseDescription();
	}

	public String getServerDatabaseName()
	{
		return mClient.getServerDatabaseName();
	}

	@Override
	public String getServerVersion()
	{
		// Null when the version properties lack the key, as Properties.getProperty returns.
		return mClient.getVersionInformation().getProperty( "Server.Version" );
	}

	/**
	 * Document states are not offered through the client session; this call and cancelOmsDocument
	 * always throw.
	 */
	public OmsState getOmsDocumentState( String documentId ) throws OperationFailedException
	{
		throw new OperationFailedException( new UnsupportedOperationException() );
	}

	public OmsState cancelOmsDocument( String documentId ) throws OperationFailedException
	{
		throw new OperationFailedException( new UnsupportedOperationException() );
	}
}
