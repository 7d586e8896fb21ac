/*
 * Placeholder row for adding a property to a style variant. insertProperty handles "MinMediaWidth"
 * itself by asking the AbstractStyleVariantModificationHandler to set that property to null, and
 * passes every other value on to AbstractTemporaryPropertyObject. The variant is kept in its own
 * field because the proposal cell editor is built for it, while the superclass receives only the
 * style.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleVariantModificationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist.StyleVariantPropertyProposalTextCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class StyleVariantTemporaryPropertyObject<E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
        extends AbstractTemporaryPropertyObject<E, S, AbstractStyleVariantModificationHandler>
{
    private V mStyleVariant;

    public StyleVariantTemporaryPropertyObject(V styleVariant, S style, AbstractStyleVariantModificationHandler styleVariantModificationHandler, boolean isInDefinedContext)
    {
        super(style, styleVariantModificationHandler, isInDefinedContext);
        mStyleVariant = styleVariant;
    }

    @Override
    public void insertProperty(Object value)
    {
        // A value that is not a String skips this check and goes straight to the superclass.
        if (value instanceof String name)
        {
            AbstractStyleVariantModificationHandler styleModificationHandler = getStyleModificationHandler();
            if (name.equals("MinMediaWidth"))
            {
                styleModificationHandler.changeMinMediaWidthProperty(null);
                return;
            }
        }
        super.insertProperty(value);
    }

    @Override
    public CellEditor createCellEditor(Composite parent)
    {
        return new StyleVariantPropertyProposalTextCellEditor(parent, mStyleVariant);
    }
}
