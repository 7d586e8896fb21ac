package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Provides access to {@link DesignerSupport} implementation.
 * <p>
 * The implementation is looked up once via {@link ServiceLoader}. If none is found, this class
 * returns null for the designer support.
 */
public class DesignerContext
{
	private static DesignerSupport mDesignerSupport;
	private static volatile boolean mDesignerSupportChecked;
	private DesignerContext()
	{
	}
	
	private static final Object mDesignerSupportLock = new Object();
	
	/**
	 * Retrieves the designer support object for the DesignerSupport interface to implement Tonic functionality.
	 *
	 * @return the designer support, or null if none is available or it cannot be used for the given instance
	 */
	public static DesignerSupport getDesignerSupport(MTextServer mtext)
	{
		if (!mDesignerSupportChecked)
		{
			synchronized (mDesignerSupportLock)
			{
				if (!mDesignerSupportChecked)
				{
					ServiceLoader<DesignerSupport> support = ServiceLoader.load(DesignerSupport.class);
					for (Iterator<DesignerSupport> iterator = support.iterator(); iterator.hasNext(); )
					{
						// pick the last one only
						mDesignerSupport = iterator.next();
					}
					mDesignerSupportChecked = true;
				}
			}
		}
		// the implementation may refuse to be used for the given mtext instance
		if (mDesignerSupport != null && mDesignerSupport.canUse(mtext))
		{
			return mDesignerSupport;
		}
		else
		{
			return null;
		}
	}
}
