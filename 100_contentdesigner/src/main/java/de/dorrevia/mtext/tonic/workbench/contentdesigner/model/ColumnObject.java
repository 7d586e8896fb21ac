/*
 * Represents a table column in the content designer, with its style class, its property
 * descriptors and a visible-if condition property. It also limits moves so that a column cannot
 * pass either end of its table.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * Content designer object for Column elements
 */
public class ColumnObject extends ContentElementObject<Column> {

    public ColumnObject(Column element, AbstractObject parent, ContentDesigner editor) {
	super(element, parent, editor);
    }

    @Override
    public Class getStyleClass() {
	return ColumnStyle.class;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
	return PropertyDescriptors.ColumnPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public boolean canMoveUp() {
	Column column = getElement();
	// Index 0 is the first column, so it cannot move further up.
	if (column.getIndex() == 0) {
	    return false;
	}

	return true;
    }

    @Override
    public boolean canMoveDown() {
	Column column = getElement();
	Table table = (Table) column.getParent();
	// The column count depends on the current part instance, so it is taken for this object's
	// instance path. With 3 columns, index 2 gives 2 + 1 == 3, so moving down is refused.
	if (column.getIndex() + 1 == table.getColumnCount(new PartInstancePath(StructureTreeUtils.getCurrentInstance(
		this)))) {
	    return false;
	}
	return true;
    }

    @Override
    public void applyPropertyValue(Object id, Object value) {
	if (PropertyDescriptors.VISIBLE_IF_PROPERTY.equals(id)) {
	    // The condition string is passed on as given, without turning empty input into null; an
	    // unset condition reads back as an empty string.
	    changePropertyValue(mElement.setVisibleIf((String) value));
	} else {
	    super.applyPropertyValue(id, value);
	}
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
	if (PropertyDescriptors.VISIBLE_IF_PROPERTY.equals(propertyId)) {
	    String value = mElement.getVisibleIf();
	    return value != null ? value : "";
	}
	return super.getPropertyValue(propertyId);
    }

}
