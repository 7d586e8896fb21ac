package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.AbstractDynamicStyleRefPropertyObject;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Label provider for style property objects of {@link AbstractDynamicStyleRefPropertyObject}.
 * Method {@link #getStyledText(Object)} returns the text with styles for a property object.
 * The text is searched in resource bundle by calling Messages.getString("StyleView." + element.getName() + "Property").
 * 
 *
 */
public class DynamicStyleRefPropertyNameLabelProvider extends StyledCellLabelProvider {
    
    public DynamicStyleRefPropertyNameLabelProvider() {
        // With owner draw off, the cell shows plain text; the StyledString built here carries no
        // style ranges anyway.
        setOwnerDrawEnabled(false);
    }

    @Override
    public void update(ViewerCell cell) {
        Object element = cell.getElement();
        // Cells for other element types keep their text and only go through super.update.
        if (element instanceof AbstractDynamicStyleRefPropertyObject) {
            StyledString text = getStyledText(element);
            cell.setStyleRanges(text.getStyleRanges());
            cell.setText(text.getString());
        }
        super.update(cell);
    }

    private StyledString getStyledText(Object element) {
        String text = "";
        if (element instanceof AbstractDynamicStyleRefPropertyObject) {
            // The key is built from the property name, so "Parent" looks up
            // "StyleView.ParentProperty".
            text = Messages.getString("StyleView."
                    + ((AbstractDynamicStyleRefPropertyObject) element).getName() + "Property");
        }
        return new StyledString(text);
    }
}
