/*
 * Edits the visible-if script of a dynamic style reference through a text-based property editor.
 * VisibleIfDataNodePropertyDescriptorFactory builds that editor for the view's active object. The
 * editor is created on the first request and reused afterwards. Its text control gets a tooltip
 * that follows the text, and a double click or Ctrl+Enter opens the active workbench editor's
 * script editor for the reference's script id. Applied values go to the parent's
 * changeDynamicRefScript.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.VisibleIfDataNodePropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.DynamicStyleRefPropertiesNames;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class DynamicStyleRefScriptPropertyObject extends AbstractDynamicStyleRefPropertyObject<String> {

	private DataNodeDialogObjectPropertyEditor mPropertyEditor;
	/**
	 * When false, the factory shows no button and the text control is made read-only. The
	 * double-click and Ctrl+Enter handlers are still attached.
	 */
	private boolean mEditable;
	
	public DynamicStyleRefScriptPropertyObject(String name, String value, DynamicStyleRefObject parent, boolean editable) {
		super(name, value, parent);
		mEditable = editable;
	}
	
	@Override
	protected CellEditor constructCellEditor(Composite parent) {
		// Built only once. Later calls return the cached editor whatever parent composite is
		// passed in.
		if (mPropertyEditor == null) {
			StyleViewManager styleViewManager = getParent().getStyleViewManager();
			AbstractObject activeObject = styleViewManager.getActiveObject();
			VisibleIfDataNodePropertyDescriptorFactory factory = new VisibleIfDataNodePropertyDescriptorFactory(null, true, false);
			factory.setShowButton(mEditable);
			// The descriptor uses this object's name both as the property name, typed as String,
			// and as the display name.
			IPropertyDescriptor descriptor = factory.createPropertyDescriptor(activeObject, new Property(getName(), String.class), getName());
	        mPropertyEditor = (DataNodeDialogObjectPropertyEditor) descriptor.createPropertyEditor(parent);
	        if (!mEditable) {
	        	mPropertyEditor.getTextControl().setEditable(false);
	        }
			addListeners(mPropertyEditor.getTextControl());
		}
		return mPropertyEditor;
	}

	@Override
	public void applyValue(String value) {
		getParent().changeDynamicRefScript(value);
	}
	
	private void addListeners(final Text control) {
		// The tooltip starts with the current text and is refreshed on every modification.
		control.setToolTipText(control.getText());
		control.addModifyListener(e -> {
			control.setToolTipText(control.getText());
		});
		control.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				runScriptEditor();
			}
		});
        control.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Ctrl+Enter opens the script editor
                if ((e.stateMask & SWT.CTRL) != 0 && e.keyCode == SWT.CR) {
                	runScriptEditor();
                }
            }
        });
	}

	private void runScriptEditor() {
		IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// Only an active editor that implements IEditableJavascript can open the script. For any
		// other editor the request does nothing.
		if (activeEditor instanceof DataNodeDialogObjectPropertyEditor.IEditableJavascript) {
			// The work is queued through CommonPlugin.asyncExec, so the script id is read when the
			// runnable runs, not when the click or key press happened.
			CommonPlugin.asyncExec(new Runnable() {
				@Override
				public void run() {
					String elementId = getParent().getDynamicStyleRef().getScriptId();
					Property property = new Property(DynamicStyleRefPropertiesNames.VISIBLEIF_DYNAMIC_STYLE_REF_PROPERTY, String.class);
					// Every occurrence of the visible-if postfix is removed from the script id. An
					// id made of a base plus that postfix is therefore passed on as the base
					// alone.
					elementId = elementId.replace(ScriptIdPostfix.VISIBLE_IF.toString(), "");
					((DataNodeDialogObjectPropertyEditor.IEditableJavascript) activeEditor).activateJavascriptEditor(elementId, property, null);
            	}
        	});
		} 
	}
	
}
