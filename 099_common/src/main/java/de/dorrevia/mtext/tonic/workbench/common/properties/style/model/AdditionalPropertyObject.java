/*
 * Base for internal properties that carry their own display name and apply edits straight to the
 * parent style object. changeValue stores the value and then calls the subclass's applyValue with
 * an empty source object path, all while CaretFocusContext is pushed on the ContextRegistry.
 * Deleting is a change to null, and the default value is null.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Property object for internal properties.
 */
public abstract class AdditionalPropertyObject<P extends IStyleObject, V> extends AbstractPropertyObject<P, V> implements
        IPropertyObject {
    private String mName;

    public AdditionalPropertyObject(final P parent, final String name, final V value) {
        super(parent, value);
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void changeValue(final V value) {
        // The value is applied while the caret focus context is active.
        ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
        try {
            setValue(value);
            List<Integer> path = new ArrayList<>();
            applyValue(value, path);
        }
        finally {
            // The pop sits in finally so the context is removed even when setValue or applyValue
            // throws, keeping each push paired with a pop.
            ContextRegistry.getInstance().pop(CaretFocusContext.class);
        }
    }

    @Override
    public void deleteValue() {
        changeValue(null);
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public void restoreDefaultValue() {

    }

    @Override
    public V getDefaultValue() {
        return null;
    }
}
