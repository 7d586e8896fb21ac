/*
 * Context entry that pairs the Input being read with the name of the document it comes from, both
 * fixed at construction.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.serialize.context.Context;

public class InputContext implements Context
{
    private Input mInput;
    private DocumentName mResourceName;

    public InputContext(final Input input, final DocumentName resourceName)
    {
        mInput = input;
        mResourceName = resourceName;
    }

    public Input getInput()
    {
        return mInput;
    }

    public DocumentName getResourceName()
    {
        return mResourceName;
    }
}
