/*
 * A check box action that asks the controller to toggle the lock state of models below the
 * selection, while its checked state picks the icon and label. A listener on the "checked"
 * property keeps the icon and text in step whenever that state changes.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * action to change from locked to unlocked state and vice versa for all models beneath 
 * a selected object 
 */
public class TreeChangeModelsLockStateAction extends AbstractTreeAction {
	/**
	 * definition id of the action
	 */
	public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.changeModelsLockStateAction"; //$NON-NLS-1$

	/**
	 * The two text fields hold already looked-up message strings, resolved once when the class
	 * loads.
	 */
	private static final String ACTION_ID = "changeModelsLockStateAction"; //$NON-NLS-1$

	private static final String TEXT_MSG_KEY_UNLOCK = Messages.getString("ContentDesignerPage.ChangeModelsLockState.UnlockAll");

	private static final String TEXT_MSG_KEY_LOCK = Messages.getString("ContentDesignerPage.ChangeModelsLockState.LockAll");

	public TreeChangeModelsLockStateAction(TreeViewer treeViewer,
			ContentDesigner contentDesigner,
			ContentDesignerController controller, boolean checked) {
		super(treeViewer, contentDesigner, IAction.AS_CHECK_BOX);
		setActionDefinitionId(ACTION_DEFINITION_ID);
		setId(ACTION_ID);
		init(controller, checked);
	}

	/**
	 * setChecked fires a property event only when the value changes, so updateAction is called
	 * explicitly to set the initial icon and text.
	 */
	private void init(ContentDesignerController controller, boolean checked) {
        addPropertyChangeListener(new IPropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // For the "checked" property, JFace sends the new value as a Boolean.
                if (event.getProperty().equals("checked")) {
    				Boolean newValue = (Boolean) event.getNewValue();
    				updateAction(newValue);
                }
            }});
        setChecked(checked);
		setController(controller);
		updateAction(checked);
	}

	@Override
	public void run() {
		final Display display = getShell().getDisplay();
		BusyIndicator.showWhile(display, new Runnable() {
			@Override
			public void run() {
				// The toggling itself is done by the controller; the icon and text follow only
				// from changes of the action's checked state.
				getController().changeModelsLockState();
			}
		});
	}

	/**
	 * Checked shows the unlocked icon with the lock-all text, and unchecked shows the locked icon
	 * with the unlock-all text.
	 */
	private void updateAction(Boolean checked) {
		setImageDescriptor(checked.booleanValue() 
				           ? ContentDesignerPlugin.getImageDescriptor("icons/unlocked.gif")
						   : ContentDesignerPlugin.getImageDescriptor("icons/locked.gif")); //$NON-NLS-1$
		setText(checked.booleanValue() 
				? TEXT_MSG_KEY_LOCK
				: TEXT_MSG_KEY_UNLOCK);
	}
}
