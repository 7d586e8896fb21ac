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
import de.dorrevia.mtext.api.client.MTextClientRuntimeException;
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
import de.dorrevia.mtext.editor.ui.ShowWindowConfiguration;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.FolderName;

import java.awt.Component;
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
		MTextClientRegistry.register( this );
	}

	@Override
	protected ConfigurationFactory createConfigurationFactory()
	{
		return new ClientConfigurationFactoryImpl();
	}

	@Override
	public ClientJobImpl createJob() throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		return new ClientJobImpl( this );
	}

	@Override
	public void close() throws MTextInstanceClosedException, MTextCommunicationException
	{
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
		if (configuration != null)
			result.setContainer( configuration.get( "container" ) );
		return result;
	}

	public TemplateSelectionPanel newTemplateSelectionPanel( Configuration config ) throws FilterParseException
	{
		checkInstanceClosed();
		return new TemplateSelectionPanelImpl( this, config );
	}

	/** The template selection panel in a modal dialog; the chosen template, null when cancelled. */
	public DataBindingTemplate showTemplateSelectionDialog( Configuration config ) throws FilterParseException
	{
		checkInstanceClosed();
		TemplateSelectionPanelImpl panel = new TemplateSelectionPanelImpl( this, config );
		Object parent = config == null ? null : config.get( ClientConfigurationFactory.TEMPLATE_DIALOG_PARENT );
		int answer = JOptionPane.showConfirmDialog( parent instanceof Component ? (Component) parent : null, panel.getControl(),
				ConfigurationUtils.getStringValue( config, ClientConfigurationFactory.TEMPLATE_DIALOG_CAPTION, null ),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE );
		return answer == JOptionPane.OK_OPTION ? panel.getSelection() : null;
	}

	public void preloadEditor( String[] templateNames, Locale[] locales, EditorPreloadProgressCallback callback )
	{
		throw new MTextClientRuntimeException( "Preloading the editor is not available in this editor." );
	}

	public void showDocumentListUI( Configuration config ) throws MTextInstanceClosedException, MTextClientException
	{
		checkInstanceClosed();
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
			throw new MTextClientException( e.getMessage(), e );
		}
	}

	public boolean closeAllWindows( boolean forceClose ) throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		return UI.getInstance().closeAllWindows( this, !forceClose );
	}

	public UIWindowContext[] getWindows() throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		return UI.getInstance().getWindows( this );
	}
}
