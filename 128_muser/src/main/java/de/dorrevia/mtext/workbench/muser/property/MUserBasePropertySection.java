/*
 * Replaces each selected MUserObject with an MTextUserPropertySource while the current operation
 * handler is connected, and listens on the user properties of those objects. A plain property
 * change for a non-null user rebuilds the sources by running setInput again with the remembered
 * raw selection, then refreshes; key-based events are ignored. refresh clears the listeners
 * instead of redrawing when the handler has changed. selectItem selects the tree row of a given
 * property type.
 */
package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.IUserPropertiesChangeListener;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertySheetEntry;
import org.eclipse.ui.views.properties.tabbed.AdvancedPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class MUserBasePropertySection extends AdvancedPropertySection implements
		IUserPropertiesChangeListener {
	/**
	 * User properties this section is registered on; emptied by clear.
	 */
	private List<UserProperties> mUserProps = new ArrayList<UserProperties>();
	/**
	 * Raw selection kept before wrapping so propertyChanged can rebuild from it.
	 */
	private ISelection mParentSelection;
	private MUserOperationHandler mOperationHandler;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		page.makeContributions(new MenuManager(), new ToolBarManager(),
				tabbedPropertySheetPage.getSite().getActionBars()
						.getStatusLineManager());
	}

	protected void clear() {
		for (UserProperties user : mUserProps) {
			user.removePropertyChangeListeners(this);
		}
		mUserProps.clear();
	}

	@Override
	public void refresh() {
		// The handler changed since setInput, so listeners are dropped instead of redrawing.
		if (getOperationHandler() != mOperationHandler) {
			clear();
			mOperationHandler = null;
		} else {
			super.refresh();
		}
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			mParentSelection = selection;
			Iterator<?> iterator = ((IStructuredSelection) selection)
					.iterator();
			ArrayList<Object> arrayList = new ArrayList<Object>();
			clear();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				if (next instanceof MUserObject) {
					MUserObject muserObject = (MUserObject) next;
					// Re-read for each MUserObject; while it is not connected, the object is left
					// out of the new selection entirely.
					mOperationHandler = getOperationHandler();
					if (mOperationHandler.isConnected()) {
						// The read-only state is fixed when the source is created.
						arrayList.add(new MTextUserPropertySource(muserObject,
								mOperationHandler.isReadOnly()));
						UserProperties userProperties = ((MUserObject) next)
								.getUserProperties();
						mUserProps.add(userProperties);
						userProperties.addPropertyChangeListeners(this);
					}
				} else {
					arrayList.add(next);
				}
			}
			selection = new StructuredSelection(arrayList);
		}
		super.setInput(part, selection);
	}

	@Override
	public void dispose() {
		clear();
		super.dispose();
	}

	@Override
	public void propertyChanged(Object changedUser, UserProperty<?> property,
			Object oldValue, Object newValue) {
		if (changedUser != null) {
			// setInput clears and re-registers the listeners and builds new sources before the
			// redraw.
			this.setInput(getPart(), mParentSelection);
			refresh();
		}
	}

	public void KeyBasedPropertyChanged(Object changedUser,
			UserProperty<?> property, Object key, Object oldValue,
			Object newValue) {
	}

	public void KeyBasedPropertyRemoved(Object changedUser,
			UserProperty<?> property, Object key, Object oldValue) {
	}

	public void KeyBasedPropertyAdded(Object changedUser,
			UserProperty<?> property, Object key, Object newValue) {
	}

	/**
	 * Checks only the direct children of root and returns the first whose display name matches, or
	 * null.
	 */
	private TreeItem proceedSubItems(TreeItem root, String displayName) {
		for (TreeItem item : root.getItems()) {
			Object data = item.getData();
			if (data instanceof PropertySheetEntry
					&& displayName.equals(((PropertySheetEntry) data).getDisplayName())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Finds the descriptor of the first selected source whose UserProperty id equals the given
	 * type, then searches the children of each top-level tree item for its display name and
	 * selects the first match. Does nothing when the first element isn't such a source or no row
	 * matches.
	 */
	public void selectItem(UserProperty.UserPropertyType id) {
		IStructuredSelection selection = (IStructuredSelection) getSelection();
		Object firstElement = selection.getFirstElement();
		if (firstElement instanceof MTextUserPropertySource) {
			MTextUserPropertySource source = (MTextUserPropertySource) firstElement;
			for (IPropertyDescriptor iPropertyDescriptor : source
					.getPropertyDescriptors()) {
				Object descId = iPropertyDescriptor.getId();
				if (descId instanceof UserProperty<?>) {
					if (((UserProperty<?>) descId).getId() == id) {

						Tree tree = (Tree) page.getControl();
						for (Object obj : tree.getItems()) {
							TreeItem root = (TreeItem) obj;
							TreeItem item = proceedSubItems(root,
									iPropertyDescriptor.getDisplayName());
							if (item != null) {
								tree.select(item);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Read fresh each time so refresh can compare it with the handler captured in setInput.
	 */
	protected static MUserOperationHandler getOperationHandler() {
		return ControlCenterPlugin.getDefault().getMUserOperations()
				.getCurrentMUserOperationHandler();
	}
}
