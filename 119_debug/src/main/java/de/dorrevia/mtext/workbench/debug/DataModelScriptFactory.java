/*
 * Supplies debug UI adapters. A request for a toggle-breakpoints target gets one lazily created
 * adapter, and every other adapter type is passed on to the JavaScript adapter factory.
 */
package de.dorrevia.mtext.workbench.debug;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory2;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.wst.jsdt.debug.internal.ui.adapters.JavaScriptAdapterFactory;

/**
 * Adapter factory that provides the data model toggle breakpoint adapter and
 * delegates all other adapter requests to the JavaScript adapter factory.
 */
public class DataModelScriptFactory extends JavaScriptAdapterFactory implements IAdapterFactory
{
  /**
   * Static, so one adapter object is shared by every instance of this factory.
   */
  static DataModelToggleBreakpointAdapter tbadapter = null;

  @SuppressWarnings("unchecked")
  public Object getAdapter(Object adaptableObject, Class adapterType)
  {
    // The check uses equals, so only a request for exactly IToggleBreakpointsTarget is answered
    // here.
    if (adapterType.equals(IToggleBreakpointsTarget.class))
    {
      return getDataModelToggleBreakpointAdapter();
    }
    
    return super.getAdapter(adaptableObject, adapterType);
  }

  /**
   * The platform reads this list to learn which adapter types the factory may supply.
   */
  public Class[] getAdapterList()
  {
    return new Class[] { IToggleBreakpointsTarget.class,
        IWorkbenchAdapter.class, IElementContentProvider.class,
        IModelProxyFactory2.class };
  }

  /**
   * Creates the adapter on the first call and returns that same object on every later call.
   */
  synchronized DataModelToggleBreakpointAdapter getDataModelToggleBreakpointAdapter()
  {
    if (tbadapter == null)
    {
      tbadapter = new DataModelToggleBreakpointAdapter();
    }
    return tbadapter;
  }
}
