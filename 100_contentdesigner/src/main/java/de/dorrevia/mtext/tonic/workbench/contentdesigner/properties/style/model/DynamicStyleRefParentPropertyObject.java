/*
 * Edits which named style a dynamic style reference points to, through a read-only combo box. The
 * candidate styles are collected once, at construction, from the content element and its style
 * type. The combo items are their names in the same order, so a combo index is also an index into
 * mNamedStyles.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewStyleHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DynamicStyleRefParentPropertyObject extends AbstractDynamicStyleRefPropertyObject<Style> {

	private ContentElement mContentElement;
	
	private List<Style> mNamedStyles;
	
	public DynamicStyleRefParentPropertyObject(String name, Style value, DynamicStyleRefObject parent, 
			ContentElement contentElement) {
		super(name, value, parent);
		mContentElement = contentElement;
		init();
	}

	private void init() {
		mNamedStyles = StyleViewStyleHelper.getNamedStyles((AbstractElement) mContentElement, mContentElement.getStyleType(), null);
	}
	
	@Override
	public CellEditor constructCellEditor(Composite parent) {
		// The overridden accessors convert between the Style held as the property value and the
		// Integer index the combo box works with.
		ComboBoxCellEditor editor = new ComboBoxCellEditor(parent, getValues(), SWT.READ_ONLY) {

			@Override
			protected void doSetValue(Object value) {
				Object result = propertyToEditor(value);
				super.doSetValue(result);
			}

			@Override
			protected Object doGetValue() {
				return editorToProperty(super.doGetValue());
			}
			
		};
		return editor;
	}

	private String[] getValues() {
		List<String> result = new ArrayList<String>();
    	for (Style style : mNamedStyles) {
    		String name = style.getName();
			result.add(name);
		}
		return result.toArray(new String[result.size()]);
	}
	
	private Style editorToProperty(Object value) {
		int index = ((Integer) value).intValue();
		// Example: with named styles A, B, C, index 2 yields C and index -1 (nothing selected)
		// yields null. In the other direction, propertyToEditor maps B to 1 and maps a style that
		// is not in the list to -1.
		return (index == -1) ? null : mNamedStyles.get(index);
	}
	
	private Object propertyToEditor(Object value) {
		return mNamedStyles.indexOf(value);
	}
	
	@Override
	public void applyValue(Style value) {
		getParent().changeDynamicRefStyle(value);
	}

}
