/*
 * Stands in for a property the user is about to add to a style. Given a property name, it finds
 * the matching property among those the style allows, works out a starting value and asks the
 * modification handler to insert it.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleModificationHandlerImpl;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist.StyleListPropertiesProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;
import de.dorrevia.mtext.workbench.common.property.ICellEditorFactory;

import java.util.List;

public abstract class AbstractTemporaryPropertyObject<E extends ContentElement, S extends AbstractStyle<E>, 
    H extends AbstractStyleModificationHandlerImpl> implements ICellEditorFactory
{
    private H mStyleModificationHandler; 
    private boolean mIsInDefinedContext;
    protected S mStyle; 
    
    public AbstractTemporaryPropertyObject(S style, H styleModificationHandler, boolean isInDefinedContext)
    {
        mStyleModificationHandler = styleModificationHandler;
        mIsInDefinedContext = isInDefinedContext;
        mStyle = style;
    }
    
    public void insertProperty(Object value)
    {
        // Only a String name is acted on. Any other value, or a name that matches no possible
        // property, inserts nothing.
        if (value instanceof String)
        {
            String name = (String)value;
            Property newProperty = null;
            List<Property> allPossibleProperties = 
                StyleListPropertiesProvider.getAllPossibleProperties(getStyle());
            // The first property whose name equals the given one is used.
            for (Property property : allPossibleProperties)
            {
                if (property.getName().equals(name))
                {
                    newProperty = property;
                    break;
                }
            }
            if (newProperty != null)
            {
                Object defaultValue = getStyle().getDefaultValue(newProperty);
                // bei Toggleproperties wird die Value automatisch auf den Defaultwert invertiert
                if (defaultValue != null && newProperty.getDefaultValue() instanceof Boolean)
                {
                    // Example: a Boolean property whose style default is false is inserted as
                    // true, so adding it has a visible effect. When the style default is null, a
                    // Boolean-typed property starts as TRUE instead.
                    defaultValue = !((Boolean)defaultValue).booleanValue();
                }
                else if (newProperty.getType().equals(Boolean.class))
                {
                    defaultValue = Boolean.TRUE;
                }
                // Region and decimal-format properties with no style default get a factory-built
                // value. No data is passed, so a region is named "Region".
                if (defaultValue == null 
                    && (newProperty.equals(RegionProperties.REGION)
                        || newProperty.equals(HyphenationSpellcheckingProperties.DECIMAL_FORMATS)))
                {
                    defaultValue = DefaultValueFactories.createDefaultValue(newProperty.getType(), null);
                }
                mStyleModificationHandler.insertNewProperty(newProperty, defaultValue);
            }
        }
    }
    
    public H getStyleModificationHandler()
    {
        return mStyleModificationHandler;
    }
    
    public S getStyle()
    {
        return mStyle;
    }
    
    public boolean isInDefinedContext()
    {
        return mIsInDefinedContext;
    }
}
