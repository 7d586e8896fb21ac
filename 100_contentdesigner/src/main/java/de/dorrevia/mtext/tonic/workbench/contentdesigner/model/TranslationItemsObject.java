/*
 * Tree node that groups a list of translations under its parent. It has no id of its own, so
 * getId, getGeneratedId and modifyId all return null; it accepts no child and cannot be extracted
 * to a model.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class TranslationItemsObject extends AbstractObject
{
    /**
     * getElement returns this list itself, not a single Translation.
     */
    protected final ItemList<Translation> mTranslationItems;

    public TranslationItemsObject(ItemList<Translation> translations, AbstractObject parent, ContentDesigner editor)
    {
        super(parent, editor);
        mTranslationItems = translations;
    }

    @Override
    protected String getId()
    {
        return null;
    }

    @Override
    public Long getGeneratedId()
    {
        return null;
    }

    @Override
    protected Operation modifyId(String value)
    {
        return null;
    }

    @Override
    protected String getObjectName()
    {
        // The label comes from the message key TranslationItems.Label, not from the list content.
        return Messages.getString("TranslationItems.Label");
    }
    
    @Override
    public Object getElement()
    {
        return mTranslationItems;
    }

    @Override
    public boolean canExtractToModel()
    {
        return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        return false;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        // Only the generic object property descriptors apply to this group node.
        return PropertyDescriptors.AbstractObjectPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }
}
