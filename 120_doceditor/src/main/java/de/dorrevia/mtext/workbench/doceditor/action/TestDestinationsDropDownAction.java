/*
 * Serves as a drop-down toolbar action that mirrors one default test-destination action: its text,
 * tooltip, image and run() all come from that action, while the menu and the action list come from
 * a TestDestinationActionHelper built with this object as its action creator. The default is
 * chosen by name, falls back to the first enabled action in sorted key order, and is updated after
 * every executed destination action. A listener on the active server descriptor clears the default
 * name when the server disconnects, and dispose() removes that listener and disposes the helper.
 */
package de.dorrevia.mtext.workbench.doceditor.action;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.doceditor.DocEditor;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.services.IDisposable;

@SuppressWarnings("restriction")
public class TestDestinationsDropDownAction extends Action implements TestDestinationActionHelper.IActionCreator, TestDestinationActionHelper.ExecuteActionListener, IDisposable
{
	private AbstractDocumentEditor mDocumentEditor;
	/**
	 * Name of the preferred default action; getDefaultAction lowercases it before the lookup, and
	 * null or empty means use the fallback.
	 */
	private String mDefaultActionName = "export-application/pdf";
	private TestDestinationActionHelper mTestDestinationActionHelper;
	/**
	 * Removes the active-descriptor listener again; it stays null when no registry existed at
	 * construction, so dispose skips that step.
	 */
	private HandlerRegistration mActiveDescriptorChangeListenerRegistration;

	public TestDestinationsDropDownAction()
	{
		super("", IAction.AS_DROP_DOWN_MENU);

		mTestDestinationActionHelper = new TestDestinationActionHelper(this);

		ServerDescriptorRegistry registry = TestDestinationActionHelper.getServerDescriptorRegistry();
		if (registry != null)
		{
			IActiveServerDescriptorListener listener = new IActiveServerDescriptorListener()
			{
				// Starts as DISCONNECTED, so a descriptor that is already disconnected on its
				// first event does not count as a CONNECTED to DISCONNECTED change.
				private IServerDescriptor.ServerState prevServerState = IServerDescriptor.ServerState.DISCONNECTED;

				public boolean allowDescriptorChange( IServerDescriptor activeServerDescriptor, boolean stateChange )
				{
					return true;
				}

				public void activeDescriptorChanged( IServerDescriptor activeServerDescriptor )
				{
					checkDisconnected( activeServerDescriptor );
				}

				public void activeDescriptorUpdated( IServerDescriptor activeServerDescriptor )
				{
					checkDisconnected( activeServerDescriptor );
				}

				private void checkDisconnected( IServerDescriptor activeServerDescriptor )
				{
					if (activeServerDescriptor != null)
					{
						// The default is cleared only on a CONNECTED to DISCONNECTED change while
						// the current default is a server-bound action, so getDefaultAction then
						// picks another enabled action.
						if ((activeServerDescriptor.getState() == IServerDescriptor.ServerState.DISCONNECTED) &&
								(prevServerState == IServerDescriptor.ServerState.CONNECTED) &&
								(mTestDestinationActionHelper.getAction( mDefaultActionName ) instanceof TestDestinationActionHelper.ActiveServerAction))
						{
							mDefaultActionName = null;
						}
						prevServerState = activeServerDescriptor.getState();
					}
				}
			};

			registry.addActiveDescriptorChangeListener( listener );
			// The lambda captures both registry and listener so dispose can unregister the same
			// listener instance.
			mActiveDescriptorChangeListenerRegistration = () -> registry.removeActiveDescriptorChangeListener( listener );
		}
	}

	/**
	 * The editor is stored before createActions because createAction and the other creator methods
	 * pass mDocumentEditor to every action they build. Passing the same editor again returns
	 * early, so the actions are not rebuilt.
	 */
	public void setEditor(AbstractDocumentEditor documentEditor)
	{
		if (documentEditor == mDocumentEditor) return;

		mDocumentEditor = documentEditor;
		createActions();
		setMenuCreator( mTestDestinationActionHelper.getMenuCreator() );
		setDefaultActionName( mDocumentEditor.getLastSelectedDestination() );
	}

	@Override
	public String getText()
	{
		Action defaultAction = getDefaultAction();

		if (defaultAction != null)
			return defaultAction.getText();

		return super.getText();
	}

