/*
 * Context entry holding a parent object. Reader pushes it onto the deserialized-object stack when
 * no parent is passed.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.context.Context;

@SuppressWarnings("WeakerAccess")
public class ParentContext implements Context
{
    private Object mParentObject;

    public ParentContext(final Object parentObject)
    {
        this.mParentObject = parentObject;
    }

    public Object getParentObject()
    {
        return mParentObject;
    }
}
