/*
 * Filters one side of the proxy-user picker. A panel built with the show-proxy flag keeps only
 * users in the shared proxy list plus the departments above them; one built without it keeps only
 * users not in that list plus every department. Membership is tested by presentation name against
 * the list the dialog changes, so a viewer refresh is enough to move a user between sides. The
 * current user is hidden in both panels.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ProxyUsersSelectionPanel extends UserObjectSelectionPanel {

	private List<MTextUser> mProxyUsers;
	private boolean mShowProxyUsers;

	/** creates the Panel with the users
	 * @param composite
	 * @param textActivationServer
	 * @param multiSelect
	 * @param externalFilter
	 * @param proxyUsers: users who are already proxies
	 * @param showProxyUsers: if true only the proxy users are shown, otherwise only the users which are not proxies
	 * @param provider
	 */
	public ProxyUsersSelectionPanel(final Composite composite, final MTextActivationServer textActivationServer, 
			final boolean multiSelect, final ViewerFilter externalFilter, final List<MTextUser> proxyUsers, final boolean showProxyUsers, final ITreeContentProvider provider) {
		super(composite, textActivationServer, multiSelect, provider);
		this.mProxyUsers = proxyUsers;
		this.mShowProxyUsers = showProxyUsers;
	}
	
	/**
	 * Applies the stored tree mode before attaching the content and label providers, then sets the
	 * activation server as the viewer input.
	 */
	protected void initialize(final Composite parent) {
		super.initialize(parent);
		this.setShowAsTree(this.mShowAsTree);
		this.mTreeViewer.setContentProvider(this.mProvider);
		this.mTreeViewer.setUseHashlookup(true);
		this.mTreeViewer.setLabelProvider(new UsersLabelProvider(null));
		this.mTreeViewer.setInput(this.mTextActivationServer);
	}
	
	/**
	 * Two sortable columns, name at width 150 and dictionary at 200; each sorter is given its
	 * column index and the viewer's current label provider.
	 */
	protected AbstractViewColumns getColumns() {
		return new AbstractViewColumns() {
			protected Object[] initColumnProperties() {
				final String NAME_COLUMN       = Messages.getString("RolesTreeColumns.column_SHORTNAME"); //$NON-NLS-1$
				final String DICTIONARY_COLUMN = Messages.getString("RolesTreeColumns.column_DICTIONARY"); //$NON-NLS-1$
				ITableLabelProvider labelProvider = (ITableLabelProvider) mTreeViewer.getLabelProvider();
				return new Object[]{
					new String[] {NAME_COLUMN, DICTIONARY_COLUMN},
					new Image[2],
					new ViewerSorter[] {
						new UserDictionarySorter(TypeViewerSorter.SORT_NAME, 0, labelProvider),
						new UserDictionarySorter(TypeViewerSorter.SORT_NAME, 1, labelProvider) },
						new Integer[] { 150, 200 },
						new Boolean[] { true, true }
					};
			}
		};
	}
	
	protected ITableLabelProvider createLabelProvider() {
		return new UsersLabelProvider(null);
	}
	/**
	 * Example: with proxy list {B}, current user A and a search string matching everyone, the
	 * right panel gives A false, B true, C false, and the left panel gives A false, B false, C
	 * true. A user is checked against the search string only after passing the membership test.
	 */
	protected boolean filterItem(Object element) {
		String userPresentName = null;
		if (element instanceof MUserDepartment) { //for UsersTree
			if (this.mShowProxyUsers) {
				return  this.isNotEmptyDepartment((MUserDepartment)element);
			}
			return true;
		} else if (element instanceof MTextUser) {
			userPresentName = ((MTextUser)element).getPresentationName();
			final de.dorrevia.mtext.api.MTextUser currentUser = getMTextActivationServer().getCurrentUser();
			if (currentUser.getPresentationName().equals(userPresentName))
				return false;

			for (final Iterator iterator = this.mProxyUsers.iterator(); iterator.hasNext();) {
				final MTextUser proxyUser = (MTextUser) iterator.next();
				if (proxyUser.getPresentationName().equals(userPresentName)) {
					if (this.mShowProxyUsers) {
						return matchingStringValues(userPresentName, this.mSearchStr);					
					}
					return false;
				}
			}
			if (this.mShowProxyUsers) {
				return false;
			}
			return matchingStringValues(userPresentName, this.mSearchStr);			
		}
		return false;
	}
	
	/**
	 * Walks each proxy user's department chain upward through getParentKey until the key is -1 and
	 * returns true as soon as the given department appears. For example, a user in a team under a
	 * division makes both the team and the division non-empty. An empty proxy list returns false,
	 * so the right panel then shows no departments.
	 */
	private boolean isNotEmptyDepartment(final MUserDepartment department) {
		for (final Iterator iterator = this.mProxyUsers.iterator(); iterator.hasNext();) {
			final MTextUser proxyUser = (MTextUser) iterator.next();
			int depKey = proxyUser.getDepartmentKey();
			while(depKey != -1){ 
				MUserDepartment userDepartment = getMUserHelper().getCompanyByKey(depKey);
				if(department.equals(userDepartment)){
					return true;
				}
				depKey = userDepartment.getParentKey();
			}
		}
		return false;
	}

	private IMUserHelper getMUserHelper() {
		return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler().getMUserHelper();

	}

	private MTextActivationServer getMTextActivationServer() {
		return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler()
				.getMTextActivationServer();
	}
}
