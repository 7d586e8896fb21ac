package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.AbstractDynamicStyleRefPropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.DynamicStyleRefParentPropertyObject;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Label provider for property objects of {@link AbstractDynamicStyleRefPropertyObject}.
 * A property object of type {@link DynamicStyleRefParentPropertyObject} must be converted to 
 * its style name. Other type of property objects can be converted to its String value 
 * directly.
 * 
 * Method {@link #getStyledText(Object)} returns the text with styles for a property object.
 * 
 */
public class DynamicStyleRefPropertyValueLabelProvider extends StyledCellLabelProvider {


    public DynamicStyleRefPropertyValueLabelProvider() {
        setOwnerDrawEnabled(false);
    }

    @Override
    public void update(ViewerCell cell) {
        Object element = cell.getElement();
        if (element instanceof AbstractDynamicStyleRefPropertyObject) {
            String string = "";
            // The Parent property of a DynamicStyleRef is of type Style.
            if (element instanceof DynamicStyleRefParentPropertyObject) {
                // The Parent value must be a Style or null, and null is shown as an empty string.
                Style style = (Style)((AbstractDynamicStyleRefPropertyObject) element).getValue();
                string = (style != null) ? style.getName() : "";
            } else {
                // Values of properties other than Parent must be non-null here, because toString
                // is called on them directly.
                string = ((AbstractDynamicStyleRefPropertyObject) element).getValue().toString();
            }
            StyledString text = getStyledText(string);
            cell.setStyleRanges(text.getStyleRanges());
            cell.setText(text.getString());
        }
        super.update(cell);
    }

    private StyledString getStyledText(Object value) {

        // It is only called with the String built in update, so the cast holds.
        return new StyledString((String)value);
    }
}
