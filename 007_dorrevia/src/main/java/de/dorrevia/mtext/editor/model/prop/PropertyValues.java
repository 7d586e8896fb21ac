/*
 * Holds property values for one model element, stored per category in lists indexed by each
 * property's ident, where a null slot means not set locally. Lookups fall back to parent sets, and
 * every set or remove fires registered listeners before and after the change unless notification
 * is suspended, then marks the set modified. The each method walks the local values, and the copy,
 * merge and reset operations are built on it plus set. A context provider, when present, stamps
 * new values with its fromModel flag.
 */
package de.dorrevia.mtext.editor.model.prop;

import de.dorrevia.mtext.editor.model.DuplicateParameterException;
import de.dorrevia.mtext.editor.model.MTextFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

public class PropertyValues
{
    /**
     * BOTH on a listener matches both the before and the after notification, so such a listener is
     * called twice per change.
     */
    public enum PropertyChangeStage
    {
        BEFORE,
        AFTER,
        BOTH;
    }

    private static class PropertyChangeListenerEntry
    {
        private final Property<?> mProperty;
        private final PropertyChangeListener mListener;
        private final PropertyChangeStage mStage;

        private PropertyChangeListenerEntry(Property<?> property, PropertyChangeListener listener,
                                            PropertyChangeStage stage)
        {
            mProperty = property;
            mListener = listener;
            mStage = stage;
        }

        Property<?> getProperty()
        {
            return mProperty;
        }

        PropertyChangeListener getListener()
        {
            return mListener;
        }

        public PropertyChangeStage getStage()
        {
            return mStage;
        }
    }

    public interface PropertyValueAction
    {
        void run(PropertyValue value);
    }

    /**
     * Listeners are kept and called in registration order.
     */
    private List<PropertyChangeListenerEntry> mListeners = new ArrayList<PropertyChangeListenerEntry>();

    /**
     * Created lazily by ensureValues; null means nothing was ever set, which getLocal, isEmpty,
     * each and remove all treat as empty.
     */
    private EnumMap<PropertyCategory, List<PropertyValue<?>>> mValues;

    /**
     * Null when constructed without parents; otherwise a fixed-size list in the order given.
     */
    private final List<PropertyValues> mParents;

    private PropertyValueContextProvider mContextProvider;

    /**
     * Nesting counter: each stopNotifying needs a matching startNotifying before listeners are
     * called again.
     */
    private int mNotifyingStopped;
    private boolean mModified;

    public PropertyValues(PropertyValues... parents)
    {
        mParents = parents.length == 0 ? null : Arrays.asList(parents);
    }

    public List<PropertyValues> getParents()
    {
        return mParents;
    }

    private List<PropertyValue<?>> getList(PropertyCategory category)
    {
        return mValues.get(category);
    }

    /**
     * Only this set's own slot is read; parents are ignored. Example: a property with ident 5 and
     * a local list of size 3 returns null because it was never set here.
     */
    public <T> PropertyValue<T> getLocal(Property<T> property)
    {
        if (mValues == null)
            return null;

        List<PropertyValue<?>> list = getList(property.getCategory());
        int ident = property.getIdent();

        //noinspection unchecked
        return (PropertyValue<T>)(list != null && list.size() > ident ? list.get(ident) : null);
    }

    /**
     * Also true when every slot has been cleared back to null, since the lists never shrink.
     */
    public boolean isEmpty()
    {
        if (mValues == null)
            return true;

        for (List<PropertyValue<?>> list : mValues.values())
        {
            for (PropertyValue<?> value : list)
            {
                if (value != null)
                    return false;
            }
        }

        return true;
    }

    public <T> PropertyValue<T> get(Property<T> property)
    {
        PropertyValue<T> propertyValue = getLocal(property);

        if (propertyValue == null)
            propertyValue = getFromParents(property);

        return propertyValue;
    }

    /**
     * Every parent's own values are checked in order before any grandparent, then each parent's
     * ancestry is searched fully in turn; the first hit wins.
     */
    private <T> PropertyValue<T> getFromParents(Property<T> property)
    {
        PropertyValue<T> propertyValue;

        if (mParents == null)
            return null;

        propertyValue = null;

        for (PropertyValues parent : mParents)
        {
            propertyValue = parent.getLocal(property);

            if (propertyValue != null)
                break;
        }

        if (propertyValue != null)
            return propertyValue;

        for (PropertyValues parent : mParents)
        {
            propertyValue = parent.getFromParents(property);

            if (propertyValue != null)
                break;
        }

        return propertyValue;
    }

