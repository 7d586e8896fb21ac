/*
 * Shows a single tree of roles and dictionaries to choose from, where a double-click acts like OK.
 * It also turns the chosen objects into role name strings for callers of getUserRoleNames.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.common.IUserRoleDialogProvider;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to select roles.
 * 
 */
public class RolesSelectionDialog extends UserObjectSelectionDialog implements IUserRoleDialogProvider {
  /**
   * @param parentShell
   * @param textActivationServer
   * @param multiSelect: if true then multiple objects could be selected
   */
  public RolesSelectionDialog(final Shell parentShell,
      final MTextActivationServer textActivationServer,
      final boolean multiSelect) {
    super(parentShell, textActivationServer, multiSelect);
  }

  protected ITreeContentProvider createProvider() {
    return new RolesViewContentProvider(null, false, false);
  }

  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Messages.getString("UserRoleSelectionDialog.title_user_dlg"));
  }

  protected Control createDialogArea(final Composite parent) {
    Composite composite = (Composite) super.createDialogArea(parent);
    this.mSelectionPanel = new RolesSelectionPanel(composite, this.mTextActivationServer, this.mMultiSelect, getProvider());
    this.mSelectionPanel.initialize(composite);
    // A double-click accepts the dialog at once through okPressed, using whatever is selected at
    // that moment.
    this.mSelectionPanel.mTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        RolesSelectionDialog.this.okPressed();
      }});
    return composite;
  }

  protected Point getInitialSize() {
    return DialogUtils.computeDefaultSize(getShell(), new Point(400, 500));
  }

  /**
   * Maps the dialog result to names. A dictionary gives its name, and the Everyone role gives its
   * bare name. Any other role gives its dictionary name and role name joined by a dot: dictionary
   * Sales and role Editor give Sales.Editor, or just Editor when the dictionary name is null or
   * empty. Other object types are skipped, so the list can be shorter than the result.
   */
  public List<String> getUserRoleNames() {
		final List<MUserObject> selectedUserRoles = getResult();
		final List<String> userRoleNames = new ArrayList<String>();
		for (MUserObject object : selectedUserRoles) {
			if (object instanceof MUserDictionary) {
				userRoleNames.add(((MUserDictionary) object).getName());
			} else if (object instanceof RolesViewContentProvider.EveryoneRole) {
				userRoleNames.add(((RolesViewContentProvider.EveryoneRole) object)
						.getName());
			} else if (object instanceof MUserRole) {
				final MUserRole role = (MUserRole) object;
				String dictionaryName = ControlCenterPlugin.getDefault()
						.getRoleDictionaryName(role);
				if (dictionaryName!= null && dictionaryName.length() > 0) {
					userRoleNames.add(dictionaryName + "." + role.getName()); //$NON-NLS-1$
				} else {
					userRoleNames.add(role.getName());
				}
			}
		}
		return userRoleNames;
	}

}
