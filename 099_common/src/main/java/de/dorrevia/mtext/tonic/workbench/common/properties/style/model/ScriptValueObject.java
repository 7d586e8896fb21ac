/*
 * Provides a multi-line text cell editor for a script string, read-only unless the object was
 * created as editable. Values read from the editor have Windows line breaks turned into \n. Plain
 * Enter applies the text and closes the editor, Escape cancels, and a tooltip repeats the full
 * text so it stays readable when truncated.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ScriptValueObject extends PropertyValueObject<String> {
    private boolean mEditable;

    public ScriptValueObject(PropertyValueObjectParent parent, String value, String name, boolean editable) {
        super(parent, value, name);
        mEditable = editable;
    }

    @Override
    protected CellEditor constructCellEditor(Composite parent) {
        // SWT.MULTI is set in both cases, and the Enter handling below checks for it.
        TextCellEditor textCellEditor = new TextCellEditor(parent, mEditable ? SWT.MULTI : SWT.MULTI | SWT.READ_ONLY) {
            @Override
            protected Object doGetValue() {
                Object value = super.doGetValue();
                if (value instanceof String) {
                	/*
                	 * Normalize Windows line separators to \n.
                	 */
                    value = ((String) value).replaceAll("\r\n", "\n");
                }
                return value;
            }

            @Override
            protected void keyReleaseOccured(KeyEvent keyEvent) {
                // Enter with no modifier keys applies and deactivates. Enter with a modifier does
                // nothing more here. No key reaches the inherited keyReleaseOccured.
                if (keyEvent.character == '\r') {
                    if (text != null && !text.isDisposed() && (text.getStyle() & SWT.MULTI) != 0
                            && keyEvent.stateMask == 0) {
                        fireApplyEditorValue();
                        deactivate();
                    }
                    return;
                }
                // escape
                else if (keyEvent.character == '\33') {
                    fireCancelEditor();
                }
            }
        };

        // The listeners are added once, when the editor is constructed.
        addListeners((Text) textCellEditor.getControl());

        return textCellEditor;
    }

    private void addListeners(Text control) {
        // Add initial tooltip supporting full text when truncated in the text box
        control.setToolTipText(control.getText());
        
        control.addModifyListener(e -> {
            // Update tooltip so text is available on mouseover against editor
            control.setToolTipText(control.getText());
        });
    }

}
