/*
 * Extends the JSDT JavaScript adapter factory so that IToggleBreakpointsTarget requests get a
 * single shared Tonic breakpoint adapter, while every other adapter type is handled by the
 * superclass.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory2;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.wst.jsdt.debug.internal.ui.adapters.JavaScriptAdapterFactory;

public class TonicScriptEditorScriptFactory extends JavaScriptAdapterFactory implements IAdapterFactory 
{
	/**
	 * Static and created lazily, so all factory instances hand out the same adapter.
	 */
	static TonicScriptEditorToggleBreakpointAdapter tbadapter = null;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object getAdapter(Object adaptableObject, Class adapterType) 
	{
		if (adapterType.equals(IToggleBreakpointsTarget.class))
		{
			return getDataModelToggleBreakpointAdapter();
		}
		return super.getAdapter(adaptableObject,adapterType);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Class[] getAdapterList() 
	{
		// Only the first type is handled here; the other three are answered by the superclass.
		return new Class[]{IToggleBreakpointsTarget.class, 
	               IWorkbenchAdapter.class, 
	               IElementContentProvider.class,
	               IModelProxyFactory2.class};		
	}

	/**
	 * Creates the adapter on first request and returns that same instance afterwards.
	 */
	synchronized TonicScriptEditorToggleBreakpointAdapter getDataModelToggleBreakpointAdapter() 
	{
		if(tbadapter==null)
		{
			tbadapter = new TonicScriptEditorToggleBreakpointAdapter();		
		}
		return tbadapter;		
	}
}