    public <T> T getValue(Property<T> property)
    {
        PropertyValue<T> propertyValue = get(property);
        // The default applies only when no PropertyValue is found anywhere; a found value holding
        // null returns null, not the default.
        return propertyValue == null ? property.getDefaultValue() : propertyValue.getValue();
    }

    public <T> T getValue(Property<T> property, boolean useDefault)
    {
        PropertyValue<T> propertyValue = get(property);

        if (useDefault)
            return propertyValue == null ? property.getDefaultValue() : propertyValue.getValue();
        else
            return propertyValue == null ? null : propertyValue.getValue();
    }

    public <T> void setValue(Property<T> property, T value, boolean checkExists) throws MTextFormatException
    {
        if (checkExists)
        {
            // get also consults parents, so a value inherited from a parent already counts as a
            // duplicate here.
            PropertyValue<T> currentValue = get(property);

            if (currentValue != null)
                throw new DuplicateParameterException(property.getName());
        }

        PropertyValue<T> propertyValue = createPropertyValue(property, value);

        set(property, propertyValue);
    }

    public <T> void setValue(Property<T> property, T value)
    {
        setValue(property, value, false);
    }

    /**
     * Overridable by subclasses; the provider's context is read once here and fixed in the new
     * value.
     */
    protected <T> PropertyValue<T> createPropertyValue(Property<T> property, T value)
    {
        PropertyValue<T> result = property.createValue(value);

        if (mContextProvider != null)
            result.setContext(mContextProvider.getContext());

        return result;
    }

    /**
     * Sets a property value for this property value set.
     * @param property property to set
     * @param value the value or null to unset the property
     */
    public <T> void set(Property<T> property, PropertyValue<T> value)
    {
        // Listeners registered for BEFORE see the old local state, since the slot is written only
        // after this call.
        firePropertyChange(property, value, PropertyChangeStage.BEFORE);

        ensureValues();

        PropertyCategory category = property.getCategory();
        List<PropertyValue<?>> list = getList(category);

        if (list == null)
        {
            // The category's count only sizes the backing array; the list still starts empty and
            // is padded below.
            list = new ArrayList<PropertyValue<?>>(category.getCount());
            mValues.put(category, list);
        }

        int index = property.getIdent();

        // Pads with nulls up to the ident so list.set has a valid index; example: ident 4 on an
        // empty list adds five nulls, then slot 4 is replaced.
        while (index >= list.size())
            list.add(null);

        list.set(index, value);

        firePropertyChange(property, value, PropertyChangeStage.AFTER);
    }

    /**
     * Local only, unlike get.
     */
    public boolean isSet(Property<?> property)
    {
        return getLocal(property) != null;
    }

    private void ensureValues()
    {
        if (mValues == null)
            mValues = new EnumMap<PropertyCategory, List<PropertyValue<?>>>(PropertyCategory.class);
    }

    public void addPropertyChangeListener(Property<?> watchedProperty, PropertyChangeListener listener,
                                          PropertyChangeStage stage)
    {
        if (mListeners == null)
            mListeners = new ArrayList<PropertyChangeListenerEntry>();

        mListeners.add(new PropertyChangeListenerEntry(watchedProperty, listener, stage));
    }

    public void addPropertyChangeListener(PropertyChangeListener listener, PropertyChangeStage stage)
    {
        addPropertyChangeListener(null, listener, stage);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        addPropertyChangeListener(null, listener, PropertyChangeStage.BOTH);
    }

