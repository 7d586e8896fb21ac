/*
 * Supplies the user-management viewer with departments and users from the current user helper,
 * either as a tree keyed by department parent keys or as a flat list of users. getElements does
 * the filtering for both modes, and getChildren and hasChildren reuse it. As a result, each child
 * lookup attaches the property listener again to every returned department and user.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.clientserver.userprops.IUserPropertiesChangeListener;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class UsersViewContentProvider implements IStructuredContentProvider, ITreeContentProvider,
		TreeBasedSource {

	/**
	 * Optional listener attached to the user properties of each returned element; when it is null,
	 * nothing is attached.
	 */
	private final IUserPropertiesChangeListener mPropsListener;
	private boolean mShownAsTree;
	private IFilter mFilter;

	public UsersViewContentProvider(IUserPropertiesChangeListener propsListener) {
		mPropsListener = propsListener;
		mShownAsTree = true;
	}

	public Object[] getElements(Object inputElement) {
		// -1 marks the top level: departments whose parent key is -1 and users whose department
		// key is -1 sit directly under the activation server.
		int currParent = -1;
		List<Object> result = new ArrayList<>();
		if (mShownAsTree) {
			if (inputElement instanceof MTextActivationServer) {
				currParent = -1;
			} else if (inputElement instanceof MUserDepartment) {
				// Example: a department with key 7 yields the departments whose parent key is 7
				// and the users whose department key is 7.
				currParent = (Integer) ((MUserDepartment) inputElement).getKey();
			} else {
				return new Object[0];
			}
			if (inputElement instanceof MTextActivationServer
					|| inputElement instanceof MUserDepartment) {
				Collection<MUserDepartment> companies = getMUserHelper().getCompanies();
				for (MUserDepartment dictionary : companies) {
					if (currParent == dictionary.getParentKey() && !dictionary.isDeleted()) {
						if (mPropsListener != null) {
							dictionary.getUserProperties().addPropertyChangeListeners(mPropsListener);
						}
						result.add(dictionary);
					}
				}
			}
		}
		Collection<MTextUser> users = getMUserHelper().getUsers();
		for (MTextUser user : users) {
			// Parsed as (wrong department && tree mode) || deleted || inactive. Flat mode
			// therefore drops the department check but still hides deleted and inactive users.
			if (user.getDepartmentKey() != currParent && mShownAsTree || user.isDeleted() || !user.getIsActive()) {
				continue;
			}
			if (mPropsListener != null) {
				user.getUserProperties().addPropertyChangeListeners(mPropsListener);
			}
			result.add(user);
		}
		return result.toArray();
	}

	private IMUserHelper getMUserHelper() {
		return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler().getMUserHelper();
	}

	public Object[] getChildren(Object parentElement) {
		if ( mShownAsTree &&
			 (parentElement instanceof MUserDepartment ||
			  parentElement instanceof MTextActivationServer ))
			return getElements(parentElement);
		// Returns null, not an empty array, in flat mode and for users.
		return null;
	}

	public Object getParent(Object element) {
		if (element instanceof MUserDepartment)
			return getMUserHelper().getCompanyByKey(((MUserDepartment) element).getParentKey());
		return null;
	}

	public boolean hasChildren(Object element) {
		if ( mShownAsTree ) {
			// Builds the full child array only to test whether it is empty, with the same listener
			// attachment as getElements.
			Object[] elements = getElements(element);
			if (elements != null && elements.length > 0)
				return true;
			return false;
		}
		return false;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public boolean isShownAsTree() {
		return mShownAsTree;
	}

	public void setShowAsTree(boolean showAsTree) {
		mShownAsTree = showAsTree;
	}

	public void refresh() {
	}
	
	public void setFilter( IFilter filter ) {
		mFilter = filter;
	}
	
	public IFilter getFilter() {
		return mFilter;
	}
}
