package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;

/**
 * Drop down Action that uses the TestDestinationActionHelper to retrieve all Actions that match a specific test destination.
 */
public class TestDestinationDropDownAction extends AbstractAction
                                           implements TestDestinationActionHelper.IActionCreator, TestDestinationActionHelper.ExecuteActionListener

{
	public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.testDestinationDropDown";

	private TestDestinationActionHelper mTestDestinationActionHelper;
	private String mSelectedActionName;
	private ContentDesigner mContentDesigner;
	private HandlerRegistration mActiveServerDescriptorListenerRegistration;

	public TestDestinationDropDownAction(Shell shell, ContentDesignerController controller, ContentDesigner contentDesigner)
	{

		super(shell, "", IAction.AS_DROP_DOWN_MENU);

		setActionDefinitionId(ACTION_DEFINITION_ID);

		setController(controller);
		setEnabled(true);

		mTestDestinationActionHelper = new TestDestinationActionHelper(this);

		mContentDesigner = contentDesigner;

		createActions();
		setMenuCreator(mTestDestinationActionHelper.getMenuCreator());

		// if the active server descriptor is disconnected, reset mSelectedActionName
		// if the selected action is an ActiveServerAction
		ServerDescriptorRegistry registry = TestDestinationActionHelper.getServerDescriptorRegistry();
		if (registry != null)
		{
			IActiveServerDescriptorListener activeServerDescriptorListener = new IActiveServerDescriptorListener()
			{
				private IServerDescriptor.ServerState prevServerState = IServerDescriptor.ServerState.DISCONNECTED;

				public boolean allowDescriptorChange(IServerDescriptor activeServerDescriptor, boolean stateChange)
				{
					return true;
				}

				public void activeDescriptorChanged(IServerDescriptor activeServerDescriptor)
				{
					checkDisconnected(activeServerDescriptor);
				}

				public void activeDescriptorUpdated(IServerDescriptor activeServerDescriptor)
				{
					checkDisconnected(activeServerDescriptor);
				}

				private void checkDisconnected(IServerDescriptor activeServerDescriptor)
				{
					// if active server descriptor has been disconnected and mSelectedActionName is an active
					// server action, set mSelectedActionName to null so that getDefaultAction() will choose a
					// new default action
					if (activeServerDescriptor != null)
					{
						if (activeServerDescriptor.getState() == IServerDescriptor.ServerState.DISCONNECTED
								&& prevServerState == IServerDescriptor.ServerState.CONNECTED)
						{
							Action action = mTestDestinationActionHelper.getAction(mSelectedActionName);
							if (action instanceof TestDestinationActionHelper.ActiveServerAction)
							{
								setSelectedActionName(null);
							}
						}
						prevServerState = activeServerDescriptor.getState();
					}
				}
			};
			registry.addActiveDescriptorChangeListener(activeServerDescriptorListener);
			mActiveServerDescriptorListenerRegistration = new HandlerRegistration()
			{
				@Override
				public void removeHandler()
				{
					registry.removeActiveDescriptorChangeListener(activeServerDescriptorListener);
				}
			};
		}
	}

	/**
	 * Execute default test destination action.
	 */
	@Override
	public void run()
	{
		Action action = getDefaultAction();
		if (action != null)
		{
			action.run();
		}
	}

	private void createActions()
	{
		mTestDestinationActionHelper.createActions();
	}

	/**
	 * Create an Action for a given test destination.
	 * 
	 * @param destination the test destination configured with the active test case
	 */
	public Action createAction(Destination destination)
	{
		boolean isMOMSDestination = "OMS".equals(destination.getName());
		if (isMOMSDestination)
		{
			// MOMS destination with MOMS post processor
			try
			{
				PostProcessor postProcessor = destination.getPostProcessor();
				if (postProcessor != null)
				{ // check if MOMS post processor is defined for the destination
					isMOMSDestination = "de.dorrevia.moms.client.postprocessor.OmsPostProcessor".equals(postProcessor.getClass().getCanonicalName());
				}
				else
				{
					isMOMSDestination = false;
				}
			}
			catch (ConfigurationException ce)
			{
				isMOMSDestination = false;
			}
		}

		if (isMOMSDestination)
		{
			return new SendToOMSAction(getShell(), mTestDestinationActionHelper, this, mContentDesigner, destination);
		}
		else
		{
			return new TestDestinationAction(getShell(), getController(), mContentDesigner, destination, mTestDestinationActionHelper, this);
		}
	}

	/**
	 * Return the current variable image descriptor (if available)
	 * 
	 * @return current image
	 */
	@Override
	public ImageDescriptor getImageDescriptor()
	{
		Action action = getDefaultAction();
		if (action != null)
		{
			return action.getImageDescriptor();
		}

		return ImageDescriptor.createFromFile(ControlCenterPlugin.class, "icons/unknown.gif");
	}

	/**
	 * After an action has been executed, make sure that this action will be the default action.
	 * 
	 * @param actionName action to select as default action
	 */
	@Override
	public void actionExecuted(String actionName)
	{
		setSelectedActionName(actionName);
	}
	
	public void setSelectedActionName(String selectedActionName)
	{
		// remember old text, image, tooltip and enabled state
		String oldText = getText();
		ImageDescriptor oldImage = getImageDescriptor();
		String oldToolTipText = getToolTipText();
		boolean oldIsEnabled = isEnabled();
		
		mSelectedActionName = selectedActionName;

		// After setting text and image
		refresh(oldText, oldToolTipText, oldImage, oldIsEnabled);
	}
	
	private void refresh(String oldText, String oldToolTipText, ImageDescriptor oldImg, boolean oldIsEnabled)
	{
		firePropertyChange("text", oldText, getText());
        firePropertyChange("image", oldImg, getImageDescriptor());
        firePropertyChange("toolTipText", oldToolTipText, getToolTipText());
        firePropertyChange("enabled", oldIsEnabled, isEnabled()); //$NON-NLS-1$
	}

	/**
	 * The test destination drop down action is enabled when the test destination action helper
	 * enables its actions.
	 */
	@Override
	public boolean isEnabled()
	{
		if (mTestDestinationActionHelper != null && mTestDestinationActionHelper.isActionEnabled())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The test destination drop-down action's text is always the text of the current default action.
	 */
	@Override
	public String getText()
	{
		Action action = getDefaultAction();
		if (action != null)
		{
			return action.getText();
		}
		else
		{
			return super.getText();
		}
	}

	@Override
	public String getToolTipText()
	{
		Action action = getDefaultAction();
		if (action != null)
		{
			return action.getToolTipText();
		}
		else
		{
			return super.getToolTipText();
		}
	}

	public Action createOpenXmlAction()
	{
		return null;
	}

	public Action createCompareWithServerAction()
	{
		return null;
	}

	/**
	 * Returns the desired action as a result of the test destination drop down action. Three cases might apply:
	 * <ul>
	 * <li>There is a preferred destination defined. Use that destination.</li>
	 * <li>There is no preferred destination defined, but there is at least one destination. Use the first enabled destination (alphabetically).</li>
	 * <li>There is no destination available. Return null.</li>
	 * </ul>
	 * 
	 * @return action to be executed.
	 */
	private Action getDefaultAction()
	{
		if (mTestDestinationActionHelper == null)
		{
			return null;
		}
		
		// create the actions if they do not exist yet
		Action action = null;
		Map<String, Action> actions = mTestDestinationActionHelper.getActions();
		if (actions == null)
		{
			createActions();
		}
		else
		{
			if (!StringUtilities.isEmpty(mSelectedActionName))
			{
				action = actions.get(mSelectedActionName.toLowerCase());
			}
			if (action == null && actions.size() > 0)
			{
				List<String> destinations = new ArrayList<String>(actions.keySet());
				Collections.sort(destinations);
				for (int i = 0; action == null && i < destinations.size(); i++)
				{
					String destination = destinations.get(i);
					action = actions.get(destination.toLowerCase());
					// check for enabled action
					if (!action.isEnabled())
					{
						action = null;
					}
					else
					{
						mSelectedActionName = destination;
					}
				}
			}
		}

		return action;
	}

	/**
	 * Actions derived from the TestDestinationDropDownAction are not content modifying.
	 */
	@Override
	protected boolean isContentModification()
	{
		return false;
	}

	@Override
	public void dispose()
	{
		if (mActiveServerDescriptorListenerRegistration != null)
		{
			mActiveServerDescriptorListenerRegistration.removeHandler();
			mActiveServerDescriptorListenerRegistration = null;
		}

		if (mTestDestinationActionHelper != null)
		{
			mTestDestinationActionHelper.dispose();
			mTestDestinationActionHelper = null;
		}
	}

	public TestDestinationActionHelper getTestDestinationActionHelper()
	{
		return mTestDestinationActionHelper;
	}
}
