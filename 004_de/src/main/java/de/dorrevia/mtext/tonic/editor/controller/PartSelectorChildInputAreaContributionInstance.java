package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorDefault;

import java.util.List;

/**
 * Represents a PartSelectorChild element during the collection-run.<br/>
 * The value is set to null if the parent is not a PartSelector.
 * 
 *
 */
public class PartSelectorChildInputAreaContributionInstance<T extends AbstractInputAreaContributionInstance, E extends PartSelectorChild> extends AbstractInputAreaContributionInstance<T>
        implements InputAreaUpdater.PartSelectorChildItem
{
    private E mElement;
    private Boolean mValue;
    private String mGroup;

    /**
     * C'tor.
     * 
     * @param element
     *            the element
     * @param partInstance
     *            the instance
     * @param title
     *            the title
     * @param key
     *            the key
     * @param group
     *            the group
     */
    public PartSelectorChildInputAreaContributionInstance(E element, AbstractPartInstance partInstance, String title, InputAreaUpdater.Key key, String group)
    {
        super(partInstance, title, key);
        mElement = element;
        // The value has three states: null when the parent is not a PartSelector, otherwise the
        // instance's selection state. It is taken once here and not refreshed later.
        mValue = (element.getParent() instanceof PartSelector) ? partInstance.isSelectedInSelector() : null;
        mGroup = group;
    }

    public E getElement()
    {
        return mElement;
    }

    @Override
    public String getGroup()
    {
        return mGroup;
    }

    public boolean isMandatory()
    {
        PartSelectorDefault selDef = mElement.getSelectorDefault();
        // A part without a selector default is never mandatory.
        if (selDef != null && PartSelectorDefault.MANDATORY.equals(selDef))
            return true;
        return false;
    }

    @Override
    public AbstractPartInstance getInstance()
    {
        return getPartInstance();
    }

    @Override
    public Boolean getValue()
    {
        return mValue;
    }

    @Override
    public boolean canBePatchedBy(InputAreaUpdater.Item item)
    {
        // we can be patched by any Element except a PartSelector
        if (item != null)
        {
            // A PartSelectorInputAreaContributionInstance is rejected even when it also passes the
            // first instanceof check. A null item counts as able to patch.
            if (item instanceof PartSelectorChildInputAreaContributionInstance && !(item instanceof PartSelectorInputAreaContributionInstance))
                return true;
            else
                return false;
        }
        else
            return true;
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<AbstractInputAreaContributionInstance> getItemChildren()
    {
        // The raw cast bridges the generic types. No element check happens here, so a child of
        // another type only fails where it is read.
        return (List) getChildren();
    }

}
