package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * This class shows a dialog in which attribute definitions can be selected.
 *
 */
public class AttributeDefinitionsSelectionDialog extends UserObjectSelectionDialog
{
	/**
	 * Constructor.
	 *
	 * @param parentShell shell which should be used as parent for the dialog window
	 * @param textActivationServer the activation server instance which holds the user object operations
	 */
	public AttributeDefinitionsSelectionDialog(Shell parentShell, MTextActivationServer textActivationServer, boolean multiSelect)
	{
		super(parentShell, textActivationServer, multiSelect);
	}

	@Override
	protected ITreeContentProvider createProvider()
	{
		// No property listener is registered, and false hides deactivated definitions.
		return new AttrDefsContentProvider(null, false);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The panel is built inside the area created by the superclass, so that call must come
		// first.
		Composite composite = (Composite) super.createDialogArea(parent);
		mSelectionPanel = new AttributeDefinitionsSelectionPanel(composite, mTextActivationServer, mMultiSelect,
				getProvider());
		mSelectionPanel.initialize(composite);
        // add double click listener to selection panel
        mSelectionPanel.mTreeViewer.addDoubleClickListener(new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
				okPressed();
			}
		});
		return composite;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(Messages.getString("AttributeDefinitionsSelectionDialog.Select_attributes")); //$NON-NLS-1$
	}

	@Override
	protected Point getInitialSize()
	{
		// Requests 600 by 500 as the default size for computeDefaultSize.
		return DialogUtils.computeDefaultSize(getShell(), new Point(600, 500));
	}

}
