/*
 * Builds the interactive client on top of the server session. Construction links the editor's UI
 * singleton to this session: resources come from its internal resource provider, and storage goes
 * through a server-side provider. It then registers the session. close undoes the UI and registry
 * links even when closing on the server fails. Most public entry points first call
 * checkInstanceClosed, then hand the work to the UI singleton or to a template selection panel.
 * preloadEditor runs on a thread of its own and reports through a callback or, without one,
 * through a progress window and an error dialog.
 */
package de.dorrevia.mtext.client.impl.client;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.DataBindingTemplate;
import de.dorrevia.mtext.api.FilterParseException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.client.ClientConfigurationFactory;
import de.dorrevia.mtext.api.client.EditorPreloadProgressCallback;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.client.MTextClientException;
import de.dorrevia.mtext.api.client.MTextClientRegistry;
import de.dorrevia.mtext.api.client.TemplateSelectionPanel;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.UIWindowContext;
import de.dorrevia.mtext.client.ConfigurationUtils;
import de.dorrevia.mtext.client.MTextOptions;
import de.dorrevia.mtext.client.impl.server.MTextServerImpl;
import de.dorrevia.mtext.client.impl.server.ResourceProviderCaches;
import de.dorrevia.mtext.client.impl.server.UserCaches;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.ResourceInfoList;
import de.dorrevia.mtext.editor.ui.EditorProgress;
import de.dorrevia.mtext.editor.ui.ProgressOptions;
import de.dorrevia.mtext.editor.ui.ShowWindowConfiguration;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * The interactive client session: the server client's session whose documents, document list and
 * previews open in the desktop editor ({@link UI}), which reads its resources from this session.
 */
public class MTextClientImpl extends MTextServerImpl implements MTextClient
{
	public MTextClientImpl( ClientCommunication aCommLayer, String aUserName, String aPassword, TaskResultInit aData,
			MTextOptions aOptions, Properties originalConfiguration, ResourceProviderCaches caches,
			boolean usingSSO, boolean autoLogin, UserCaches aUserCache )
	{
		super( aCommLayer, aUserName, aPassword, aData, aOptions, originalConfiguration, caches, usingSSO,
				autoLogin, aUserCache );
		// the editor windows of this client read templates, models and the configuration from the server
		UI.getInstance().setResourceProviderFactory( this, this::getInternalResourceProvider );
		// and keep their documents, folders and templates on the server
		UI.getInstance().setServerSideProvider( new MTextClientServerSideProvider( this ) );
		// Registered only after both UI links exist; close drops the entry again in its finally
		// block.
		MTextClientRegistry.register( this );
	}

	@Override
	protected ConfigurationFactory createConfigurationFactory()
	{
		// Replaces the server session's configuration factory with the client variant.
		return new ClientConfigurationFactoryImpl();
	}

