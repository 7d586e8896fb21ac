/*
 * Keeps a synchronized list of IResettable objects and, on resetAll, calls reset on each one in
 * registration order; an object registered twice is reset twice.
 */
package de.dorrevia.mtext.util.resettable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResettableRegistry
{
    private final List<IResettable> mList = Collections.synchronizedList(new ArrayList<IResettable>());

    public void register(IResettable provider)
    {
        mList.add(provider);
    }

    public void unregister(IResettable provider)
    {
        mList.remove(provider);
    }

    public void resetAll()
    {
        // Iterating a synchronized list requires its own lock, which stops register and unregister
        // from changing the list during the loop.
        synchronized (mList)
        {
            for (IResettable provider : mList)
            {
                provider.reset();
            }
        }
    }
}
