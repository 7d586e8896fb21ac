/*
 * Editor model for one variant of an element style. It keeps the variant, its style, the style
 * manager and a list of property objects filled through addPropertyObject. Each edit operation is
 * forwarded unchanged to the modification handler, which performs the actual change.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleManager;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleVariantModificationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Modellobjekt für eine Variante eines Elementstyle
 */
public abstract class AbstractStyleVariantObject<E extends ContentElement, S extends AbstractStyle<E>, 
    V extends AbstractStyleVariant<E, S>, M extends AbstractStyleManager, H extends AbstractStyleVariantModificationHandler> implements IStyleVariantObject
{
    /**
     * getPropertyObjects returns this list itself, so callers see and can alter the live contents.
     */
    protected List<IPropertyObject> mProperties = new ArrayList<IPropertyObject>();
    
    private S mStyle;
    private V mStyleVariant;
    private M mManager;
    /**
     * Not assigned by the constructor. Each delegating method dereferences it, so it must be set
     * before changeProperty, insertNewProperty, deleteProperty, changeMinMediaWidthProperty or
     * deleteStyleVariant is called.
     */
    protected H mStyleVariantModificationHadler;
    
    public AbstractStyleVariantObject(V styleVariant, S style, M manager)
    {
        mStyleVariant = styleVariant;
        mStyle = style;
        mManager = manager;
    }
    
    public void addPropertyObject(IPropertyObject propertyObject)
    {
        mProperties.add(propertyObject);
    }

    @Override
    public List<IPropertyObject> getPropertyObjects()
    {
        return mProperties;
    }
    
    @Override
    public void changeProperty(Property property, Object value, List sourceObjectPath)
    {
        mStyleVariantModificationHadler.changeProperty(property, value, sourceObjectPath);
    }
    
    @Override
    public void insertNewProperty(Property property, Object defaultValue)
    {
       mStyleVariantModificationHadler.insertNewProperty(property, defaultValue);
    }
    
    @Override
    public void deleteProperty(Property property, Object value)
    {
        mStyleVariantModificationHadler.deleteProperty(property, value);
    }
    
    @Override
    public void changeMinMediaWidthProperty(PixelValue minMediWidth)
    {
        mStyleVariantModificationHadler.changeMinMediaWidthProperty(minMediWidth);
    }
    
    @Override
    public void deleteStyleVariant()
    {
        mStyleVariantModificationHadler.deleteStyleVariant();
    }
    
    @Override
    public M getManager()
    {
        return mManager;
    }
    
    @Override
    public V getStyleVariant()
    {
        return mStyleVariant;
    }

    @Override
    public Style getStyle()
    {
        return mStyle;
    }
}
