/*
 * Wraps one editable value of a dynamic style reference for a property table. createCellEditor
 * gets an editor from the subclass through constructCellEditor and attaches a listener that shows
 * the editor's validity in the workbench status line. changeValue stores the new value and then
 * passes it to the subclass's applyValue; in the subclasses here, applyValue forwards it to the
 * owning DynamicStyleRefObject returned by getParent.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model;

import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.workbench.common.property.ICellEditorFactory;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ViewSite;

public abstract class AbstractDynamicStyleRefPropertyObject<V> implements ICellEditorFactory {

	private V mValue;
	
	private String mName;

	private DynamicStyleRefObject mParent;
	
	public AbstractDynamicStyleRefPropertyObject(String name, V value, DynamicStyleRefObject parent) {
		mName = name;
		mValue = value;
		mParent = parent;
	}
	
	public V getValue() {
		return mValue;
	}

	public void setValue(V value) {
		mValue = value;
	}

	@Override
	public CellEditor createCellEditor(Composite parent) {
		CellEditor cellEditor = constructCellEditor(parent);
		if (cellEditor != null) {
			// A null editor gets no listener and is returned unchanged, so a subclass may return
			// null.
			cellEditor.addListener(getCellEditorListener(cellEditor));
		}
		return cellEditor;
	}

	public ICellEditorListener getCellEditorListener(CellEditor editor) {
		return new ICellEditorListener() {

			// Looked up once, when the listener is built, from the site of the part that is active
			// at that moment. The site is cast to ViewSite to reach its action bars.
			private final IStatusLineManager mStatusLineManager = 
					((ViewSite) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart()
							.getSite()).getActionBars().getStatusLineManager();
			
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
				if (mStatusLineManager != null) {
					// An invalid state shows the editor's own error message. A valid state, a
					// cancel or an apply clears the status line with an empty message.
					if (!newValidState) {
						mStatusLineManager.setErrorMessage(editor.getErrorMessage());
					}
					else {
						mStatusLineManager.setErrorMessage("");
					}
				}
			}

			public void cancelEditor() {
				if (mStatusLineManager != null) {
					mStatusLineManager.setErrorMessage("");
				}
			}

			public void applyEditorValue() {
				if (mStatusLineManager != null) {
					mStatusLineManager.setErrorMessage("");
				}
			}
		};
	}

	protected abstract CellEditor constructCellEditor(Composite parent);
	
	public String getName() {
		return mName;
	}
	
	public DynamicStyleRefObject getParent() {
		return mParent;
	}
	
	public void changeValue(V value) {
		// The caret focus context stays pushed while both steps run. The pop in finally removes it
		// even if applyValue throws, so the registry is left as it was found.
		ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
		try {
			// The local value is set before applyValue runs, so getValue already returns the new
			// value during the change.
			setValue(value);
			applyValue(value);
		}
		finally {
			ContextRegistry.getInstance().pop(CaretFocusContext.class);
		}
	}
	
	public abstract void applyValue(V value);
	
}
