/*
 * Adapts a table header element for the content designer, sharing the header/footer property
 * descriptors with the footer wrapper and naming TableHeaderStyle as its style class. Extraction
 * to a model is switched off. Any child whose element is a TableChild is accepted before the
 * inherited acceptance rule is asked.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class TableHeaderObject extends NonLeafContentElementObject<TableHeader>
{
    public TableHeaderObject(TableHeader element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.TableHeaderFooterPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Class<? extends Style> getStyleClass()
    {
        return TableHeaderStyle.class;
    }

    @Override
    public boolean canExtractToModel()
    {
        // This always returns false, so a header is never offered for extraction on its own.
        return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        // TableChild elements are accepted outright, and other children fall back to the parent
        // class's check.
        if (child.getElement() instanceof TableChild)
        {
            return true;
        }

        return super.canAcceptChild(child);
    }
}
