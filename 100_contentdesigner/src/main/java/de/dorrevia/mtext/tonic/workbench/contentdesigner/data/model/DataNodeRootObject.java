/*
 * Invisible top of an object tree. It wraps no data node, has no parent and shows no icon. It ends
 * path building with an empty string and answers isModel from its constructor flag, which
 * descendants reach through the base class's delegation.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model;

import de.dorrevia.mtext.tonic.dom.part.DataInstance;

import org.eclipse.swt.graphics.Image;

public class DataNodeRootObject extends AbstractDataNodeObject
{
    private final boolean mIsModel;

    public DataNodeRootObject(DataInstance instance, boolean isModel)
    {
        super(null, instance, null, false);
        mIsModel = isModel;
    }

    @Override
    public Image getImage()
    {
        return null;
    }

    @Override
    protected boolean isModel()
    {
        return mIsModel;
    }

    @Override
    protected String doGetPath(boolean definitionOnly, AbstractDataNodeObject toParent)
    {
        return "";
    }
}
