/*
 * Placeholder row through which a new entry is added to a style: insertProperty receives the
 * chosen name as a String and turns it into a call on the AbstractStyleModificationHandler, using
 * a starting value. Fixed names set attributes such as the name, parent, title, ID, index, hide
 * flag, numbering level or field type. Any other name known to StyleMaps adds a child style. The
 * style's own simple class name plus "Variant" adds a variant. Remaining names go to
 * AbstractTemporaryPropertyObject. The cell editor offers proposals built from the current style
 * and the defined-context flag.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleModificationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleMaps;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist.StylePropertyProposalTextCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class StyleTemporaryPropertyObject<E extends ContentElement, S extends AbstractStyle<E>> extends AbstractTemporaryPropertyObject<E, S, AbstractStyleModificationHandler>
{
    /**
     * Starting values that insertProperty writes when the matching attribute is added;
     * DEFAULT_TITLE wraps the empty DEFAULT_NAME in a Localizable created with a null Iterable.
     */
    private static final String DEFAULT_PARENT_NAME = "default";
    private static final String DEFAULT_INDEX = "ODD";
    private static final String DEFAULT_ID = "id";
    private static final String DEFAULT_NAME = "";
    private static final Localizable DEFAULT_TITLE = new Localizable(DEFAULT_NAME, (Iterable) null);
    private static final Integer DEFAULT_NUMEBRING_LEVEL = 1;

    public StyleTemporaryPropertyObject(S style, AbstractStyleModificationHandler styleModificationHandler, boolean isInDefinedContext)
    {
        super(style, styleModificationHandler, isInDefinedContext);
    }

    @Override
    public void insertProperty(Object value)
    {
        // The value must be a String: another type throws ClassCastException, and null passes the
        // cast but throws NullPointerException at the first equals.
        String name = (String) value;

        AbstractStyleModificationHandler styleModificationHandler = getStyleModificationHandler();

        if (name.equals("Name"))
        {
            styleModificationHandler.changeStyleName(DEFAULT_NAME);
            return;
        }
        else if (name.equals("Parent"))
        {
            styleModificationHandler.addParentStyleName(DEFAULT_PARENT_NAME);
            return;
        }
        else if (name.equals("Title"))
        {
            styleModificationHandler.changeStyleTitle(DEFAULT_TITLE);
            return;
        }
        else if (name.equals("ID"))
        {
            styleModificationHandler.changeIdProperty(DEFAULT_ID);
            return;
        }
        else if (name.equals("Index"))
        {
            styleModificationHandler.changeIndexProperty(DEFAULT_INDEX);
            return;
        }
        else if (name.equals("HideInEditor"))
        {
            styleModificationHandler.changeHideInEditorProperty(true);
            return;
        }
        else if (name.equals("NumberingLevel"))
        {
            styleModificationHandler.changeNumberingLevelProperty(DEFAULT_NUMEBRING_LEVEL);
            return;
        }
        else if (name.equals("FieldType"))
        {
            styleModificationHandler.changeFieldTypeProperty(InlineFieldType.allFieldTypeMatcherValues());
            return;
        }

        // Only names matching none of the fixed attributes reach here; a name for which StyleMaps
        // holds a builder adds a freshly built child style and stops.
        AbstractStyle.Builder styleBuilder = StyleMaps.getStyleBuilderByName(name);
        if (styleBuilder != null)
        {
            styleModificationHandler.addChildStyle((Style) styleBuilder.build());
            return;
        }

        // For a style whose simple class name is X, the name must be "XVariant". Unlike the
        // branches above, this one does not return, so super.insertProperty still runs after the
        // variant is added, and also when nothing matched.
        if (name.equals(mStyle.getClass().getSimpleName() + "Variant"))
        {
            AbstractStyleVariant.Builder<AbstractStyleVariant<E, S>, AbstractStyleVariant.Builder, E, S> styleVariantBuilder = StyleMaps.getStyleVariantBuilderByStyle(mStyle);
            if (styleVariantBuilder != null)
                styleModificationHandler.addStyleVariant(styleVariantBuilder.build());
        }

        // Reached for names matched by neither a fixed attribute nor a child style builder.
        super.insertProperty(value);
    }

    @Override
    public CellEditor createCellEditor(Composite parent)
    {
        return new StylePropertyProposalTextCellEditor(parent, getStyle(), isInDefinedContext());
    }
}
