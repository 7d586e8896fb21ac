/*
 * Shows a table of dictionary variables with their name, description and definition path. Callers
 * pass the list through setInput, and the content provider turns it into rows. The label provider
 * fills each cell, and the comparator sorts the rows. A double click opens the selected variable's
 * definition file in its default editor.
 */
package de.dorrevia.mtext.workbench.datadictionary.overview;

import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;
import de.dorrevia.mtext.workbench.datadictionary.classic.DataDictionaryClassic;
import de.dorrevia.mtext.workbench.datadictionary.classic.Messages;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class VariableDependenciesComposite extends Composite {

	/**
	 * Column headers, indexed the same way as getColumnText: 0 is the variable name, 1 the
	 * description and 2 the path.
	 */
	private static final String[] COLUMN_TITLES = new String[] {
		Messages.getString("VariableDependenciesComposite.Variable"),
		Messages.getString("VariableDependenciesComposite.Description"),
		Messages.getString("VariableDependenciesComposite.Path") };

	/**
	 * Pixel widths paired by index with COLUMN_TITLES. The constructor loops over the length of
	 * COLUMN_TITLES and reads both arrays, so they must have the same length.
	 */
	private static final int[] COLUMN_WIDTHS = new int[] { 120, 160, 220 };

	private TableViewer mVariableDependenciesViewer;

	class VariableDepandenciesContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			// The input is cast without a check, so anything passed to setInput must be a List of
			// DictionaryVariableBase or null.
			@SuppressWarnings("unchecked")
			List<DictionaryVariableBase> input = 
					(List<DictionaryVariableBase>) inputElement;
				// A null input yields an empty table rather than an exception.
				return (input == null) ? new Object[0] : input.toArray();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private class VariableDepandenciesLabelProvider implements ITableLabelProvider {

		private final HashMap<ImageDescriptor, Image> mImages = new HashMap<ImageDescriptor, Image>();

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			Image img = null;
			// Only the name column gets an icon. The icon comes from the plugin and is not created
			// here, so this provider's dispose does not free it.
			if (columnIndex == 0) {
				img = DataDictionaryClassic.getDefault().getSmallIcon(
						"VARIABLE_ICON");
			} // end of if
			return img;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof DictionaryVariableBase) {
				DictionaryVariableBase var = (DictionaryVariableBase) element;
				switch (columnIndex) {
					case 0:
						// For example, a row shows the variable's view name in column 0, its
						// description in column 1 and its definition file path in column 2.
						return var.getName().toViewString();
					case 1:
						return var.getDescription();
					case 2:
						// The path is relative to the file's project and uses the operating
						// system's separators.
						return var.getDefinitionFile().getProjectRelativePath().toOSString();
				}
			} // end of if
			// Elements that are not variables show the column header text instead of data.
			return COLUMN_TITLES[columnIndex];
		}

		@Override
		public void addListener(ILabelProviderListener listener) {

		}

		@Override
		public void dispose() {
			for (Image img : this.mImages.values()) {
				img.dispose();
			}
			this.mImages.clear();
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {

		}
	}

	/**
	 * Constructor.
	 * @param parent
	 * @param formToolkit
	 */
	public VariableDependenciesComposite(Composite parent, FormToolkit formToolkit) {
		super(parent, SWT.NONE);
		formToolkit.adapt(this);
		// The table is created through the form toolkit so it matches the form's look.
		// FULL_SELECTION highlights and selects whole rows.
		Table varDependenciesTable = formToolkit.createTable(this, SWT.FULL_SELECTION
				| SWT.V_SCROLL | SWT.H_SCROLL);
		for (int i = 0; i < COLUMN_TITLES.length; i++) {
			TableColumn column = new TableColumn(varDependenciesTable, SWT.NONE);
			column.setText(COLUMN_TITLES[i]);
			column.setWidth(COLUMN_WIDTHS[i]);
		}// end for
		varDependenciesTable.setHeaderVisible(true);
		this.mVariableDependenciesViewer = new TableViewer(varDependenciesTable);
		this.mVariableDependenciesViewer
				.setContentProvider(new VariableDepandenciesContentProvider());
		this.mVariableDependenciesViewer
				.setLabelProvider(new VariableDepandenciesLabelProvider());

		this.mVariableDependenciesViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				ISelection selection = VariableDependenciesComposite.this.mVariableDependenciesViewer
						.getSelection();
				// Only the first selected element is opened, even when several rows are selected.
				Object obj = ((IStructuredSelection) selection).getFirstElement();
				if (obj instanceof DictionaryVariableBase) {
					DictionaryVariableBase var = (DictionaryVariableBase) obj;
					WorkspaceResourceUtils.openFileInDefaultEditor(var
							.getDefinitionFile());
				}

			}
		});
		// Rows are sorted by comparing the strings the viewer hands to this comparator, using each
		// string's natural order.
		this.mVariableDependenciesViewer.setComparator(new ViewerComparator(new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return o1.toString().compareTo(o2.toString());
			}
		}));
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		// FILL_BOTH lets the table grow with its parent, while these hints ask for a preferred
		// size of about 500 by 110 pixels.
		layoutData.heightHint = 110;
		layoutData.widthHint = 500;
		varDependenciesTable.setLayoutData(layoutData);
	}

	/**
	 * The input for the viewer of this composite is supposed to be a List of
	 * {@link DictionaryVariableBase} objects.
	 * 
	 * @param input
	 */
	public void setInput(Object input) {
		// Setting the input makes the viewer ask the content provider for the rows again and sort
		// them with the comparator.
		this.mVariableDependenciesViewer.setInput(input);
	}

	@Override
	public void dispose() {
		// The viewer reference is dropped before the widget is disposed, so setInput must not be
		// called after dispose.
		this.mVariableDependenciesViewer = null;
		super.dispose();
	}

}
