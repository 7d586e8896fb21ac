/*
 * Mutable holder of the fromModel flag, which PropertyValue.setContext reads once when a value is
 * created.
 */
package de.dorrevia.mtext.editor.model.prop;

public class PropertyValueContext
{
    private boolean mFromModel;

    public PropertyValueContext(boolean fromModel)
    {
        mFromModel = fromModel;
    }

    public boolean isFromModel()
    {
        return mFromModel;
    }

    public void setFromModel(boolean fromModel)
    {
        mFromModel = fromModel;
    }
}
