/*
 * Wraps the editor's template tree panel for the client API. The constructor builds a data mapping
 * provider from the session's server-side and resource providers, adding an optional filter and
 * root folder taken from the configuration. It then applies the optional title and quick-search
 * setting. The wrapper passes itself to the panel as its wizard; its propertyChanged is handed on
 * to the API listeners as a SELECTION_PROPERTY change carrying the current selection.
 */
package de.dorrevia.mtext.client.impl.client;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DataBindingTemplate;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterParseException;
import de.dorrevia.mtext.api.client.ClientConfigurationFactory;
import de.dorrevia.mtext.api.client.TemplateSelectionPanel;
import de.dorrevia.mtext.client.ConfigurationUtils;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.datamapping.ApplicationSelectionPanelResult;
import de.dorrevia.mtext.editor.ui.datamapping.DataMappingProvider;
import de.dorrevia.mtext.editor.ui.datamapping.TemplateSearchTreeApplicationSelectionPanel;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.gui.IWizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The template page of the editor's New document wizard as a panel of the client session: the
 * server's template tree, the chosen template its selection.
 */
class TemplateSelectionPanelImpl implements TemplateSelectionPanel, IWizard
{
	/**
	 * Events fired through it name this wrapper as their source.
	 */
	private final PropertyChangeSupport mListeners = new PropertyChangeSupport( this );
	private final TemplateSearchTreeApplicationSelectionPanel mPanel;

	TemplateSelectionPanelImpl( MTextClientImpl client, Configuration config ) throws FilterParseException
	{
		UI ui = UI.getInstance();
		String filter = ConfigurationUtils.getStringValue( config, ClientConfigurationFactory.TEMPLATE_SELECTION_FILTER, null );
		String root = ConfigurationUtils.getStringValue( config, ClientConfigurationFactory.TEMPLATE_SELECTION_ROOT_FOLDER, null );
		// Absent keys give a null filter and a null root. A filter text that Filter.valueOf
		// rejects ends construction with its FilterParseException.
		DataMappingProvider provider = new DataMappingProvider( ui.getServerSideProvider( client ), ui.getResourceProvider( client ),
				filter == null ? null : Filter.valueOf( filter ), root == null ? null : FolderName.fromPath( root ) );
		// Passing this as the wizard ties the panel to propertyChanged and isValidationRequested
		// below.
		mPanel = new TemplateSearchTreeApplicationSelectionPanel( provider, ui.getBitmapResolver( client ), this, false );
		String title = ConfigurationUtils.getStringValue( config, ClientConfigurationFactory.TEMPLATE_SELECTION_PANEL_TITLE, null );
		if (title != null)
			mPanel.setPanelTitle( title );
		// Without the key, the panel keeps its own default visibility.
		mPanel.setQuickSearchVisible( ConfigurationUtils.getBooleanValue( config,
				ClientConfigurationFactory.TEMPLATE_SELECTION_SHOW_QUICK_SEARCH, mPanel.isQuickSearchVisible() ) );
	}

	public Object getControl()
	{
		// The panel itself, returned as Object for the caller to place.
		return mPanel;
	}

	public void addPropertyChangeListener( PropertyChangeListener l )
	{
		mListeners.addPropertyChangeListener( l );
	}

	public void removePropertyChangeListener( PropertyChangeListener l )
	{
		mListeners.removePropertyChangeListener( l );
	}

	/** The chosen template of the tree, null while none (or a folder) is chosen. */
	public DataBindingTemplate getSelection()
	{
		ApplicationSelectionPanelResult result = (ApplicationSelectionPanelResult) mPanel.getResult();
		// A null result gives null, and so does a template that is not a DataBindingTemplate.
		IDocumentTemplate template = result == null ? null : result.getSelectionResult().getTemplate();
		return template instanceof DataBindingTemplate ? (DataBindingTemplate) template : null;
	}

	/** The panel's selection changed. */
	public void propertyChanged( PropertyChangeEvent pce )
	{
		// A null old value makes PropertyChangeSupport fire every time, even when the selection is
		// unchanged or null.
		mListeners.firePropertyChange( SELECTION_PROPERTY, null, getSelection() );
	}

	public boolean isValidationRequested()
	{
		// The wizard asks for no validation step.
		return false;
	}
}
