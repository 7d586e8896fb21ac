/*
 * Edits a two-part range value by putting two single-value cell editors side by side in one
 * composite, with a "-" label between them. The descriptor supplies both inner editors through
 * createSingleValuePropertyEditor, and each gets a RangeCellEditorListener that passes its error
 * message and validity change on to this outer editor. Values travel as a list: doSetValue hands
 * element 0 to the first editor and element 1 to the second, and doGetValue builds a new
 * two-element list from them. The inner editors exist only after createControl has run, and
 * dispose, activate, focus and value access all use them.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Combines two cell editors
 *
 */
class RangeCellEditor extends CellEditor {

        /**
         * Ignores cancel and apply on its inner editor and passes on only validity changes.
         */
        class RangeCellEditorListener implements ICellEditorListener{
       
                protected final CellEditor mCellEditor;

                public void cancelEditor() {
                }

                public void applyEditorValue() {
                }

                public RangeCellEditorListener(CellEditor cellEditor){
                        mCellEditor = cellEditor;
                }

                public void editorValueChanged(boolean oldValidState, boolean newValidState){
                        // The outer editor's error message is taken from whichever inner editor
                        // changed last, and is set before valueChanged so that outer listeners
                        // already see it when they are notified.
                        setErrorMessage(mCellEditor.getErrorMessage());
                        valueChanged(oldValidState, newValidState);
                }
        }

        /**
         * Holds the last list given to doSetValue; doGetValue reads the inner editors instead of
         * this field.
         */
        ArrayList<?> mVal;
        
        final ReadOnlyRangePropertyDescriptor mDescriptor;
        
        private CellEditor mEditor1;
        private CellEditor mEditor2;

        RangeCellEditor(ReadOnlyRangePropertyDescriptor descriptor,Composite parent) {
                super(parent);
                mDescriptor = descriptor;
        }

        @Override
        public void dispose() {
                // The inner editors are disposed before super.dispose, which disposes the
                // composite that holds their controls.
                mEditor1.dispose();
                mEditor2.dispose();
                super.dispose();
        }

        @Override
        protected Control createControl(Composite aparent) {
                // create the composite and both editors
                Composite composite = new Composite(aparent,SWT.NONE);
                composite.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
                composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                // Three columns hold the first editor, the dash label and the second editor;
                // margins and spacing are zero so the pair fills the cell.
                GridLayout layout = new GridLayout(3,false);
                layout.marginHeight = 0;
                layout.marginWidth = 0;
                layout.horizontalSpacing = 0;
                composite.setLayout(layout);
                mEditor1 = mDescriptor.createSingleValuePropertyEditor(composite);
                mEditor1.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
                mEditor1.addListener(new RangeCellEditorListener(mEditor1));
                Label label = new Label(composite,SWT.NONE);
                label.setText("-");
                label.setBackground(composite.getBackground());
                mEditor2 = mDescriptor.createSingleValuePropertyEditor(composite);
                mEditor2.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
                mEditor2.addListener(new RangeCellEditorListener(mEditor2));
                return composite;
        }

        @Override
        public void activate() {
                super.activate();
                mEditor1.getControl().setVisible(true);
                mEditor2.getControl().setVisible(true);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doGetValue() {
                // Always returns a new list. For example, inner values "a" and "z" give [a, z].
                return new ArrayList<Object>(Arrays.asList(mEditor1.getValue(), mEditor2.getValue()));
        }

        @Override
        protected void doSetFocus() {
                // Only the first editor gets focus.
                mEditor1.setFocus();
        }

        @Override
        protected void doSetValue(Object value) {
                // The value must be an ArrayList with at least two elements. Null throws
                // NullPointerException, a list that is too short throws IndexOutOfBoundsException,
                // and elements after index 1 are ignored.
                mVal = (ArrayList<?>)value;
                mEditor1.setValue(mVal.get(0));
                mEditor2.setValue(mVal.get(1));
        }
}
