/*
 * Adapts a table row element for the content designer by supplying the row property descriptors
 * and RowStyle as its style class. Child acceptance is widened so that any child whose element is
 * a TableChild is accepted before the inherited rule applies.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class TableRowObject extends NonLeafContentElementObject<Row>
{
    public TableRowObject(Row element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.TableRowPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Class<? extends Style> getStyleClass()
    {
        return RowStyle.class;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        // A TableChild element is accepted directly, and anything else is decided by the parent
        // class, which may still accept it.
        if (child.getElement() instanceof TableChild)
        {
            return true;
        }

        return super.canAcceptChild(child);
    }
}