	/**
	 * Tries the stored name first, then walks the keys in sorted order and takes the first enabled
	 * action. For example, with keys "docx" and "pdf", a stale name and "docx" disabled, the
	 * result is the "pdf" action. Returns null if every action is disabled or none exist.
	 */
	private Action getDefaultAction()
	{
		Action action = null;
		if (mTestDestinationActionHelper.getActions() == null)
		{
			createActions();
		}

		if (mTestDestinationActionHelper.getActions() != null)
		{
			if (!StringUtilities.isEmpty( mDefaultActionName ))
				action = mTestDestinationActionHelper.getActions().get( mDefaultActionName.toLowerCase() );

			if ((action == null) && (mTestDestinationActionHelper.getActions().size() > 0))
			{
				List<String> destinations = new ArrayList<>( mTestDestinationActionHelper.getActions().keySet() );
				Collections.sort( destinations );
				for (int i = 0; (action == null) && (i < destinations.size()); i++)
				{
					action = mTestDestinationActionHelper.getActions().get( destinations.get( i ).toLowerCase() );
					if (action.isEnabled() == false)
					{
						action = null;
					}
				}
			}
		}
		return action;
	}

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		if (getDefaultAction() != null)
			return getDefaultAction().getImageDescriptor();

		return DocEditor.getImageDescriptor( "icons/unknown.gif" );
	}

	private void createActions()
	{
		mTestDestinationActionHelper.createActions();
	}

	@Override
	public void run()
	{
		Action defaultAction = getDefaultAction();
		if (defaultAction != null)
			defaultAction.run();
	}

	public String getDefaultActionName()
	{
		return mDefaultActionName;
	}

	/**
	 * Empty names are ignored. The old text, image, tooltip and enabled state are read before the
	 * name changes, so refresh can fire events that carry both old and new values.
	 */
	public void setDefaultActionName(String defaultActionName)
	{
		if (!StringUtilities.isEmpty( defaultActionName ))
		{
			String oldText = getText();
			ImageDescriptor oldImage = getImageDescriptor();
			String oldToolTipText = getToolTipText();
			boolean oldIsEnabled = isEnabled();

			this.mDefaultActionName = defaultActionName;
			refresh( oldText, oldToolTipText, oldImage, oldIsEnabled );
		}
	}

	/**
	 * Saving the name in the editor lets setEditor restore the same default when this editor is
	 * set again.
	 */
	public void actionExecuted( String actionName )
	{
		setDefaultActionName( actionName );
		mDocumentEditor.setLastSelectedDestination( actionName );
	}

	@Override
	public String getToolTipText()
	{
		if (getDefaultAction() != null)
			return getDefaultAction().getToolTipText();

		return super.getToolTipText();
	}

	@Override
	public boolean isEnabled()
	{
		// Enablement comes from the helper alone and does not depend on whether a default action
		// exists.
		return mTestDestinationActionHelper.isActionEnabled();
	}

	private void refresh( String oldText, String oldToolTipText, ImageDescriptor oldImg, boolean oldIsEnabled )
	{
		firePropertyChange( Action.TEXT, oldText, getText() );
		firePropertyChange( Action.IMAGE, oldImg, getImageDescriptor() );
		firePropertyChange( Action.TOOL_TIP_TEXT, oldToolTipText, getToolTipText() );
		firePropertyChange( Action.ENABLED, oldIsEnabled, isEnabled() );
	}

	/**
	 * Builds a SendToOMSAction only when the destination is named "OMS" and its post-processor
	 * class has exactly the given canonical name. A null post-processor or a
	 * ConfigurationException falls back to a TestDestinationAction. Either action reports its
	 * executions back through actionExecuted.
	 */
	public Action createAction( Destination destination )
	{
		boolean isMOMSDestination = "OMS".equals( destination.getName() );
		if (isMOMSDestination)
		{
			try
			{
				PostProcessor postProcessor = destination.getPostProcessor();
				if (postProcessor != null)
				{
					isMOMSDestination = "de.dorrevia.moms.client.postprocessor.OmsPostProcessor".equals( postProcessor.getClass().getCanonicalName() );
				}
				else
				{
					isMOMSDestination = false;
				}
			}
			catch (ConfigurationException e)
			{
				isMOMSDestination = false;
			}
		}

		AbstractTestDestinationAction action;
		if (isMOMSDestination)
			action = new SendToOMSAction( mDocumentEditor, mTestDestinationActionHelper );
		else
			action = new TestDestinationAction( mDocumentEditor, destination );

		action.setExecuteActionListener( this );
		return action;
	}

	public Action createOpenXmlAction()
	{
		return new OpenXMLExportAction( mDocumentEditor );
	}

	public Action createCompareWithServerAction()
	{
		return new CompareWithServerVersionAction( mDocumentEditor );
	}

	/**
	 * Each field is nulled after it is released, so a second call does nothing.
	 */
	public void dispose()
	{
		if (mActiveDescriptorChangeListenerRegistration != null)
		{
			mActiveDescriptorChangeListenerRegistration.removeHandler();
			mActiveDescriptorChangeListenerRegistration = null;
		}
		if (mTestDestinationActionHelper != null)
		{
			mTestDestinationActionHelper.dispose();
			mTestDestinationActionHelper = null;
		}
	}

}