	@Override
	public ClientJobImpl createJob() throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		// Each call gives a fresh job; the server-side provider makes one per storage operation
		// and either executes or aborts it.
		return new ClientJobImpl( this );
	}

	@Override
	public void close() throws MTextInstanceClosedException, MTextCommunicationException
	{
		// The finally block detaches the editor windows and the registry entry even when the
		// server close throws, so a failed close leaves no UI bound to this session.
		try
		{
			super.close();
		}
		finally
		{
			UI.getInstance().mtextClientClosed( this );
			MTextClientRegistry.unregister( this );
		}
	}

	/** The window configuration of this client's user, with the API configuration handed on. */
	ShowWindowConfiguration newWindowConfiguration( Configuration configuration )
	{
		ShowWindowConfiguration result = new ShowWindowConfiguration();
		result.setDocumentUserInformation( getUserInformationProvider() );
		result.setApiConfiguration( configuration );
		// A null configuration still yields a window configuration carrying the user information;
		// only the container is skipped.
		if (configuration != null)
			result.setContainer( configuration.get( "container" ) );
		return result;
	}

	public TemplateSelectionPanel newTemplateSelectionPanel( Configuration config ) throws FilterParseException
	{
		// Fails early on a closed session, before any panel is built.
		checkInstanceClosed();
		return new TemplateSelectionPanelImpl( this, config );
	}

	/** The template selection panel in a modal dialog; the chosen template, null when cancelled. */
	public DataBindingTemplate showTemplateSelectionDialog( Configuration config ) throws FilterParseException
	{
		checkInstanceClosed();
		TemplateSelectionPanelImpl panel = new TemplateSelectionPanelImpl( this, config );
		// The parent is used only when it is an AWT Component; any other value, or a null config,
		// gives the dialog no parent.
		Object parent = config == null ? null : config.get( ClientConfigurationFactory.TEMPLATE_DIALOG_PARENT );
		int answer = JOptionPane.showConfirmDialog( parent instanceof Component ? (Component) parent : null, panel.getControl(),
				ConfigurationUtils.getStringValue( config, ClientConfigurationFactory.TEMPLATE_DIALOG_CAPTION, null ),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE );
		// Any answer other than OK returns null, including closing the dialog; OK with nothing or
		// a folder chosen also yields null through getSelection.
		return answer == JOptionPane.OK_OPTION ? panel.getSelection() : null;
	}

	/**
	 * Reads, in a thread of its own, what this session's editor windows read again for a document
	 * family and locale: the family's models as the model dialog lists them, kept by the session's
	 * resource provider caches, and the locale's spelling dictionary, kept by the spell factory.
	 * A template name names a document family (project); one that the server lacks is skipped.
	 */
	public void preloadEditor( String[] templateNames, Locale[] locales, EditorPreloadProgressCallback callback )
	{
		// Without locales, only the JVM default locale is preloaded.
		Locale[] preloadLocales = locales != null ? locales : new Locale[] { Locale.getDefault() };
		// A progress window is made only when no callback is given, so progress is null exactly
		// when callback is not; every later use relies on that pairing.
		EditorProgress progress = callback != null ? null : new EditorProgress( null, new ProgressOptions( ProgressOptions.ALL ) );
		// The caller returns at once; results arrive only through the callback or the dialog.
		new Thread( () -> {
			UI ui = UI.getInstance();
			Exception failure = null;
			if (progress != null)
			{
				progress.setCancelText( "Cancel" );
				progress.start();
			}
			try
			{
				IResourceProvider provider = ui.getResourceProvider( this );
				// The server's projects; a template name whose family is not among them is
				// dropped.
				List<FolderName> projects = Arrays.asList( provider.listProjects() );
				List<FolderName> families = new ArrayList<>();
				// A null array gives no families, so the loops do nothing and the run ends as
				// finished.
				for (String name : templateNames != null ? templateNames : new String[0])
				{
					try
					{
						FolderName family = FolderName.fromProjectName( name );
						if (projects.contains( family ))
							families.add( family );
					}
					catch (InvalidFolderNameException e)
					{
						// no document family of that name
					}
				}
				if (progress != null)
					progress.setProgressRange( 0, families.size() * preloadLocales.length );
				for (FolderName family : families)
				{
					for (Locale locale : preloadLocales)
					{
						// Cancelling returns from the thread's work; the finally block still stops
						// the progress, and no dialog or callback follows.
						if (progress != null && progress.isCanceled())
							return;
						String caption = "Preparing the editor for " + family.getProjectName() + " (" + locale.getDisplayName() + ")";
						if (callback != null)
							callback.task( caption );
						else
							progress.setMessage( caption );
						// The list built here is dropped; the call is made only for its reading.
						provider.listResources( new ResourceInfoList( family, false ), family, null, ResourceType.MODEL, null, true, locale );
						// The returned spell object is not used.
						ui.getMSpell( locale );
						if (progress != null)
							progress.progress( 1 );
					}
				}
			}
			catch (ProviderException | RuntimeException e)
			{
				// The first failing pair ends the whole preload; later pairs are not tried.
				failure = e;
			}
			finally
			{
				if (progress != null)
					progress.stop();
			}
			// Reporting happens after the progress window has stopped. Without a callback, success
			// shows nothing and a failure shows an error dialog.
			if (callback == null)
			{
				if (failure != null)
					JOptionPane.showMessageDialog( null, "The editor could not be preloaded: " + failure.getMessage(), null,
							JOptionPane.ERROR_MESSAGE );
			}
			else if (failure != null)
				callback.failed( failure );
			else
				callback.finished();
		}, "Editor preload" ).start();
	}

	public void showDocumentListUI( Configuration config ) throws MTextInstanceClosedException, MTextClientException
	{
		checkInstanceClosed();
		// Without the INITIAL_FOLDER key the home folder is used; any other value is read as a
		// folder name.
		String initial = ConfigurationUtils.getStringValue( config, ClientConfigurationFactory.INITIAL_FOLDER,
				ClientConfigurationFactory.INITIAL_FOLDER_HOME );
		try
		{
			FolderName folder = ClientConfigurationFactory.INITIAL_FOLDER_HOME.equals( initial ) ? getHomeFolder()
					: new FolderName( initial );
			UI.getInstance().showDocumentListWindow( newWindowConfiguration( config ), folder, this );
		}
		catch (OperationFailedException e)
		{
			// Editor failures are rethrown as client exceptions with the same message and cause.
			throw new MTextClientException( e.getMessage(), e );
		}
	}

	public boolean closeAllWindows( boolean forceClose ) throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		// The UI is handed the negation of forceClose.
		return UI.getInstance().closeAllWindows( this, !forceClose );
	}

	public UIWindowContext[] getWindows() throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		// The UI is asked with this client, so only this session's windows are returned.
		return UI.getInstance().getWindows( this );
	}
}
