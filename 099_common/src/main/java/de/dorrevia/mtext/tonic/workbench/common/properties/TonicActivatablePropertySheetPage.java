/*
 * Lets a caller open the editor of one property in a sorted property sheet page from code.
 * activatePropertyEditor searches the tree depth-first for the item whose entry descriptor id
 * equals the property, selects it, and then uses reflection to reach the page's non-public viewer
 * and call its handleSelect. The entry's non-public cell editor is then passed to an optional
 * handler. A dispose listener given beforehand is attached to the page control. Any reflection
 * failure is swallowed, so the call then simply does nothing more.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.editor.SortedPropertySheetPage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheetPage;

public class TonicActivatablePropertySheetPage extends SortedPropertySheetPage {

	private DisposeListener mListener;

	public void setListener(DisposeListener listener) {
		mListener = listener;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);

		// Only a listener set before createControl runs is attached; setting one later has no
		// effect on this control.
		if (mListener != null) {
			getControl().addDisposeListener(mListener);
		}
	}

	/**
	 * This method is used to enable the tree editor corresponding to the selected property.
	 * <p>
	 * If a handler is given, it is called with the cell editor of the activated entry.
	 *
	 * @param selectedProperty the property whose tree item should be activated.
	 * @param cellEditorSelectionHandler handler for the activated cell editor, may be {@code null}.
	 */

	public void activatePropertyEditor(Property selectedProperty, CellEditorActivationHandler cellEditorSelectionHandler) {
		Control control = getControl();
		if (control instanceof Tree) {
			Tree tree = (Tree) control;
			TreeItem item = getItemWithPropertySheetEntry(tree, selectedProperty);
			if (item != null) {
				activateTreeItemEditor(item, cellEditorSelectionHandler);
			}
		}
	}

	private void activateTreeItemEditor(TreeItem item, CellEditorActivationHandler cellEditorSelectionHandler) {

		// The tree selection is changed first so the highlighted row matches the entry whose
		// editor is started next.
		item.getParent().select(item);

		try {
			// The viewer field and its handleSelect method are not public, so they are reached by
			// reflection; any exception drops into the empty catch.
			Field f = PropertySheetPage.class.getDeclaredField("viewer");
			f.setAccessible(true);
			Object viewer = f.get(this);

			Method m = viewer.getClass().getDeclaredMethod("handleSelect", TreeItem.class);
			m.setAccessible(true);
			m.invoke(viewer, item);

			// pass the cell editor of the entry to the handler
			if (cellEditorSelectionHandler != null) {
				// The editor field is read only after handleSelect has run, so the handler
				// receives the editor of the activated entry.
				Object data = item.getData();

				if (data instanceof PropertySheetEntry) {
					PropertySheetEntry propertySheetEntry = (PropertySheetEntry) data;

					Field editorField = PropertySheetEntry.class.getDeclaredField("editor");
					editorField.setAccessible(true);
					Object editor = editorField.get(propertySheetEntry);

					if (editor != null && editor instanceof CellEditor) {
						cellEditorSelectionHandler.handleActivatedCellEditor((CellEditor) editor);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private TreeItem getItemWithPropertySheetEntry(TreeItem parent, Property selectedProperty) {

		// Pre-order search: a matching parent is returned before its children are visited, and the
		// first match wins.
		if (parent.getData() instanceof PropertySheetEntry) {
			PropertySheetEntry entry = (PropertySheetEntry) parent.getData();

			IPropertyDescriptor desc = getDescriptor(entry);
			if (desc != null) {
				if (selectedProperty.equals(desc.getId())) {
					return parent;
				}
			}
		}

		for (TreeItem child : parent.getItems()) {
			TreeItem result = getItemWithPropertySheetEntry(child, selectedProperty);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private IPropertyDescriptor getDescriptor(PropertySheetEntry entry) {
		try {
			//find the method in the class and super classes
			Method method = null;
			// The break leaves only the inner loop, so the getDescriptor found furthest up the
			// class hierarchy is the one kept.
			for (Class clazz = entry.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
				for (final Method m : clazz.getDeclaredMethods()) {
					if (m.getName().equals("getDescriptor")) {
						method = m;
						break;
					}
				}
			}
			if (method != null) {
				method.setAccessible(true);
				// Called with no arguments; a result that is not a descriptor yields null.
				Object result = method.invoke(entry, null);
				if (result instanceof IPropertyDescriptor) {
					return (IPropertyDescriptor) result;
				}
			}
		} catch (Exception e) {

		}

		return null;
	}

	private TreeItem getItemWithPropertySheetEntry(Tree tree, Property selectedProperty) {
		// Top-level items are tried in order; null means no item carries the property.
		for (TreeItem item : tree.getItems()) {
			TreeItem result = getItemWithPropertySheetEntry(item, selectedProperty);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Intentionally does nothing.
	 */
	public void handleEntrySelection(ISelection selection) {
	}
}
