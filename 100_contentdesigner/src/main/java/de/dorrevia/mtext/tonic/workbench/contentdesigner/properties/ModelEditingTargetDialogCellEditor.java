package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.SimpleSelectionStatusDialogAdapter;
import de.dorrevia.mtext.workbench.common.property.FileDialogCellEditor;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Viewer cell editor to edit a model editing target property by selecting the target file. The editor
 * returns a pattern which can be used within the property.
 */
public class ModelEditingTargetDialogCellEditor extends FileDialogCellEditor {

	/**
	 * Creates a new cell editor.
	 * 
	 * @param parent
	 *            parent control
	 * @param createMTextPath
	 *            <code>true</code> if path information should be stored in accordance with the virtual
	 *            IResource path like '/ProjectName/FolderName/ResourceName.ext'
	 * @param storeResourcePlainName
	 *            <code>true</code> if name of the selected resource should be stored without any
	 *            additional path information (export path information)
	 * @param allowRelativePath
	 *            <code>true</code> if relative paths are allowed. If <code>false</code> is specified (and
	 *            no pattern is activated) then only paths starting with the resource name will be
	 *            allowed.
	 */
	public ModelEditingTargetDialogCellEditor(final Composite parent, final boolean createMTextPath,
			final boolean storeResourcePlainName, final boolean allowRelativePath) {
		// Only model files can be chosen.
		super(parent, new WorkbenchResourceType[] { WorkbenchResourceType.TONIC_MODEL }, createMTextPath,
				storeResourcePlainName, allowRelativePath);
	}

	@Override
	protected IResultDialog getCellEditorDialog(Control parent) throws Exception {
		// The current cell value, cast to String, becomes the initial pattern in the dialog.
		final String modelEditingTargetPattern = (String) getValue();
		final IFileDialogFilter filter = getFileDialogFilter();
		return new ModelEditingTargetFileDialog(parent.getShell(), filter, modelEditingTargetPattern);
	}

	/**
	 * Dialog around a single pattern page. Its result is the page's pattern text, not a selected
	 * file.
	 */
	public class ModelEditingTargetFileDialog extends SimpleSelectionStatusDialogAdapter<ModelEditingTargetPatternDialogPage> {
		public ModelEditingTargetFileDialog(Shell parent, final IFileDialogFilter filter,
				final String modelEditingTargetPattern) {
			super(parent);
			setPage(new ModelEditingTargetPatternDialogPage(this, filter, modelEditingTargetPattern));
		}

		/**
		 * Returns whatever pattern the page holds, whether typed by hand or generated from the
		 * tree selection.
		 */
		public Object getDialogResult() {
			final ModelEditingTargetPatternDialogPage page = getPage();
			return page.getDialogResult();
		}
	}
}
