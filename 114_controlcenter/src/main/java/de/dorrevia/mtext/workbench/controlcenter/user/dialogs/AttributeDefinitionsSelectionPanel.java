/*
 * Panel for picking attribute definitions, showing name, type and dictionary columns over a tree
 * fed by the provider it is given. initialize lets the base class build its controls first, then
 * applies the tree mode, attaches the content provider and sets the activation server as input,
 * which the content provider treats as the top level. The label provider is built without a
 * dirty-user provider, so no entry is shown as modified.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class AttributeDefinitionsSelectionPanel extends UserObjectSelectionPanel
{
	public AttributeDefinitionsSelectionPanel(Composite composite, MTextActivationServer textActivationServer,
			boolean multiSelect, ITreeContentProvider provider)
	{
		super(composite, textActivationServer, multiSelect, provider);
	}

	@Override
	protected void initialize(Composite parent)
	{
		super.initialize(parent);
		setShowAsTree(mShowAsTree);
		// The content provider must be set before setInput, because setting the input makes the
		// viewer ask the provider for elements.
		mTreeViewer.setContentProvider(mProvider);
        // Hash lookup maps elements to tree items through hashCode and equals, so shown elements
        // must hash consistently while displayed.
        mTreeViewer.setUseHashlookup(true);
        mTreeViewer.setInput(mTextActivationServer);
	}

	@Override
	protected AbstractViewColumns getColumns() {
		return new AbstractViewColumns() {
			@Override
			protected Object[] initColumnProperties() {
				final String NAME_COLUMN = Messages.getString("AttributeDefinitionsSelectionDialog.Name"); //$NON-NLS-1$
				final String TYPE_COLUMN = Messages.getString("AttributeDefinitionsSelectionDialog.Type"); //$NON-NLS-1$
				final String DICTIONARY_COLUMN = Messages.getString("AttributeDefinitionsSelectionDialog.Dictionary"); //$NON-NLS-1$
				// The five arrays are parallel by column index; each sorter gets its column index
				// 0 to 2, matching the columns of the label provider.
				return new Object[] {
						new String[] { NAME_COLUMN, TYPE_COLUMN, DICTIONARY_COLUMN },
						// Images
						new Image[3],
						new ViewerSorter[] {
								new UserDictionarySorter(TypeViewerSorter.SORT_NAME, 0, AttributeDefinitionsSelectionPanel.this.getLabelProvider()),
								new UserDictionarySorter(TypeViewerSorter.SORT_NAME, 1, AttributeDefinitionsSelectionPanel.this.getLabelProvider()),
								new UserDictionarySorter(TypeViewerSorter.SORT_NAME, 2, AttributeDefinitionsSelectionPanel.this.getLabelProvider()) },
						// Column widths
						new Integer[] { 200, 100, 250 },
						// Column resize flags
						new Boolean[] { true, true, true }};
			}
		};
	}

	@Override
	protected ITableLabelProvider createLabelProvider()
	{
		// With a null dirty-user provider, every entry uses the default font and no "* " prefix.
		return new AttrDefsLabelProvider(null);
	}
}
