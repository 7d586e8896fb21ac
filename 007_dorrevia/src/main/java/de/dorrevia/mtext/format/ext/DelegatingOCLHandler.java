/*
 * Passes every OCL lifecycle call on to a fixed array of handlers, calling them in array order. An
 * exception from one handler propagates out of the loop, so handlers later in the array miss that
 * event. The empty-back-page notice goes only to handlers that also implement
 * OCLEmptyBackPageHandler. With no handlers, every call returns without doing anything.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;

import org.w3c.dom.Element;

public class DelegatingOCLHandler implements OCLHandler, OCLEmptyBackPageHandler
{
	/*
	 ***** Private Data Members *****
	 */
	private OCLHandler[] mOCLHandlers;

	/*
	 ***** Constructors *****
	 */
	/**
	 * Creates a DelegatingOCLHandler object.
	 * 
	 * @param OCLHandlers the {@link OCLHandler}s to which the handling of the events will be delegated.
	 */
	public DelegatingOCLHandler(OCLHandler...OCLHandlers)
	{
		// The varargs array reference is kept as the delegate list, and its order fixes the order
		// in which every event reaches the handlers.
		mOCLHandlers = OCLHandlers;
	}

	/*
	 ***** Methods deriving from Extension *****
	 */
	@Override
	public void setContext(ExtensionContext context) throws ExtensionException
	{
		for (OCLHandler handler: mOCLHandlers)
			handler.setContext(context);
	}

	@Override
	public void configure(Element configuration) throws ExtensionException
	{
		for (OCLHandler handler: mOCLHandlers)
			handler.configure(configuration);
	}

	/*
	 ***** Methods deriving from OCLHandler *****
	 */
	@Override
	public void handleOCL(String params) throws ExtensionException
	{
		for (OCLHandler handler: mOCLHandlers)
			handler.handleOCL(params);
	}
	
	@Override
	public void pageStarted() throws ExtensionException
	{
		for (OCLHandler handler: mOCLHandlers)
			handler.pageStarted();
	}

	@Override
	public void pageEnded() throws ExtensionException
	{
		for (OCLHandler handler: mOCLHandlers)
			handler.pageEnded();
	}

	@Override
	public void documentStarted() throws ExtensionException
	{
		for (OCLHandler handler: mOCLHandlers)
			handler.documentStarted();
	}

	@Override
	public void documentEnded() throws ExtensionException
	{
		for (OCLHandler handler: mOCLHandlers)
			handler.documentEnded();
	}

	/*
	 ***** Methods deriving from OCLEmptyBackPageHandler *****
	 */
	@Override
	public void willHaveEmptyBackPage()
	{
		for (OCLHandler handler : mOCLHandlers) {
			// Handlers without the extra interface are skipped. This method declares no checked
			// exception, so none can come from the delegates here.
			if (handler instanceof OCLEmptyBackPageHandler)
				((OCLEmptyBackPageHandler) handler).willHaveEmptyBackPage();
		}
		
	}
	
}