    /**
     * Removes every entry for this listener by identity, whatever property or stage it was
     * registered with.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if (mListeners != null)
        {
            for (Iterator<PropertyChangeListenerEntry> iterator = mListeners.iterator(); iterator.hasNext(); )
            {
                PropertyChangeListenerEntry next = iterator.next();
                if (next.getListener() == listener)
                    iterator.remove();
            }
        }
    }

    private <T> void firePropertyChange(Property<T> changedProperty, PropertyValue<T> newValue,
                                        PropertyChangeStage stage)
    {
        if (isNotifying())
        {
            // Iterates a snapshot so listeners may add or remove listeners during the callback
            // without disturbing this loop.
            List<PropertyChangeListenerEntry> listeners = new ArrayList<PropertyChangeListenerEntry>(mListeners);

            for (int i = 0, cnt = listeners.size(); i < cnt; i++)
            {
                PropertyChangeListenerEntry entry = listeners.get(i);

                Property<?> property = entry.getProperty();
                PropertyChangeStage listenerStage = entry.getStage();

                // A null watched property matches every property.
                if ((property == null || property == changedProperty) &&
                        (listenerStage == PropertyChangeStage.BOTH || stage == listenerStage))
                    entry.getListener().propertyChanged(changedProperty, newValue);
            }
        }

        // Modification is recorded even while notification is stopped.
        if (stage == PropertyChangeStage.AFTER)
            mModified = true;
    }

    public void each(PropertyValueAction action)
    {
        if (mValues != null)
        {
            // Categories are visited in enum order and, within each, values in ident order.
            for (PropertyCategory category : PropertyCategory.values())
            {
                List<PropertyValue<?>> list = getList(category);

                if (list != null)
                {
                    for (PropertyValue<?> propertyValue : list)
                    {
                        if (propertyValue != null)
                            action.run(propertyValue);
                    }
                }
            }
        }
    }

    public PropertyValues getCopy()
    {
        // The copy has no parents, listeners or context provider, and stores the same
        // PropertyValue objects rather than new ones.
        PropertyValues result = new PropertyValues();

        each(new PropertyValueAction()
        {
            @Override
            public void run(PropertyValue value)
            {
                // Only properties marked for cloning are carried over; clone() below copies all of
                // them.
                if (value.getProperty().isClone())
                    result.set(value.getProperty(), value);
            }
        });

        return result;
    }

    public void setFrom(PropertyValues values)
    {
        values.each(new PropertyValueAction()
        {
            @Override
            public void run(PropertyValue value)
            {
                // Each value goes through set, so this set's listeners fire for every copied
                // value, even unchanged ones.
                PropertyValues.this.set(value.getProperty(), value);
            }
        });
    }

    public void updateFrom(PropertyValues values)
    {
        values.each(new PropertyValueAction()
        {
            @Override
            public void run(PropertyValue value)
            {
                // current may come from a parent; values equal to it are skipped, so no events
                // fire for them, while a null current value is always replaced.
                PropertyValue current = PropertyValues.this.get(value.getProperty());

                if (current == null || current.getValue() == null || !current.getValue().equals(value.getValue()))
                    PropertyValues.this.set(value.getProperty(), value);
            }
        });
    }

    public void setValuesFrom(PropertyValues values)
    {
        values.each(new PropertyValueAction()
        {
            @Override
            public void run(PropertyValue value)
            {
                // Goes through setValue, so new PropertyValue objects are created carrying this
                // set's own context rather than the source's.
                PropertyValues.this.setValue(value.getProperty(), value.getValue());
            }
        });
    }

    @Override
    public PropertyValues clone()
    {
        PropertyValues result = new PropertyValues();
        result.setFrom(this);
        return result;
    }

    public void resetAll(PropertyValues propertyValues)
    {
        propertyValues.each(new PropertyValueAction()
        {
            @Override
            public void run(PropertyValue value)
            {
                // Clears, in this set, each property the argument has set; slots become null but
                // list sizes stay.
                PropertyValues.this.set(value.getProperty(), null);
            }
        });
    }

    public PropertyValueContextProvider getContextProvider()
    {
        return mContextProvider;
    }

    public void setContextProvider(PropertyValueContextProvider contextProvider)
    {
        mContextProvider = contextProvider;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        new PropertyValuesWriter(true).write(result, this);

        return result.toString();
    }

    public void stopNotifying()
    {
        ++mNotifyingStopped;
    }

    public void startNotifying()
    {
        // Extra calls are ignored, so the counter never goes below zero.
        if (mNotifyingStopped > 0)
            --mNotifyingStopped;
    }

    public boolean isNotifying()
    {
        return mNotifyingStopped == 0;
    }

    public boolean isModified()
    {
        return mModified;
    }

    /**
     * Clears the flag set after every set or remove, so isModified then reports only changes made
     * after this call.
     */
    public void resetModified()
    {
        mModified = false;
    }

    public void remove(Property property)
    {
        // Uses get, so listeners receive the value in effect, possibly inherited from a parent,
        // and both events fire even when nothing is set.
        PropertyValue value = get(property);

        firePropertyChange(property, value, PropertyChangeStage.BEFORE);

        if (mValues != null)
        {
            if (value != null)
            {
                PropertyCategory category = property.getCategory();
                List<PropertyValue<?>> list = getList(category);

                // the value may come from a parent, so the local list can be shorter
                if (list != null && property.getIdent() < list.size())
                {
                    int index = property.getIdent();
                    // Only the local slot is cleared; an inherited value stays in the parent and
                    // is visible again through get.
                    list.set(index, null);
                }
            }
        }

        firePropertyChange(property, value, PropertyChangeStage.AFTER);
    }
}
